/*
 * Robolectric tests for the text-selection action mode of MyWebView. The static MyWebView.Tag
 * chooses the menu: with 1 the titles given to setActionList replace the caller's items, and with
 * 0 the caller's callback builds the menu. Clicking a custom item is expected to end the mode and
 * evaluate a script that hands the selection and title to the ccByteJs object.
 */
package com.braveto.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final MyWebView web = new MyWebView(activity);
	/**
	 * Set by onDestroyActionMode, so it shows whether the action mode was closed.
	 */
	private boolean finished;

	/** 调用方的菜单：只有一项“复制” */
	private final ActionMode.Callback callback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("复制");
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
			finished = true;
		}
	};

	{
		// Runs after the field initializers above, in textual order, so web and activity already
		// exist here.
		activity.setContentView(web);
	}

	@After
	public void resetTag() {
		// Tag is static, so it is reset after each test to keep one test's value from leaking into
		// the next.
		MyWebView.Tag = 0;
	}

	private ActionMode start(String... titles) {
		MyWebView.Tag = 1;
		web.setActionList(Arrays.asList(titles));
		return web.startActionMode(callback);
	}

	/**
	 * Fires the item as a tap would; the cast throws ClassCastException if the mode's menu is not
	 * a MenuBuilder.
	 */
	private void click(ActionMode mode, int index) {
		((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().getItem(index), 0);
	}

	@Test
	public void pickReachesListener() throws Exception {
		final String[] picked = new String[2];
		web.setActionSelectListener(new ActionSelectListener() {
			public void onClick(String title, String selectedData) {
				picked[0] = title;
				picked[1] = selectedData;
			}
		});
		ActionMode mode = start("搜索", "翻译");
		Menu menu = mode.getMenu();
		assertEquals(2, menu.size());
		assertEquals("搜索", menu.getItem(0).getTitle());
		assertEquals("翻译", menu.getItem(1).getTitle());

		click(mode, 1);
		assertTrue(finished);
		String script = shadowOf(web).getLastEvaluatedJavascript();
		assertTrue(script, script.contains("var title = \"翻译\";"));
		assertTrue(script, script.contains("ccByteJs.callback(txt,title)"));

		// Robolectric 不运行脚本：像页面脚本那样调用注册的 ccByteJs 对象
		Object js = shadowOf(web).getJavascriptInterface("ccByteJs");
		Method method = js.getClass().getMethod("callback", String.class, String.class);
		// The method must carry @JavascriptInterface, since WebView exposes only annotated methods
		// to page script on API 17 and later.
		assertNotNull(method.getAnnotation(JavascriptInterface.class));
		method.invoke(js, "选中的文字", "翻译");
		// The script calls callback(txt,title), and the listener receives the pair as
		// onClick(title, selectedData).
		assertEquals(Arrays.asList("翻译", "选中的文字"), Arrays.asList(picked));
	}

	@Test
	public void menuBranches() {
		// 标题中的引号被转义
		click(start("他说\"好\""), 0);
		// The Java literal is the text var title = "他说\"好\""; so the inner quotes arrive
		// backslash-escaped inside the script's string.
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("var title = \"他说\\\"好\\\"\";"));

		// Tag 为 0 时保留调用方的菜单（两参数形式）
		MyWebView.Tag = 0;
		ActionMode mode = web.startActionMode(callback, ActionMode.TYPE_PRIMARY);
		assertEquals(1, mode.getMenu().size());
		assertEquals("复制", mode.getMenu().getItem(0).getTitle());
		mode.finish();

		// dismissAction 关闭菜单
		finished = false;
		// finished was already true from mode.finish(), hence the reset above, so this assertion
		// shows dismissAction itself ended the mode.
		start("搜索");
		web.dismissAction();
		assertTrue(finished);
	}
}
