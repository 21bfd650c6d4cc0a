// Stand-in for the Umeng push SDK: a push message; custom is its custom payload.
package com.umeng.message.entity;

public class UMessage {
	public String custom;
}
