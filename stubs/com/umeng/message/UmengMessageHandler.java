// Stand-in for the Umeng push SDK: the handler PushAgent gives arriving messages to; the base
// class ignores them.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

	public void dealWithCustomMessage(Context context, UMessage msg) {
	}
}
