/*
 * Exposes the message table as a content provider, using one writable database opened in onCreate.
 * The URI matcher maps the message path to MESSAGE and message/<number> to MESSAGE_ID; query and
 * insert handle both codes the same way on the whole table, any other URI gives a null cursor or
 * null URI, and getType throws for it. A successful insert returns the message URI with the new
 * row id appended and notifies observers of that URI. delete and update change nothing and return
 * 0.
 */
package com.quanoro.Zxing.Demo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MessageProvider extends ContentProvider {


	private SQLiteDatabase database;
	private DBHelper dbHelper;
	
	public static final String AUTHORITY= "com.quanoro.Zxing.Demo.database.MessageProvider";
	public static final int MESSAGE = 1;
	public static final int MESSAGE_ID = 2;
	
	public static final Uri MESSAGE_CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/message");
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		// The # matches a numeric segment, e.g. message/12 yields MESSAGE_ID while message alone
		// yields MESSAGE.
		uriMatcher.addURI(AUTHORITY, DBHelper.TABLE_MESSAGE, MESSAGE);
		uriMatcher.addURI(AUTHORITY, DBHelper.TABLE_MESSAGE + "/#", MESSAGE_ID);
	}

	
	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		database = dbHelper.getWritableDatabase();
		// Startup counts as successful when a database handle was obtained.
		return database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		switch (uriMatcher.match(uri)) {
		case MESSAGE:
			cursor = database.query(DBHelper.TABLE_MESSAGE, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case MESSAGE_ID:
			cursor = database.query(DBHelper.TABLE_MESSAGE, projection,
					selection, selectionArgs, null, null,
					sortOrder);
			break;
		default:
			cursor = null;
			break;
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case MESSAGE:
			return "vnd.android.cursor.dir/com.quanoro.Zxing.Demo";
		case MESSAGE_ID:
			return "vnd.android.cursor.item/com.quanoro.Zxing.Demo";

		default:
			throw new IllegalArgumentException("无效的URI:" + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertUri = null;
		long insertRowId = 0;
		switch (uriMatcher.match(uri)) {
		case MESSAGE:
			insertRowId = database.insert(DBHelper.TABLE_MESSAGE, null, values);
			// SQLiteDatabase.insert returns -1 on failure, so only a positive id builds and
			// notifies a URI; e.g. id 5 gives the message URI ending in /5.
			if (insertRowId > 0) {
				insertUri = ContentUris.withAppendedId(
						MessageProvider.MESSAGE_CONTENT_URI, insertRowId);
				getContext().getContentResolver().notifyChange(insertUri, null);
			}
			break;
		case MESSAGE_ID:
			insertRowId = database.insert(DBHelper.TABLE_MESSAGE, null, values);
			if (insertRowId > 0) {
				insertUri = ContentUris.withAppendedId(
						MessageProvider.MESSAGE_CONTENT_URI, insertRowId);
				getContext().getContentResolver().notifyChange(insertUri, null);
			}
			break;
		default:
			break;
		}
		return insertUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}


}
