/*
 * Lets a user rate a scanned product on three sliders, type or dictate a comment, and send both to
 * a configured server. For a logged-in user it then asks the server how many draws that barcode
 * has had today, and either opens the draw screen or shows that the limit is reached. The barcode
 * comes from the launching intent's "msg" extra, and the account is reloaded from preferences on
 * every resume. Submitting starts four independent background requests. Only the comment request's
 * completion shows the outcome, closes the saving dialog and starts the draw query. The submit
 * button is disabled for this flow and re-enabled in onResume and in some ending branches.
 */
package com.quanoro.Zxing.Demo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.ParaScore;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.util.ArrayList;

public class CommentActivity extends ClickTitleItemActivity implements
		View.OnClickListener {
	private EditText comment_edit;
	private TextView leave;
	private RecognizerDialog recognizerDialog;
	/**
	 * Static so the shared button reference stays reachable from the nested tasks, which re-enable
	 * it when the flow ends.
	 */
	public static TextView submit;
	private String code;
	private String account;
	/**
	 * Reused by the draw query, which overwrites this instance with the parsed server reply.
	 */
	Chuanshu chuanshu = new Chuanshu();
	Connect connect = new Connect();
	Gson gson = new Gson();
	Intent inte = new Intent();
	GsonToHelper gsonhelper = new GsonToHelper();
	ParaScore parascore = new ParaScore();
	ProgressDialog dialog;
	SimpleAdapter listItemAdapter;
	ListView myListView;
	Bundle bundle;
	private String serverIp = "";
	/**
	 * Each rating and the comment go to the same serverIp on different ports; the draw query uses
	 * winnerPort.
	 */
	private String scorePort = "8004";// 评分不同问题的分数端口
	private String reviewsPort = "8002";// 评论内容端口
	private String winnerPort="8003";//幸运者端口号
	/**
	 * Written only by the draw query; the upload tasks use their own local variable of the same
	 * name.
	 */
	private String serverResponse = "";
	private SeekBar seekBar_service_experience;
	private SeekBar seekBar_use_experience;
	private SeekBar seekBar_cost_performance;
	private TextView service_experience_score;
	private TextView use_experience_score;
	private TextView cost_performance_score;
 /**
  * Static and shared between the comment task, the draw task and onKeyDown, so any of them can
  * close the dialog the comment task opened.
  */
 static	ProgressDialog savingDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {// 该方法用于，启动程序后，
														// 最先执行的
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		PushAgent.getInstance(this).onAppStart();// 消息推送
		initView();// 对控件监听等函数的调用，
		// Called on every creation of this screen, before the barcode is read.
		GetRedPaper.getRedPaper(this);
		ExitApplication.getInstance().addActivity(this);
		// Throws if the activity is started without extras; an absent "msg" leaves code null,
		// which the submit handler rejects.
		code = getIntent().getExtras().getString("msg");// 获取商品条形码
	}

	private void initView() {
		SharedPreferences Serverpreferences = getSharedPreferences("serverIp",
				MODE_PRIVATE);// 获取服务器ip
		// serverIp is the server address used by every request on this screen. It is read once, at
		// creation.
		serverIp = ConnectSelfTheServer.getTheServerIP(Serverpreferences);
		comment_edit = (EditText) findViewById(R.id.comment_edit);
		leave = (TextView) findViewById(R.id.leave);
		leave.setOnClickListener(this);

		submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(this);
		// Created once and reused for every voice-input request.
		recognizerDialog = new RecognizerDialog(this, "appid=YOUR_IFLYTEK_APPID");

		service_experience_score = (TextView) findViewById(R.id.service_experience_score);
		use_experience_score = (TextView) findViewById(R.id.use_experience_score);
		cost_performance_score = (TextView) findViewById(R.id.cost_performance_score);
		seekBar_service_experience = (SeekBar) findViewById(R.id.seekBar_service_experience);
		seekBar_use_experience = (SeekBar) findViewById(R.id.seekBar_use_experience);
		seekBar_cost_performance = (SeekBar) findViewById(R.id.seekBar_cost_performance);
		// All three listeners turn slider progress into a score on a five-point scale with one
		// decimal: a progress of 50 gives 50 / 100.0 * 5 = 2.5, shown as "2.5". The submit tasks
		// send this displayed text, not the raw progress.
		seekBar_service_experience
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {//当停止拖动是会调用

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {//当开始拖动时会调用

					}

					@Override
					public void onProgressChanged(SeekBar seekBar_service_experience,
							int progress, boolean fromUser) {//当进度发生改变时会调用
						service_experience_score.setText(String.format("%.1f",
								progress / 100.0 * 5));
					}
				});
		seekBar_use_experience
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar_use_experience,
							int progress, boolean fromUser) {
						use_experience_score.setText(String.format("%.1f",progress / 100.0 * 5));
					}
				});
		seekBar_cost_performance
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar_cost_performance,
							int progress, boolean fromUser) {
						cost_performance_score.setText(String.format("%.1f",progress / 100.0 * 5));
					}
				});
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}


	@Override
	public void onClick(View v) {
		// The parent handles the shared title-bar items before this screen checks its own views.
		super.onClick(v);
		if (v == leave) {
			showRecognizerDialog();
		} else if (v == menu_back || v == menu_back_btn) {
			ExitApplication.getInstance().removeActivity(this);
			finish();
		} else if (v == submit) {// 当点击提交时
			// A missing barcode stops the submit before any network check, and the button stays
			// enabled.
			if (code == null || code.equals("")) {
				Toast.makeText(this, "服务器连接失败", Toast.LENGTH_SHORT).show();
			} else {
				// Disabled first so repeated taps cannot start a second set of uploads while one
				// is running.
				submit.setEnabled(false);
				// 创建连接管理对象
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// 创建网络信息对象
				NetworkInfo info = cm.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when no network is active; in that case
				// nothing is sent and the button is re-enabled.
				if (info == null) {// 如果网络信息不存在
					Toast.makeText(this, "服务器连接失败", Toast.LENGTH_SHORT).show();
					submit.setEnabled(true);
				} else {
					// The first three tasks each send one rating to scorePort. The fourth sends the
					// written comment to reviewsPort. Only the fourth task's result drives the
					// dialog, the toast and the draw step; the rating replies are ignored.
					new AsyncTask<Void, Void, String>() {
						private Chuanshu chuanshu1;
						@Override
						protected String doInBackground(Void... arg0) {
							String serverResponse = "";// 用于接收所发回的数据
							try {
								bundle = getIntent().getExtras();// 获取传递过来的数据
								chuanshu1 = new Chuanshu();
								if (bundle != null) {
									// Payload is account, barcode, a fixed rating label and the
									// displayed score, joined by commas, for example
									// "user1,6901234567890,<label>,2.5", sent with mess code 140.
									chuanshu1.setData(account + "," + bundle.getString("msg")+ "," + "服务感受" + ","
															+ service_experience_score.getText().toString());
									chuanshu1.setMess(140 + "");
								    String s = gson.toJson(chuanshu1);								
									serverResponse = connect.sendRequest(s, serverIp, scorePort);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return serverResponse;
						}
					}.execute();
				
			
					new AsyncTask<Void, Void, String>() {
						private Chuanshu chuanshu2;
						@Override
						protected String doInBackground(Void... arg0) {
							String serverResponse = "";// 用于接收所发回的数据
							bundle = getIntent().getExtras();// 获取传递过来的数据
							chuanshu2 = new Chuanshu();
							// This task has no try/catch, unlike the other two rating tasks, so an
							// exception from sendRequest is not caught here.
							if(bundle != null){	
									chuanshu2.setData(account+","+bundle.getString("msg")+","+"使用体验"+","+use_experience_score.getText().toString());
									chuanshu2.setMess(140+"");						
								String s = gson.toJson(chuanshu2);
								serverResponse = connect.sendRequest(s, serverIp,scorePort);
							}
							return serverResponse;
						}

					}.execute();
					new AsyncTask<Void, Void, String>() {
						private Chuanshu chuanshu3;
						@Override
						protected String doInBackground(Void... arg0) {
							
							String serverResponse = "";// 用于接收所发回的数据
							try {
								bundle = getIntent().getExtras();// 获取传递过来的数据
								chuanshu3 = new Chuanshu();
								if (bundle != null) {
									chuanshu3.setData(account+","+bundle.getString("msg")+","+"性价比"+","+cost_performance_score.getText().toString());
								    chuanshu3.setMess(140+"");
									String s = gson.toJson(chuanshu3);
									serverResponse = connect.sendRequest(s, serverIp,scorePort);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return serverResponse;
						}

					}.execute();
					new AsyncTask<Void, Void, String>() {
						private Chuanshu chuanshu4;
						@Override
						protected void onPreExecute() {
							
							super.onPreExecute();
							// Created on the UI thread before the request starts, and stored in
							// the static field so later callbacks and the Back key can close it.
							savingDialog=new ProgressDialog(CommentActivity.this);
							savingDialog.setMessage("正在保存数据。。。");
							savingDialog.show();// 显示进度条

						}

						@Override
						protected String doInBackground(Void... arg0) {
							
							String serverResponse = "";// 用于接收所发回的数据
							try {
								bundle = getIntent().getExtras();// 获取传递过来的数据
								chuanshu4 = new Chuanshu();
								// The comment is sent only when it has non-whitespace text.
								// Otherwise serverResponse stays "" and no request is made for it.
								if (bundle != null
										&& !comment_edit.getText().toString()
												.trim().equals("")
										&& comment_edit.getText().toString()
												.length() > 0) {
									// Comment payload is account, barcode and the comment text,
									// sent with mess code 160 to reviewsPort.
									chuanshu4.setData(account+","+bundle.getString("msg")+","+comment_edit.getText());
								    chuanshu4.setMess(160+"");
									String s = gson.toJson(chuanshu4);
									// 将所要传递的内容追加到后面，用逗号区分
									serverResponse = connect.sendRequest(s, serverIp,reviewsPort);// 传递数据到服务器，并将服务器所发回来的数据保存在serverResponse中
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return serverResponse;		
						}

						@Override
						protected void onPostExecute(String result) {

							if (result != null || !"".equals(result)) {
								// account is reloaded in onResume, so an empty value here means no
								// stored login. Only a logged-in user gets the draw query.
								if (account != null && !"".equals(account)) {// 如果用户登陆了

									Toast.makeText(CommentActivity.this,"点评成功", Toast.LENGTH_SHORT).show();
									//抽奖的代码
									if (account != null && !"".equals(account)) {
										 new AsyncTask<Void, Void, Integer>() {
										  
											@Override
											protected Integer doInBackground(Void... arg0) {
												int number=0;
												try {
													// The draw is keyed by the stored user id rather
													// than the account name, together with the scanned
													// barcode.
													SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
													String id=preferences.getString("id", "");//获取抽奖者id
													System.out.println("用户id:"+id);
													System.out.println("商品条码:"+code);
													chuanshu.setData(id+","+code);
													chuanshu.setMess(180+"");//180是查询条码
													String s = gson.toJson(chuanshu);
													serverResponse= connect.sendRequest(s,serverIp,winnerPort);
													// NUL characters are stripped from the reply before
													// Gson parses it.
													serverResponse = serverResponse.replaceAll("\0", "");// 去除空字符
													chuanshu = gson.fromJson(serverResponse, Chuanshu.class);
													System.out.println("返回端口："+chuanshu.getMess().toString());
														// A reply with mess 181 carries the count of today's
														// draws for this barcode in its data. Mess 182 or
														// any other value leaves number at 0, and so does
														// any exception, which sends the user on to the draw
														// screen.
														if(chuanshu.getMess().toString().equals(181+"")){
												             number=Integer.parseInt(chuanshu.getData());//返回的数据
														}else if(chuanshu.getMess().toString().equals(182+"")){
														}
												} catch (JsonSyntaxException e) {
													e.printStackTrace();
												} catch (NumberFormatException e) {
													e.printStackTrace();
												} catch (Exception e) {
													e.printStackTrace();
												}									
												return number;
											}
											@Override
											protected void onPostExecute(Integer number) {                                                         
												System.out.println("摇奖次数："+number);
												// One draw per barcode per day: a count of 1 or more
												// blocks the draw and re-enables submit. For
												// example, a reply of 181 with data "1" ends here.
												if (number >= 1) {//这里是这个商家被摇过
													// The saving dialog is usually already closed by the
													// dismiss that runs just after this task starts, so
													// it is checked before dismissing.
													if(savingDialog != null && savingDialog.isShowing()){
														savingDialog.dismiss();
														}					
														Toast.makeText(CommentActivity.this, "今天该商品1次抽奖机会用完，请明天再来", Toast.LENGTH_LONG).show();	
														submit.setEnabled(true);
												} else {//这个商品今天没被摇或没被摇完
													if (code == null || code.equals("")) {
														Toast.makeText(CommentActivity.this, "服务器连接失败",Toast.LENGTH_SHORT).show();
													} else {
														bundle = getIntent().getExtras();// 获取传递过来的数据
														Intent intent = new Intent(CommentActivity.this,LoversChoise.class);
														// The barcode is added under "code" to the received
														// extras, and the whole bundle is passed to the draw
														// screen. Submit is not re-enabled on this path
														// until the activity resumes.
														bundle.putString("code", code);// 传递商品条码
														intent.putExtras(bundle);
														startActivity(intent);
													}
						
												}
												
											}
										}.execute();
									}

									// Runs right after the draw task is started, without waiting
									// for its result.
									if (savingDialog != null) {
										savingDialog.dismiss();}
									
									} else {// 如果没有登陆
									Toast.makeText(CommentActivity.this,"点评成功,登录后可以摇奖", Toast.LENGTH_SHORT).show();
									// Before the prompt, the user sees a message that the comment
									// was saved and that logging in enables the draw.
									showLoginAlert();									
									if (savingDialog != null) {
										savingDialog.dismiss();}
									submit.setEnabled(true);
									}
							}
						}

		
					}.execute();
				}
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
		// Re-enabling here recovers a submit left disabled by a flow that moved on to another
		// screen.
		submit.setEnabled(true);// 点评设为可点
		SharedPreferences preferences = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		// Read on every resume, so a login done in another screen takes effect when the user
		// returns.
		account = preferences.getString("account", "");// 获取用户账号


		initMenuItem();
	}

	// 显示语音识别对话框，识别结束后将文字追加到评论框
	private void showRecognizerDialog() {
		// Engine and 16 kHz sample rate are set again on each call, before the listener and show.
		recognizerDialog.setEngine("sms", null, null);
		recognizerDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		// A new builder for each dialog session, so text from an earlier session is not repeated.
		final StringBuilder sb=new StringBuilder();
		recognizerDialog.setListener(new RecognizerDialogListener() {
			@Override
			public void onResults(ArrayList<RecognizerResult> result,
					boolean isLast) {
				
				// Partial results are collected across callbacks and only written to the edit box
				// when recognition ends.
				for (RecognizerResult recognizerResult : result) {
					sb.append(recognizerResult.text);
				
				}
			}

			@Override
			public void onEnd(SpeechError arg0) {
				// Appends rather than replaces, so dictated text follows what the user already
				// typed.
				comment_edit.append(sb.toString());
				
			}
		});
		recognizerDialog.show();// 显示当前“语音转文字”界面
	}
	
	@Override
	protected void onPause() {
		
		MobclickAgent.onPause(this);
		// Hides the soft keyboard tied to the comment box so it does not stay open after the
		// screen is left.
		InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(comment_edit.getWindowToken(), 0);  
		super.onPause();
		
	}

	private void showLoginAlert() { 
		
		final AlertDialog dlg = new AlertDialog.Builder(CommentActivity.this).create();  
		// The custom layout is set on the window after show(), since the dialog builds its default
		// content when it is shown.
		dlg.show(); 
		Window window = dlg.getWindow();
		window.setContentView(R.layout.choose_login_dialog); 
		Button ok = (Button) window.findViewById(R.id.btn_ok); 
		ok.setOnClickListener(new View.OnClickListener() 
		{           
		public void onClick(View v) 
		{ 
			SharedPreferences loginForPreferences = getSharedPreferences("loginforactivity",	MODE_PRIVATE);
			SharedPreferences.Editor editor = loginForPreferences.edit();
			// Stores which screen requested the login, so the login flow can read it from
			// "loginforactivity" after it opens.
			editor.putString("loginfor", "lover");
			editor.commit();
			Intent mIntent = new Intent();                      
			// The "chooseLogin" extra is set before TabActivityGroup is started, and the prompt
			// closes once the activity is started.
			mIntent.putExtra("isChoose", "chooseLogin");               
			mIntent.setClass(getApplicationContext(), TabActivityGroup.class);                 
			startActivity(mIntent);
			dlg.dismiss(); 
		} 
		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancel); 
		cancel.setOnClickListener(new View.OnClickListener() 
		{           
		public void onClick(View v) 
		{ 
		         // Cancel only closes the prompt. The submit button was already re-enabled by the
		         // caller.
		         dlg.cancel(); 
		} 
		}); 

       }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the progress dialog if it is showing, and
		// only a later Back leaves the activity.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if (savingDialog != null && savingDialog.isShowing()) {
				savingDialog.dismiss();
			}else{
				ExitApplication.getInstance().removeActivity(this);
				finish();			
			}			
		}
		// The key event is reported as handled whatever key was pressed.
		return true;
	}
}
