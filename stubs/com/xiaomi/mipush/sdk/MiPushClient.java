// Stand-in for the Xiaomi push SDK: the command names of topic subscription results.
package com.xiaomi.mipush.sdk;

public class MiPushClient {
	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
}
