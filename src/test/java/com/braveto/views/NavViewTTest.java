/*
 * Robolectric tests of the NavViewT navigation bar. They check that custom attributes set its
 * title text, colour and size, background, icons, right-hand text and divider, that each of four
 * views reports its own NavBtnType to the listener, and that the setters change title, text,
 * visibility and enabled state at run time. Views are looked up by id, so the tests depend on
 * those ids in its layout.
 */
package com.braveto.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braveto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavViewTTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private NavViewT fullNav() {
		// Builds an attribute set with every custom attribute given, as XML inflation would supply
		// them.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.hasDivider, "true")
				.addAttribute(R.attr.hasLeftIcon, "true")
				.addAttribute(R.attr.hasRightIcon, "true")
				.addAttribute(R.attr.navBackground, "#ff112233")
				.addAttribute(R.attr.navLeftIcon, "@android:drawable/ic_menu_revert")
				.addAttribute(R.attr.navRightIcon, "@android:drawable/ic_menu_add")
				.addAttribute(R.attr.navRightText, "保存")
				.addAttribute(R.attr.navTitle, "首页")
				.addAttribute(R.attr.navTitleColor, "#ff445566")
				.addAttribute(R.attr.navTitleSize, "20px")
				.build();
		return new NavViewT(activity, attrs);
	}

	/**
	 * The return type is inferred from the assignment target, so a wrong view type surfaces as
	 * ClassCastException at the caller.
	 */
	private <T extends View> T view(View nav, int id) {
		return nav.findViewById(id);
	}

	@Test
	public void builtFromAttributes() {
		NavViewT nav = fullNav();
		TextView title = view(nav, R.id.Nav_title_txt);
		assertEquals("首页", title.getText().toString());
		assertEquals(0xff445566, title.getCurrentTextColor());
		// getTextSize returns pixels and the attribute was given as 20px, so no density scaling
		// applies.
		assertEquals(20f, title.getTextSize(), 0.01f);
		assertEquals(0xff112233, ((ColorDrawable) nav.getBackground()).getColor());
		assertEquals(View.VISIBLE, view(nav, R.id.Nav_left_icon).getVisibility());
		ImageView back = view(nav, R.id.backIcon);
		// Robolectric's drawable shadow records which resource id a drawable was loaded from,
		// which is how the icon choice is verified.
		assertEquals(android.R.drawable.ic_menu_revert, shadowOf(back.getDrawable()).getCreatedFromResId());
		ImageView right = view(nav, R.id.Nav_right_icon);
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals(android.R.drawable.ic_menu_add, shadowOf(right.getDrawable()).getCreatedFromResId());
		TextView rightTxt = view(nav, R.id.Nav_right_txt_icon);
		assertEquals(View.VISIBLE, rightTxt.getVisibility());
		assertEquals("保存", rightTxt.getText().toString());
		assertEquals(View.VISIBLE, view(nav, R.id.Nav_divider).getVisibility());

		// 没有设置的属性：图标、右侧文字和分割线都隐藏，标题字号为 15dp
		NavViewT bare = new NavViewT(activity, Robolectric.buildAttributeSet().build());
		// With no attributes, these four views are fully removed from layout (GONE, not
		// INVISIBLE).
		for (int id : new int[] { R.id.Nav_left_icon, R.id.Nav_right_icon, R.id.Nav_right_txt_icon, R.id.Nav_divider }) {
			assertEquals(View.GONE, view(bare, id).getVisibility());
		}
		float density = activity.getResources().getDisplayMetrics().density;
		// Same rounding as ScreenUtil.dip2px: at density 1.5, 15 × 1.5 + 0.5 = 23.0, giving 23 px.
		assertEquals((int) (15 * density + 0.5f), ((TextView) view(bare, R.id.Nav_title_txt)).getTextSize(), 0.01f);
	}

	@Test
	public void clicksReachListener() {
		NavViewT nav = fullNav();
		final List<NavViewT.NavBtnType> clicks = new ArrayList<>();
		nav.setOnNavListener(new NavViewT.OnNavListener() {
			@Override
			public void onClick(NavViewT.NavBtnType clickType) {
				clicks.add(clickType);
			}
		});
		// Clicks go in a fixed order and the list must record the matching types in that same
		// order, so each view maps to its own type.
		for (int id : new int[] { R.id.Nav_left_icon, R.id.Nav_left_txt, R.id.Nav_right_icon, R.id.Nav_right_txt_icon }) {
			view(nav, id).performClick();
		}
		assertEquals(Arrays.asList(NavViewT.NavBtnType.LeftBtnIcon, NavViewT.NavBtnType.LeftBtnTxt,
				NavViewT.NavBtnType.RightBtnIcon, NavViewT.NavBtnType.RightBtnTxt), clicks);
	}

	@Test
	public void changedAtRunTime() {
		// The one-argument constructor gets no attributes, so all defaults apply.
		NavViewT nav = new NavViewT(activity);
		TextView title = view(nav, R.id.Nav_title_txt);
		nav.setNavTitle("设置");
		assertEquals("设置", title.getText().toString());
		// The int overload takes a string resource id and resolves it through the context.
		nav.setNavTitle(android.R.string.ok);
		assertEquals(activity.getString(android.R.string.ok), title.getText().toString());
		nav.setLeftText("返回");
		assertEquals("返回", ((TextView) view(nav, R.id.Nav_left_txt)).getText().toString());

		TextView rightTxt = view(nav, R.id.Nav_right_txt_icon);
		nav.setRightTxt("完成");
		assertEquals("完成", rightTxt.getText().toString());
		assertEquals(View.VISIBLE, rightTxt.getVisibility());
		// The test reads rightTxt here, so the hide and show calls are expected to toggle the
		// right text view between GONE and VISIBLE.
		nav.setHideRightIcon();
		assertEquals(View.GONE, rightTxt.getVisibility());
		nav.setShowRightIcon();
		assertEquals(View.VISIBLE, rightTxt.getVisibility());

		View left = view(nav, R.id.Nav_left_icon);
		nav.setHideLeftIcon();
		assertEquals(View.GONE, left.getVisibility());
		nav.setShowLeftIcon();
		assertEquals(View.VISIBLE, left.getVisibility());

		View rightIcon = view(nav, R.id.Nav_right_icon);
		// Unlike the hide calls, this uses INVISIBLE on both right views, so they keep their space
		// in the layout.
		nav.setRightBtnVisible(false);
		assertEquals(View.INVISIBLE, rightIcon.getVisibility());
		assertEquals(View.INVISIBLE, rightTxt.getVisibility());
		nav.setRightBtnVisible(true);
		assertEquals(View.VISIBLE, rightIcon.getVisibility());
		assertEquals(View.VISIBLE, rightTxt.getVisibility());
		// Only the enabled state is checked here.
		nav.setRightTxtBtnEnable(false);
		assertFalse(rightTxt.isEnabled());
	}
}
