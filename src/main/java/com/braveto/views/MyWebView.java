/*
 * Extends the bridge WebView so that, when the static Tag is non-zero, the text-selection action
 * menu shows the titles in mActionList instead of the system entries. Choosing an entry runs a
 * script in the page that reads the current selection and calls callback through the ccByteJs
 * interface, which passes title and text to the static listener. The menu is closed right after
 * the script is started, so the callback arrives later. The current ActionMode is kept in
 * mActionMode so that releaseAction and dismissAction can finish it. Tag and the listener are
 * static and shared by every instance.
 */
package com.braveto.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.util.ArrayList;
import java.util.List;

public class MyWebView extends BridgeWebView {

	/**
	 * Switch for the custom menu: while it is 0 both startActionMode overrides return the system
	 * menu unchanged, and any other value makes them replace its entries with mActionList.
	 */
	public static int Tag = 0;
	static String TAG = "MyWebView";

	public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWebView(Context context) {
		super(context);
	}

	// 注册选中文本脚本所调用的 ccByteJs 对象
	{
		// An instance initializer runs for every constructor, right after the super call, so each
		// instance exposes itself to page scripts as ccByteJs before any page can call callback.
		addJavascriptInterface(this, "ccByteJs");
	}

	/**
	 * 选中文本脚本的回调，把标题和选中的文本交给监听器
	 */
	@JavascriptInterface
	public void callback(String selectedData, String title) {
		// Methods marked @JavascriptInterface are called on a WebView background thread, not the
		// UI thread, so the listener runs on that thread too.
		if (mActionSelectListener != null) {
			mActionSelectListener.onClick(title, selectedData);
		}
	}

	// 当前显示的ActionMode弹窗
	ActionMode mActionMode;
	/**
	 * Titles for the custom menu entries, read each time a menu is built; each title is also
	 * passed as the callback title.
	 */
	List<String> mActionList = new ArrayList<>();

	/**
	 * Clears the mode's menu, adds one entry per title in mActionList and gives each entry a
	 * listener that starts the selection script with its title and then finishes the mode.
	 */
	private ActionMode resolveActionMode(ActionMode mode) {
		if (mode != null) {
			Menu menu = mode.getMenu();
			mActionMode = mode;
			menu.clear();
			for (int i = 0; i < mActionList.size(); i++) {
				menu.add(mActionList.get(i));
			}
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						getSelectedData((String) item.getTitle());
						releaseAction();
						return true;
					}
				});
			}
		}
		// Also runs for a null mode, so mActionMode is cleared when no menu could be started.
		mActionMode = mode;
		return mode;
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		ActionMode mode = super.startActionMode(callback);
		if (Tag == 0) {
			return mode;
		}
		return resolveActionMode(mode);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		ActionMode mode = super.startActionMode(callback, type);
		if (Tag == 0) {
			return mode;
		}
		return resolveActionMode(mode);
	}

	/**
	 * 关闭当前的ActionMode弹窗
	 */
	private void releaseAction() {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
	}

	/**
	 * 获取选中的文本
	 */
	private void getSelectedData(final String title) {
		// 转义标题，避免其中的引号或反斜杠破坏脚本
		final String escapedTitle = String.valueOf(title).replace("\\", "\\\\").replace("\"", "\\\"");
		// The script tries three selection APIs in turn and passes the first result to
		// ccByteJs.callback; if none exists, txt stays undefined when it is passed.
		final String selectionJavaScriptCode = "(function getSelectedText() {" + "var txt;" + "var title = \"" + escapedTitle
				+ "\";" + "if (window.getSelection) {"
				+ "txt = window.getSelection().toString();"
				+ "} else if (window.document.getSelection) {"
				+ "txt = window.document.getSelection().toString();"
				+ "} else if (window.document.selection) {"
				+ "txt = window.document.selection.createRange().text;" + "}" + "ccByteJs.callback(txt"+","+"title);" + "})()";
		// evaluateJavascript exists from KitKat on; older versions run the script by loading it as
		// a javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.evaluateJavascript("javascript:" + selectionJavaScriptCode, null);
		} else {
			this.loadUrl("javascript:" + selectionJavaScriptCode);
		}
	}

	/**
	 * 设置ActionList
	 * 
	 * @param actionList
	 */
	public void setActionList(List<String> actionList) {
		// The list is stored by reference, so later changes to it show up the next time a menu is
		// built.
		mActionList = actionList;
	}

	/*
	 * 添加选中后的回调
	 */
	public static ActionSelectListener mActionSelectListener;

	public void setActionSelectListener(ActionSelectListener actionSelectListener) {
		// The field is static, so the last listener set on any instance receives callbacks from
		// all of them.
		MyWebView.mActionSelectListener = actionSelectListener;
	}

	/*
	 * 取消选择
	 * 
	 */
	public void dismissAction() {
		releaseAction();
	}

}
