/*
 * Prefixes a message body with its type tag by plain string concatenation.
 */
package com.quanoro.Zxing.Demo.chatUtil;

public class ChatUtil {
	// 给消息内容加上类型头
	public String addTypeHead(String type, Object obj) {
		return type + obj;
	}
}
