/*
 * Shows an activity's detail HTML in a WebView with JavaScript enabled. onCreate builds the base
 * URL from the stored server IP. Each onResume reads activeprocId from the intent and, when it is
 * non-empty, starts a background GET. The thread posts what 100 with the response body, or what
 * 101 on any failure, to handler, which pulls HtmlContent out of the JSON and loads it.
 */
package com.quanoro.Zxing.Demo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyIntegralInfoActivity extends ClickTitleItemActivity {
	
	private WebView my_info_web_view;
	private String activeprocId;
	private String serverUrl = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_integral_info);
		
		my_info_web_view = (WebView) findViewById(R.id.my_info_web_view);
		my_info_web_view.getSettings().setJavaScriptEnabled(true);
		
		SharedPreferences serverpreferences = getSharedPreferences("serverIp", MODE_PRIVATE);
		serverUrl = "http://" + ConnectSelfTheServer.getTheServerIP(serverpreferences);
		
		GetRedPaper.getRedPaper(this);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		initMenuItem();
		// Read on every resume, so returning to the screen fetches the page again.
		activeprocId = getIntent().getStringExtra("activeprocId");
		if(activeprocId != null && !activeprocId.equals(""))
		{
			String url = serverUrl + ":8732/GetZdmData/GetActivityDetailhtml/" + activeprocId;
			showData(url);
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Does network work on a new thread and hands the outcome to handler, since views may only be
	 * touched on the main thread.
	 */
	private void showData(final String url) {
		new Thread(){
			public void run(){
				try {
					URL dataUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) dataUrl.openConnection();
					conn.setRequestMethod("GET");
					// Connect and read each time out after 5 seconds; a timeout is an IOException
					// and ends in what 101.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					int code = conn.getResponseCode();
					
					if(code == HttpURLConnection.HTTP_OK){
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len;
						while((len = is.read(buffer)) != -1){
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] len1 = baos.toByteArray();
						// Decodes with the platform default charset, which is UTF-8 on Android.
						String result = new String(len1);
						// An empty body is reported like a network failure, with what 101.
						if(result != null && !result.equals("")){
							Message message = new Message();
							message.what = 100;
							message.obj = result;
							handler.sendMessage(message);
						}else{
							handler.sendEmptyMessage(101);
						}
					}else{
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
	Handler handler = new Handler(){
		public void handleMessage(Message mes){
			if(mes.what == 100)
			{
				String s1 = (String) mes.obj;
				if(s1 != null && !s1.equals(""))
				{
					try {
						JSONObject obj = new JSONObject(s1);
						// optString returns "" when HtmlContent is absent, so that case loads an
						// empty page; JSONException arises only when the body is not valid JSON.
						String s = obj.optString("HtmlContent");
						// A null base URL means relative links in the HTML have no base to resolve
						// against.
						my_info_web_view.loadDataWithBaseURL(null, ""+s, "text/html", "utf-8", null);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(MyIntegralInfoActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(MyIntegralInfoActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			}else if(mes.what == 101)
			{
				Toast.makeText(MyIntegralInfoActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
		};
	};
}
