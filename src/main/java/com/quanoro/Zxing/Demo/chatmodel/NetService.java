/*
 * Runs chat-server tasks one intent at a time on the IntentService worker thread and reports each
 * outcome as a broadcast. onHandleIntent picks the task from the EXTRA_WHAT code. For login and
 * registration it first makes sure the shared connection in TApplication.conn exists, then it logs
 * in, registers or joins a room and broadcasts the result under KEY_IS_SUCCESS with a per-task
 * action. The static helpers share TApplication.conn and TApplication.chat with the rest of the
 * app: join replaces chat, and sendMessage posts through it. Login and registration both use
 * Const.userName with the locally generated password from password().
 */
package com.quanoro.Zxing.Demo.chatmodel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quanoro.Zxing.Demo.chatUtil.Const;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
* @Description: 与服务器交互的服务
*/
public class NetService extends IntentService {

	public NetService() {
		super("com.quanoro.Zxing.Demo");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Boolean result = false;
		String sendAction = null;
		Intent sendIntent;
		// A missing extra gives 0, which reaches the default case and does nothing.
		int msgType = intent.getIntExtra(Const.EXTRA_WHAT, 0);
		switch (msgType) {
		case Const.WHAT_REJOIN:
			// 重新加入房间
			sendAction = Const.ACTION_REJOIN;
			String room = intent.getStringExtra("NAME");
			boolean re = join(room);
			sendIntent = new Intent(sendAction);
			sendIntent.putExtra(Const.KEY_IS_SUCCESS, re);
			TApplication.getInstance().sendBroadcast(sendIntent);
			break;
		case Const.WHAT_LOGIN:
			// 登录
			sendAction = Const.ACTION_LOGIN;
			// A failed connection attempt is only logged. login then returns false because conn is
			// missing or not connected.
			try {
				ensureConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("userName", Const.userName);
			result = login(Const.userName, password());
			sendIntent = new Intent(sendAction);
			sendIntent.putExtra(Const.KEY_IS_SUCCESS, result);
			TApplication.getInstance().sendBroadcast(sendIntent);
			break;
		case Const.WHAT_REGISTER:
			// 注册
			sendAction = Const.ACTION_REGIST;
			try {
				ensureConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Unlike the other tasks, this broadcast carries a String code from "0" to "3" (see
			// regist) rather than a boolean, so receivers must read it as a string.
			String res = regist(Const.userName, password());
			sendIntent = new Intent(sendAction);
			sendIntent.putExtra(Const.KEY_IS_SUCCESS, res);
			TApplication.getInstance().sendBroadcast(sendIntent);
			break;
		case Const.WHAT_JOIN:
			// 加入一个房间
			sendAction = Const.ACTION_JOIN;
			String roomName = intent.getStringExtra("NAME");
			boolean res1 = join(roomName);
			// The room name is saved even when the join failed.
			Const.roomName = roomName;//保存加入的房间名
			sendIntent = new Intent(sendAction);
			sendIntent.putExtra(Const.KEY_IS_SUCCESS, res1);
			TApplication.getInstance().sendBroadcast(sendIntent);
			break;
		case Const.WHAT_RELOGIN:
			// 重新登录
			sendAction = Const.ACTION_RELOGIN;
			try {
				ensureConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Boolean f = login(Const.userName, password());
			sendIntent = new Intent(sendAction);
			sendIntent.putExtra(Const.KEY_IS_SUCCESS, f);
			TApplication.getInstance().sendBroadcast(sendIntent);
			break;
		case Const.WHAT_RERELOGIN:
			sendAction = Const.ACTION_RERELOGIN;
			try {
				ensureConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Boolean ff = login(Const.userName, password());
			sendIntent = new Intent(sendAction);
			sendIntent.putExtra(Const.KEY_IS_SUCCESS, ff);
			TApplication.getInstance().sendBroadcast(sendIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * 发送群聊消息
	 * 
	 * @param msg
	 *            消息
	 * @return 成功true
	 */
	public static boolean sendMessage(Message msg) {
		// The message goes through the room in TApplication.chat, so a join must have succeeded
		// first. An XMPPException is logged and false is returned.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) TApplication
					.getInstance().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			// It needs both an active network and an authenticated connection; otherwise it
			// returns false without trying to send.
			if (activeNetInfo != null) {
				if (TApplication.conn != null
						&& TApplication.conn.isConnected()
						&& TApplication.conn.isAuthenticated()) {
					// 发送消息
					TApplication.chat.sendMessage(msg);
					return true;

				} else {

					return false;
				}
			} else {
				return false;
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 发送私人消息
	 * 
	 * @param msg
	 *            消息
	 * @return 成功true
	 */
	public static boolean sendPrivateMessage(Message msg) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) TApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			if (TApplication.conn != null && TApplication.conn.isConnected()
					&& TApplication.conn.isAuthenticated()) {
				// The message is sent as a raw packet on the connection, so the message's own
				// recipient decides where it goes and no room is needed.
				TApplication.conn.sendPacket(msg);
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	/**
	 * @Method: ensureConnect
	 * @Description: 确保与服务器连接
	 */
	private void ensureConnect() throws Exception {
		final TApplication instance = TApplication.getInstance();
		ConnectivityManager cm = (ConnectivityManager) instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			int i = 0;
			// connectChatServer runs on its own thread while this worker polls every 100 ms.
			if (TApplication.conn == null || !TApplication.conn.isConnected()) {
				new Thread() {
					public void run() {
						TApplication.connectChatServer();
					}
				}.start();
				// This loop has no limit and waits until connectChatServer assigns conn.
				while (TApplication.conn == null) {
					Log.i("info", "i=" + i);
					i++;
					Thread.sleep(100);
				}
				// i carries over from the first loop, so the ticks spent waiting for conn shrink
				// this loop's share before i reaches 300. For example, 40 ticks waiting for conn
				// leave 260 ticks (26 s) for isConnected. Returning without a connection throws
				// nothing.
				while (i < 300 && !TApplication.conn.isConnected()) {
					Log.i("info", "i=" + i);
					i++;
					Thread.sleep(100);
				}
			}
		}
	}

	/**
	 * 本机聊天账号的密码：首次使用时随机生成，存于userInfo
	 */
	public static String password() {
		SharedPreferences sp = TApplication.getInstance().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// The password is generated only when none is stored. 130 random bits written in base 32
		// give at most 26 characters. It is saved under chatPassword and reused by every later
		// login and registration.
		if ("".equals(sp.getString("chatPassword", ""))) {
			sp.edit().putString("chatPassword", new BigInteger(130, new SecureRandom()).toString(32)).commit();
		}
		return sp.getString("chatPassword", "");
	}

	/**
	 * 
	 * @Method: login
	 * @Description: 登陆
	 * @param userName
	 *            用户名
	 * @param password
	 *            密码
	 * @return 是否登录成功
	 */
	public static boolean login(String userName, String password) {
		boolean result = false;
		try {
			if (TApplication.conn != null && TApplication.conn.isConnected()) {
				// An already authenticated connection counts as success without logging in again,
				// whatever userName is passed.
				if (TApplication.conn.isAuthenticated()) {
					result = true;
				} else if (!"".equals(userName) && !"".equals(password)
						&& userName != null && password != null
						&& TApplication.conn.isConnected()) {
					// 登录到主服务器
					TApplication.conn.login(userName, password);
					// This is reached only if conn.login threw nothing. Any exception leaves
					// result false and logs its message.
					result = true;
				}
			}
		} catch (Exception e) {
			Log.i("exceptionlogin", e.getMessage() + "");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 加入聊天室
	 * 
	 * @param roomName
	 *            房间名
	 * @return 是否加入成功
	 */
	public static boolean join(String roomName) {
		boolean result = false;
		try {
			if (TApplication.conn != null && TApplication.conn.isConnected()) {
				// Each call replaces the shared room object, so later sendMessage calls post to
				// this room. The nickname used is Const.userName.
				TApplication.chat = new MultiUserChat(TApplication.conn,
						roomName);
				// 登录到一个房间
				TApplication.chat.join(Const.userName);
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns "0" when not connected or when no reply arrives in time, and "1" on success. Returns
	 * "2" when the server answers with a conflict error, meaning the username already exists.
	 * Returns "3" for any other error or any thrown exception.
	 */
	private String regist(String userName, String password) {
		String result = "0";
		try {
			// 先看是否已连接
			if (TApplication.conn != null && TApplication.conn.isConnected()) {
				Registration reg = new Registration();
				reg.setType(IQ.Type.SET);
				reg.setTo(TApplication.conn.getServiceName());
				// 注意，这里createAccount注册时，参数是username，不是jid，是“@”前面的部分。
				Map<String, String> attributes = new HashMap<String, String>();
				attributes.put("username", userName);
				attributes.put("password", password);
				attributes.put("android", "geole_createUser_android");
				reg.setAttributes(attributes);
				// 根据注册是否成功，得到相应的packet并作出判断
				PacketFilter filter = new AndFilter(new PacketIDFilter(
						reg.getPacketID()), new PacketTypeFilter(IQ.class));
				// The collector is created before sending, so a fast reply with the same packet id
				// is not missed.
				PacketCollector collector = TApplication.conn
						.createPacketCollector(filter);
				TApplication.conn.sendPacket(reg);

				// This sets the library-wide reply timeout to 10 s, which also affects any later
				// call that reads it.
				SmackConfiguration.setPacketReplyTimeout(10000);
				IQ result_iq = (IQ) collector
						.nextResult(SmackConfiguration.getPacketReplyTimeout());

				// Cancelling the collector stops the connection from feeding it further packets.
				collector.cancel();
				if (result_iq == null) {
					result = "0";
				} else if (result_iq.getType() == IQ.Type.RESULT) {
					result = "1";
				} else {
					if (result_iq.getError().getCondition()
							.equals("conflict")) {
						result = "2";
					} else {
						result = "3";

					}
				}
			}

		} catch (Exception e) {
			result = "3";
			e.printStackTrace();
		}
		return result;
	}
}
