/*
 * Converts dp to whole pixels using screen density, rounding to nearest: 10.3dp at density 2 gives
 * 21.
 */
package com.braveto.utils;

import android.content.Context;

public class ScreenUtil {

	/**
	 * 根据屏幕密度把 dp 转成 px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
