/*
 * Screen shown when a scan did not win. On creation it reads the server IP, sends a record built
 * from the stored user and product values to the server on an AsyncTask, and plays a sound on a
 * separate thread. The guide text opens GuideActivity. The title back controls and the hardware
 * back key reopen CommentActivity with the stored product code, and each path finishes this
 * screen.
 */
package com.quanoro.Zxing.Demo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Activities;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Prize;

public class NoWinnersActivity extends ClickTitleItemActivity implements
		View.OnClickListener {

	private TextView get_guide;

	/**
	 * Request envelope, filled in by insertWinning and serialized with gson before sending.
	 */
	Chuanshu chuanshu = new Chuanshu();
	Connect connect = new Connect();
	Gson gson = new Gson();
	GsonToHelper gsonhelper = new GsonToHelper();

	Activities activities = new Activities();
	Prize prize = new Prize();

	private String serverIp = "";
	/**
	 * Port that each request is sent to, together with serverIp.
	 */
	private String serverPort = "8003";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nowinner);
		PushAgent.getInstance(this).onAppStart();
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * serverIp must be read before insertWinning, because the background task uses it.
	 */
	private void initView() {
		SharedPreferences serverpreferences = this.getSharedPreferences(
				"serverIp", MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);
		get_guide = (TextView) findViewById(R.id.get_guide);
		get_guide.setOnClickListener(this);
		insertWinning();
		new Thread(new Runnable() {
			public void run() {
				MediaPlayer mediaPlayer;
				mediaPlayer = MediaPlayer.create(getApplicationContext(),
						R.raw.insertthree);
				mediaPlayer.start();
				// Released once the sound has played.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
			}
		}).start();
	}

	/**
	 * Sends data made of the user id, account and product code followed by 0 and 1, under message
	 * type "40". For example, id "7", account "abc" and code "X" give "7,abc,X,0,1".
	 */
	public void insertWinning() {
		try {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {
					SharedPreferences preferences = getSharedPreferences(
							"userInfo", MODE_PRIVATE);
					String id = preferences.getString("id", "");
					String account = preferences.getString("account", "");

					SharedPreferences preferencess = getSharedPreferences(
							"product", MODE_PRIVATE);
					String code = preferencess.getString("code", "");

					chuanshu.setData(id + "," + account + "," + code + "," + 0
							+ "," + 1);
					chuanshu.setMess("40");
					String s = gson.toJson(chuanshu);
					connect.sendRequest(s, serverIp, serverPort);

					return null;

				}

			}.execute();
		} catch (Exception e) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		initMenuItem();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Leaves for the guide and finishes, so back does not return here.
		if (v == get_guide) {
			startActivity(new Intent(getApplicationContext(),
					GuideActivity.class));
			finish();
		}
		else if (v == this.menu_back||v==this.menu_back_btn) {
			Intent intent = new Intent(NoWinnersActivity.this,CommentActivity.class);
			intent.putExtra("msg", getSharedPreferences("product", MODE_PRIVATE).getString("code", ""));
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Back opens CommentActivity and finishes, and the key event still goes on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(NoWinnersActivity.this,CommentActivity.class);
			intent.putExtra("msg", getSharedPreferences("product", MODE_PRIVATE).getString("code", ""));
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
