/*
 * Shows a prize-win screen and records the win on the server. On create it reads the server
 * address from preferences and plays a sound on a separate thread. If the launching intent has
 * extras, it shows the prize amount from the "msg" extra. It then sends a comma-joined record of
 * user id, account, product code and amount with message code "40" from an AsyncTask, and shows a
 * toast when the reply is null or empty. The back key and the menu back buttons both open
 * CommentActivity with the stored product code and finish this screen.
 */
package com.quanoro.Zxing.Demo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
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

public class WinnersActivity extends ClickTitleItemActivity implements
		View.OnClickListener {
	private TextView jp_mess;
	private ImageView jp_img;
	private String account;
	String prizeAmount;
	Chuanshu chuanshu = new Chuanshu();
	Connect connect = new Connect();
	Gson gson = new Gson();
	GsonToHelper gsonhelper = new GsonToHelper();
	Activities activities = new Activities();
	Prize prize = new Prize();
	/**
	 * Filled from the "serverIp" preferences in initView, which runs before insertWinning, so the
	 * request always sees the stored address.
	 */
	private String serverIp = "";
	private String serverPort = "8003";
	/**
	 * Written on the background thread and read again in onPostExecute; it holds the same value as
	 * the task's result because doInBackground returns it.
	 */
	private String serverResponse = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_winners);
		PushAgent.getInstance(this).onAppStart();
		initView();
	}

	private void initView() {
		SharedPreferences serverpreferences = getSharedPreferences("serverIp",
				MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);
		jp_mess = (TextView) findViewById(R.id.jp_mess);
		// The player is created and started on its own thread; the completion listener releases it
		// once the clip ends.
		new Thread(new Runnable() {
			public void run() {
				MediaPlayer mediaPlayer;
				mediaPlayer = MediaPlayer.create(getApplicationContext(),
						R.raw.mwin);
				mediaPlayer.start();
				// 播放完毕后释放播放器
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
			}
		}).start();
		jp_img = (ImageView) findViewById(R.id.jp_img);
		// Without extras, prizeAmount stays null, no prize text is set and no record is sent.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			prizeAmount = bundle.getString("msg");
			jp_img.setImageResource(R.drawable.prize_winner_image);
			jp_mess.setText("恭喜您抽中由示例集团提供的话费" + prizeAmount + "元");
			// Called only after prizeAmount is assigned, because the request payload includes it.
			insertWinning();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		initMenuItem();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Uses the same navigation as the back key, passing the stored product code, or "" if none
		// is stored.
		if (v == menu_back || v == menu_back_btn) {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("msg", getSharedPreferences("product", MODE_PRIVATE).getString("code", ""));
			startActivity(intent);
			finish();
		}
	}

	// 插入中奖记录
	public void insertWinning() {

		try {
			// The try block only covers reading preferences and starting the task; exceptions
			// thrown inside doInBackground occur on another thread and are not caught here.
			SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
			final String id = preferences.getString("id", "");
			account = preferences.getString("account", "");
			SharedPreferences sharedPreferences = getSharedPreferences(
					"product", MODE_PRIVATE);
			final String code = sharedPreferences.getString("code", "");

			// 请求
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {

					// Example: id "7", account "u1", code "c9" and amount "5" give "7,u1,c9,5,0";
					// the last field is always 0.
					chuanshu.setData(id + "," + account + "," + code + "," +
							 prizeAmount + ","+0);
					chuanshu.setMess("40");
					String cc = gson.toJson(chuanshu);
					serverResponse = connect.sendRequest(cc, serverIp, serverPort);
					return serverResponse;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// Only a null or empty reply counts as failure; any other reply is accepted
					// without being parsed.
					if (serverResponse == null || "".equals(serverResponse)) {
						Toast.makeText(getApplicationContext(), "服务器连接失败", Toast.LENGTH_SHORT)
								.show();
					}
				}

			}.execute();
		} catch (Exception e) {
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Navigation happens before the super call, and the method returns whatever the superclass
		// returns.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("msg", getSharedPreferences("product", MODE_PRIVATE).getString("code", ""));
			startActivity(intent);
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}

}
