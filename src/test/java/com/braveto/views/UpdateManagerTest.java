/*
 * Robolectric tests of UpdateManager's update check and APK download against a local HTTP server.
 * checkUpdate takes a list of URL, remote version, forced-update flag, file name and
 * comma-separated notes; a newer version brings up a notice dialog, and accepting it opens a
 * progress dialog while the download runs on its own thread. The listener records finished or
 * exit, which together with dialogs, toasts and started activities shows the outcome. Helpers poll
 * while idling the main looper so queued UI work gets to run.
 */
package com.braveto.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.braveto.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	/**
	 * 5000 bytes, filled with 7 in setUp; the download must reproduce them exactly.
	 */
	private static final byte[] APK = new byte[5000];
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> calls = new ArrayList<>();
	/**
	 * Released in tearDown or mid-test so a held response can finish.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * When true, the handler pauses after the first 2000 bytes so the test can act mid-download.
	 */
	private boolean hold;
	private HttpServer server;
	private String url;

	private final UpdateManager.OnUpdateManagerListener listener = new UpdateManager.OnUpdateManagerListener() {
		public void OnUpdateFinished() {
			calls.add("finished");
		}

		public void OnNotifyExit() {
			calls.add("exit");
		}
	};
	private final UpdateManager manager = new UpdateManager(activity, listener);

	@Before
	public void setUp() throws Exception {
		Arrays.fill(APK, (byte) 7);
		// The download target lies under external storage, so that storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 binds a free port, read back below to form url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			// Content-Length 5000 is declared up front, so a client can compute progress from the
			// first chunk: 2000 of 5000 is 40%.
			exchange.sendResponseHeaders(200, APK.length);
			OutputStream out = exchange.getResponseBody();
			out.write(APK, 0, 2000);
			out.flush();
			if (hold) {
				try {
					// Waits at most 5 seconds; the rest of the body is sent either way.
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			out.write(APK, 2000, APK.length - 2000);
			out.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
	}

	@After
	public void tearDown() {
		// Releases any handler still waiting so its thread can end.
		gate.countDown();
		server.stop(0);
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Returns the newest dialog, which is still the previous one (null in a fresh test) when the
	 * check only calls the listener.
	 */
	private AlertDialog check(String version, String toupdate, String name) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		manager.checkUpdate(Arrays.asList(url, version, toupdate, name, "修复问题,提升速度"));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before || !calls.isEmpty());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles after the click so work the button handler queued has run before assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 立即更新：返回下载对话框 */
	private AlertDialog startDownload(String toupdate, String name) throws InterruptedException {
		// Version 2.0 is newer than the installed one, so a notice is shown.
		AlertDialog notice = check("2.0", toupdate, name);
		click(notice, AlertDialog.BUTTON_POSITIVE);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(download != notice);
		return download;
	}

	private File downloadDir() {
		return new File(Environment.getExternalStorageDirectory(), "download");
	}

	@Test
	public void newerVersionAsks() throws Exception {
		AlertDialog dialog = check("2.0", "false", "app.apk");
		assertTrue(dialog.isShowing());
		assertEquals("软件更新", shadowOf(dialog).getTitle().toString());
		// The comma-separated notes appear one per line after a blank line.
		assertEquals("检测到新版本，立即更新吗？\n\n修复问题\n提升速度", shadowOf(dialog).getMessage().toString());
		assertEquals("立即更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("稍后更新", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("finished"), calls);
	}

	@Test
	public void versionsCompareByNumber() throws Exception {
		assertNull(check("1.0", "false", "app.apk"));
		assertEquals(Arrays.asList("finished"), calls);
		// 按数字逐段比较：1.10 比 1.9 新
		PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.braveto");
		app.versionName = "1.10";
		calls.clear();
		// Compared segment by segment as numbers, 10 > 9, so 1.9 is older than 1.10; a string
		// comparison would order them the other way.
		assertNull(check("1.9", "false", "app.apk"));
		app.versionName = "1.9";
		calls.clear();
		assertTrue(check("1.10", "false", "app.apk").isShowing());
	}

	@Test
	public void forcedUpdateCannotBeDeclined() throws Exception {
		AlertDialog dialog = check("2.0", "true", "app.apk");
		// A forced update hides the decline button and blocks cancelling the dialog.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(dialog).isCancelable());
	}

	@Test
	public void downloadsAndInstalls() throws Exception {
		AlertDialog download = startDownload("false", "app.apk");
		await(() -> calls.contains("exit"));
		// The saved file must match the served bytes exactly, across the split write.
		assertArrayEquals(APK, Files.readAllBytes(new File(downloadDir(), "app.apk").toPath()));
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
		assertEquals("正在更新 100%", shadowOf(download).getTitle().toString());
		assertFalse(download.isShowing());

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Installation goes through a content URI from the com.braveto.fileProvider authority,
		// with read permission granted to the receiver.
		assertEquals("content://com.braveto.fileProvider/download/app.apk", intent.getData().toString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Only exit is reported, not finished.
		assertEquals(Arrays.asList("exit"), calls);
	}

	@Test
	public void cancelAndFailures() throws Exception {
		// 取消：停止下载，不提示出错
		hold = true;
		AlertDialog download = startDownload("false", "app.apk");
		ProgressBar progress = download.findViewById(R.id.update_progress);
		// Progress above zero means the first 2000 bytes arrived while the server is still held.
		await(() -> progress.getProgress() > 0);
		click(download, AlertDialog.BUTTON_NEGATIVE);
		// Releases the server so the blocked read returns and the download thread can end.
		gate.countDown();
		// Waits until no live thread's class name ends in DownloadApkThread.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("DownloadApkThread")));
		assertEquals(Arrays.asList("finished"), calls);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// 同一个 UpdateManager 取消后仍可再次下载；文件名指向下载目录之外
		calls.clear();
		// Expected result: the error toast and no file at download/../x.apk.
		startDownload("false", "../x.apk");
		await(() -> !calls.isEmpty());
		assertEquals("更新出错！", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(downloadDir(), "../x.apk").exists());

		// 无法连接的地址
		calls.clear();
		ShadowToast.reset();
		// With the server stopped the connection fails, which also gives the error toast and
		// finished.
		server.stop(0);
		startDownload("false", "app.apk");
		await(() -> !calls.isEmpty());
		assertEquals("更新出错！", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("finished"), calls);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
