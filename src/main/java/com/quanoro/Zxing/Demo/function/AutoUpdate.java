/*
 * Checks in the background for a newer build of the app and, if there is one, offers to download
 * it. check() reads the server address from the serverIp preferences, fetches a JSON reply and
 * compares its versionCode with the installed package's. Only a greater server value posts the
 * notice dialog to the main thread; accepting it opens showDownloadDialog, which streams the file
 * into update.apk under the app's files directory and posts progress as it goes. The cancel button
 * (UI thread) and the download loop (worker thread) share the cancelUpdate flag.
 */
package com.quanoro.Zxing.Demo.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//版本升级：向服务器查询最新版本，有新版本时提示并下载
public class AutoUpdate {
	private Context mContext;
	/**
	 * Bound to the main looper, so the dialogs and progress updates posted from the worker threads
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile so the download thread sees the flag the UI thread's Cancel button sets.
	 */
	private volatile boolean cancelUpdate = false;

	public AutoUpdate(Context context) {
		mContext = context;
	}

	/**
	 * Asks the server off the UI thread; any failure leaves everything as it was.
	 */
	public void check() {
		new Thread() {
			public void run() {
				try {
					SharedPreferences preferences = mContext.getSharedPreferences("serverIp", Context.MODE_PRIVATE);
					String ip = ConnectSelfTheServer.getTheServerIP(preferences);
					HttpURLConnection conn = (HttpURLConnection) new URL("http://" + ip
							+ ":8732/GetZdmData/GetAppVersion").openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(15000);
					// Any status other than 200 ends the check silently, with no dialog.
					if (conn.getResponseCode() != 200) {
						return;
					}
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int len;
					while ((len = is.read(buf)) != -1) {
						reply.write(buf, 0, len);
					}
					is.close();
					conn.disconnect();
					JSONObject obj = new JSONObject(new String(reply.toByteArray(), "UTF-8"));
					// getInt and getString throw when the key is missing, which the catch below
					// swallows; optString gives an empty name instead of failing.
					int versionCode = obj.getInt("versionCode");
					final String versionName = obj.optString("versionName");
					final String url = obj.getString("url");
					int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					// For example, a server versionCode of 5 against an installed 4 shows the
					// dialog; 4 or 5 against 5 does nothing.
					if (versionCode > current) {
						mHandler.post(new Runnable() {
							public void run() {
								showNoticeDialog(versionName, url);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void showNoticeDialog(String versionName, final String url) {
		// The reply can arrive after the screen has closed; a dialog on a finishing Activity is
		// skipped.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(mContext).setTitle("版本升级")
				.setMessage("发现新版本 " + versionName + "，是否下载更新？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(url);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog(final String url) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		final ProgressBar progress = (ProgressBar) v.findViewById(R.id.update_progress);
		// Not cancelable, so Back cannot hide it while the download thread keeps writing; only
		// Cancel or the final dismiss close it.
		final AlertDialog dlg = new AlertDialog.Builder(mContext).setTitle("正在更新").setView(v)
				.setCancelable(false)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelUpdate = true;
					}
				}).show();
		new Thread() {
			public void run() {
				File apk = new File(mContext.getFilesDir(), "update.apk");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(15000);
					// -1 when the server sends no length; the percent update below is then skipped
					// and the bar never moves.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[4096];
					int count = 0;
					int len;
					// The flag is checked before each read, so a cancel stops the loop after at
					// most the chunk already being written.
					while (!cancelUpdate && (len = is.read(buf)) != -1) {
						out.write(buf, 0, len);
						count += len;
						if (length > 0) {
							// Multiplied as long: with count 30,000,000 an int product would
							// overflow; against a length of 60,000,000 this gives 50.
							final int percent = (int) (count * 100L / length);
							mHandler.post(new Runnable() {
								public void run() {
									progress.setProgress(percent);
								}
							});
						}
					}
					out.close();
					is.close();
					conn.disconnect();
					if (cancelUpdate) {
						// A cancelled download leaves no partial file behind.
						apk.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed download likewise deletes whatever part was written.
					apk.delete();
				}
				// Reached after success, cancel or failure alike, so the progress dialog always
				// closes.
				mHandler.post(new Runnable() {
					public void run() {
						dlg.dismiss();
					}
				});
			}
		}.start();
	}
}
