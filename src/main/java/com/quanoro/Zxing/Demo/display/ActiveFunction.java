/*
 * Shows a donate button; a tap disables the button and calls donate, which reads the server
 * address and the stored account. With an account it sends request code "390" carrying the account
 * on a background task, then reports the reply in a toast and turns the button back on. With no
 * account it turns the button back on and shows a login dialog whose OK button records that login
 * began here and opens TabActivityGroup with "isChoose" set to "chooseLogin". The fields serverIp,
 * account and serverResponse are written in donate and read by its task.
 */
package com.quanoro.Zxing.Demo.display;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.ClickTitleItemActivity;
import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Winner;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveFunction extends ClickTitleItemActivity {
	/*
	 * 公共类
	 */
	Connect connect = new Connect();// 连接类
	Gson gson = new Gson();// 用于Json解析
	Intent inte = new Intent();// 用于页面跳转
	GsonToHelper gsonhelper = new GsonToHelper();// Json解析类
	Winner winner = new Winner();// 公共判断类
	/*
	 * 公共变量
	 */
	private String serverIp = "";// 服务器地址
	private String account = "";// 用户名
	private String serverResponse = "";// 获取的数据

	/*
	 * 公共控件
	 */
	private ImageButton buttonClick;// 捐赠按钮
	private Chuanshu chuanshu2;// 上传类
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_function);
		// 自动推送注册的启动入口
		PushAgent.getInstance(this).onAppStart();
		initMenuItem();
		// The click listener disables the button before donate runs, so repeated taps cannot start
		// a second request until a branch below re-enables it.
		buttonClick = (ImageButton) findViewById(R.id.button_click);
		/*点击后禁用按钮，防止重复提交*/
		buttonClick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonClick.setEnabled(false);
				donate();
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	/**
	 * 发送捐赠请求并显示结果，未登录时提示登录
	 */
	public void donate()
	{
		// The address is read again on every donation, so a changed server setting takes effect on
		// the next tap without restarting the screen.
		SharedPreferences sharedPrefere = getSharedPreferences("serverIp", MODE_PRIVATE);//服务器地址
		serverIp = ConnectSelfTheServer.getTheServerIP(sharedPrefere);
		/*用户名*/
		SharedPreferences userPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		account = userPreferences.getString("account","");//获得用户帐号
		// An account saved as "" or not saved at all reads as "", which is treated as not logged
		// in.
		if(!"".equals(account))
		{
			/*请求服务器数据*/
			new AsyncTask<Void, Void, String>() {
				//后台处理部分  
				@Override  
				protected String doInBackground(Void... params) {  
					/*上传的类*/
					chuanshu2 = new Chuanshu();
					chuanshu2.setData(account);
					chuanshu2.setMess("390");
					String _data = gson.toJson(chuanshu2);// 封装json
					// The reply is kept in serverResponse and also returned to onPostExecute. Null or empty
					// counts as a connection failure.
					serverResponse = connect.sendRequest(_data, serverIp, "8003");
					return serverResponse;  
				}  
		
				// 这里的result就是上面doInBackground执行后的返回值  
				@Override  
				protected void onPostExecute(String result) {  
					super.onPostExecute(result);
					// A usable reply is a JSON object with string fields "Mess" and "Data"; if
					// either is missing, getString throws JSONException and control goes to the
					// catch below.
					if (result != null && !"".equals(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							String mess = obj.getString("Mess");
							String data = obj.getString("Data");
							// Only a reply that echoes the request code 390 is acted on.
							if ("390".equals(mess))
							{
								if("Failed".equals(data))
								{
									Toast.makeText(getApplicationContext(), "捐赠失败", Toast.LENGTH_SHORT).show();
									buttonClick.setEnabled(true);
								}else{									
									// Data is split on commas and only the first part is the
									// status; for example "Donated,x" gives str[0] "Donated", and
									// Data with no comma yields a one-element array holding the
									// whole string.
									String str[] = data.split(",");
									if("Success".equals(str[0]))
									{
										Toast.makeText(getApplicationContext(), "捐赠成功，捐赠金额为0.01元", Toast.LENGTH_SHORT).show();
										buttonClick.setEnabled(true);
									}else if("Donated".equals(str[0]))
									{
										Toast.makeText(getApplicationContext(), "当前用户已捐赠，捐赠金额为0.01元", Toast.LENGTH_SHORT).show();
										buttonClick.setEnabled(true);
									}
								}
							}
						} catch (JSONException e) {
							// A reply that cannot be parsed shows no toast; only the button is
							// turned back on.
							e.printStackTrace();
							buttonClick.setEnabled(true);
						}

					} else {
						Toast.makeText(getApplicationContext(),
								"服务器连接失败", Toast.LENGTH_SHORT).show();
						buttonClick.setEnabled(true);
					}
	
				}  
	
			}.execute();
		}else{
			// No request was sent here, so the button is turned back on straight away.
			showLoginAlert();
			buttonClick.setEnabled(true);
		}
	}
	/*登录跳转*/
	private void showLoginAlert() {

		// The dialog must be shown before its window content is replaced with the custom layout,
		// which supplies the OK and cancel buttons found below.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口里的内容，跟layout文件夹下的choose_login_dialog.xml文件对应。
		window.setContentView(R.layout.choose_login_dialog);
		// 为确认按钮添加事件
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/*跳转登录*/
				SharedPreferences preferences = getSharedPreferences("loginforactivity",
						MODE_PRIVATE);
				// commit writes "loginfor" = "activity" synchronously, so the value is stored
				// before the login screen is started.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("loginfor", "activity");
				editor.commit();
				Intent mIntent = new Intent();
				mIntent.putExtra("isChoose", "chooseLogin");
				mIntent.setClass(getApplicationContext(),
						TabActivityGroup.class);
				startActivity(mIntent);
				dlg.dismiss();

			}
		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Cancel only closes the dialog; no preference is written and no screen is opened.
				dlg.cancel();
			}
		});

	}
	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent pause and resume calls are kept paired with the activity lifecycle.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
