/*
 * Base activity for group chat that joins a chat room in three steps (register, then log in, then
 * join) by starting NetService with a step code and reacting to the broadcast each step sends
 * back. registLoginJoin drops any old connection, picks the account name, starts the register step
 * and sets roomName. MyBroadcastReceiver moves the chain forward on each success and opens
 * GroupeChatActivity once the join succeeds. On any failure it clears ALREADY_FOLLOWED, sends
 * message 2 to handler to reset the UI, and dismisses the shared dialog. Only the instance held in
 * the static activity field acts on these broadcasts.
 */
package com.quanoro.Zxing.Demo.chatView;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.quanoro.Zxing.Demo.ClickTitleItemActivity;
import com.quanoro.Zxing.Demo.GoodsMessageActivity;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatUtil.ReceiveMessage;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.util.Timer;
import java.util.TimerTask;

//群组聊天
public class BaseActivity extends ClickTitleItemActivity{
	/**
	 * Set by onCreate and registLoginJoin; receivers of any other instance ignore broadcasts.
	 */
	static BaseActivity activity;
	/**
	 * Must be assigned before the chain starts, because the receiver dismisses it without a null
	 * check.
	 */
	public static ProgressDialog dlg;
	/**
	 * Must be set before the login broadcast is handled, because the join step builds the room
	 * address from it.
	 */
	public static String roomName;
	/**
	 * Shared by all instances; its interceptor and listener are installed only after a successful
	 * login.
	 */
	public static ReceiveMessage rm=new ReceiveMessage();
	private MyBroadcastReceiver receiver;
	private SharedPreferences sharedPreferences;
	private Timer timer;
	private TimerTask task;
	/**
	 * Extra keys paired by index with the values passed to startNetService: names with {account,
	 * password}, name with the room address.
	 */
	String[] names={"NAME","PASSWORD"};
	String[] name={"NAME"};
	String account="";
	/**
	 * The last service intent started, kept so the receiver can stop the service that ran the
	 * finished step.
	 */
	private static Intent intent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;
		receiver=new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Const.ACTION_JOIN);
		filter.addAction(Const.ACTION_REGIST);
		filter.addAction(Const.ACTION_LOGIN);
		// Registered for all three step actions and unregistered in onDestroy.
		this.registerReceiver(receiver,filter);
	}
	
	protected void onResume() {
		Log.i("rm.lists.size()", rm.lists.size()+"");
		super.onResume();
	}
	
	public static BaseActivity getActivity() {
		return activity;
	}
	/**
	 * 注册，登录，加入房间
	 */
	public synchronized void registLoginJoin() {
		activity=this;//只有发起的界面处理注册、登录、加入的广播
		// Disconnect first so the registration starts on a fresh connection.
		if (TApplication.conn!=null) {
			if (TApplication.conn.isConnected()||TApplication.conn.isAuthenticated()) {
				TApplication.conn.disconnect();
			}
		}
		sharedPreferences=getSharedPreferences("userInfo",ClickTitleItemActivity.MODE_PRIVATE);
		// Empty default when no account is stored in the userInfo preferences.
		account=sharedPreferences.getString("account","");
		Log.i("account", account);
		// Both branches start registration; with no stored account, the current time in
		// milliseconds becomes the name, e.g. 1500000000000 becomes "1500000000000".
		if (account!=null&&!"".equals(account)) {
			startNetService(Const.WHAT_REGISTER, names, new String[]{account,NetService.password()});
		}else {
			account=String.valueOf(System.currentTimeMillis());
			startNetService(Const.WHAT_REGISTER, names, new String[]{account,NetService.password()});
		}
		SharedPreferences shp=getSharedPreferences("product", MODE_PRIVATE);
		// In group mode the room comes from the product preferences key yesHelp, defaulting to
		// "1310"; otherwise it comes from GoodsMessageActivity.ccRoom.
		if (GoodsMessageActivity.ccOrss=="group") {
			roomName=shp.getString("yesHelp", "1310");
		}else {
			roomName=GoodsMessageActivity.ccRoom;
		}
		// The login step reads the user name from here.
		Const.userName=account;
	}
	/**
	 * 启动服务
	 * @param what:注册，登录，连接
	 * @param names
	 * @param values
	 */
	public static void startNetService(int what,String[] names,String[] values){
		// Built on the application context so the service does not depend on this activity; values
		// must be at least as long as names, or the loop throws ArrayIndexOutOfBoundsException.
		intent =new Intent(TApplication.getInstance(),NetService.class);
		intent.putExtra(Const.EXTRA_WHAT, what);
		for (int i = 0; i < names.length; i++) {
			intent.putExtra(names[i], values[i]);
			Log.i("values[i]", values[i]);
		}
		TApplication.getInstance().startService(intent);
	}
	class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drop broadcasts unless this is the instance that started the chain.
			if (activity!=BaseActivity.this) {
				return;
			}
			try {
				if(Const.ACTION_REGIST.equals(intent.getAction())){
					// Stop the service that ran the finished step before starting the next.
					stopService(BaseActivity.intent);
					if (TApplication.conn!=null) {
						if (TApplication.conn.isAuthenticated()) {
							TApplication.conn.disconnect();
						}
					}
					String result=intent.getStringExtra(Const.KEY_IS_SUCCESS);
					//注册成功、登陆
					if ("1".equals(result)||"2".equals(result)) {
						startNetService(Const.WHAT_LOGIN, names, new String[] { Const.userName, NetService.password() });
					}else if ("0".equals(result)||"3".equals(result)) {
						Const.ALREADY_FOLLOWED=false;
						handler.obtainMessage(2).sendToTarget();
						if (TApplication.conn!=null) {
							if (TApplication.conn.isConnected()||TApplication.conn.isAuthenticated()) {
								TApplication.conn.disconnect();
							}
						}						
						dlg.dismiss();
						Toast.makeText(BaseActivity.this, "连接服务器失败，请重试", Toast.LENGTH_SHORT).show();
					}
					//登录成功
				}else if (Const.ACTION_LOGIN.equals(intent.getAction())) {
					stopService(BaseActivity.intent);
					boolean b=intent.getBooleanExtra(Const.KEY_IS_SUCCESS, false);
					//设置监听
					if (b) {
						rm.setupInterceptor();
						rm.setupListener();
						// With roomName "1310" this joins "1310@conference." followed by
						// Const.SERVERNAME.
						startNetService(Const.WHAT_JOIN, name,new String[]{roomName+"@conference."+Const.SERVERNAME});
					}else {
						Const.ALREADY_FOLLOWED=false;
						handler.obtainMessage(2).sendToTarget();
						if (TApplication.conn!=null) {
							if (TApplication.conn.isConnected()) {
								TApplication.conn.disconnect();
							}
						}
						dlg.dismiss();
						Toast.makeText(BaseActivity.this, "当前的网络较差，请稍候再试", Toast.LENGTH_SHORT).show();
					}
					//群组房间
				}else if (Const.ACTION_JOIN.equals(intent.getAction())) {
					stopService(BaseActivity.intent);
					boolean b=intent.getBooleanExtra(Const.KEY_IS_SUCCESS, false);
					//成功跳转到具体的房间应用
					if (b) {
						// Message 2 only resets the UI here, since the join succeeded.
						handler.obtainMessage(2).sendToTarget();
						dlg.dismiss();
						Intent it=new Intent(BaseActivity.this,GroupeChatActivity.class);
						it.putExtra("to", roomName+"@conference."+Const.SERVERNAME);
						it.putExtra("roomName", roomName);
						Log.i("roomName", roomName);
						Log.i("tagloginusername", Const.userName);
						startActivity(it);
					}else {
						Const.ALREADY_FOLLOWED=false;
						handler.obtainMessage(2).sendToTarget();
						if (TApplication.conn!=null) {
							if (TApplication.conn.isConnected()) {
								TApplication.conn.disconnect();
							}
						}					
						dlg.dismiss();
						Toast.makeText(BaseActivity.this, "加入房间失败，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Const.ALREADY_FOLLOWED=false;
				handler.obtainMessage(2).sendToTarget();
				e.printStackTrace();
				dlg.dismiss();
			}
		}
	}
	/**
	 * Created while the activity is constructed, so messages run on that thread's looper. Message
	 * 1 (timeout) and message 2 both dismiss the dialog, cancel the timer and task, and re-enable
	 * the goods screen buttons; only 1 also shows a "connection timed out" toast.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//连接超时失败
			case 1:
				if (dlg!=null) {
					if (dlg.isShowing()) {
						dlg.dismiss();
					}
				}				
				if (task!=null) {
					task.cancel();
				}
				if (timer!=null) {
					timer.cancel();
				}
				// Buttons are re-enabled only when both views exist.
				if (GoodsMessageActivity.price!=null&&GoodsMessageActivity.chat!=null) {
					GoodsMessageActivity.price.setEnabled(true);
					GoodsMessageActivity.chat.setEnabled(true);
				}
				Toast.makeText(TApplication.getInstance(), "连接超时", Toast.LENGTH_SHORT).show();
				break;
			//取消定时器
			case 2:
				if (dlg!=null) {
					if (dlg.isShowing()) {
						dlg.dismiss();
					}
				}
				if (task!=null) {
					task.cancel();
				}
				if (timer!=null) {
					timer.cancel();
				}
				if (GoodsMessageActivity.price!=null&&GoodsMessageActivity.chat!=null) {
					GoodsMessageActivity.price.setEnabled(true);
					GoodsMessageActivity.chat.setEnabled(true);
				}
			break;
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(receiver);
		// Clears every product preference, including yesHelp, so a later group join falls back to
		// "1310" unless the key is written again.
		SharedPreferences sp=getSharedPreferences("product", MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.clear();
		editor.commit();
	}
}
