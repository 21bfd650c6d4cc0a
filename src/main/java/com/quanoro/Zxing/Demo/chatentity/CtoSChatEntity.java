/*
 * Keeps a shared list of message entities, capped at 100 by dropping the oldest, and returns the
 * new entry's index.
 */
package com.quanoro.Zxing.Demo.chatentity;

import java.util.Vector;

public class CtoSChatEntity {

	public static Vector<BaseMessageEntity> vector = null;

	public static int addMessage(BaseMessageEntity entity) {
		if (vector == null) {
			vector = new Vector<BaseMessageEntity>();
		}

		vector.add(entity);
		if (vector.size() > 100) {
			vector.remove(0);
		}
		return vector.size() - 1;
	}

}
