/*
 * Registration screen that checks the typed account and password, sends a register request to a
 * server, and on acceptance logs the new account in and saves its profile. Input passes through a
 * chain of checks in onClick, then registerAndLogin runs two chained AsyncTasks that talk to the
 * server through Connect. The second task runs only when the first reply's Mess is "5". The server
 * address comes from the "serverIp" preferences and the port is fixed. Each request and reply
 * passes through the shared chuanshu field, and the progress dialog pd must be shown before any
 * reply is handled. Verification-code requests use chuanshu2.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.function.Statisticaluseractive;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.UserInfo;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Both buttons use this activity as their click listener, and onClick tells them apart by
 * comparing view references.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

	private EditText usernameEditText = null;// 账号

	private EditText passwordEditText = null;// 密码

	private EditText verifyEditText = null;// 确认密码

	private Button registerButton = null;// 注册
	private Button loginButton = null;// 登录
	
	/**
	 * Reused by each register or login step, so it holds whichever message was built or parsed
	 * last, including inside nested tasks.
	 */
	Chuanshu chuanshu = new Chuanshu();
	/**
	 * Kept apart from chuanshu so verification-code requests don't overwrite the register or login
	 * message.
	 */
	private Chuanshu chuanshu2;
	Connect connect = new Connect();
	Gson gson = new Gson();
	UserInfo userinfo = new UserInfo();
	GsonToHelper gsonhelper = new GsonToHelper();
	/**
	 * Created and shown in registerAndLogin; each reply branch dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * Filled in initView from the "serverIp" preferences through ConnectSelfTheServer; it stays
	 * empty until then.
	 */
	private String serverIp = "";
	private String serverPort = "8003";
	/**
	 * Written on the background thread with the raw reply of the latest request.
	 */
	private String serverResponse = "";
	/**
	 * Reset to 0 when mHandler1 receives message 201.
	 */
	private int canGet = 0;
	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static Activity registerActivity;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		//===================友盟推送add=========================
		PushAgent mPushAgent = PushAgent.getInstance(this);
		// Tells the push SDK the app has started, each time this screen is created.
		mPushAgent.onAppStart();
		//===================友盟推送add=========================
		initView();
		// Assigned after initView, so the views are already bound when other code reaches this
		// instance.
		registerActivity = this;
		GetRedPaper.getRedPaper(this);//领取红包dialog事件
	}

	private void initView() {
		// Read once here; registerAndLogin and checkCodeAndRegister use this value, while getCode
		// reads it again.
		SharedPreferences serverpreferences = getSharedPreferences("serverIp", MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);
		usernameEditText = (EditText) findViewById(R.id.register_mobile_phone);
		passwordEditText = (EditText) findViewById(R.id.register_password);
		verifyEditText = (EditText) findViewById(R.id.register_repassword);
		registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(this);
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only sends the "changeExitRadio" broadcast; this screen stays open and the receiver
		// decides what happens.
		if(v==loginButton){
			Intent intent = new Intent();
			intent.setAction("changeExitRadio");
			sendBroadcast(intent);
		}
		// Checks run in a fixed order, and the first failure shows a centred toast and stops. The
		// order is: network, empty account, space in account, space in either password, account
		// length 1 to 10, empty password, length over 16, mismatch. For example "ab cd" fails the
		// space check before length is tested.
		if (v == registerButton) {
			/*-------------------------检测网络-------------------------*/
			ConnectivityManager cm = (ConnectivityManager) TApplication.getInstance().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			// A null active network means no connection; the code only tests whether a network
			// exists, not its state.
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			if (activeNetworkInfo == null) {
				Toast.makeText(RegisterActivity.this, "请检查当前网络", Toast.LENGTH_SHORT).show();
				
			} else {
				/*-------------------------检测账号-------------------------*/
				if (usernameEditText.getText().toString() == null || "".equals(usernameEditText.getText().toString())) {
					Toast toast = Toast.makeText(RegisterActivity.this, "请输入账号", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// Register focus is re-enabled after a failed check, as onResume also does.
					registerButton.setFocusable(true);
				} else {
					/********账号中是否包含空格*******/
					if (usernameEditText.getText().toString().contains(" ")) {
						Toast toast = Toast.makeText(RegisterActivity.this, "账号格式不正确", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						/*********密码中是否包含空格*****************/
						if (!passwordEditText.getText().toString().contains(" ")
								&& !verifyEditText.getText().toString().contains(" ")) {
							
							/************账号长度*****************/
							if (usernameEditText.getText().toString().length() <= 10
									&& usernameEditText.getText().toString().length() > 0) {
								if ("".equals(passwordEditText.getText().toString())
										|| "".equals(verifyEditText.getText().toString())) {
									Toast toast = Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									registerButton.setFocusable(true);
								} else {
									/***********密码长度超过16位**********/
									if (verifyEditText.getText().toString().length() > 16
											|| passwordEditText.getText().toString().length() > 16) {
										Toast toast = Toast.makeText(RegisterActivity.this,
												"密码长度超过16位", Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										registerButton.setFocusable(true);
										toast.show();
									} else {
										/************判断密码一致性*****************/
										if (!passwordEditText.getText().toString()
												.equals( verifyEditText.getText().toString())) {
											Toast toast = Toast.makeText(RegisterActivity.this,
													"密码和确认密码不匹配", Toast.LENGTH_SHORT);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
											registerButton.setFocusable(true);
										
										} else {// 输入密码检测完成
											// All checks passed; this is the only call from the
											// form into the server flow.
											registerAndLogin();//直接注册登录
										}
									}
								}
							} else {
								Toast toast = Toast.makeText(RegisterActivity.this, "账号长度必须位于1到10之间",
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(RegisterActivity.this, "密码格式不正确", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				}

			}
		}
	}
	/**
	 * Built on the thread that creates the activity, so message 201 is handled there and clears
	 * canGet.
	 */
	Handler mHandler1 = new Handler() {
		public void handleMessage(final Message msg) {
			if (msg.what == 201) {
				canGet = 0;
			}
		}
	};
	private void waitForGet() {
		// Posts a runnable that sends 201 after 90 × 1000 = 90000 ms, so canGet is cleared 90
		// seconds after the call.
		mHandler1.postDelayed(new Runnable() {

			@Override
			public void run() {
				mHandler1.sendEmptyMessage(201);

			}
		}, 90 * 1000);
	}
	/**
	 * 获取验证码
	 */
	private void getCode() {
		
		SharedPreferences sharedPrefere = getSharedPreferences("serverIp", MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(sharedPrefere);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The request carries the account as Data and "8701" as Mess, serialized by Gson.
				// It is sent blocking on the background thread.
				chuanshu2 = new Chuanshu();
				chuanshu2.setData(usernameEditText.getText().toString());
				chuanshu2.setMess("8701");
				String s = gson.toJson(chuanshu2);
				serverResponse = connect.sendRequest(s, serverIp, serverPort);
				return serverResponse;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// A null or empty reply counts as a connection failure.
				if(result!=null&&!"".equals(result)){
					
					try {
						// Parses the serverResponse field, which doInBackground set to the same
						// string it returned as result.
						JSONObject object = new JSONObject(serverResponse);
						String info = object.getString("Data");
						// Each known Data value gets its own toast; other values and JSON errors
						// show nothing.
						if ("ExistedUser".equals(info)) {
							Toast.makeText(getApplicationContext(), "当前用户已注册",Toast.LENGTH_SHORT).show();
						} else if ("MaxTimes".equals(info)) {
							Toast.makeText(getApplicationContext(), "获取次数太多",Toast.LENGTH_SHORT).show();
						} else if ("Success".equals(info)) {
							Toast.makeText(getApplicationContext(), "发送至手机，请注意查收",Toast.LENGTH_SHORT).show();
						} else if ("SendError".equals(info)) {
							Toast.makeText(getApplicationContext(), "发送异常",	Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}
				}else{
					Toast.makeText(getApplicationContext(), "服务器连接失败",Toast.LENGTH_SHORT).show();
				}
			};

		}.execute();
	}
/**
 * Acts only on what == 0, where obj must be a String holding a serialized Chuanshu; other codes
 * are ignored.
 */
public Handler loginHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try{
			switch (msg.what) {
			case 0:
				String data = (String) msg.obj;
				// Strips NUL characters so Gson parses only the JSON text.
				data = data.replaceAll("\0", "");
				chuanshu = gson.fromJson(data, Chuanshu.class);

				// Every user in the list is written under the same keys, so with several entries
				// the last one wins.
				if (chuanshu.getMess().toString().equals("3")) {// 登录成功
					List<UserInfo> UserInfoList = gsonhelper
							.fromJson_UserInfoList(chuanshu.getData());
					for (int i = 0; i < UserInfoList.size(); i++) {
						userinfo = UserInfoList.get(i);
						String id = "";
						String account = "";
						String photo = "";// 头像
						String phone = "";
						String QQ = "";
						String email = "";
						String sex = "";
						String birthday = "";
						String address = "";
						String integral = "";
						try {

							// Objects.toString maps null getters to "", so the preferences always
							// get a string.
							id =Objects.toString(userinfo.getId(), "");
							account = Objects.toString(userinfo.getAccount(), "");
							photo = Objects.toString(userinfo.getPhoto(), "");
							phone = Objects.toString(userinfo.getPhoneNumber(), "");
							QQ = Objects.toString(userinfo.getQQ(), "");
							email = Objects.toString(userinfo.getEmail(), "");
							sex = Objects.toString(userinfo.getSex(), "");
							birthday = Objects.toString(userinfo.getBirthday(), "");
							address = Objects.toString(userinfo.getDeliversAddress(), "");
							integral = Objects.toString(userinfo.getIntegral(), "");
						} catch (Exception e) {

						}
						// pd must already exist here; it is dismissed once for each list entry.
						pd.dismiss();
						SharedPreferences userInfoSP = RegisterActivity.this.getSharedPreferences("userInfo",
								Context.MODE_PRIVATE);
						Editor edit = userInfoSP.edit();
						edit.putString("id", id);
						edit.putString("account", account);
						edit.putString("photo", photo);
						edit.putString("phone", phone);
						edit.putString("QQ", QQ);
						edit.putString("email", email);
						edit.putString("sex", sex);
						edit.putString("birthday", birthday);
						edit.putString("address", address);
						edit.putString("integral", integral);
						// commit saves synchronously before the next activity starts, so it can
						// read the new values.
						edit.commit();
						
					}
					// After saving, opens CaptureActivity and closes this screen.
					Intent intent = new Intent(RegisterActivity.this,CaptureActivity.class);
					startActivity(intent);
					finish();
				} else if (chuanshu.getMess().toString().equals("2")) {
				}
				break;
			default:
				break;
			
			}
			}catch(Exception e){
				// Any exception here shows the connection-failure toast, for example a non-string
				// obj or malformed JSON.
				Toast.makeText(RegisterActivity.this, "服务器连接失败", Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Shows the dialog, then sends Mess "10" with account and password. The reply's Mess picks the
	 * branch: "5" starts login, "11" means the account exists, "6" and anything else mean failure.
	 */
	private void registerAndLogin() {
		pd = new ProgressDialog(this);
		pd.setMessage("数据加载中。。。");
		pd.show();
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... arg0) {

				chuanshu = new Chuanshu();
				// Data joins the fields with a comma, for example "alice,secret".
				chuanshu.setData(usernameEditText.getText().toString() + "," + passwordEditText.getText().toString());
				chuanshu.setMess("10");
				String s = gson.toJson(chuanshu);
				serverResponse = connect.sendRequest(s, serverIp, serverPort);
				return serverResponse;
				
			}

			protected void onPostExecute(String result) {
				 // Removes NUL characters and then spaces before parsing.
				 String	data = result.replaceAll("\0", "");
     			 data = data.replaceAll(" ", "");
     			
				// Gson returns null for empty input, which leads to the connection-failure branch.
				chuanshu = gson.fromJson(data, Chuanshu.class);
				if(chuanshu==null){
					Toast.makeText(RegisterActivity.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
					pd.dismiss();
				}else{
				// Login reuses the same chuanshu object and overwrites its Data and Mess.
				if("5".equals(chuanshu.getMess())){//登陆
					new AsyncTask<Void, Void, String>() {
						protected String doInBackground(Void... arg0) {
							// Data has a trailing field, for example "alice,secret,1", sent with
							// Mess "1".
							chuanshu.setData(usernameEditText.getText().toString() + "," + passwordEditText.getText().toString() +","+1);
							chuanshu.setMess("1");
							String s = gson.toJson(chuanshu);
							return connect.sendRequest(s, serverIp, serverPort);
						}

						protected void onPostExecute(String result) {
							// Only NUL characters are stripped on this reply; spaces are kept.
							String	data = result.replaceAll("\0", "");
							chuanshu = gson.fromJson(data, Chuanshu.class);

							if (chuanshu == null) {
								Toast.makeText(RegisterActivity.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
								pd.dismiss();
							} else if (chuanshu.getMess().toString().equals("3")) {// 登录成功
								List<UserInfo> UserInfoList = gsonhelper
										.fromJson_UserInfoList(chuanshu.getData());
								// Each user's fields are read and stored as in loginHandler, and
								// this path also shows a toast and records an analytics event for
								// each entry.
								for (int i = 0; i < UserInfoList.size(); i++) {
									userinfo = UserInfoList.get(i);
									String id = "";
									String account = "";
									String photo = "";// 头像
									String phone = "";
									String QQ = "";
									String email = "";
									String sex = "";
									String birthday = "";
									String address = "";
									String integral = "";
									try {

										id =Objects.toString(userinfo.getId(), "");
										account = Objects.toString(userinfo.getAccount(), "");
										photo = Objects.toString(userinfo.getPhoto(), "");
										phone = Objects.toString(userinfo.getPhoneNumber(), "");
										QQ = Objects.toString(userinfo.getQQ(), "");
										email = Objects.toString(userinfo.getEmail(), "");
										sex = Objects.toString(userinfo.getSex(), "");
										birthday = Objects.toString(userinfo.getBirthday(), "");
										address = Objects.toString(userinfo.getDeliversAddress(), "");
										integral = Objects.toString(userinfo.getIntegral(), "");
									} catch (Exception e) {
										
									}
									pd.dismiss();
									// Records the "mdl_Regist" analytics event through
									// MobclickAgent.
									MobclickAgent.onEvent(RegisterActivity.this, "mdl_Regist");// 统计事件
									Toast.makeText(getApplicationContext(), "注册成功，一元话费已充到你的账户",Toast.LENGTH_SHORT).show();
									SharedPreferences userInfoSP = RegisterActivity.this.getSharedPreferences("userInfo",
											Context.MODE_PRIVATE);
									Editor edit = userInfoSP.edit();
									edit.putString("id", id);
									edit.putString("account", account);
									edit.putString("photo", photo);
									edit.putString("phone", phone);
									edit.putString("QQ", QQ);
									edit.putString("email", email);
									edit.putString("sex", sex);
									edit.putString("birthday", birthday);
									edit.putString("address", address);
									edit.putString("integral", integral);
									edit.commit();
									
								}
								
								// Broadcasts "changeLoginRadio" after saving; unlike loginHandler,
								// this path neither starts CaptureActivity nor finishes.
								Intent intent = new Intent();
								intent.setAction("changeLoginRadio");
								sendBroadcast(intent);
								SharedPreferences tokenSP = RegisterActivity.this.getSharedPreferences("token", Context.MODE_PRIVATE);
								tokenSP.getString("device_token", "0");
								Statisticaluseractive pageUuid = new Statisticaluseractive();
								// Passes "3" and the current server address to
								// Statisticaluseractive.upData.
								pageUuid.upData("3", serverIp);
							} else if (chuanshu.getMess().toString().equals("2")) {

								// Mess "2": registration succeeded but login did not; the same
								// broadcast is still sent.
								Toast.makeText(RegisterActivity.this, "注册成功，可惜登录失败了", Toast.LENGTH_SHORT).show();
								pd.dismiss();
								Intent intent = new Intent();
								intent.setAction("changeLoginRadio");
								sendBroadcast(intent);
							}
						};

					}.execute();
				
				}else if(chuanshu.getMess().toString().equals("6")){
					// Each failure branch dismisses pd itself, since no shared cleanup follows.
					Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_LONG).show();
					pd.dismiss();
				}else if(chuanshu.getMess().toString().equals("11")){
					Toast.makeText(RegisterActivity.this, "该账号已经注册", Toast.LENGTH_LONG).show();
					pd.dismiss();
				}else{
					Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_LONG).show();
					pd.dismiss();
				}}
			}

		}.execute();
	}
	/**
	 * 注册(根据验证码是否成功决定是否注册)
	 */
	private void checkCodeAndRegister() {
		// Sends the account with Mess "8702". A "Success" reply goes on to registerAndLogin, so
		// registration runs only after this check passes.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				chuanshu2 = new Chuanshu(); 
				chuanshu2.setData(usernameEditText.getText().toString());
				chuanshu2.setMess("8702");
				String s = gson.toJson(chuanshu2);
				serverResponse = connect.sendRequest(s, serverIp, serverPort);
				return serverResponse;
			}

			@SuppressWarnings("deprecation")
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Null or empty replies count as connection failure; unknown Data values and JSON
				// errors show nothing.
				if(result!=null&&!"".equals(result)){
					
					try {
						JSONObject object = new JSONObject(result);
						String info = object.getString("Data");
						if ("Failed".equals(info)) {
							Toast.makeText(getApplicationContext(), "验证失败",Toast.LENGTH_SHORT).show();
						} else if ("Success".equals(info)) {
							registerAndLogin();
						} else if ("Error".equals(info)) {
							Toast.makeText(getApplicationContext(), "验证异常",Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}
				}else{
					Toast.makeText(getApplicationContext(), "服务器连接失败",Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}
	@Override
	protected void onPause(){
		// Hides the keyboard for all three fields before the screen pauses.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);  
		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);  
		imm.hideSoftInputFromWindow(verifyEditText.getWindowToken(), 0);
		super.onPause();
		// The analytics pause pairs with MobclickAgent.onResume in onResume.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Each resume makes the register button focusable again.
		registerButton.setFocusable(true);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// When the "istop" extra is absent it defaults to false, and back just closes the
			// screen.
			boolean fromActive = getIntent().getBooleanExtra("istop", false);
			//返回键
			if(fromActive){
				// When opened with istop true, back opens CaptureActivity first so the user
				// doesn't leave the app.
				Intent intent = new Intent(this, CaptureActivity.class);
				startActivity(intent);
				finish();
			}else{
				finish();
			}
			// The event still goes to the superclass after finish has been called.
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

}
