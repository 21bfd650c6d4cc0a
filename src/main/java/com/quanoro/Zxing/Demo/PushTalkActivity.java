/*
 * Lists the stored push messages from MessageProvider as plain "sender:content" rows, newest
 * first. The cursor is read once in onCreate and then closed, so the list does not change while
 * the screen is open.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanoro.Zxing.Demo.database.MessageColumn;
import com.quanoro.Zxing.Demo.database.MessageProvider;

import java.util.ArrayList;

/**
 * 推送消息：列出保存的消息，最新的在前
 *
 */
public class PushTalkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_talk);
		ArrayList<String> msgs = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(
				MessageProvider.MESSAGE_CONTENT_URI, MessageColumn.PROJECTION,
				null, null, "rowid DESC");
		// A null cursor leaves the list empty instead of failing.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				msgs.add(cursor.getString(MessageColumn.FROMTOKEN_COLUMN) + ":"
						+ cursor.getString(MessageColumn.CONTENT_COLUMN));
			}
			cursor.close();
		}
		ListView msg_listView = (ListView) findViewById(R.id.msg_listView);
		msg_listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, msgs));
	}
}
