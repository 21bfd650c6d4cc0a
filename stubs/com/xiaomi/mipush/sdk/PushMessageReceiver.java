// Stand-in for the Xiaomi push SDK: the receiver base class. It turns the broadcasts the manifest
// registers it for into the callbacks the app overrides:
// - "com.xiaomi.mipush.ERROR", and any intent with the extra "command" → onCommandResult with a
//   MiPushCommandMessage from the extras "command" (String), "commandArguments" (String[] or
//   ArrayList<String>) and "resultCode" (long; missing means -1, a failure);
// - "com.xiaomi.mipush.RECEIVE_MESSAGE" and "com.xiaomi.mipush.MESSAGE_ARRIVED" without "command"
//   → onReceiveMessage with a MiPushMessage from the extras "content", "topic" and "alias".
package com.xiaomi.mipush.sdk;

import java.util.Arrays;
import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.xiaomi.mipush.ERROR".equals(intent.getAction()) || intent.hasExtra("command")) {
			String[] args = intent.getStringArrayExtra("commandArguments");
			List<String> arguments = args != null ? Arrays.asList(args)
					: intent.getStringArrayListExtra("commandArguments");
			onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra("command"),
					arguments, intent.getLongExtra("resultCode", -1)));
		} else {
			onReceiveMessage(context, new MiPushMessage(intent.getStringExtra("content"),
					intent.getStringExtra("topic"), intent.getStringExtra("alias")));
		}
	}

	public void onReceiveMessage(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}
}
