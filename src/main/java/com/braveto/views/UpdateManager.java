/*
 * Checks a server version against the installed one, asks the user to update, downloads the APK
 * and hands it to the system installer. checkUpdate stores the server fields in mHashMap and posts
 * UPDATE_NEED or UPDATE_UNNEED from a short thread. mHandler then shows the prompt, and accepting
 * it opens the progress dialog and starts DownloadApkThread. That thread streams the file while
 * posting DOWNLOAD progress, then DOWNLOAD_FINISH or DOWNLOAD_ERROR, and the handler either
 * installs the file or reports the failure. The worker thread and the handler share progress,
 * cancelUpdate and mHashMap, and the listener hears OnUpdateFinished on no update, postponing,
 * cancelling or a download error, and OnNotifyExit after the installer is launched.
 */
package com.braveto.views;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.braveto.R;
import com.braveto.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class UpdateManager {
	/**
	 * A simple interface for doing something on update finished
	 */

	public interface OnUpdateManagerListener {
		public void OnUpdateFinished();

		public void OnNotifyExit();
	}

	public static final String serverVersionConfigFilePath = "";
	/**
	 * Message codes handled by mHandler; the check thread and the download thread post them.
	 */
	private static final int UPDATE_NEED = 0x00;
	private static final int UPDATE_UNNEED = 0x01;
	private static final int DOWNLOAD = 0x02;
	private static final int DOWNLOAD_FINISH = 0x03;
	private static final int DOWNLOAD_ERROR = 0x04;
	/**
	 * Holds the server fields under the keys url, version, toupdate, name and info, filled by
	 * checkUpdate and read by the dialogs, the download thread and resolveApkFile.
	 */
	private HashMap<String, String> mHashMap = null;
	// 文件保存的路径
	private String mSavePath;
	// 记录进度条数量
	private int progress;
	// 是否取消更新
	private boolean cancelUpdate = false;
	private Context mContext;
	// 更新进度条
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;
	// 监听器
	private OnUpdateManagerListener mListener = null;

	public UpdateManager(Context context, OnUpdateManagerListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	/**
	 * 根据服务端返回的版本信息检查是否需要更新
	 * 
	 * @param info
	 */
	public void checkUpdate(List<String> info) {
		// info must hold at least five entries in the order url, version, toupdate, name, info; a
		// shorter list throws IndexOutOfBoundsException here.
		mHashMap = new HashMap<String, String>();
		mHashMap.put("url", info.get(0));
		mHashMap.put("version", info.get(1));
		mHashMap.put("toupdate", info.get(2));
		mHashMap.put("name", info.get(3));
		mHashMap.put("info", info.get(4));
		Log.e("++", "url=======" + info.get(0));
		Log.e("++", "version====" + info.get(1));
		Log.e("++", "toupdate====" + info.get(2));
		Log.e("++", "name====" + info.get(3));
		Log.e("++", "info====" + info.get(4));

		// Despite its name, getVersionCode returns the installed versionName, or an empty string
		// if the package is not found.
		String currentVersion = getVersionCode(mContext);

		// A positive result means the server version is newer; for example, a server value of 1.10
		// against 1.9 compares 1 with 1 and then 10 with 9, giving a positive result and
		// UPDATE_NEED.
		final int compareResult = compareVersion(mHashMap.get("version"), currentVersion);
		if (mHashMap != null) {
			// The thread only posts a message; mHandler handles it on the looper of the thread
			// that created this object, where the dialogs are shown.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (compareResult > 0) {
							// 发送更新消息
							mHandler.sendEmptyMessage(UPDATE_NEED);
						} else if (compareResult <= 0) {
							mHandler.sendEmptyMessage(UPDATE_UNNEED);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	// 按数字逐段比较版本号，如 1.10 比 1.9 新；非数字的段按字符串比较
	private static int compareVersion(String v1, String v2) {
		// Missing segments count as "0", so 1.0 equals 1; BigInteger avoids overflow on long
		// numeric segments. A non-numeric segment compares as text, so 2b ranks above 10. Only the
		// sign of the result matters.
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i] : "0";
			String y = i < b.length ? b[i] : "0";
			int result = x.matches("\\d+") && y.matches("\\d+") ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	// 获取APP当前的版本名称。
	public String getVersionCode(Context mContext) {
		String versionName = "";
		try {
			// Always reads the versionName of the package com.braveto, not of the calling
			// context's package.
			versionName = mContext.getPackageManager().getPackageInfo("com.braveto", 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	String getVersionName(Context context) {
		String strVersion = "";
		try {
			strVersion = context.getPackageManager().getPackageInfo(
					"com.braveto", 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return strVersion;
	}

	/**
	 * 提示版本更新
	 */
	public void DoUpdate() {
		Builder builder = new Builder(mContext);
		builder.setTitle("软件更新");
		// Each comma in the info text becomes an HTML line break, so the entries appear one per
		// line.
		builder.setMessage(Html.fromHtml("检测到新版本，立即更新吗？<br><br><font color=\"#aabb00\">" + mHashMap.get("info").replace(",", "<br>")));
		// 更新
		builder.setPositiveButton("立即更新", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 显示下载对话框
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		// 稍后更新
		if (mHashMap.get("toupdate").equals("false")) {
			builder.setNegativeButton("稍后更新", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (mListener != null) {
						mListener.OnUpdateFinished();
					}
				}
			});
		}
		AlertDialog noticeDialog = builder.create();
		noticeDialog.setCanceledOnTouchOutside(false);
		// Only the exact value "true" blocks the back key; for other values without a postpone
		// button, the prompt can be dismissed with back, and no listener call is made.
		if (mHashMap.get("toupdate").equals("true")) {
			noticeDialog.setCancelable(false);
		}
		noticeDialog.show();
		
		noticeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
		noticeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

	}

	/**
	 * The Handler() constructor without arguments binds to the current thread's looper, so this
	 * object must be created on a thread that has one.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 需要更新
			case UPDATE_NEED:
				DoUpdate();
				break;
			case UPDATE_UNNEED:
				if (mListener != null) {
					mListener.OnUpdateFinished();
				}
				break;
			// 正在下载
			case DOWNLOAD:
				// 设置进度条
				mProgress.setProgress(progress);
				try {
					// Uses reflection to reach the dialog's private title view and shrink its
					// text; if those fields are not found, the exception is caught and only the
					// title text is updated.
					Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
					mAlert.setAccessible(true);
					Object mAlertController = mAlert.get(mDownloadDialog);
					Field mTitle = mAlertController.getClass().getDeclaredField("mTitleView");
					mTitle.setAccessible(true);
					TextView tv = (TextView) mTitle.get(mAlertController);
					tv.setTextSize(15);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// For example, a progress of 42 gives the title "正在更新 42%".
				mDownloadDialog.setTitle(String.format("正在更新 %d%%", progress));
				break;
			// The progress dialog is closed before the installer starts.
			case DOWNLOAD_FINISH:
				// 安装文件
				if (mDownloadDialog.isShowing()) {
					mDownloadDialog.dismiss();
				}
				installApk();

				break;
			case DOWNLOAD_ERROR:
				if (mDownloadDialog.isShowing()) {
					mDownloadDialog.dismiss();
				}
				// 取消时“取消”按钮已通知过监听器
				if (mListener != null && !cancelUpdate) {
					mListener.OnUpdateFinished();
				}
				if (!cancelUpdate) {
					ToastUtils.show(mContext, "更新出错！");
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 显示下载对话框
	 */
	private void showDownloadDialog() {
		Builder builder = new Builder(mContext);
		builder.setTitle("正在更新...");
		View noticeView = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		// mProgress must be set before downloadApk starts, because the first DOWNLOAD message uses
		// it.
		mProgress = noticeView.findViewById(R.id.update_progress);
		builder.setView(noticeView);
		if (mHashMap.get("toupdate").equals("false")) {
			builder.setNegativeButton("取消", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 设置取消状态
					cancelUpdate = true;
					if (mListener != null) {
						mListener.OnUpdateFinished();
					}
				}
			});
		}
		mDownloadDialog = builder.create();
		mDownloadDialog.setCanceledOnTouchOutside(false);
		if (mHashMap.get("toupdate").equals("true")) {
			mDownloadDialog.setCancelable(false);
		}
		mDownloadDialog.show();
		// 取消更新按钮颜色
		mDownloadDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
		// 下载文件
		cancelUpdate = false;
		downloadApk();
	}

	/**
	 * 下载apk文件
	 */

	private void downloadApk() {
		// 启动新线程下载软件
		new DownloadApkThread().start();
	}

	/**
	 * 下载文件线程
	 */
	private class DownloadApkThread extends Thread {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// 判断SD卡是否已挂载
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					mSavePath = sdpath + "download";
					URL url = new URL(mHashMap.get("url"));
					// 创建连接
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					is = conn.getInputStream();

					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					// An unsafe file name throws an IOException here, which ends in
					// DOWNLOAD_ERROR.
					File apkFile = resolveApkFile();
					fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						// 读到末尾时 numread 为 -1，不计入已下载的字节
						count += Math.max(numread, 0);
						// 计算进度条的当前位置
						progress = (int) (((float) count / length) * 100);

						mHandler.sendEmptyMessage(DOWNLOAD);
						// With a non-empty buffer, read returns 0 or less only at the end of the
						// stream, so this marks a finished download.
						if (numread <= 0) {
							// 下载完成通知安装
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					fos.close();
					is.close();
					// A cancelled download posts DOWNLOAD_ERROR, and the handler suppresses both
					// the toast and the listener call because cancelUpdate is set.
					if (cancelUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
					}
					// Returning skips the DOWNLOAD_ERROR after finally; finally still runs and
					// closes the connection.
					return;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// 出错时也关闭流和连接
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Reached after an exception or when storage is not mounted.
			mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
		}
	}

	/**
	 * 获取保存目录下的APK文件，文件名不得指向该目录之外
	 */
	private File resolveApkFile() throws IOException {
		// Compares canonical paths, so a name such as ../x.apk that resolves outside the download
		// directory is rejected.
		File dir = new File(mSavePath);
		File apkFile = new File(dir, mHashMap.get("name"));
		String dirPath = dir.getCanonicalPath();
		if (!apkFile.getCanonicalPath().startsWith(dirPath + File.separator)) {
			throw new IOException("Invalid file name: " + mHashMap.get("name"));
		}
		return apkFile;
	}

	/**
	 * 安装 APK文件
	 */
	private void installApk() {
		File apkFile;
		try {
			// Resolves the same path as the download thread, because both read mSavePath and the
			// name from mHashMap.
			apkFile = resolveApkFile();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (!apkFile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets startActivity work when mContext is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// From Android N on, the file is shared through a content URI from the FileProvider with
		// the authority com.braveto.fileProvider, and the installer gets a read grant; earlier
		// versions use a plain file URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri contentUri = FileProvider.getUriForFile(mContext, "com.braveto.fileProvider", apkFile);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
			i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		}
		mContext.startActivity(i);

		if (mListener != null) {
			mListener.OnNotifyExit();
		}
	}
}
