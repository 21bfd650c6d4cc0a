/*
 * Inserts messages through a ContentResolver and queries them back, checking the returned row
 * Uris. It also checks that a message without content is refused and not stored.
 */
package com.quanoro.Zxing.Demo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's content provider, used as another app would: through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class MessageProviderTest {

	/**
	 * Fills every column a message takes, so each test can remove one column to see the insert
	 * refused.
	 */
	private static ContentValues message(String content) {
		ContentValues v = new ContentValues();
		v.put(MessageColumn.FROMDEVICETYPE, "Android");
		v.put(MessageColumn.TODEVICETYPE, "Android");
		v.put(MessageColumn.FROMTOKEN, "tokenA");
		v.put(MessageColumn.TOTOKEN, "tokenB");
		v.put(MessageColumn.MSGTYPE, "text");
		v.put(MessageColumn.CONTENT, content);
		v.put(MessageColumn.TIME, "2026-12-12 10:00");
		v.put(MessageColumn.OPTTYPE, "0");
		return v;
	}

	@Test
	public void insertedMessagesAreQueriedBackAndIncompleteOnesRefused() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri first = resolver.insert(MessageProvider.MESSAGE_CONTENT_URI, message("hello"));
		Uri second = resolver.insert(MessageProvider.MESSAGE_CONTENT_URI, message("world"));
		assertNotNull(first);
		// The second row gets id 2, which shows that ids start at 1 in the fresh database each
		// test gets.
		assertEquals(MessageProvider.MESSAGE_CONTENT_URI + "/2", second.toString());

		ContentValues noContent = message("x");
		noContent.remove(MessageColumn.CONTENT);
		// Without CONTENT the insert returns null instead of a Uri.
		assertNull(resolver.insert(MessageProvider.MESSAGE_CONTENT_URI, noContent));

		// Sorting by rowid returns rows in insertion order.
		Cursor c = resolver.query(MessageProvider.MESSAGE_CONTENT_URI, MessageColumn.PROJECTION, null, null, "rowid");
		// Two rows, so the refused message was not stored.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("hello", c.getString(MessageColumn.CONTENT_COLUMN));
		c.moveToNext();
		assertEquals("world", c.getString(MessageColumn.CONTENT_COLUMN));
		assertEquals("tokenB", c.getString(MessageColumn.TOTOKEN_COLUMN));
		c.close();
	}
}
