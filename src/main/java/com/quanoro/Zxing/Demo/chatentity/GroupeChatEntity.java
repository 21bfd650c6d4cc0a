/*
 * Keeps the shared group-chat message list, capped at 50 by dropping the oldest. addMessage is
 * synchronized and returns the new entry's index, which is size minus one.
 */
package com.quanoro.Zxing.Demo.chatentity;

import android.util.Log;

import java.util.Vector;

public class GroupeChatEntity {

	public static Vector<BaseMessageEntity> vector = null;

	public static synchronized int addMessage(BaseMessageEntity entity) {
		if (vector == null) {
			vector = new Vector<BaseMessageEntity>();
		}

		vector.add(entity);
		if (vector.size() > 50) {
			vector.remove(0);
		}
		Log.i("vector", vector.size() + "");

		return vector.size() - 1;
	}

}
