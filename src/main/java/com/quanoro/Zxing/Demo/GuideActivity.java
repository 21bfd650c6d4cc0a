package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 权威解读
 *
 */

public class GuideActivity extends Activity {

	private RelativeLayout guide;
	private TextView tv;
	private TextView biaoti;
	private Chuanshu chuanshu = new Chuanshu();
	private Gson gson = new Gson();
	private String serverIp = "";
	private String serverPort = "8003";
	private String serverResponse = "";
	private ProgressDialog dlg;
	Connect connect = new Connect();
	String result = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_guide);
		setView();
		setData();
		// umengPush
	    PushAgent.getInstance(this).onAppStart();
	    
		GetRedPaper.getRedPaper(this);
		
	}

	private void setView() {
		dlg = new ProgressDialog(GuideActivity.this);
		dlg.setMessage("获取数据中...");
		dlg.setCancelable(false);
		dlg.show();
		SharedPreferences serverpreferences = getSharedPreferences("serverIp", Context.MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);
		tv = (TextView) findViewById(R.id.textview);
		biaoti = (TextView) findViewById(R.id.biaoti);
		guide = (RelativeLayout) findViewById(R.id.guide);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		// 加载未完成时关闭进度框，以免窗口泄漏
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
		super.onDestroy();
	}

	private void setData() {

		new AsyncTask<Void, Void, String>() {

			/** 耗时操作放在后台执行 **/
			@Override
			protected String doInBackground(Void... arg0) {

				try {
					chuanshu.setData("");
					chuanshu.setMess("250");
					String s = gson.toJson(chuanshu);
					serverResponse = connect.sendRequest(s, serverIp, serverPort);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return serverResponse;
			}

			/** 执行完成，返回主UI主线程以后执行（可与UI控件交互，不能执行耗时操作） **/
			@Override
			protected void onPostExecute(String result) {
				try {
					if (result == null || "".equals(result)) {

						if (dlg != null && dlg.isShowing()) {
							dlg.dismiss();
						}
						Toast.makeText(TApplication.getInstance(), "获取数据失败", Toast.LENGTH_SHORT).show();
						return;
					}
					String message = result.replaceAll("\u0000", "");

					chuanshu = gson.fromJson(message, Chuanshu.class);
					if (("251").equals(chuanshu.getMess())) {

						String data = chuanshu.getData();
						Log.i("data", data);
						data = data.substring(1, data.length() - 1);
						JSONObject obj = new JSONObject(data);
						String mold = obj.getString("Mold");
						String title = obj.getString("Title");
						String content = obj.getString("Content");
						
						try {
							if ("0".equals(mold)) {
								guide.setBackgroundResource(R.drawable.joke);
							} else if ("1".equals(mold)) {
								guide.setBackgroundResource(R.drawable.life);
							}
						} catch(OutOfMemoryError e) {
							e.printStackTrace();
						}
						tv.setText(content);
						biaoti.setText(title);

					} else {
						Toast.makeText(TApplication.getInstance(), "获取数据失败", Toast.LENGTH_SHORT).show();
					}

				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					Toast.makeText(TApplication.getInstance(), "获取数据失败", Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(TApplication.getInstance(), "获取数据失败", Toast.LENGTH_SHORT).show();
				} catch(OutOfMemoryError e) {
					e.printStackTrace();
					Toast.makeText(TApplication.getInstance(), "获取数据失败", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(TApplication.getInstance(), "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}

			}
		}.execute();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		//按下的如果是BACK
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
        	finish();
        }
		return super.onKeyDown(keyCode, event);
	}
}
