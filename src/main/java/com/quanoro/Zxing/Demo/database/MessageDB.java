package com.quanoro.Zxing.Demo.database;

import android.content.Context;

//推送消息库
public class MessageDB {
	/**
	 * Each MessageDB creates and holds its own helper.
	 */
	private DBHelper helper;

	/**
	 * Only wraps the helper; the database file is opened on first use, not here.
	 */
	public MessageDB(Context context) {
		helper = new DBHelper(context);
	}
}
