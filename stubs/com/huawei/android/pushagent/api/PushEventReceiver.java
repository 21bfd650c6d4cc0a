// Stand-in for the Huawei push SDK: the receiver base class. It turns the broadcasts the manifest
// registers it for into the callbacks the app overrides, each with the intent's extras:
// - "com.huawei.android.push.intent.REGISTRATION" → onToken with the String extra "device_token";
// - "com.huawei.android.push.intent.RECEIVE" → onPushMsg with the byte[] extra "msg_data";
// - "com.huawei.intent.action.PUSH_STATE" → onEvent with Event.PUSH_STATE.
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushEventReceiver extends BroadcastReceiver {

	public enum Event {
		PUSH_STATE
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.huawei.android.push.intent.REGISTRATION".equals(action)) {
			onToken(context, intent.getStringExtra("device_token"), intent.getExtras());
		} else if ("com.huawei.android.push.intent.RECEIVE".equals(action)) {
			onPushMsg(context, intent.getByteArrayExtra("msg_data"), intent.getExtras());
		} else if ("com.huawei.intent.action.PUSH_STATE".equals(action)) {
			onEvent(context, Event.PUSH_STATE, intent.getExtras());
		}
	}

	public void onEvent(Context context, Event event, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}

	public void onToken(Context context, String token, Bundle extras) {
	}
}
