/*
 * Runs the login screen and its helper flows, all talking to the server through
 * Connect.sendRequest with a Gson-serialized Chuanshu whose mess field carries a numeric code. A
 * normal login validates the typed credentials, sends them with the stored device token from a
 * background task, copies the returned profile into SharedPreferences, then starts mergeIntegral,
 * whose reply reaches the shared handler and triggers the "changeLoginRadio" broadcast. One-tap
 * registration runs easyRegister, then showUser, then easyLogin using the generated account and
 * password. Password recovery runs through lostPwd, with canFind and waitForFind allowing one
 * successful request per minute. The flows reuse the fields chuanshu, asyn, timer, pd and dlg, so
 * each new flow overwrites the references left by the previous one.
 */
package com.quanoro.Zxing.Demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.function.Statisticaluseractive;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler field is an anonymous inner Handler, so it holds a reference to this activity; the
 * annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity implements OnClickListener{
	/**
	 * Holds both the outgoing request and the parsed reply; every background task reassigns it, so
	 * its value only reflects the most recent request.
	 */
	Chuanshu chuanshu = new Chuanshu();
	Connect connect = new Connect();
	UserInfo userinfo = new UserInfo();
	GsonToHelper gsonhelper = new GsonToHelper();
	Gson gson = new Gson();
	/**
	 * Filled in initView from the "serverIp" preferences; used for the socket requests, the
	 * statistics upload and the integral-merge URL.
	 */
	private String serverIp = "";//ip地址
	/**
	 * Port for the Connect socket requests only; mergeIntegral uses port 8732 over HTTP instead.
	 */
	private String serverPort = "8003";
	/**
	 * Written on the background thread in doInBackground and returned straight to onPostExecute.
	 */
	private String serverResponse = "";
	Bundle bundle = new Bundle();
	private Button loginButton = null;
	private Button registerButton = null;
	private EditText cellPhoneEditText = null;
	private EditText passWordEditText = null;
	private TextView about_cheap;
	private TextView about_recommend;
	/**
	 * Points to the most recently started task; a timeout TimerTask cancels whatever this field
	 * holds when it fires.
	 */
	private AsyncTask<Void, Void, String> asyn;
	Button lostPasswordButton;
	ProgressDialog pd;
	/**
	 * Replaced in every onPreExecute that sets a timeout, so a timer created by an earlier task
	 * can no longer be reached through this field.
	 */
	private Timer timer;
	private Button easy_register;
	/**
	 * Shared by the one-tap-register confirmation and the password-recovery dialog; each of those
	 * flows reassigns it before use.
	 */
	private AlertDialog.Builder dlg;
	/**
	 * The push agent's onAppStart call comes before any views are wired up; initView then reads
	 * the server address and attaches this activity as click listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		initView();
	}

	private void initView() {
		// The server address must be resolved here, before any click can start a request that
		// reads serverIp.
		SharedPreferences serverpreferences = getSharedPreferences("serverIp", MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);
		cellPhoneEditText = (EditText) findViewById(R.id.cell_phone);
		passWordEditText = (EditText) findViewById(R.id.pwd);
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(this);
		lostPasswordButton = (Button) findViewById(R.id.lost_password);
		lostPasswordButton.setOnClickListener(this);
		about_cheap = (TextView) findViewById(R.id.about_cheap);
		about_recommend = (TextView) findViewById(R.id.about_recommend);
		about_cheap.setOnClickListener(this);
		about_recommend.setOnClickListener(this);
		easy_register = (Button) findViewById(R.id.easy_register);
		easy_register.setOnClickListener(this);
	}

	/**
	 * Created on the main thread, so it handles messages there; what 100 arrives from
	 * mergeIntegral's thread and what 0 from a timeout TimerTask.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				// 获取返回的查询结果
				String s = (String) msg.obj;
				// sendEmptyMessage(100) leaves obj null, so failed merges skip parsing but still
				// reach the broadcast below.
				if (s!=null&&!s.equals("")) {
					try {
						JSONObject obj = new JSONObject(s);
						int success = obj.optInt("seccuss");
						int added = obj.optInt("added");
						// optInt yields 0 for missing keys, so the cached points change only when
						// both flags are 1; for example {"seccuss":1,"added":1,"nowIntegral":120}
						// stores 120 under "Integral".
						if (success == 1 && added == 1) {
							// 将积分放入缓存
							SharedPreferences myIntegralpre = getSharedPreferences("myIntegral", MODE_PRIVATE);
							Editor editor1 = myIntegralpre.edit();
							editor1.putInt("Integral", obj.optInt("nowIntegral"));
							editor1.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Sent for every what-100 message, whether or not the merge succeeded, so
				// listeners see the login finish either way.
				Intent intent = new Intent();
				intent.setAction("changeLoginRadio");
				sendBroadcast(intent);
				break;
			// Timeout path: the running task was already cancelled by the TimerTask; pd can be
			// null when no progress dialog has been created yet.
			case 0:
				Toast.makeText(LoginActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
				if (pd!=null) {
					pd.dismiss();
				}
				break;
			}
		};
	};

	/**
	 * Resumes the analytics session; it is paired with MobclickAgent.onPause in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * Credentials returned by easyRegister; showUser displays them, and easyLogin and bindTel send
	 * them.
	 */
	private String accountStr="";
	private String pwdStr="";

	/**
	 * Dispatches by comparing the clicked view against the stored widget references.
	 */
	@Override
	public void onClick(View v) {
		if (v == loginButton) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(cellPhoneEditText.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passWordEditText.getWindowToken(), 0);
			// A null active network means no connection, so no request is attempted.
			ConnectivityManager manager = (ConnectivityManager) TApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = manager.getActiveNetworkInfo();
			if (activeInfo == null) {
				Toast.makeText(this, "请检查当前网络", Toast.LENGTH_SHORT).show();
			} else {
				// Checks run in order: network, account non-empty, password non-empty, password at
				// most 16 characters, so a 17-character password is rejected and a 16-character
				// one is sent.
				if (cellPhoneEditText.getText().toString() == null || "".equals(cellPhoneEditText.getText().toString())) {
					Toast toast = Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					if ("".equals(passWordEditText.getText().toString())) {
						Toast toast = Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						if (passWordEditText.getText().toString().length() > 16) {
							Toast toast = Toast.makeText(this, "密码长度过长", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							MobclickAgent.onEvent(this, "mdl_Login");
							// The login task; its reply arrives in onPostExecute on the main
							// thread unless the timeout cancels it first.
							asyn = new AsyncTask<Void, Void, String>() {
								protected void onPreExecute() {
									pd = new ProgressDialog(LoginActivity.this);
									pd.setMessage("数据加载中。。。");
									pd.show();
									// Creates a new timer for this attempt; onPostExecute cancels
									// it if the reply comes first.
									timer=new Timer();
									TimerTask timertask=new TimerTask() {
										@Override
										public void run() {
											if (asyn!=null) {
												asyn.cancel(true);
											}
											cancel();
											timer.cancel();
											handler.sendEmptyMessage(0);
										}
									};
									// First fires after 20000 ms. It then cancels the task, which
									// stops onPostExecute from being called, stops itself and its
									// timer, and posts what 0 to the handler.
									timer.schedule(timertask, 20000, 20000);
								}
								// Runs off the main thread. The EditText contents are read and
								// trimmed here, so surrounding spaces typed by the user are not
								// sent.
								protected String doInBackground(Void... params) {
									chuanshu = new Chuanshu();
									String accountName = cellPhoneEditText.getText().toString().trim();
									String pwd = passWordEditText.getText().toString().trim();
									// Without a stored device token the default "0" is used; the
									// payload is comma-joined, for example
									// "user1,pw123,0,Android".
									String token = getSharedPreferences("token", MODE_PRIVATE).getString("device_token", "0");
									chuanshu.setData(accountName + "," + pwd + "," + token + ",Android");
									chuanshu.setMess("8703");
									// The request is the JSON form of the Chuanshu object, sent to
									// serverIp on serverPort.
									String s = gson.toJson(chuanshu);
									serverResponse = connect.sendRequest(s, serverIp, serverPort);
									return serverResponse;
								}
								protected void onPostExecute(String result) {
									timer.cancel();
									// NUL characters are stripped before parsing. Gson returns
									// null for empty input, which leads to the server-failure
									// toast below.
									String message = result.replaceAll("\0", "");
									chuanshu = gson.fromJson(message, Chuanshu.class);
									// "Invalid" and "NoSuchUser" are error markers in the data
									// field; any other data is parsed as a list of user records.
									if (chuanshu == null) {
										Toast.makeText(LoginActivity.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
										pd.dismiss();
									} else if (chuanshu.getData().toString().equals("Invalid")) {
										pd.dismiss();
										Toast.makeText(LoginActivity.this, "账号或密码错误", Toast.LENGTH_LONG).show();
									} else if (chuanshu.getData().toString().equals("NoSuchUser")) {
										pd.dismiss();
										Toast.makeText(LoginActivity.this, "该账号未注册", Toast.LENGTH_LONG).show();
									} else {
										// Records a statistics event of type "4" for this server
										// before the profile is cached.
										Statisticaluseractive user = new Statisticaluseractive();
										user.upData("4", serverIp);
										// Every entry is cached in turn, so with several entries
										// the last one's values remain in preferences, and
										// mergeIntegral and the broadcast run once per entry.
										List<UserInfo> UserInfoList = gsonhelper.fromJson_UserInfoList(chuanshu.getData());
										for (int i = 0; i < UserInfoList.size(); i++) {
											userinfo = UserInfoList.get(i);
											String id = "", account = "", photo = "", phone = "", QQ = "", email = "", sex = "", birthday = "", address = "", integral = "";
											// Missing fields become empty strings. If any getter
											// throws, the exception is swallowed and the fields
											// after it keep "".
											try {
												id = Objects.toString(userinfo.getId(), "");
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
											// 将积分放入缓存
											SharedPreferences myIntegralpre = getSharedPreferences("myIntegral", MODE_PRIVATE);
											Editor editor1 = myIntegralpre.edit();
											// integral must parse as an int here. It is stored
											// twice: as an int under myIntegral/"Integral" and as
											// a string in userInfo.
											editor1.putInt("Integral", Integer.parseInt(integral));
											editor1.commit();
											// 将用户信息放入缓存
											SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
											// The profile is written under fixed keys in the
											// "userInfo" preferences, overwriting any previous
											// login.
											SharedPreferences.Editor editor2 = sharedPreferences.edit();
											editor2.putString("id", id);
											editor2.putString("account", account);
											editor2.putString("photo", photo);
											editor2.putString("phone", phone);
											editor2.putString("QQ", QQ);
											editor2.putString("email", email);
											editor2.putString("sex", sex);
											editor2.putString("birthday", birthday);
											editor2.putString("address", address);
											editor2.putString("integral", integral);
											editor2.commit();
											// 将用户名放入缓存
											SharedPreferences preferencesShow = getSharedPreferences("showAccount", MODE_PRIVATE);
											// Stores the account exactly as typed, untrimmed,
											// rather than the account returned by the server.
											SharedPreferences.Editor editor21 = preferencesShow.edit();
											editor21.putString("account", cellPhoneEditText.getText().toString());
											editor21.commit();
											// 合并积分
											mergeIntegral(account, integral);
											Intent intent = new Intent();
											intent.setAction("changeLoginRadio");
											sendBroadcast(intent);
										}
									}
								}
							};
							asyn.execute();
						}
					}
				}
			}
		} else if (v == registerButton) {
			// Registration is requested through a broadcast instead of starting an activity
			// directly.
			Intent intent = new Intent();
			intent.setAction("changeResginRadio");
			sendBroadcast(intent);
		} else if(v==lostPasswordButton){
			// canFind is 0 until a recovery succeeds; it is then 1 for one minute, until
			// waitForFind resets it.
			if (canFind==0) {
				lostPwd();
			}else{
				Toast.makeText(getApplicationContext(), "请在一分钟后，再次找回密码", Toast.LENGTH_SHORT).show();
			}
		}else if(v==about_cheap){
			Intent intent = new Intent(this,AboutCheapActivity.class);
			startActivity(intent);
		}else if(v==about_recommend){
			Intent intent = new Intent(this,AboutRecommendActivity.class);
			startActivity(intent);
		}else if(v==easy_register){
			// Asks for confirmation before calling easyRegister; the negative button only closes
			// the prompt.
			dlg = new AlertDialog.Builder(this);
			dlg.setTitle("是否需要一键注册");
			dlg.setPositiveButton("确认", new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dlg.create().dismiss();
					easyRegister();
				}
			});
			dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dlg.create().dismiss();
				}
			});
			dlg.create();
			dlg.show();
		}
	}
	/**
	 * Requests a generated account with code 8711 and empty data. No progress dialog is shown, but
	 * the same 20-second timeout applies. A successful reply is "account,password".
	 */
	private void easyRegister(){
		asyn=new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				timer=new Timer();
				TimerTask timertask=new TimerTask() {
					@Override
					public void run() {
						if (asyn!=null) {
							asyn.cancel(true);
						}
						cancel();
						timer.cancel();
						handler.sendEmptyMessage(0);
					}
				};
				timer.schedule(timertask, 20000, 20000);
			}
			protected String doInBackground(Void... params) {
				chuanshu = new Chuanshu();
				chuanshu.setMess("8711");
				chuanshu.setData("");
				String s = gson.toJson(chuanshu);
				serverResponse = connect.sendRequest(s, serverIp, serverPort);
				return serverResponse;
			}
			protected void onPostExecute(String result) {
				String message = result.replaceAll("\0", "");
				chuanshu = gson.fromJson(message, Chuanshu.class);
				if (chuanshu == null) {
					Toast.makeText(LoginActivity.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
				} else if (chuanshu.getData().toString().equals("Error")) {
					Toast.makeText(LoginActivity.this, "注册失败,请稍后再试", Toast.LENGTH_LONG).show();
				} else {
					// For example, data "u123,p456" gives accountStr "u123" and pwdStr "p456"; a
					// reply without a comma makes strs[1] fail.
					String[] strs=chuanshu.getData().toString().split(",");
					accountStr=strs[0];
					pwdStr=strs[1];
					// The timer is cancelled only on this success branch, just before the
					// credentials dialog is shown.
					timer.cancel();
					showUser();
				}
			}
		};
		asyn.execute();
	}
	/**
	 * Shows the generated credentials in a dialog that cannot be cancelled, so the only way out is
	 * OK, which logs in with them through easyLogin.
	 */
	private void showUser(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);		
		View view=View.inflate(LoginActivity.this, R.layout.eas_register_dlg, null);
		TextView account=(TextView) view.findViewById(R.id.dlg_account);
		TextView pwd=(TextView) view.findViewById(R.id.dlg_pwd);
		dlg.setView(view);
		account.setText(accountStr);
		pwd.setText(pwdStr);
		dlg.setCancelable(false);
		dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				easyLogin();
			}
		});
		dlg.create();
		dlg.show();
	}
	
	/**
	 * Sends code 8712 with "account,tel" and no timeout. "Success" logs in with easyLogin; the
	 * other recognised replies toast and show the credentials dialog again; any other reply does
	 * nothing.
	 */
	private void bindTel(final String tel){
		asyn=new AsyncTask<Void, Void, String>() {
			// accountStr must already hold an account from easyRegister for this request to name
			// one.
			protected String doInBackground(Void... params) {
				chuanshu = new Chuanshu();
				chuanshu.setData(accountStr+","+tel);
				chuanshu.setMess("8712");
				String s = gson.toJson(chuanshu);
				serverResponse = connect.sendRequest(s, serverIp, serverPort);
				return serverResponse;
			}
			// Parses the reply the same way as the login tasks, stripping NUL characters before
			// running Gson on it.
			protected void onPostExecute(String result) {
				String message = result.replaceAll("\0", "");
				chuanshu = gson.fromJson(message, Chuanshu.class);
				if (chuanshu == null) {
					Toast.makeText(LoginActivity.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
					dlg.create().dismiss();
					showUser();
				} else if (chuanshu.getData().toString().equals("BindedTel")) {
					Toast.makeText(LoginActivity.this, "已有账户绑定此手机", Toast.LENGTH_LONG).show();
					dlg.create().dismiss();
					showUser();
				} else if (chuanshu.getData().toString().equals("Success")) {
					Toast.makeText(LoginActivity.this, "绑定成功", Toast.LENGTH_LONG).show();
					easyLogin();
				}else if (chuanshu.getData().toString().equals("Fail")) {
					Toast.makeText(LoginActivity.this, "绑定失败", Toast.LENGTH_LONG).show();
					dlg.create().dismiss();
					showUser();
				}else if (chuanshu.getData().toString().equals("NoSuchUser")) {
					Toast.makeText(LoginActivity.this, "无此账户", Toast.LENGTH_LONG).show();
					dlg.create().dismiss();
					showUser();
				}else if (chuanshu.getData().toString().equals("Error")) {
					Toast.makeText(LoginActivity.this, "绑定出错", Toast.LENGTH_LONG).show();
					dlg.create().dismiss();
					showUser();
				}
			}
		};
		asyn.execute();
	}
	/**
	 * Same request and caching as the login button, but it sends accountStr and pwdStr, does not
	 * write showAccount, and dismisses the progress dialog before parsing.
	 */
	private void easyLogin(){
		// The connectivity check is repeated here because this path is reached from dialogs, not
		// from the login button.
		ConnectivityManager manager = (ConnectivityManager) TApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = manager.getActiveNetworkInfo();
		if (activeInfo == null) {
			Toast.makeText(this, "请检查当前网络", Toast.LENGTH_SHORT).show();
		} else {
			MobclickAgent.onEvent(this, "mdl_Login");
			// The timeout setup matches the login task: a 20-second TimerTask cancels the task and
			// posts what 0.
			asyn = new AsyncTask<Void, Void, String>() {
				protected void onPreExecute() {
					pd = new ProgressDialog(LoginActivity.this);
					pd.setMessage("登录中。。。");
					pd.show();
					timer=new Timer();
					TimerTask timertask=new TimerTask() {
						@Override
						public void run() {
							if (asyn!=null) {
								asyn.cancel(true);
							}
							cancel();
							timer.cancel();
							handler.sendEmptyMessage(0);
						}
					};
					timer.schedule(timertask, 20000, 20000);
				}
				protected String doInBackground(Void... params) {
					chuanshu = new Chuanshu();
					String token = getSharedPreferences("token", MODE_PRIVATE).getString("device_token", "0");
					chuanshu.setData(accountStr + "," + pwdStr + "," + token + ",Android");
					chuanshu.setMess("8703");
					String s = gson.toJson(chuanshu);
					serverResponse = connect.sendRequest(s, serverIp, serverPort);
					return serverResponse;
				}
				protected void onPostExecute(String result) {
					timer.cancel();
					// pd is dismissed before the reply is inspected, so every branch below runs
					// without the progress dialog.
					pd.dismiss();
					String message = result.replaceAll("\0", "");
					chuanshu = gson.fromJson(message, Chuanshu.class);
					if (chuanshu == null) {
						Toast.makeText(LoginActivity.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
					} else if (chuanshu.getData().toString().equals("Invalid")) {
						Toast.makeText(LoginActivity.this, "账号或密码错误", Toast.LENGTH_LONG).show();
					} else if (chuanshu.getData().toString().equals("NoSuchUser")) {
						Toast.makeText(LoginActivity.this, "用户名不存在", Toast.LENGTH_LONG).show();
					} else {
						Statisticaluseractive user = new Statisticaluseractive();
						user.upData("4", serverIp);
						// As in the login task, each returned record overwrites the cached profile
						// and starts its own merge and broadcast.
						List<UserInfo> UserInfoList = gsonhelper.fromJson_UserInfoList(chuanshu.getData());
						for (int i = 0; i < UserInfoList.size(); i++) {
							userinfo = UserInfoList.get(i);
							String id = "", account = "", photo = "", phone = "", QQ = "", email = "", sex = "", birthday = "", address = "", integral = "";
							try {
								id = Objects.toString(userinfo.getId(), "");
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
							// 将积分放入缓存
							SharedPreferences myIntegralpre = getSharedPreferences("myIntegral", MODE_PRIVATE);
							Editor editor1 = myIntegralpre.edit();
							editor1.putInt("Integral", Integer.parseInt(integral));
							editor1.commit();
							// 将用户信息放入缓存
							SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
							SharedPreferences.Editor editor2 = sharedPreferences.edit();
							editor2.putString("id", id);
							editor2.putString("account", account);
							editor2.putString("photo", photo);
							editor2.putString("phone", phone);
							editor2.putString("QQ", QQ);
							editor2.putString("email", email);
							editor2.putString("sex", sex);
							editor2.putString("birthday", birthday);
							editor2.putString("address", address);
							editor2.putString("integral", integral);
							editor2.commit();
							// 合并积分
							mergeIntegral(account, integral);
							Intent intent = new Intent();
							intent.setAction("changeLoginRadio");
							sendBroadcast(intent);
						}
					}
				}
			};
			asyn.execute();
		}
	}
	// 合并积分
	private void mergeIntegral(final String account, final String integral) {
		// Runs the HTTP request on a plain thread and reports to the main thread only through
		// handler what 100, with or without a body. The integral argument is not part of the
		// request.
		new Thread() {
			public void run() {
				try {
					// The account is added to the path without encoding, and the 5000 ms connect
					// and read timeouts bound how long the thread waits.
					URL dataUrl = new URL("http://" + serverIp + ":8732/GetZdmData/MergerIntegration/" + account);
					HttpURLConnection conn = (HttpURLConnection) dataUrl.openConnection();
					conn.setRequestMethod("GET");
					// 连接超时
					conn.setConnectTimeout(5000);
					// 读数据超时
					conn.setReadTimeout(5000);
					// Any status other than 200 posts nothing, so in that case the handler never
					// sends changeLoginRadio.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] lens = baos.toByteArray();
						// Decodes the bytes with the platform default charset, then passes the
						// text on as msg.obj.
						String result = new String(lens);
						if (result!=null&&!result.equals("")) {
							// 得到需要发送到hanlder的数据
							Message message = new Message();
							message.what = 100;
							message.obj = result;
							handler.sendMessage(message);
						} else {
							// An empty body is reported like a failure: obj stays null, so the
							// handler skips parsing and only broadcasts.
							handler.sendEmptyMessage(100);
						}
					}
				} catch (MalformedURLException e) {
					// Every exception type is handled the same way, with a what-100 message
					// without obj.
					e.printStackTrace();
					handler.sendEmptyMessage(100);
				} catch (ProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(100);

				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(100);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(100);
				}
			};
		}.start();
	}
	/**
	 * Builds the recovery dialog. OK sends code 260 with the phone number, and a "Success" reply
	 * starts the one-minute lockout.
	 */
	private void lostPwd(){
		dlg = new AlertDialog.Builder(this);
		dlg.setTitle("找回密码");
		View view=View.inflate(this, R.layout.password_find, null);
		final EditText telephoneNumber=(EditText) view.findViewById(R.id.telephoneNumber);
		dlg.setView(view);
		dlg.setCancelable(false);
		dlg.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				final String telNo=telephoneNumber.getText().toString();
				Connect connector=new Connect();
				if(telNo==null||"".equals(telNo)){
					Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();					
				}else{
					// The length check runs first, so CheckPhone only sees 11-character input.
					if(telNo.length()==11&&connector.CheckPhone(telNo)){
						// The recovery request runs without a timeout or progress dialog; the
						// keyboard is hidden right after it starts.
						AsyncTask<Void, Void, String> ayc=new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... arg0) {							
								chuanshu = new Chuanshu();
								chuanshu.setData(telNo);
								chuanshu.setMess("260");
								String s = gson.toJson(chuanshu);
								serverResponse = connect.sendRequest(s, serverIp, serverPort);
								return serverResponse;

							}
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								// An empty reply counts as a server failure; otherwise the data
								// field is compared against the known markers.
								if(!"".equals(result)&&result!=null){
								String message = result.replaceAll("\0", "");
								chuanshu = gson.fromJson(message, Chuanshu.class);
								if(chuanshu.getData().equals("NoSuchUser")){
									Toast.makeText(LoginActivity.this, "没有当前用户", Toast.LENGTH_SHORT).show();
									dlg.create().dismiss();
								}
								else if(chuanshu.getData().equals("MaxTimes")){
										Toast.makeText(LoginActivity.this, "该手机操作过于频繁，请明天再试！", Toast.LENGTH_SHORT).show(); 
										dlg.create().dismiss();
								}
								else if(chuanshu.getData().equals("Success")){
										Toast.makeText(LoginActivity.this, "密码已发送至当前手机，请注意查收！为确保密码安全，请尽快到个人中心修改密码！", Toast.LENGTH_SHORT).show();
										// Blocks further recovery from the lost-password button
										// until waitForFind's callback runs 60 seconds later.
										canFind=1;
										waitForFind();
										dlg.create().dismiss();
										dialog.dismiss();
								}else{
									Toast.makeText(LoginActivity.this, "找回密码失败！买对了正在努力研发更好的技术为您找回密码，尽请期待！", Toast.LENGTH_SHORT).show();
									dlg.create().dismiss();
								}
							  }else{
									Toast.makeText(LoginActivity.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
									dlg.create().dismiss();
                                  }
								}	
						};
						ayc.execute();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(telephoneNumber.getWindowToken(), 0);
					}else{
					// A badly formatted number reopens a fresh dialog by calling lostPwd again,
					// then clears the field of the dialog being closed.
					Toast.makeText(LoginActivity.this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
					dlg.create().dismiss();
					lostPwd();
					telephoneNumber.setText("");
				}
				}				
			}
		});
		// Cancel hides the keyboard in every case, including when the reflection step below fails.
		dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				try {
					// Writes true into the private mShowing field declared on the dialog's
					// superclass; if the field is missing or inaccessible, the exception is
					// printed and ignored.
					Field field=dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(telephoneNumber.getWindowToken(), 0);
			}
		});
		dlg.create();
		dlg.show();
	}
	/**
	 * Read and written only on the main thread, by click handling, onPostExecute and the handler
	 * callback.
	 */
	private int canFind=0;
	/**
	 * Posts to the main-thread handler; 60*1000 gives 60000 ms before recovery is allowed again.
	 */
	private void waitForFind(){
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				canFind=0;
			}
		}, 60*1000);
	}
	/**
	 * Hides the keyboard for both fields and pauses analytics before calling super.onPause.
	 */
	@Override
	protected void onPause() {
		// 收回软件盘
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(cellPhoneEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passWordEditText.getWindowToken(), 0);
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	/**
	 * The back key still passes through to super.onKeyDown after this activity has called finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the "istop" extra set to true, CaptureActivity is started before this activity
		// finishes; otherwise it only finishes.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			boolean flag = getIntent().getBooleanExtra("istop", false);
			if (flag) {
				Intent intent = new Intent(this, CaptureActivity.class);
				startActivity(intent);
				finish();
			} else {
				finish();
			}
			// Also finishes the registration activity held in RegisterActivity's static field,
			// then clears that field.
			if (RegisterActivity.registerActivity != null) {
				RegisterActivity.registerActivity.finish();
				RegisterActivity.registerActivity = null;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
