/*
 * Reacts to XMPP connection events. A connection closed on error, unless the error is a stream
 * conflict, triggers a reconnect and then a login retried every 2 seconds until it succeeds. After
 * that login, if the group chat screen is on top, the network service is restarted with
 * WHAT_RELOGIN and the room address. Normal closes and the reconnection callbacks do nothing.
 */
package com.quanoro.Zxing.Demo.chatUtil;

import android.util.Log;

import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatView.GroupeChatActivity;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;

public class TaxiConnectionListener implements ConnectionListener{
	private Timer reloginTimer;
	private int reloginDelay = 2000;
	@Override
	public void connectionClosed() {
		Log.i("TaxiConnectionListener", "连接关闭");
		// 主动断开(离开聊天、重新进入聊天)，不重连
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.i("TaxiConnectionListener", "连接异常断开");
		// A conflict means another session took over this login, so no reconnect is attempted.
		boolean conflict = "stream:error (conflict)".equals(e.getMessage());
		if(!conflict){
			TApplication.reConnectChatServer();
			// Each error creates a new Timer; the retry task reschedules itself on that same
			// timer.
			reloginTimer = new Timer();
			reloginTimer.schedule(new ReloginTask(), reloginDelay);
		}
	}

	@Override
	public void reconnectingIn(int seconds) {
		
	}

	@Override
	public void reconnectionFailed(Exception e) {
		
	}

	@Override
	public void reconnectionSuccessful() {
		
	}
	
	class ReloginTask extends TimerTask {
		@Override
		public void run() {
			// Without a stored user name no login is tried and no retry is scheduled.
			if(Const.userName != null && !"".equals(Const.userName)){
				Log.i("TaxiConnectionListener", "尝试登录");
				if (NetService.login(Const.userName,NetService.password())){
						Log.i("TaxiConnectionListener", "登录成功");
						if(GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())){
							BaseActivity.startNetService(Const.WHAT_RELOGIN, GroupeChatActivity.nam,
									new String[] { GroupeChatActivity.fullTo });
						}
				}else{
					Log.i("TaxiConnectionListener", "重新登录");
					reloginTimer.schedule(new ReloginTask(), reloginDelay);
				}
			}
		}
	}

}
