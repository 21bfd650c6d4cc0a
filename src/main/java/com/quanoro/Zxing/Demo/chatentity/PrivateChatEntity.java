/*
 * Keeps a shared list of private-chat messages, capped at 100.
 */
package com.quanoro.Zxing.Demo.chatentity;

import java.util.Vector;

public class PrivateChatEntity
{
	public static Vector<BaseMessageEntity> vector = null;
	
	public static synchronized int addMessage(BaseMessageEntity message)
	{
		if (vector == null)
		{
			vector = new Vector<BaseMessageEntity>();
		}
		vector.add(message);
		// Past 100 the oldest entry is dropped, so the returned index is 99.
		if(vector.size()>100)
			vector.remove(0);
		return vector.size()-1;				
	}

}
