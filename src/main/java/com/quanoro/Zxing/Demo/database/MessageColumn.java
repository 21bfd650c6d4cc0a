/*
 * Holds the message table's column names and their cursor positions; the *_COLUMN indexes hold
 * only for cursors queried with PROJECTION, whose order they mirror.
 */
package com.quanoro.Zxing.Demo.database;

import android.provider.BaseColumns;

public class MessageColumn implements BaseColumns {
	/**
	 * rowid is entry 0, matching _ID_COLUMN, and CONTENT is entry 6, matching CONTENT_COLUMN, so
	 * reordering this array breaks the index constants.
	 */
	public static final String[] PROJECTION = new String[]{
			"rowid", MessageColumn.FROMDEVICETYPE, MessageColumn.TODEVICETYPE,MessageColumn.FROMTOKEN,MessageColumn.TOTOKEN,MessageColumn.MSGTYPE,MessageColumn.CONTENT,MessageColumn.TIME,MessageColumn.OPTTYPE
	};
	
	public static final int _ID_COLUMN = 0;
	public static final int FROMDEVICETYPE_COLUMN = 1;
	public static final int TODEVICETYPE_COLUMN = 2;
	public static final int FROMTOKEN_COLUMN = 3;
	public static final int TOTOKEN_COLUMN = 4;
	public static final int MSGTYPE_COLUMN = 5;
	public static final int CONTENT_COLUMN = 6;
	public static final int TIME_COLUMN = 7;
	public static final int OPTTYPE_COLUMN = 8;
	
	
	public static final String FROMDEVICETYPE= "fromDevicetype" 	;  
	public static final String TODEVICETYPE= "toDevicetype" 		;  
	public static final String FROMTOKEN= "fromToken" 			;  
	public static final String TOTOKEN= "toToken" 			;  
	public static final String MSGTYPE= "msgType" 			;  
	public static final String CONTENT= "content" 			;  
	public static final String TIME= "time" 				;  
	public static final String OPTTYPE= "optType" 			;  	
}
