/*
 * Shake-to-draw screen. When the launching intent carries a non-empty "code", onResume registers
 * an accelerometer listener. A strong shake while a network is available plays a sound, and the
 * sound's completion posts 1234 to the handler. The handler then starts an AsyncTask that sends a
 * JSON Chuanshu (mess "280", data "id,account,code") to port 8003, together with a 10-second Timer
 * that cancels the task and posts 1315. The reply opens either NoWinnersActivity or
 * WinnersActivity. The count and isFirst flags limit each shake to one request until a timeout
 * resets them.
 */
package com.quanoro.Zxing.Demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Activities;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Prize;

import java.util.Timer;
import java.util.TimerTask;

public class LoversChoise extends ClickTitleItemActivity implements
		SensorEventListener, View.OnClickListener {

	/**
	 * Kept in a field so the timeout TimerTask can cancel it.
	 */
	private AsyncTask<Void, Void, String> drawTask;
	private String serverIp = "";
	private SensorManager mSensorManager;
	private String code;
	Chuanshu chuanshu = new Chuanshu();
	GsonToHelper gsonhelper = new GsonToHelper();
	Activities activities = new Activities();
	Prize prize = new Prize();
	Connect connect = new Connect();
	Gson gson = new Gson();
	Bundle bundle = new Bundle();
	private String serverResponse = "";
	private String account;
	/**
	 * 0 means shakes are accepted; the first accepted shake sets it to 1, and only the 1315
	 * timeout puts it back to 0.
	 */
	public int count = 0;
	ProgressDialog pd;
	/**
	 * Allows only one draw task per accepted shake; it is cleared after execute and restored on
	 * timeout.
	 */
	boolean isFirst = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_luckdraw);
		PushAgent.getInstance(this).onAppStart();
		initView();
		// Dismisses CommentActivity's static dialog if it is still showing when this screen opens.
		if(CommentActivity.savingDialog != null){
			CommentActivity.savingDialog.dismiss();
		}
	}

	private void initView() {
		SharedPreferences serverpreferences = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		SharedPreferences preferences = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		account = preferences.getString("account", "");
	}

	/**
	 * Returns true only when an active network exists and reports itself available; the server is
	 * not contacted.
	 */
	private boolean isNetworkAvailable() {

		boolean result = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				result = true;
			}
		}
		return result;
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == menu_back || v == menu_back_btn) {
			finish();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		initMenuItem();
		// Without a non-empty code the sensor is never registered, so shaking does nothing and
		// only the toast appears.
		code = getIntent().getExtras().getString("code");
		if(code != null && !code.equals("")){
			MobclickAgent.onResume(this);
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}else{
			Toast.makeText(LoversChoise.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Registration happens only in onResume, so unregistering here stops draws while the
		// screen is in the background.
		mSensorManager.unregisterListener(this);
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// Values are in m/s², and gravity alone is about 9.8, so only a vigorous shake along x
			// or y passes; for example, values[0] = -15.2 passes via abs.
			if ((count == 0)
					&& ((Math.abs(values[0]) > 14) || (Math.abs(values[1]) > 14))) {
				if(isNetworkAvailable()){
					// Set before the sound starts, so sensor events arriving during playback are
					// ignored.
					count = 1;
					new Thread(new Runnable() {

						@Override
						public void run() {
							MediaPlayer mediaPlayer = MediaPlayer.create(
									LoversChoise.this, R.raw.yaojianging);
							mediaPlayer.start();
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer arg0) {
									// The player is released in its completion callback, and only
									// then is the draw requested.
									arg0.release();
									handler.sendEmptyMessage(1234);
								}
							});
						}
					}).start();
				}else{
					Toast.makeText(LoversChoise.this, "网络连接失败,请检查当前网络", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	Timer timer;
	TimerTask task;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1234) {
				SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
				// Id and account are re-read at draw time, so a login made after onCreate is used.
				final String id = preferences.getString("id", "");
				account = preferences.getString("account", "");
				if (isFirst) {
					drawTask = new AsyncTask<Void, Void, String>() {
						private Chuanshu chuanshu1;

						@Override
						protected void onPreExecute() {
							timer = new Timer();
							task = new TimerTask() {
								public void run() {
									if (drawTask != null) {
										drawTask.cancel(true);
									}
									cancel();
									timer.cancel();
									handler.sendEmptyMessage(1315);
								};
							};
							// The timer first fires after 10 s and cancels itself, so it runs once
							// unless onPostExecute cancels it first.
							timer.schedule(task, 10 * 1000, 10 * 1000);
						}

						@Override
						protected String doInBackground(Void... params) {
							chuanshu1 = new Chuanshu();
							// For example, id "5", account "a" and code "x" give data "5,a,x".
							chuanshu1.setData(id + "," + account + "," + code);
							chuanshu1.setMess("280");
							String s = gson.toJson(chuanshu1);
							serverResponse = connect.sendRequest(s, serverIp, "8003");
							return serverResponse;
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							if(result != null && !"".equals(result)){
								task.cancel();
								timer.cancel();
								// NUL characters and every space are stripped before parsing,
								// including spaces inside JSON string values.
								serverResponse = serverResponse.replaceAll("\0", "");
								serverResponse = serverResponse.replaceAll(" ", "");
								chuanshu = gson.fromJson(serverResponse, Chuanshu.class);
								// Only replies with mess "280" are acted on; any other value is
								// ignored.
								if (chuanshu.getMess().equals("280")) {
									String data = chuanshu.getData().toString();
									if(data != null && !"".equals(data)){
										// Error, NoActivity and Lose all lead to
										// NoWinnersActivity.
										if (data == "Error" || "Error".equals(data)) {
											startActivity(new Intent(
													LoversChoise.this,
													NoWinnersActivity.class));
											finish();
										} else if (data == "NoActivity" || "NoActivity".equals(data)) {
											startActivity(new Intent(
													LoversChoise.this,
													NoWinnersActivity.class));
											finish();
										} else if (data == "Lose" || "Lose".equals(data)) {
											startActivity(new Intent(
													LoversChoise.this,
													NoWinnersActivity.class));
											finish();
										} else {
											// A winning reply is comma-separated, and its second
											// field is passed on as "msg"; for example, "a,b"
											// gives msg "b".
											String[] spStr = data.split(",");
											Intent intent = new Intent(
													LoversChoise.this,
													WinnersActivity.class);
											bundle.putString("msg", spStr[1]);
											intent.putExtras(bundle);
											startActivity(intent);
											finish();
										}
									}
								}
							}else{
								// A null or empty reply is also treated as no win.
								startActivity(new Intent(
										LoversChoise.this,
										NoWinnersActivity.class));
								finish();
							}
						}
					};
					drawTask.execute();
					// Flipped to false so any further 1234 message cannot start a second task.
					isFirst = !isFirst;
				}
			} else if (msg.what == 1315) {
				// 请求超时已取消，允许再次摇奖
				count = 0;
				// Together with count = 0, this makes the next strong shake start a new draw.
				isFirst = true;
				Toast.makeText(LoversChoise.this, "当前网络太差，请稍后再试", Toast.LENGTH_SHORT)
						.show();
			}
		};
	};
	static ProgressDialog progressDialog2;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
