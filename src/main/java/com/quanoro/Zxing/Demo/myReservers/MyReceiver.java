/*
 * Receives push-service callbacks by overriding the library receiver's hooks and keeps the latest
 * event marker, message text and token in instance fields.
 */
package com.quanoro.Zxing.Demo.myReservers;

import android.content.Context;
import android.os.Bundle;

import com.huawei.android.pushagent.api.PushEventReceiver;

public class MyReceiver extends PushEventReceiver {
    String id;
    String token;
    String content;

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        id = "0";
        super.onEvent(context, event, extras);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // Decodes the payload as UTF-8; if this throws, the error is printed and content keeps
            // its earlier value.
            content = "收到一条Push消息： " + new String(msg, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onToken(Context context, String newToken, Bundle extras) {
        extras.getString("belongId");
        token = newToken;
        if (token != null && !token.equals("")) {
        }
    }
}
