/*
 * Application object that on startup saves the chat server address, prepares a push agent and
 * message store, and registers a custom-message handler; it also holds the static XMPP connection
 * and builds cache file paths. A custom message equal to logoff is posted to the main thread,
 * where changeAccount reads the saved account and, if there is one, sends a logout request to port
 * 8003 from an AsyncTask. Only a reply marking success clears the saved user profile and login
 * marker and may send a changeExitRadio broadcast. connectChatServer creates the shared conn and
 * conf, and reConnectChatServer reuses or rebuilds them.
 */
package com.quanoro.Zxing.Demo.chatmodel;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.quanoro.Zxing.Demo.PushTalkActivity;
import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatUtil.TaxiConnectionListener;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.database.MessageDB;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.pushtalk.entity.SendMsg;

import java.io.File;
import java.util.Random;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class TApplication extends Application {
	private static final String TAG = TApplication.class.getName();
	/**
	 * Set in onCreate; until then getInstance returns null, and the internal-storage branches of
	 * the prepareCache methods call getInstance().getFilesDir(), so they need onCreate to have
	 * run.
	 */
	private static TApplication appInstance = null;
	public static XMPPConnection conn;
	public static MultiUserChat chat;
	static ConnectionConfiguration conf;
	static {
		try {
			// Loading the class by name runs its static initializer once, when TApplication itself
			// is first loaded; a failure is only printed.
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	Gson gson = new Gson();
	// 推送定义
	private NotificationManager mNotificationManager;
	private PushAgent mPushAgent;

	// 消息存储
	private MessageDB mMsgDB;
	private Gson mGson;

	public String serverIp ="";
	
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_KEY = "YOUR_APP_KEY";
	@Override
	public void onCreate() {
		super.onCreate();
        mPushAgent = PushAgent.getInstance(this);

		mPushAgent.setDebugMode(true);
		appInstance = this;
		initPushData();
		
		SharedPreferences IPpreferences = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		// Writes the server address on every start, so changeAccount can read it back from the
		// same serverIp preferences.
		ConnectSelfTheServer.setTheServerIP(IPpreferences);
		// 自定义消息的处理：收到 "logoff" 时注销当前账号
		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithCustomMessage(final Context context,
					final UMessage msg) {

				// Posting to a main-looper Handler makes changeAccount run on the main thread,
				// where its Toast is shown and its AsyncTask is created and started.
				new Handler(getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (msg.custom.equals("logoff")) {
							changeAccount(context);
						}
					}
				});

			}
		};
		mPushAgent.setMessageHandler(messageHandler);

	}

	/**
	 * 处理自定义消息
	 * 
	 * @param smsg
	 */
	private void parseMessage(SendMsg smsg) {
		showNotify(smsg);
	}

	/**
	 * Ticker text is sender token, colon, message, e.g. token a1 and message hi give a1:hi; the
	 * fixed id 0 makes each new notification replace the last, and tapping it opens
	 * PushTalkActivity.
	 */
	private void showNotify(SendMsg smsg) {
		// 1.创建一个状态栏通知
		int icon = R.drawable.notify_newmessage;
		CharSequence tickerText = new StringBuilder()
				.append(smsg.getMsgFromToken()).append(":")
				.append(smsg.getMess()).toString();
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		// 2.创建一个点击通知后的动作
		// 这里是跳转到Activity
		Intent intent = new Intent(appInstance, PushTalkActivity.class);
		PendingIntent pintent = PendingIntent.getActivity(appInstance, 0,
				intent, 0);

		notification.setLatestEventInfo(appInstance, "新消息", tickerText, pintent);

		// 3.发送该通知
		appInstance.getNotificationManager().notify(0, notification);
	}

	private void changeAccount(Context context) {
		final SharedPreferences preferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		SharedPreferences serverpreferences = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);

		final String account = preferences.getString("account", "");
		// An empty account means nobody is logged in, so no toast is shown and nothing is sent.
		if (!account.equals("")) {
			Toast toast = Toast.makeText(context, "账号已在其他地方登录！",
					10000);
			toast.show();
			AsyncTask<Void, Void, Integer> asy = new AsyncTask<Void, Void, Integer>() {
				
				@Override
				protected Integer doInBackground(Void... params) {
					// 设备列表下注销
					Chuanshu chuanshu = new Chuanshu();
					// The request data is the account followed by ,,0, e.g. account bob gives
					// bob,,0, sent with mess 1.
					chuanshu.setData(new StringBuilder().append(account)
							.append(",,0").toString());

					chuanshu.setMess("1");
					String s = gson.toJson(chuanshu);
					Log.i("s", s);
					// Blocks this background thread until the server at the saved address on port
					// 8003 replies.
					serverResponse = connect.sendRequest(s, serverIp, "8003");
					Log.i("sj", serverResponse);
					if (!serverResponse.equals("")) {
						// Removes all NUL characters from the reply so only the JSON text reaches
						// Gson.
						serverResponse = serverResponse.replaceAll("\0", "");
						Chuanshu chuanshu1 = gson.fromJson(serverResponse, Chuanshu.class);
						// Only a reply whose mess is "8" marks the logout as accepted; any other
						// reply yields 9.
						if (chuanshu1.getMess().equals("8")) {
							back = 8;
						} else {
							back = 9;
						}
					} else {
						back = 9;

					}
					return back;
				}
				@Override
				protected void onPostExecute(Integer result) {
					// Runs on the main thread; only result 8 clears anything, and 9 leaves the
					// login untouched.
					if (result == 8) {
						// Every profile field becomes an empty string, so a later logoff finds no
						// account and stops at the empty check.
						SharedPreferences.Editor editor = preferences.edit();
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
						SharedPreferences everpreferences = getSharedPreferences(
								"loginforactivity", Context.MODE_PRIVATE);
						SharedPreferences.Editor everpreferencesedit = everpreferences
								.edit();
						everpreferencesedit.putString("loginfor", "");
						everpreferencesedit.commit();
						SharedPreferences isUserActivity = getSharedPreferences
								("isUserActivity",
										Context.MODE_PRIVATE);
						String isIndTop = isUserActivity.getString("isIndividTop","");
						// The broadcast is sent only when isIndividTop is yes; a missing value
						// reads as empty and sends nothing.
						if(isIndTop.equals("yes")){
							 Intent intent = new Intent();  
	                         intent.setAction("changeExitRadio");
	                         Log.i("sendBroadcast(intent)", "sendBroadcast(intent)TApplication");
	                         sendBroadcast(intent);
						}
						 

					}
				}
			};
			asy.execute();
		}
	}

	public static File prepareCacheFile() {
		// Uses tlbs on external storage when mounted, otherwise under the app files dir, creating
		// only the directory, never the file. The name is audio plus a random number from 0 to
		// 999999999, e.g. 42 gives audio42.wav, so two calls can return the same path.
		String filename = null;
		File noMediaDirectory = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 使用外部空间存放音频文件
			File externalStorageDirectory = Environment
					.getExternalStorageDirectory();
			noMediaDirectory = new File(externalStorageDirectory,
					"tlbs");
			if (!noMediaDirectory.exists()) {
				noMediaDirectory.mkdirs();
			}
			filename = "audio" + new Random().nextInt(1000000000) + ".wav";
			Log.i("files", new File(noMediaDirectory, filename).getPath());
		} else {
			// 使用本应用的内部空间存放音频文件
			noMediaDirectory = new File(TApplication
					.getInstance().getFilesDir(), "tlbs");
			if (!noMediaDirectory.exists()) {
				noMediaDirectory.mkdirs();
			}
			filename = "audio" + new Random().nextInt(1000000000) + ".wav";
		}
		File file = new File(noMediaDirectory, filename);
		return file;
	}

	/**
	 * 图片缓存文件，使用指定的目录
	 */

	public static File prepareCacheImageFile() {
		// Same layout as prepareCacheFile with a pic directory; external files are named image
		// plus the random number, e.g. image42.jpg, but internal ones omit the prefix, e.g.
		// 42.jpg.
		String filename = null;
		File noMediaDirectory = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 使用外部空间存放图片文件
			File externalStorageDirectory = Environment
					.getExternalStorageDirectory();
			noMediaDirectory = new File(externalStorageDirectory,
					"pic");
			if (!noMediaDirectory.exists()) {
				noMediaDirectory.mkdirs();
			}
			filename = "image" + new Random().nextInt(1000000000) + ".jpg";
		} else {
			// 使用本应用的内部空间存放图片文件
			noMediaDirectory = new File(TApplication
					.getInstance().getFilesDir(), "pic");
			if (!noMediaDirectory.exists()) {
				noMediaDirectory.mkdirs();
			}
			filename = "" + new Random().nextInt(1000000000) + ".jpg";
		}
		File file = new File(noMediaDirectory, filename);

		return file;
	}

	/**
	 * 保存crash异常文件
	 */
	public static File prepareCacheExceptionFile(String timestamp) {
		// Files go in mdl_exception, named by the caller's timestamp plus .txt, so the same
		// timestamp always maps to the same file; the file itself is not created.
		File noMediaDirectory = null;
		File file = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 使用外部空间存放异常文件
			File externalStorageDirectory = Environment
					.getExternalStorageDirectory();
			noMediaDirectory = new File(externalStorageDirectory,
					"mdl_exception");
			if (!noMediaDirectory.exists()) {
				noMediaDirectory.mkdirs();
			}
			file = new File(noMediaDirectory, timestamp + ".txt");
		} else {
			// 使用本应用的内部空间存放异常文件
			noMediaDirectory = new File(TApplication
					.getInstance().getFilesDir(), "mdl_exception");
			if (!noMediaDirectory.exists()) {
				noMediaDirectory.mkdirs();
			}

			file = new File(noMediaDirectory, timestamp + ".txt");
		}

		return file;
	}

	public static TApplication getInstance() {
		return appInstance;
	}

	// Smack reports one drop from both its reader and its writer thread; their reconnects take turns.
	public static synchronized void reConnectChatServer() {
		// When either is missing a fresh configuration is built with security and reconnection
		// enabled; unlike connectChatServer it leaves SASL and compression at their defaults and
		// adds no TaxiConnectionListener.
		if (conn == null || conf == null) {
			conf = new ConnectionConfiguration(Const.IP, Const.PORT,
					Const.SERVERNAME);
			conf.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

			conf.setReconnectionAllowed(true);
			conn = new XMPPConnection(conf);
		}
		// Disconnecting first means connect starts from a closed connection; a failed connect is
		// only printed, leaving conn disconnected.
		conn.disconnect();
		try {
			conn.connect();
		} catch (XMPPException e) {
			e.printStackTrace();
		}

	}

	public static void connectChatServer() {
		conf = new ConnectionConfiguration(Const.IP, Const.PORT,
				Const.SERVERNAME);
		conf.setSASLAuthenticationEnabled(false);
		conf.setCompressionEnabled(false);
		conf.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		conf.setReconnectionAllowed(true);
		conn = new XMPPConnection(conf);
		try {
			conn.connect();
			// The listener is added only when connect did not throw, since it follows connect
			// inside the try.
			conn.addConnectionListener(new TaxiConnectionListener());
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		Log.i("conn.getConnectionID()", conn.getConnectionID() + "");
		Log.i("conn.getServiceName()", conn.getServiceName());
		Log.i("Tapp", "Connect result:" + conn.isConnected());
	}

	Connect connect = new Connect();
	/**
	 * back and serverResponse are shared fields, not locals, so a value left from an earlier logoff can carry
	 * into a later one.
	 */
	int back;
	private String serverResponse = "";
	private void initPushData() {

		mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();
		mMsgDB = new MessageDB(this);
	}

	public synchronized Gson getGson() {
		if (mGson == null) {
			mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
					.create();
		}
		return mGson;
	}

	public synchronized MessageDB getMessageDB() {
		if (mMsgDB == null) {
			mMsgDB = new MessageDB(this);
		}
		return mMsgDB;
	}

	public NotificationManager getNotificationManager() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

}
