/*
 * Shows the signed-in user's account, points level and phone-credit balance, and handles recharge,
 * password reset, phone binding, daily sign-in and logout. On each onResume, getdata reads account
 * and point data from several SharedPreferences files and showData renders it. onResume then
 * starts a background balance query. Server requests are Gson-serialised Chuanshu objects, each
 * holding a data string and a code, sent with Connect.sendRequest to serverIp on a port. Replies
 * have NUL characters stripped before being parsed back into Chuanshu. Results reach the UI
 * through AsyncTask.onPostExecute or mHandler1. The fields chuanshu, serverResponse and dlg are
 * shared, and whichever request or dialog ran last overwrites them.
 */
package com.quanoro.Zxing.Demo;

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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatadapter.ChengAdapter;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.display.MyWinningRecordActivity;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Winner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every button registers this activity as its click listener, and onClick tells them apart by
 * comparing the clicked view's identity with the stored button fields.
 */
public class IndividualCenterActivity extends Activity implements OnClickListener {

	Connect connect = new Connect();
	Gson gson = new Gson();
	Intent inte = new Intent();
	ChengAdapter chengAdapter; // 积分适配实例
	GsonToHelper gsonhelper = new GsonToHelper();
	Winner winner = new Winner();
	Chuanshu chuanshu;
	private AlertDialog.Builder dlg;
	public static Activity currentActivity;

	ListView list;
	ListView list1;
	ProgressDialog pd;
	/**
	 * Starts empty and is refilled from ConnectSelfTheServer.getTheServerIP in initView, getdata
	 * and getCode, so requests use the address stored in the "serverIp" preferences at that
	 * moment.
	 */
	private String serverIp = "";// 服务器地址
	private String balancePort = "8003";// 读取话费余额端口号
	private String rechargePort = "8009"; // 提交话费充值请求端口号
	/**
	 * Every doInBackground in this class writes its raw reply here, so the value belongs to
	 * whichever request finished last.
	 */
	private String serverResponse = "";// 从服务器返回的数据
	int back;
	private Button me_exit, me_winning_record, but_recharge, but_password,my_att;
	private TextView score;
	private Button about_us, my_integral, my_sign, my_bund_pwd;

	private String account = "";// 用户登录账号
	private TextView dj;
	private String showAccount;
	List<Winner> WinnerList = new ArrayList<Winner>();
	private TextView myIntegral;
	private TextView winn_money;
	/**
	 * Holds the last balance string taken from a reply carrying code "231". It starts at "0" and
	 * is parsed as a float by the recharge check, where non-numeric text lands in the
	 * NumberFormatException catch.
	 */
	private String huaFei = "0";

	private TextView useraccount;
	/**
	 * Decimal point count as text; showData and onResume parse it as an int, and getdata replaces
	 * an empty value with the stored count, so it is numeric once getdata has run.
	 */
	private String integral = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_individual_center);
		PushAgent.getInstance(IndividualCenterActivity.this).onAppStart();
		
		// Marks this screen in the "isUserActivity" file. onPause clears that whole file, and
		// onResume does not write the flag again, so it is present only from creation until the
		// first pause.
		SharedPreferences preferences = getSharedPreferences("isUserActivity",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("isIndividTop", "yes");
		editor.commit();
		
		
		initView();
		GetRedPaper.getRedPaper(this);
	}

	private void initView() {
		SharedPreferences serverpreferences = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		// Resolved before any view is wired so that a click can never send a request with the
		// initial empty address.
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);
		useraccount = (TextView) findViewById(R.id.useraccount);
		useraccount.setFocusable(true);
		useraccount.setFocusableInTouchMode(true);
		useraccount.requestFocus();
		dj = (TextView) findViewById(R.id.dj);
		// score lives in layout_parameter, inflated with the application context and not attached
		// to this activity, so text set on it does not appear in this screen's layout.
		View layout = View.inflate(TApplication.getInstance(),
				R.layout.layout_parameter, null);
		score = (TextView) layout.findViewById(R.id.score);// 显示积分
		myIntegral = (TextView) findViewById(R.id.myIntegral);
		winn_money = (TextView) findViewById(R.id.winn_money);
		but_recharge = (Button) findViewById(R.id.add_money);
		but_recharge.setOnClickListener(this);
		but_password = (Button) findViewById(R.id.change_password);
		but_password.setOnClickListener(this);
		about_us = (Button) findViewById(R.id.about_us);
		about_us.setOnClickListener(this);
		me_exit = (Button) findViewById(R.id.exit);
		me_exit.setOnClickListener(this);
		my_integral = (Button) findViewById(R.id.my_integral);
		my_integral.setOnClickListener(this);
		my_sign = (Button) findViewById(R.id.my_sign);
		my_sign.setOnClickListener(this);
		my_bund_pwd = (Button) findViewById(R.id.my_bund_pwd);
		my_bund_pwd.setOnClickListener(this);
		me_winning_record = (Button) findViewById(R.id.my_winning_record);
		me_winning_record.setOnClickListener(this);
		
		my_att = (Button) findViewById(R.id.my_att);
		my_att.setOnClickListener(this);
	}

	public void getdata() {

		SharedPreferences serverpreferences = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);

		SharedPreferences preferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// The login account comes from "userInfo", while the display name comes from the separate
		// "showAccount" file. showData falls back to the login account when the display name is
		// empty.
		account = preferences.getString("account", "");
		SharedPreferences preferencess = getSharedPreferences("showAccount",
				Context.MODE_PRIVATE);
		showAccount = preferencess.getString("account", "");
		integral = preferences.getString("integral", "");

		SharedPreferences myIntegralpre = getSharedPreferences("myIntegral",
				Context.MODE_PRIVATE);
		int myIntegrals = myIntegralpre.getInt("Integral", 0);
		// Keeps the larger of the two stored point counts. For example, integral "30" in userInfo
		// with 45 in "myIntegral" gives "45", and an empty integral with 0 stored gives "0".
		if ("".equals(integral) || myIntegrals > Integer.parseInt(integral)) {
			integral = myIntegrals + "";
		}

	}

	private void showData() {

		if (showAccount == null || showAccount.equals("")) {
			showAccount = account;
		}
		// The pattern takes an optional "+86" or "86" prefix, then 1, then ten digits.
		// "13812345678" and "8613812345678" are labelled as phone numbers; anything else, such as
		// "user01", is labelled as a user name.
		if (showAccount.matches("^((\\+86)|(86))?(1)\\d{10}$")) {
			useraccount.setText("手机号：" + showAccount);
		} else {
			useraccount.setText("用户名：" + showAccount);
		}
		myIntegral.setText(integral);

		score.setText(integral);

		// Levels are upper-inclusive bands: up to 10 is LV1, 11–100 LV2, 101–200 LV3, 201–500 LV4,
		// 501–1000 LV5, 1001–2000 LV6, 2001–5000 LV7, 5001–10000 LV8, and above 10000 LV9. For
		// example, 150 lands in LV3.
		if (Integer.valueOf(integral) <= 10) {
			dj.setText("等级：LV1");
		} else if (Integer.valueOf(integral) <= 100
				&& Integer.valueOf(integral) > 10) {
			dj.setText("等级：LV2");
		} else if (Integer.valueOf(integral) <= 200
				&& Integer.valueOf(integral) > 100) {
			dj.setText("等级：LV3");
		} else if (Integer.valueOf(integral) <= 500
				&& Integer.valueOf(integral) > 200) {
			dj.setText("等级：LV4");
		} else if (Integer.valueOf(integral) <= 1000
				&& Integer.valueOf(integral) > 500) {
			dj.setText("等级：LV5");
		} else if (Integer.valueOf(integral) <= 2000
				&& Integer.valueOf(integral) > 1000) {
			dj.setText("等级：LV6");
		} else if (Integer.valueOf(integral) <= 5000
				&& Integer.valueOf(integral) > 2000) {
			dj.setText("等级：LV7");
		} else if (Integer.valueOf(integral) <= 10000
				&& Integer.valueOf(integral) > 5000) {
			dj.setText("等级：LV8");
		} else if (Integer.valueOf(integral) > 10000) {
			dj.setText("等级：LV9");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences preferences = getSharedPreferences("isUserActivity",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Clears every key in "isUserActivity", not just the flag written in onCreate.
		editor.clear();
		editor.commit();
		MobclickAgent.onPause(this); // 统计时长
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长

		// Must come before showData, which reads account, showAccount and integral as getdata
		// leaves them.
		getdata();
		SharedPreferences myIntegralpre = getSharedPreferences("myIntegral",
				Context.MODE_PRIVATE);
		int myIntegrals = myIntegralpre.getInt("Integral", 0);
		if (myIntegrals > Integer.parseInt(integral)) {
			integral = myIntegrals + "";
		}
		showData();

		// Shows zero until the background reply arrives; a reply whose code is not "231" leaves it
		// at zero.
		winn_money.setText("话费余额：0元");
		new AsyncTask<Void, Void, String>() {

			private Chuanshu chuanshu1;

			@Override
			protected String doInBackground(Void... params) {
				chuanshu1 = new Chuanshu();
				chuanshu1.setData(account);
				chuanshu1.setMess("230");
				String s = gson.toJson(chuanshu1);
				// Sends the account with code "230" to balancePort on a background thread; the
				// reply string is handed to onPostExecute on the UI thread.
				serverResponse = connect.sendRequest(s, serverIp, balancePort);
				return serverResponse;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.i("resulthuafei", result);
				if (!"".equals(result) && result != null) {
					// Replies may carry NUL characters, which are removed before Gson parses the
					// JSON.
					String message = result.replaceAll("\0", "");
					chuanshu1 = gson.fromJson(message, Chuanshu.class);
					if (chuanshu1.getMess().toString().equals("231")) {
						huaFei = chuanshu1.getData();
						winn_money.setText("话费余额：" + huaFei + "元");
					} else {
						winn_money.setText("话费余额：0元");

					}
				} else {
					Toast.makeText(IndividualCenterActivity.this, "服务器连接失败",
							Toast.LENGTH_SHORT).show();

				}

			}

		}.execute();
	}

	@Override
	public void onClick(View v) {
		
		
		// No button works without an active network; each click only shows a toast when
		// getActiveNetworkInfo returns null.
		ConnectivityManager cmm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoo = cmm.getActiveNetworkInfo();
		if (infoo == null) {
			Toast.makeText(IndividualCenterActivity.this, "网络连接失败",
					Toast.LENGTH_SHORT).show();
		} else {

			if (v == me_winning_record) {
				Intent inte = new Intent();
				inte.setClass(getApplicationContext(),
						MyWinningRecordActivity.class);
				startActivity(inte);
			} else if( v== my_att){
				Intent inte = new Intent();
				inte.setClass(getApplicationContext(),
						MyAttActivity.class);
				startActivity(inte);
			}else if (v == me_exit) {
				MobclickAgent.onEvent(this, "mdl_Logoff");
				logout();
			} else if (v == but_recharge) {
				// 查询话费余额
				chuanshu = new Chuanshu();
				chuanshu.setData(account);
				chuanshu.setMess("230");
				// This JSON is only checked for emptiness before the dialog opens; the dialog's
				// own background tasks build fresh requests when they send.
				String s = gson.toJson(chuanshu);
				if (!"".equals(s) && s != null) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = cm.getActiveNetworkInfo();
					if (info == null) {
						// 网路异常
						Toast.makeText(IndividualCenterActivity.this, "网络连接失败",
								Toast.LENGTH_SHORT).show();
					} else {
						// 网络正常，弹出兑奖充值对话框
						dlg = new AlertDialog.Builder(
								IndividualCenterActivity.this);
						dlg.setTitle("兑奖充值");
						View layout = View.inflate(
								IndividualCenterActivity.this,
								R.layout.pay_telephone_charge, null);
						// Declared final so the button listeners below can read and clear the two
						// input fields.
						final EditText telephoneNumber = (EditText) layout
								.findViewById(R.id.telephone);
						final EditText moneyAmount = (EditText) layout
								.findViewById(R.id.moneyamount1);
						dlg.setView(layout);
						dlg.setCancelable(false);
						dlg.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										final String telNo = telephoneNumber
												.getText().toString();
										final String money = moneyAmount.getText()
												.toString();
										Connect c = new Connect();
										// Checks run in order: empty phone, length other than 11,
										// empty amount, then Connect.CheckPhone. Only when
										// CheckPhone accepts the number is the amount parsed and
										// sent.
										if (telNo == null || "".equals(telNo)) {
											Toast.makeText(
													IndividualCenterActivity.this,
													"请输入手机号",
													Toast.LENGTH_SHORT).show();
											exitDialog(dialog);
											telephoneNumber.setText("");
										} else if (telNo.length() != 11) {
											Toast.makeText(
													IndividualCenterActivity.this,
													"输入的手机号码不正确",
													Toast.LENGTH_SHORT).show();
											exitDialog(dialog);
											telephoneNumber.setText("");
										} else if (money == null
												|| "".equals(money)) {
											Toast.makeText(
													IndividualCenterActivity.this,
													"请输入金额", Toast.LENGTH_SHORT)
													.show();
											exitDialog(dialog);
											moneyAmount.setText("");
										} else if (c.CheckPhone(telNo)) {
											try {
												// Both the typed amount and the cached balance are
												// parsed as floats. For example, "50" against a
												// balance of "30" fails the balance check, and "15"
												// fails the minimum first even with a balance of
												// 100.
												float m = Float
														.parseFloat(money);
												float havemoney = Float
														.parseFloat(huaFei);
												if (m<20) {
													Toast.makeText(TApplication.getInstance(), "低于最低充值金额20元", Toast.LENGTH_SHORT).show();
													// Returning here also skips the keyboard-hiding
													// calls further down this handler.
													return;
												}else if (m > havemoney) {
													Toast.makeText(TApplication
															.getInstance(),
															"话费余额不足，请继续累积话费",
															Toast.LENGTH_SHORT).show();
													return;
												} else {
													// 调用充值接口
													new AsyncTask<Void, Void, String>() {

														@Override
														protected String doInBackground(
																Void... params) {
															// The recharge request joins account, phone and
															// amount with commas under code "220" and goes to
															// rechargePort, not balancePort.
															chuanshu = new Chuanshu();
															chuanshu.setData(account
																	+ ","
																	+ telNo
																	+ ","
																	+ money);
															chuanshu.setMess("220");
															String s = gson
																	.toJson(chuanshu);
															serverResponse = connect
																	.sendRequest(
																			s,
																			serverIp,
																			rechargePort);
															return serverResponse;
														}

														protected void onPostExecute(
																String result) {
															super.onPostExecute(result);
															if (!""
																	.equals(result)
																	&& result != null) {
																String message = result
																		.replaceAll(
																				"\0",
																				"");
																chuanshu = gson
																		.fromJson(
																				message,
																				Chuanshu.class);
																// The server's data text is shown to the user as-is
																// whenever it is non-empty.
																String str = chuanshu
																		.getData()
																		.toString();
																if (str == null
																		|| str.equals(""))
																	;
																else {
																	Toast.makeText(
																			IndividualCenterActivity.this,
																			str,
																			Toast.LENGTH_LONG)
																			.show();
																	dlg.create()
																			.dismiss();
																}

																// After any non-empty recharge reply, the balance is
																// queried again with code "230" so the balance label
																// reflects the new amount.
																new AsyncTask<Void, Void, String>() {

																	@Override
																	protected String doInBackground(
																			Void... params) {
																		chuanshu = new Chuanshu();
																		chuanshu.setData(account);
																		chuanshu.setMess("230");
																		String s = gson
																				.toJson(chuanshu);
																		serverResponse = connect
																				.sendRequest(
																						s,
																						serverIp,
																						balancePort);
																		return serverResponse;
																	}

																	protected void onPostExecute(
																			String result) {
																		super.onPostExecute(result);
																		if (!""
																				.equals(result)
																				&& result != null) {

																			// 解析对响应的json数据
																			String message = result
																					.replaceAll(
																							"\0",
																							"");
																			chuanshu = gson
																					.fromJson(
																							message,
																							Chuanshu.class);
																			if (chuanshu
																					.getMess()
																					.toString()
																					.equals("231")) {
																				huaFei = chuanshu
																						.getData();
																				winn_money
																						.setText("话费余额："
																								+ huaFei
																								+ "元");
																			} else {
																				winn_money.setText("话费余额：0元");
																			}
																		} else {
																			Toast.makeText(
																					IndividualCenterActivity.this,
																					"服务器连接失败",
																					Toast.LENGTH_SHORT)
																					.show();
																		}
																	}

																}.execute();

															} else {
																Toast.makeText(
																		IndividualCenterActivity.this,
																		"充值失败",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}

													}.execute();
												}
											} catch (NumberFormatException e) {
												// An amount or cached balance that is not a number
												// is only printed; the user sees no message.
												e.printStackTrace();
											}

											// Hides the soft keyboard for both input fields once a
											// number that CheckPhone accepts has been handled.
											InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(
													telephoneNumber
															.getWindowToken(),
													0);
											imm.hideSoftInputFromWindow(
													moneyAmount
															.getWindowToken(),
													0);

										} else {
											// Reached when CheckPhone rejects an 11-digit number;
											// both fields are cleared.
											exitDialog(dialog);
											telephoneNumber.setText("");
											moneyAmount.setText("");
										}
									}
								});
						dlg.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										exitDialog(dialog);
										InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												telephoneNumber
														.getWindowToken(), 0);
										imm.hideSoftInputFromWindow(
												moneyAmount.getWindowToken(), 0);
									}
								});
						dlg.create();
						dlg.show();
					}
				} else {
					Toast.makeText(IndividualCenterActivity.this, "服务器连接失败",
							Toast.LENGTH_SHORT).show();
				}

			} else if (v == but_password) {
				dlg = new AlertDialog.Builder(IndividualCenterActivity.this);
				dlg.setTitle("重置密码");
				View layout = View.inflate(IndividualCenterActivity.this,
						R.layout.password_change, null);
				final EditText newPassword = (EditText) layout
						.findViewById(R.id.moneyamount);
				final EditText passwordAgain = (EditText) layout
						.findViewById(R.id.password_again);
				final EditText SMS = (EditText)layout.findViewById(R.id.check_codes);
				// The SMS code field and its button are hidden with GONE. Their click listener is
				// still attached but cannot fire while the button is invisible.
				SMS.setVisibility(View.GONE);
				final Button getCheckCode = (Button)layout.findViewById(R.id.get_check_codes);
				getCheckCode.setVisibility(View.GONE);
				getCheckCode.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						getCheckCode.setFocusable(false);
						SharedPreferences preferences = getSharedPreferences(
								"userInfo", Context.MODE_PRIVATE);
						String accountTemp = preferences
								.getString("account", "");
						// canGet acts as a throttle. It is set to 1 here, and waitForGet resets it
						// to 0 after the delay; any click in between only shows a warning.
						if (canGet == 0) {
							canGet = 1;
							waitForGet();
							getCode(accountTemp, getCheckCode);
						} else {
							Toast.makeText(IndividualCenterActivity.this,
									"操作过于频繁，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}
				});
				dlg.setView(layout);
				dlg.setCancelable(false);
				dlg.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								final String password = newPassword.getText()
										.toString();
								final String password_again = passwordAgain
										.getText().toString();
								Connect c = new Connect();
								// Rules are checked in order: both entries non-empty, no spaces,
								// at most 16 characters, then equal. For example, "ab c" is
								// rejected as a bad format before its length is considered.
								if (password == null || password.length() == 0) {
									Toast.makeText(IndividualCenterActivity.this,
											"密码不能为空", Toast.LENGTH_SHORT)
											.show();
								} else if (password_again == null
										|| password_again.length() == 0) {
									Toast.makeText(IndividualCenterActivity.this,
											"密码不能为空", Toast.LENGTH_SHORT)
											.show();
								} else if (password.contains(" ")
										|| password_again.contains(" ")) {
									Toast.makeText(IndividualCenterActivity.this,
											"密码格式不正确", Toast.LENGTH_SHORT)
											.show();
								} else if (password.length() > 16
										|| password_again.length() > 16) {
									Toast.makeText(IndividualCenterActivity.this,
											"密码为1至16位", Toast.LENGTH_SHORT)
											.show();
								} else if (!password.equals(password_again)) {
									Toast.makeText(IndividualCenterActivity.this,
											"两次密码输入不一致", Toast.LENGTH_SHORT)
											.show();
								} else {

										SharedPreferences preferences = getSharedPreferences(
												"userInfo",
												Context.MODE_PRIVATE);
										// Re-reads the account from "userInfo" so the reset
										// targets the stored login, and also overwrites the
										// account field.
										account = preferences.getString(
												"account", "");
										resetPassword(account, password);

									}
								}
						});
				dlg.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								exitDialog(dialog);
							}
						});
				dlg.create();
				dlg.show();
			} else if (v == about_us) {
				Intent intent = new Intent(IndividualCenterActivity.this,
						AboutUsActivity.class);
				startActivity(intent);
			} else if (v == my_integral) {
				Intent intent = new Intent(IndividualCenterActivity.this,
						MyIntegralList.class);
				startActivity(intent);
			} else if (v == my_sign) {
				sign();
            } else if (v==my_bund_pwd) {
				// An account that already matches the phone pattern cannot bind another phone, so
				// the bind dialog only opens for name-style accounts.
				if (account.matches("^((\\+86)|(86))?(1)\\d{10}$")) {
					Toast.makeText(getApplicationContext(), "你使用的手机号登录，不能绑定其他手机号", Toast.LENGTH_SHORT).show();
				} else {
					showBindWindow();
				}
			}
		}
	}
	
	private void showBindWindow() {
		// Reassigns the shared dlg builder, so any later dlg.create() calls refer to this bind
		// dialog.
		dlg = new AlertDialog.Builder(IndividualCenterActivity.this);
		dlg.setTitle("绑定手机");
		View layout = View.inflate(IndividualCenterActivity.this,
				R.layout.password_find, null);
		final EditText telephoneNumber = (EditText) layout
				.findViewById(R.id.telephoneNumber);
		telephoneNumber.setHint("请输入你的手机号码");
		dlg.setView(layout);
		dlg.setCancelable(false);
		dlg.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						String tel = telephoneNumber.getText().toString().trim();
						if (tel == null || tel.equals("")) {
							Toast.makeText(IndividualCenterActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
							// Invalid input re-opens a fresh bind dialog after the toast, so the
							// user can retry.
							showBindWindow();
						} else if (tel
								.matches("^((\\+86)|(86))?(1)\\d{10}$")) {
							bindTel(tel);
						} else {
							Toast.makeText(IndividualCenterActivity.this, "手机号格式不正确", Toast.LENGTH_LONG).show();
							showBindWindow();
						}
					}
				});
		dlg.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dlg.create().dismiss();
					}
				});
		dlg.create();
		dlg.show();
	}
	
	private void bindTel(final String tel) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				chuanshu = new Chuanshu();
				// Sends the account and the new phone joined by a comma under code "8712" to
				// balancePort.
				chuanshu.setData(account+","+tel);
				chuanshu.setMess("8712");
				String s = gson.toJson(chuanshu);
				serverResponse = connect.sendRequest(s, serverIp, balancePort);
				return serverResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				String message = result
						.replaceAll(
								"\0",
								"");
				chuanshu = gson
						.fromJson(
								message,
								Chuanshu.class);
				// Gson yields null for an empty reply, so a failed connection ends here and the
				// bind dialog is offered again.
				if (chuanshu == null) {
					Toast.makeText(IndividualCenterActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					 dlg.create().dismiss();
						showBindWindow();
				} else {
					// Known data values are BindedTel, Success, Fail, NoSuchUser and Error. Fail,
					// NoSuchUser and Error re-open the dialog, and any other value shows nothing.
					if (chuanshu.getData()
							.toString()
							.equals("BindedTel")) {
						Toast.makeText(
								IndividualCenterActivity.this,
								"该手机号已经被绑定", Toast.LENGTH_LONG)
								.show();
						dlg.create()
								.dismiss();
					} else if (chuanshu
							.getData()
							.toString()
							.equals("Success")) {
						Toast.makeText(
								IndividualCenterActivity.this,
								"恭喜您，绑定成功", Toast.LENGTH_LONG)
								.show();
					} else if (chuanshu
							.getData()
							.toString()
							.equals("Fail")) {
						Toast.makeText(
								IndividualCenterActivity.this,
								"绑定失败,请稍后再试", Toast.LENGTH_LONG)
								.show();
						dlg.create()
								.dismiss();
						showBindWindow();

					} else if (chuanshu
							.getData()
							.toString()
							.equals("NoSuchUser")) {
						Toast.makeText(
								IndividualCenterActivity.this,
								"无此账户", Toast.LENGTH_LONG)
								.show();
						dlg.create()
								.dismiss();
						showBindWindow();
					} else if (chuanshu
							.getData()
							.toString()
							.equals("Error")) {
						Toast.makeText(
								IndividualCenterActivity.this,
								"绑定失败,请稍后再试", Toast.LENGTH_LONG)
								.show();
						dlg.create()
								.dismiss();
						showBindWindow();
					}
				}
			}

		}.execute();
	}

	private void sign() {
		new Thread() {// 签到
			String resultSignIn = "";

			public void run() {
				// Sign-in is a plain HTTP GET to port 8732 with the account appended to the path,
				// unlike the other requests, which go through Connect.
				String signInPath = "http://" + serverIp + ":8732/GetZdmData/SignIn/"
						+ account;
				try {
					URL urlSignIn = new URL(signInPath);
					HttpURLConnection connSignIn = (HttpURLConnection) urlSignIn
							.openConnection();
					connSignIn.setRequestMethod("GET");
					// The connection must open within 1 second and each read must finish within 5
					// seconds; a timeout goes to the catch and leaves the result empty.
					connSignIn.setConnectTimeout(1000);
					connSignIn.setReadTimeout(5000);

					int codeSignIn = connSignIn.getResponseCode();
					if (codeSignIn == HttpURLConnection.HTTP_OK) {
						InputStream inStreamSignIn = connSignIn
								.getInputStream();
						ByteArrayOutputStream outStreamSignIn = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int lenSignIn = -1;
						while ((lenSignIn = inStreamSignIn.read(buffer)) != -1) {
							outStreamSignIn.write(buffer, 0, lenSignIn);
						}
						outStreamSignIn.close();
						inStreamSignIn.close();

						byte[] dataSignIn = outStreamSignIn.toByteArray();

						// Decodes the body with the platform default charset. A non-200 status
						// leaves resultSignIn as "".
						resultSignIn = new String(dataSignIn);// 返回的结果
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Posted in every case, so the handler also reports failures: an empty obj means
				// the request did not succeed.
				Message message = new Message();
				message.what = 105;
				message.obj = resultSignIn;
				mHandler1.sendMessage(message);
			};

		}.start();
	}

	/**
	 * 0 means a verification code may be requested, and 1 means a request is waiting for the
	 * cooldown to end.
	 */
	private int canGet = 0;

	private void waitForGet() {
		// The delay is 1000*60*1 + 30000 = 90000 ms, after which message 201 resets canGet to 0.
		mHandler1.postDelayed(new Runnable() {

			@Override
			public void run() {
				mHandler1.sendEmptyMessage(201);
			}
		}, 1000 * 60 * 1 + 30000);
	}

	/**
	 * Created during activity construction, so it runs on the main thread and may touch views.
	 * what 201 ends the code cooldown, and what 105 carries the sign-in reply.
	 */
	Handler mHandler1 = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 201) {
				canGet = 0;
			} else if (msg.what == 105) {

				String resultSignIn = (String) msg.obj;

				if (resultSignIn != null && !resultSignIn.equals("")) {
					try {
						JSONObject jsonObjectSign = new JSONObject(
								resultSignIn);
						// Any isError value other than 0 only shows the server's message. A
						// missing field reads as 0 through optInt.
						int isError = jsonObjectSign.optInt("isError");
						Toast.makeText(IndividualCenterActivity.this,
								jsonObjectSign.optString("message"),
								Toast.LENGTH_SHORT).show();

						if (isError == 0) {
							// nowintegral is stored as an int in "myIntegral"; a non-numeric value
							// would make parseInt throw, and the JSONException catch does not
							// handle that.
							integral = jsonObjectSign.optString("nowintegral");
							SharedPreferences myIntegralpre = getSharedPreferences(
									"myIntegral", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = myIntegralpre
									.edit();
							editor.putInt("Integral", Integer
									.parseInt(integral));
							editor.commit();
						
							// getdata keeps the larger of the "userInfo" count and the new stored
							// count. For example, 20 in userInfo and 25 just signed in shows 25.
							getdata();
							showData();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(IndividualCenterActivity.this, "签到失败，请检查网络连接",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(IndividualCenterActivity.this, "签到失败，请检查网络连接",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	};

	// 重置密码
	private void resetPassword(final String accountName, final String password) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				chuanshu = new Chuanshu();
				// Sends account and new password joined by a comma under code "270" to port
				// "8003", the same value as balancePort.
				chuanshu.setData(accountName + "," + password);
				chuanshu.setMess("270");
				String s = gson.toJson(chuanshu);
				serverResponse = connect.sendRequest(s, serverIp, "8003");
				return serverResponse;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!"".equals(result) && result != null) {

					// 解析对响应的json数据
					String message = result.replaceAll("\0", "");
					chuanshu = gson.fromJson(message, Chuanshu.class);
					// Success shows a toast and logs the user out; Fail shows a toast only; any
					// other data value does nothing.
					if (chuanshu.getData().equals("Success")) {
						Toast.makeText(IndividualCenterActivity.this, "修改成功",
								Toast.LENGTH_SHORT).show();
						dlg.create().dismiss();
						logout();
					} else if (chuanshu.getData().equals("Fail")) {
						Toast.makeText(IndividualCenterActivity.this, "修改失败",
								Toast.LENGTH_SHORT).show();
						dlg.create().dismiss();
					}


				} else {

					Toast.makeText(IndividualCenterActivity.this, "服务器连接失败",
							Toast.LENGTH_SHORT).show();

				}

			}

		}.execute();
	}

	/**
	 * 获取验证码
	 */
	private void getCode(final String phoneNo, final Button button) {
		SharedPreferences sharedPrefere = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(sharedPrefere);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Chuanshu chuanshu = new Chuanshu();
				chuanshu.setData(phoneNo);
				chuanshu.setMess("8704");
				String s = gson.toJson(chuanshu);
				// Requests a verification code for phoneNo with code "8704" on port "8003".
				serverResponse = connect.sendRequest(s, serverIp, "8003");
				return serverResponse;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null && !"".equals(result)) {
					try {
						// Parses the shared serverResponse field rather than result;
						// doInBackground set both to the same string unless another task has
						// overwritten the field since.
						JSONObject property = new JSONObject(serverResponse);
						String data = property.getString("Data");

						if ("NoSuchUser".equals(data)) {
							Toast.makeText(getApplicationContext(), "无此账户",
									Toast.LENGTH_SHORT).show();

							// Each known reply makes the button focusable again after onClick
							// disabled it. An unknown reply or a parse error leaves it
							// unfocusable.
							button.setFocusable(true);
						} else if ("MaxTimes".equals(data)) {
							Toast.makeText(getApplicationContext(), "超过最大短信发送次数",
									Toast.LENGTH_SHORT).show();
							button.setFocusable(true);
						} else if ("Success".equals(data)) {
							Toast.makeText(getApplicationContext(), "已发送至手机，请注意查收",
									Toast.LENGTH_SHORT).show();
							button.setFocusable(true);
						} else if ("SendError".equals(data)) {
							Toast.makeText(getApplicationContext(), "发送异常",
									Toast.LENGTH_SHORT).show();
							button.setFocusable(true);
						}
					} catch (Exception e) {
					}
				} else {
					Toast.makeText(getApplicationContext(), "服务器连接失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	private void exitDialog(DialogInterface dialog) {
		try {
			// Uses reflection to set the private "mShowing" field, declared in the dialog's
			// superclass, to true. Any failure, such as the field being absent, is only printed.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注销用户
	 */
	public void logout() {
		// Without an active network nothing is cleared and only a toast is shown.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = cm.getActiveNetworkInfo();
		if (activeInfo == null) {
			// 网络不可用
			Toast.makeText(TApplication.getInstance(), "网络连接失败，请检查网络",
					Toast.LENGTH_SHORT).show();
		} else {
			final ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage("正在注销...");
			dlg.setCancelable(false);
			dlg.show();

			// 取出登录用户信息
			if (!account.equals("")) {

				SharedPreferences sharedPreferences = getSharedPreferences(
						"userInfo", Context.MODE_PRIVATE);
				Editor editor = sharedPreferences.edit();
				// Blanks each profile key individually rather than clearing the whole "userInfo"
				// file, so any other keys it holds survive.
				editor.putString("id", "");
				editor.putString("account", "");
				editor.putString("photo", "");
				editor.putString("phone", "");
				editor.putString("QQ", "");
				editor.putString("email", "");
				editor.putString("sex", "");
				editor.putString("birthday", "");
				editor.putString("address", "");
				editor.putString("integral", "");
				editor.commit();
				SharedPreferences preferencess = getSharedPreferences(
						"showAccount", Context.MODE_PRIVATE);
				Editor editors = preferencess.edit();
				editors.clear();
				editors.commit();
				// 清空所有登录用户信息
				Intent intent = new Intent();
				// Broadcasts the "changeExitRadio" action so other registered receivers can react
				// to the logout.
				intent.setAction("changeExitRadio");
				sendBroadcast(intent);
				SharedPreferences preferences = getSharedPreferences(
						"loginforactivity", Context.MODE_PRIVATE);
				Editor editor1 = preferences.edit();
				editor1.putString("loginfor", "");
				editor1.commit();
			}
			// The progress dialog closes right after the synchronous commits, since no work is
			// left to wait for.
			dlg.dismiss();
		}
		
		
	}

}
