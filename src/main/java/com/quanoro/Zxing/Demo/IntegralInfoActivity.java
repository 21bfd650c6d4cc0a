/*
 * Shows a point total passed in the launching intent, fetches an activity's HTML description from
 * the server and lets a logged-in user apply for that activity. initView reads the server host
 * from the "serverIp" preferences. onResume then builds the detail URL from the "activeprocId"
 * extra and calls showData. Both network calls run on plain threads and report only through the
 * handler, using what codes 100 (detail body), 101 (detail failure) and 102 (apply outcome), so
 * the views are updated on the main thread. The title back button and the back key both remove the
 * activity from ExitApplication's list before finishing.
 */
package com.quanoro.Zxing.Demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegralInfoActivity extends ClickTitleItemActivity {
	private TextView info_integral;
	private Button apply;
	private WebView info_web_view;
	private String sid;
	/**
	 * Filled from the "integral" extra, which defaults to 0 when absent; it is only displayed.
	 */
	private int integral;
	private String serverUrl = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_info);
		initView();
		GetRedPaper.getRedPaper(this);
		// Paired with the removeActivity calls on the back button and the back key.
		ExitApplication.getInstance().addActivity(this);
	}

	private void initView() {
		info_integral = (TextView) findViewById(R.id.info_integral);
		apply = (Button) findViewById(R.id.apply);
		apply.setOnClickListener(myListener);
		
		info_web_view = (WebView) findViewById(R.id.info_web_view);
		// Scripts inside the fetched HTML can run because JavaScript is enabled here.
		info_web_view.getSettings().setJavaScriptEnabled(true);
		
		integral = getIntent().getIntExtra("integral", 0);
		// Concatenating with "" passes a String, because setText(int) would treat the number as a
		// resource id.
		info_integral.setText(integral + "");
		
		SharedPreferences serverpreferences = getSharedPreferences("serverIp", Context.MODE_PRIVATE);
		serverUrl = "http://" + ConnectSelfTheServer.getTheServerIP(serverpreferences);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		initMenuItem();
		// The id is read on every resume, so each return to this screen fetches the detail again.
		sid = getIntent().getStringExtra("activeprocId");
		// A missing or empty id skips the fetch, and the apply click also returns early in that
		// case.
		if (sid != null && !sid.equals("")) {
			String url = serverUrl + ":8732/GetZdmData/GetActivityDetailhtml/" + sid;
			showData(url);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Runs the GET off the main thread and posts either the raw body as what 100 or an empty what
	 * 101.
	 */
	private void showData(final String url) {
		new Thread() {

			@Override
			public void run() {
				try {
					URL dataUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) dataUrl
							.openConnection();
					conn.setRequestMethod("GET");
					// A connect or read timeout throws an IOException subclass, which is caught
					// below and reported as 101.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					// A non-200 status is reported as 101 without reading the body.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = -1;
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] lens = baos.toByteArray();
						// Decodes with the platform default charset.
						String result = new String(lens);
						// The String cannot be null here, so only an empty body reaches the 101
						// branch.
						if (result != null && !result.equals("")) {
							Message message = new Message();
							message.what = 100;
							message.obj = result;
							handler.sendMessage(message);
						} else {
							handler.sendEmptyMessage(101);
						}
					} else {
						handler.sendEmptyMessage(101);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(101);
				} catch (ProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(101);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(101);
				}
			}
		}.start();
	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch the WebView and show toasts.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 100) {
				String result = (String) msg.obj;
				if (result != null && !result.equals("")) {
					try {
						JSONObject obj = new JSONObject(result);
						// optString yields an empty string when the key is missing, which loads a
						// blank page rather than failing.
						String s = obj.optString("HtmlContent");
						info_web_view.loadDataWithBaseURL(null, ""+s, "text/html", "utf-8", null);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(IntegralInfoActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(IntegralInfoActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 101) {
				Toast.makeText(IntegralInfoActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 102) {
				// The failure paths send 102 with no obj, so result is null and the apply-failed
				// toast is shown.
				String result = (String) msg.obj;
				System.out.println(result);
				if (result != null && !result.equals("")) {
					try {
						JSONObject object = new JSONObject(result);
						// optInt returns 0 when "isError" is absent, which takes the success
						// branch; any value other than 0 or 1 shows no toast.
						int isError = object.optInt("isError");
						if (isError == 1) {
							Toast.makeText(IntegralInfoActivity.this, object.optString("errorMess"), Toast.LENGTH_SHORT).show();
						} else if (isError == 0) {
							Toast.makeText(IntegralInfoActivity.this, "申请成功，我们的工作人员将在活动时间结束后联系您", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(IntegralInfoActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(IntegralInfoActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	View.OnClickListener myListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves the apply button and the title back buttons inherited from the
			// superclass.
			if (v == apply) {
				SharedPreferences preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				String phone = preferences.getString("account", "");
				// An empty stored account is treated as "not logged in".
				if (phone == null || phone.equals("")) {
					showLoginAlert();
				} else {
					if (sid == null || sid.equals("")) {
						return;
					}
					final String url = serverUrl + ":8732/GetZdmData/ApplyActivity/" + sid + "/" + phone;
					new Thread(){

						@Override
						public void run() {
							try {
								URL dataUrl = new URL(url);
								HttpURLConnection conn = (HttpURLConnection) dataUrl
										.openConnection();
								conn.setRequestMethod("GET");
								// The connect timeout here is 1 s, compared with 5 s for the
								// detail request; the read timeout is still 5 s.
								conn.setConnectTimeout(1000);
								conn.setReadTimeout(5000);
								if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
									InputStream is = conn.getInputStream();
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									byte[] buffer = new byte[1024];
									int len = -1;
									while ((len = is.read(buffer)) != -1) {
										baos.write(buffer, 0, len);
									}
									baos.close();
									is.close();
									byte[] lens = baos.toByteArray();
									String result = new String(lens);
									if (result != null && !result.equals("")) {
										Message message = new Message();
										message.what = 102;
										message.obj = result;
										handler.sendMessage(message);
									} else {
										// Every failure path sends an empty 102, so the handler
										// cannot tell a network error from an empty reply.
										handler.sendEmptyMessage(102);
									}
								} else {
									handler.sendEmptyMessage(102);
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(102);
							} catch (ProtocolException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(102);
							} catch (IOException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(102);
							}
						}
					}.start();
				}
			} else if (v == menu_back || v == menu_back_btn) {
				ExitApplication.getInstance().removeActivity(IntegralInfoActivity.this);
				finish();
			}
		}
	};
	/**
	 * show() is called before the layout is set on the dialog's window, and the OK and Cancel
	 * handlers are then bound to views in that layout.
	 */
	private void showLoginAlert() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.choose_login_dialog);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences preferences = getSharedPreferences(
						"loginforactivity", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// commit() writes synchronously, so the "activity" marker is stored before the
				// login screen is started.
				editor.putString("loginfor", "activity");
				editor.commit();

				Intent mIntent = new Intent();
				mIntent.putExtra("isChoose", "chooseLogin");
				mIntent.setClass(getApplicationContext(), TabActivityGroup.class);
				startActivity(mIntent);
				dlg.dismiss();
			}
		});

		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key still falls through to super after finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitApplication.getInstance().removeActivity(this);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
