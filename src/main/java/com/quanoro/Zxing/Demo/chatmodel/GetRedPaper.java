/*
 * Asks the server whether the user won bonus points and shows a dialog with the amount when they
 * did. getRedPaper stores the context and server address in static fields and fetches the answer
 * on a background thread. The reply goes to the static handler, which parses the JSON, saves the
 * returned flag and total, and calls showRedPaper. showRedPaper reads the static context and
 * winintegral, so getRedPaper and the handler must have run first. The saved continue flag decides
 * whether any later request is made.
 */
package com.quanoro.Zxing.Demo.chatmodel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRedPaper {
	public static String serverUrl="";
	public static Context context;

	public static void getRedPaper(Context context) {
		SharedPreferences serverpreferences = context.getSharedPreferences(
				"serverIp", Context.MODE_PRIVATE);
		GetRedPaper.serverUrl = "http://"
				+ ConnectSelfTheServer.getTheServerIP(serverpreferences);
		GetRedPaper.context=context;
		SharedPreferences sps = context.getSharedPreferences("iscontinue", Context.MODE_PRIVATE);
		// The flag defaults to 1, so a fresh install asks the server. After a win the handler
		// overwrites it with the server's iscontinue value, and any value other than 1 stops all
		// later requests.
		int isContinue = sps.getInt("continue", 1);
		Log.i("isContinue", String.valueOf(isContinue));
		if(isContinue==1){
			SharedPreferences sp = context.getSharedPreferences("token", Context.MODE_PRIVATE);
			final String token = sp.getString("device_token", "0");
			SharedPreferences sp1 = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			final String account = sp1.getString("account", "");
			Thread thread = new Thread() {
				public void run() {
					try {
						URL url;
						// With a saved account the request is keyed by the account. Otherwise it
						// is keyed by the device token, which is "0" when no token was saved.
						if (account != null && !account.equals("")) {
							url = new URL(serverUrl + ":8732/GetZdmData/StochasticIntegralLogged/"
									+ account);
						} else {
							url = new URL(serverUrl + ":8732/GetZdmData/StochasticIntegral/"
									+ token);
						}
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("GET");
						// The connect timeout is 1 s and the read timeout 10 s. A timeout, an
						// exception or a non-200 status ends the thread with no message sent, so
						// nothing is shown.
						conn.setConnectTimeout(1000);
						conn.setReadTimeout(10000);
						if (conn.getResponseCode() == 200) {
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
							// The bytes are decoded with the platform default charset.
							String string = new String(lens);
							if (string != null && !string.equals("")) {
								Message msg = new Message();
								msg.what = 1001;
								msg.obj = string;
								// Preference writes and the dialog happen in the handler, not on
								// this background thread.
								handler.sendMessage(msg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	}
	/**
	 * The handler is created without a Looper argument when the class loads, so it is bound to the
	 * thread that first touches GetRedPaper. That thread needs a Looper, normally the main thread,
	 * for showRedPaper to work.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1001) {
				String result = (String) msg.obj;
				if (result != null && !result.equals("")) {
					JSONObject object;
					try {
						object = new JSONObject(result);
						// optInt returns 0 for a missing or non-numeric key, so a reply without
						// "seccuss" or winintegral shows nothing.
						int hasPaper = object.optInt("seccuss");
						winintegral=object.optInt("winintegral");
						int iscontinue = object.optInt("iscontinue");
						int Integral = object.optInt("nowintegral");
						Log.i("Integral", String.valueOf(Integral));
						// Example: {"seccuss":1,"winintegral":5,"iscontinue":0,"nowintegral":120}
						// stores continue=0 and Integral=120 and shows 5 in the dialog. The next
						// getRedPaper call then makes no request.
						if (hasPaper == 1&&winintegral>0) {
							SharedPreferences preferences = context
									.getSharedPreferences("iscontinue",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("continue", iscontinue);
							editor.commit();
							SharedPreferences myIntegral = context
									.getSharedPreferences("myIntegral",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor2 = myIntegral.edit();
							editor2.putInt("Integral", Integral);
							editor2.commit();
							try {
								showRedPaper();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	};
	 /**
	  * The handler sets this just before calling showRedPaper. It holds the last amount won.
	  */
	 static int winintegral;
	 public static void showRedPaper(){
		 SharedPreferences sp1 = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			String phone = sp1.getString("account", "");
			final AlertDialog dlg = new AlertDialog.Builder(context).create();
			dlg.show();
		// An empty saved account means the user is not logged in. That user gets the login prompt
		// instead of the plain win notice.
		if(phone!=null&&!phone.equals("")){
			Window window = dlg.getWindow();
			// show() runs first so the dialog window exists, and its content is then replaced by
			// the custom layout.
			window.setContentView(R.layout.has_paper);
			Button ok = (Button) window.findViewById(R.id.btn_ok_has_paper);
			ok.getBackground().setAlpha(100);
			final TextView jifentext1 = (TextView) window.findViewById(R.id.jifen1);
			jifentext1.setText(String.valueOf(winintegral));
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		}else{
			 Window window = dlg.getWindow();
			 window.setContentView(R.layout.login_fof_paper);
			 TextView jifentext = (TextView) window.findViewById(R.id.jifen);
			 Button ok=(Button) window.findViewById(R.id.btn_ok_log);
			 ok.getBackground().setAlpha(100);
			 Button cancel=(Button) window.findViewById(R.id.btn_cancel_log);
			 cancel.getBackground().setAlpha(100);
			 jifentext.setText(String.valueOf(winintegral));
			 ok.setOnClickListener(new View.OnClickListener()
			 {   
			   @Override
			   public void onClick(View v)
			   {   
				   		Intent mIntent=new Intent();
				   		// TabActivityGroup receives this extra together with its value.
				   		mIntent.putExtra("isChoose", "chooseLogin");
				   		mIntent.setClass(context, TabActivityGroup.class);
						context.startActivity(mIntent);
			   			dlg.dismiss();
			   }   
			 });
			   cancel.setOnClickListener(new View.OnClickListener(){   
			   @Override 
			   public void onClick(View v)
			   {   
			     dlg.cancel();
			   }   
			 });
		 }
	 }
}
