/*
 * Keeps the chat server address under the key ip: setTheServerIP writes one fixed address and
 * commits it synchronously, and getTheServerIP returns the stored value or an empty string if none
 * was written.
 */
package com.quanoro.Zxing.Demo.connectNet;

import android.content.SharedPreferences;

//连接自己的服务器
public class ConnectSelfTheServer {

	
	public static void setTheServerIP(SharedPreferences IPpreferences) {
		//定义设置内容
				SharedPreferences.Editor editor = IPpreferences.edit();
				editor.putString("ip", "chat-server.example");
				editor.commit();
	}

	public static String getTheServerIP(SharedPreferences IPpreferences) {
		//读取已保存的服务器地址
				return IPpreferences.getString("ip", "");
	}

}
