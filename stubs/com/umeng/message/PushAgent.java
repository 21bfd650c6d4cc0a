// Stand-in for the Umeng push SDK: one agent per process that keeps its registration id, its
// no-disturb setting and its message handler where they can be read back (no network).
// onMessageArrived hands an arriving message to the installed handler.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class PushAgent {
	private static PushAgent instance;

	private String registrationId = "umengdevicetoken0";
	private int[] noDisturbMode;
	private UmengMessageHandler messageHandler;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void onAppStart() {
	}

	public void enable() {
	}

	public void setDebugMode(boolean debug) {
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		messageHandler = handler;
	}

	public UmengMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	/** Sets the id getRegistrationId returns, as the real service's registration would. */
	public void setRegistrationId(String id) {
		registrationId = id;
	}

	public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
		noDisturbMode = new int[] { startHour, startMinute, endHour, endMinute };
	}

	/** The last setNoDisturbMode values {startHour, startMinute, endHour, endMinute}, or null. */
	public int[] getNoDisturbMode() {
		return noDisturbMode;
	}

	/** A push message arrives: a custom message goes to the installed handler. */
	public void onMessageArrived(Context context, UMessage msg) {
		if (messageHandler != null && msg.custom != null) {
			messageHandler.dealWithCustomMessage(context, msg);
		}
	}
}
