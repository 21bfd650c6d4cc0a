/*
 * Opens pushmessage.db and creates its one message table, whose eight columns, named in
 * MessageColumn, are all non-null char(50). Any version change drops and recreates the table,
 * discarding its rows.
 */
package com.quanoro.Zxing.Demo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{

	public static final String DATABASE_NAME = "pushmessage.db";

	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_MESSAGE = "message";
	/**
	 * No primary key is declared, so rows are told apart only by SQLite's implicit rowid, which
	 * MessageColumn.PROJECTION selects first.
	 */
	private String createTableMessageSql = "create table " + TABLE_MESSAGE
			+ " ("
			+ MessageColumn.FROMDEVICETYPE + " char(50)" + " not null, "
			+ MessageColumn.TODEVICETYPE+ " char(50)" + " not null, "
			
			+ MessageColumn.FROMTOKEN  + " char(50)" + " not null, "
			+ MessageColumn.TOTOKEN  + " char(50)" + " not null, "
			+ MessageColumn.MSGTYPE  + " char(50)" + " not null, "
			+ MessageColumn.CONTENT  + " char(50)" + " not null, "
			+ MessageColumn.TIME  + " char(50)" + " not null, "
			+ MessageColumn.OPTTYPE + " char(50)" + " not null);";
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableMessageSql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + TABLE_MESSAGE);
		onCreate(db);
	}
}
