/*
 * 替身（stand-in）：JsBridge 的 BridgeWebView 不在本机可用的仓库中。
 * 这里只是继承 android.webkit.WebView，提供 MyWebView 调用的三个构造函数，别无其他。
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Unlike JsBridge's class, sets no bridge client and has no handlers.
 */
public class BridgeWebView extends WebView {

	public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BridgeWebView(Context context) {
		super(context);
	}
}
