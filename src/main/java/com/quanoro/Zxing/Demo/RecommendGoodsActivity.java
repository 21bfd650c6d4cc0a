/*
 * Shows a deal's detail page and its up and down vote counts, and sends the user's vote for it.
 * The item id comes from the launching intent's "id" extra, and the host comes from the "serverIp"
 * preferences, so onCreate must set serverUrl before any request runs. Three worker threads,
 * showData, showtop and vote, each send a GET and pass the body to the shared handler as a Message
 * whose code names both the request and its outcome. On the UI thread the handler then fills the
 * web view, the vote labels or strurl, or shows a toast.
 */
package com.quanoro.Zxing.Demo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.view.ProgressWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the parent class's static titlename and strurl fields, so every instance of the parent sees
 * the values this screen wrote last.
 */
public class RecommendGoodsActivity extends ClickTitleItemActivity {
	/**
	 * Holds the last counts parsed from a 200 reply: top is shown on the ding label and step on
	 * the cai label.
	 */
	private int top = 0;
	private int step = 0;
	private String serverUrl = "";
	private TextView ding, cai, toSee;
	private ProgressWebView webView;
	private View leftbtn;
	public LinearLayout menu_Record;
	public TextView menu_back;
	public Button menu_back_btn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_goods_info);
		PushAgent.getInstance(this).onAppStart();
		MobclickAgent.onEvent(this, "mdl_CheapInfoDetail");
		ding = (TextView) findViewById(R.id.ding);
		cai = (TextView) findViewById(R.id.cai);
		toSee = (TextView) findViewById(R.id.to_see);
		ding.setOnClickListener(rightBtnListener);
		toSee.setOnClickListener(rightBtnListener);
		cai.setOnClickListener(rightBtnListener);
		webView = (ProgressWebView) findViewById(R.id.web_view);

		// Defaults to "" when the extra is absent, so the static titlename is never set to null
		// from here.
		String titlename = "";
		if (this.getIntent().getStringExtra("titlename") != null) {
			titlename = this.getIntent().getStringExtra("titlename");
		}
		ClickTitleItemActivity.titlename=titlename;
		this.initMenuItem();
		menu_back = (TextView) findViewById(R.id.menu_back);
		menu_back_btn = (Button) findViewById(R.id.menu_back_btn);
		menu_back.setOnClickListener(this);
		menu_back_btn.setOnClickListener(this);
		SharedPreferences serverpreferences = getSharedPreferences("serverIp",
				MODE_PRIVATE);
		serverUrl = "http://"
				+ ConnectSelfTheServer
						.getTheServerIP(serverpreferences);
		GetRedPaper.getRedPaper(this);
		// Runs after serverUrl is assigned, because the request thread builds its URL from serverUrl.
		showtop();
	}

	/**
	 * ding sends operation 0 and cai sends operation 1 to vote; to_see opens the address taken
	 * from the detail reply.
	 */
	View.OnClickListener rightBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ding:
				vote(0);
				break;
			case R.id.cai:
				Log.i("cai", "cai");
				vote(1);
				break;
			case R.id.to_see:
				toSee();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Null until a 100 message with valid JSON arrives, so tapping to_see before that shows the
	 * failure toast.
	 */
	String strurl;

	/**
	 * Hands strurl to ToSeeActivity under the bundle key "url".
	 */
	private void toSee() {
		if (strurl != null && !strurl.equals("")) {
			Intent intent = new Intent(this.getApplicationContext(),
					ToSeeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", strurl);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			Toast.makeText(this, "访问失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, so the detail page is fetched again each time the screen returns.
		// If the "id" extra is missing, concatenation puts the text "null" at the end of the path.
		String sid = getIntent().getStringExtra("id");
		String url = serverUrl + ":8732/GetZdmData/GetSmzdmdetailHtml2/" + sid;
		showData(url);
	}

	private void showtop() {
		new Thread() {
			@Override
			public void run() {
				// Reads the id on the worker thread each time, so a refresh started after a vote
				// uses the same id.
				String sid = getIntent().getStringExtra("id");
				try {
					URL dataUrl = new URL(serverUrl + ":8732/GetZdmData/GetTopStep/"
							+ sid);
					HttpURLConnection conn = (HttpURLConnection) dataUrl
							.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(10 * 1000);
					// Blocks for up to 5 s to connect and 10 s per read. Only code 200 reads the
					// body; any other code sends no message, so the labels keep their current
					// text.
					int code = conn.getResponseCode();
					if (code == 200) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int len = -1;
						byte[] buffer = new byte[1024];
						// Copies the body in chunks of up to 1024 bytes until read returns -1 at
						// end of stream.
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] lens = baos.toByteArray();
						String result = new String(lens);
						// result can't be null here, so only an empty body goes to 201, which
						// shows the placeholder labels.
						if (result != null && !result.equals("")) {
							Message message = new Message();
							message.what = 200;
							message.obj = result;
							handler.sendMessage(message);
						} else {
							handler.sendEmptyMessage(201);
						}
					}
				} catch (MalformedURLException e) {
					handler.sendEmptyMessage(201);
					e.printStackTrace();
				} catch (ProtocolException e) {
					handler.sendEmptyMessage(201);
					e.printStackTrace();
				} catch (IOException e) {
					handler.sendEmptyMessage(201);
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendEmptyMessage(201);
					e.printStackTrace();
				}

			}

		}.start();
	}

	/**
	 * operation is the last path segment: 0 for an up vote, 1 for a down vote. The device token
	 * and item id come before it.
	 */
	private void vote(final int operation) {
		Log.i("ding", "ding");
		new Thread() {
			public void run() {
				String sid = getIntent().getStringExtra("id");
				SharedPreferences preferences = TApplication.getInstance()
						.getSharedPreferences("token", Context.MODE_PRIVATE);
				// Falls back to "0" when no device token is stored, so the request is still sent
				// with "0" in the token slot.
				String token = preferences.getString("device_token", "0");
				try {
					// For example, token "abc", id "42" and operation 1 give serverUrl +
					// ":8732/GetZdmData/TheTopStep/abc/42/1".
					URL dataUrl = new URL(serverUrl
							+ ":8732/GetZdmData/TheTopStep/" + token + "/"
							+ sid + "/" + operation);
					HttpURLConnection conn = (HttpURLConnection) dataUrl
							.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(10 * 1000);
					int code = conn.getResponseCode();
					if (code == 200) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int len = -1;
						byte[] buffer = new byte[1024];
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] lens = baos.toByteArray();
						String result = new String(lens);
						if (result != null && !result.equals("")) {
							Message message = new Message();
							message.what = 300;
							message.obj = result;
							handler.sendMessage(message);
						} else {
							handler.sendEmptyMessage(301);
						}

					}
				} catch (MalformedURLException e) {
					handler.sendEmptyMessage(301);
					e.printStackTrace();
				} catch (ProtocolException e) {
					handler.sendEmptyMessage(301);
					e.printStackTrace();
				} catch (IOException e) {
					handler.sendEmptyMessage(301);
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendEmptyMessage(301);
					e.printStackTrace();
				}
			}

		}.start();

	}

	/**
	 * The message codes come in pairs of success and failure: 100/101 for the detail HTML from
	 * showData, 200/201 for the vote counts from showtop, and 300/301 for the vote result from
	 * vote. This handler is built on the UI thread, so it is where views and strurl get updated.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// For code 100, the reply's "address" becomes strurl, here and in the parent's static
			// field, and "HtmlContent" is rendered as HTML with no base URL.
			if (msg.what == 100) {
				String result = (String) msg.obj;
				if (result != null && !result.equals("")) {
					JSONObject obj;
					try {
						obj = new JSONObject(result);
						StringBuilder builder1 = new StringBuilder();
						// optString returns "" for a missing key, so a reply without HtmlContent
						// loads an empty page instead of throwing.
						String s = obj.optString("HtmlContent");
						builder1.append(obj.optString("address"));
						strurl = builder1.toString();
						ClickTitleItemActivity.strurl=strurl;
						webView.loadDataWithBaseURL(null, s + "", "text/html", "utf-8", null);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "获取数据失败",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "获取数据失败",
							Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 101) {
				Toast.makeText(getApplicationContext(), "网络连接失败",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null && !result.equals("")) {
					JSONObject obj;
					try {
						obj = new JSONObject(result);
						// optInt returns 0 when "status" is missing, so a reply such as {} counts
						// as success and shows 顶(0) and 踩(0).
						if (obj.optInt("status") == 0) {
							step = obj.optInt("step");
							top = obj.optInt("top");
							ding.setText("顶(" + top + ")");
							cai.setText("踩(" + step + ")");
						} else {
							ding.setText("顶(...)");
							cai.setText("踩(...)");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ding.setText("顶(...)");
						cai.setText("踩(...)");
					}
				} else {
					ding.setText("顶(...)");
					cai.setText("踩(...)");
				}
			} else if (msg.what == 201) {
				ding.setText("顶(...)");
				cai.setText("踩(...)");
			} else if (msg.what == 300) {
				String result = (String) msg.obj;
				if (result != null && !result.equals("")) {
					JSONObject obj;
					try {
						obj = new JSONObject(result);
						// Status 0 confirms the vote and calls showtop again so the labels show
						// the new counts. Status 1 reports an earlier vote, and any other status
						// shows the failure hint. As in the 200 case, a missing status reads as 0.
						if (obj.optInt("status") == 0) {
							Toast.makeText(getApplicationContext(),
									"打分成功，谢谢您的评价!", Toast.LENGTH_SHORT).show();
							showtop();
						} else if (obj.optInt("status") == 1) {
							Toast.makeText(getApplicationContext(),
									"您已经打过分了", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									"打分失败，请确保已联网且已开启token",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "打分失败",
								Toast.LENGTH_SHORT).show();
					}

				}
			} else if (msg.what == 301) {
				Toast.makeText(getApplicationContext(), "打分失败",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Gets its url from onResume and follows the same request pattern as showtop, reporting 100
	 * with the body or 101 on an empty body or any exception.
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
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(10 * 1000);
					int code = conn.getResponseCode();
					if (code == 200) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int len = -1;
						byte[] buffer = new byte[1024];
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] lens = baos.toByteArray();
						String result = new String(lens);
						if (result != null && !result.equals("")) {
							Message message = new Message();
							message.what = 100;
							message.obj = result;
							handler.sendMessage(message);
						} else {
							handler.sendEmptyMessage(101);
						}
					}
				} catch (MalformedURLException e) {
					handler.sendEmptyMessage(101);
					e.printStackTrace();
				} catch (ProtocolException e) {
					handler.sendEmptyMessage(101);
					e.printStackTrace();
				} catch (IOException e) {
					handler.sendEmptyMessage(101);
					e.printStackTrace();
				} catch (Exception e) {
					handler.sendEmptyMessage(101);
					e.printStackTrace();
				}

			}

		}.start();
	}
}
