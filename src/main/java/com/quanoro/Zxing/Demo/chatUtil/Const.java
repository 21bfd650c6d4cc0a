/*
 * Holds the chat layer's app-wide constants and mutable static state: broadcast action names,
 * intent extra keys, message type tags, server settings and the what-codes for the network
 * service. Most fields are public static and non-final, so any class can reassign them.
 * ReceiveMessage and the connection listener read and write several of them as state shared
 * between the packet thread and the screens, and nothing here is synchronized.
 */
package com.quanoro.Zxing.Demo.chatUtil;

import com.quanoro.Zxing.Demo.chatentity.AudioMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.BaseMessageEntity;

public class Const {
	/**
	 * Action strings for broadcast intents; ReceiveMessage sends group messages under
	 * ACTION_GROUPECHAT_MESSAGE and private ones under ACTION_PRIVATECHAT_MESSAGE, so a receiver
	 * must register the same string.
	 */
	public static String ACTION_LOGIN = "com.quanoro.Zxing.Login";
	public static String ACTION_RELOGIN = "com.quanoro.Zxing.ReLogin";
	public static String ACTION_RERELOGIN = "com.quanoro.Zxing.REReLogin";
	public static String ACTION_REGIST = "com.quanoro.Zxing.Regist";
	public static String ACTION_JOIN = "com.quanoro.Zxing.Join";
	public static String ACTION_REJOIN = "com.quanoro.Zxing.ReJoin";
	public static String ACTION_GROUPECHAT_MESSAGE = "com.quanoro.Zxing.groupechat";
	public static String ACTION_PRIVATECHAT_MESSAGE = "com.quanoro.Zxing.privatechat";//私聊
	public static String ACTION_TIMELISTENER = "com.quanoro.Zxing.timelistener";
	public static String ACTION_CTOS_MESSAGE = "com.quanoro.Zxing.cToSchat";
	public static final String ACTION_IS_DOWNLOAD = "com.quanoro.Zxing.isdownload";
	public static final String ACTION_OVERTIME = "com.quanoro.Zxing.overtime";
	public static final String ACTION_EXIT = "com.quanoro.Zxing.exit";
	public static final String ACTION_REQUEST = "com.quanoro.Zxing.request";
	public static final String ACTION_TIMEOVER = "com.quanoro.Zxing.timeover";

	public static final String TIME = "time";
	public static final String EXTRA_NAME = "NAME";//用户
	public static final String EXTRA_PASSWORD = "PASSWORD";//密码
	public static final String EXTRA_BODY = "BODY";//body
	public static final String EXTRA_FROM = "FROM";//from
	public static final String EXTRA_TO = "TO";//to
	public static String KEY_IS_SUCCESS = "success";
	public static String EXTRA_WHAT = "what";
	public static final String EXTRA_INDEX = "index";
	public static String AUDIOTIME = "";
	public static AudioMessageEntity ENTITY = null;
	public static final String EXTRA_SUCCESS = "SUCCESS";
	public static String roomName = "";
	/**
	 * ReceiveMessage delivers private, <unchat> and <tochat> messages only when the sender's user
	 * part equals this value.
	 */
	public static String MESSAGETO = "";//私聊聊天对象
	/**
	 * Compared with the sender to drop the user's own echoes, and used as the login name and as
	 * the sender address on automatic replies.
	 */
	public static String userName = "";//存储用户自己的用户名
	public static BaseMessageEntity BASEMESSAGEENTITY = null;
	
	public static final String MESSAGETIME = "messagetime";
	/**
	 * SAVETIME and MESSAGEFROM hold the subject and full sender of the last processed message; a
	 * new message matching both is skipped as a duplicate.
	 */
	public static String SAVETIME = "";
	public static String MESSAGEFROM = "";
	
	/**
	 * Tags are prepended by ChatUtil.addTypeHead, e.g. TYPE_TEXT with "hi" gives "<text>hi".
	 */
	public static final String TYPE_TEXT = "<text>";//文本
	public static final String TYPE_FACE = "<face>";//表情
	public static final String TYPE_IMAGE = "<image>";//图片
	public static final String TYPE_AUDIO = "<audio>";//音频
	
	public static String IP = "chat.example";//openfire服务器地址
	public static String SERVERNAME = "chatserver";//openfire host
	
	public static boolean FLAG = true;//当前聊天界面是否在前台
	
	public static int PORT = 5222;//openfire服务器端口

	public static final String REQFROMSERVER = "http://chat.example:8081/mdl/files/";//外发请求获取录音的路径
	public static final String REQUESTURL = "http://chat.example:8081/mdl/WebForm1.aspx";//外发请求webservice路径
	
	
	public static boolean ALREADY_FOLLOWED = false;
		

	/**
	 * Codes passed to BaseActivity.startNetService to choose the request; the reconnect task
	 * passes WHAT_RELOGIN.
	 */
	public static final int WHAT_TIMELISTENER = 1;
	public static final int WHAT_LOGIN = 2;
	public static final int WHAT_REJOIN = 3;
	public static final int WHAT_RELOGIN = 4;
	public static final int WHAT_RERELOGIN = 5;
	public static final int WHAT_REGISTER = 10;
	public static final int WHAT_JOIN = 11;
	public static final int WHAT_GROUP_MSG = 12;
	public static final int WHAT_PRIVATE_MSG = 13;

}
