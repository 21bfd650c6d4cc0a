/*
 * Listens for XMPP message packets and routes each one to the private chat screen, the group chat
 * screen or an offline list. Both setup methods register on TApplication.conn, so it must already
 * be set. processPacket drops control and duplicate messages and shortens the sender. It then
 * handles the <chat>, <unchat> and <tochat> prefixes and finally routes plain chat and groupchat
 * messages by broadcast. The isopen and islist flags and the lists collection are shared with the
 * group chat screen.
 */
package com.quanoro.Zxing.Demo.chatUtil;

import android.content.Intent;
import android.util.Log;

import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatView.GroupeChatActivity;
import com.quanoro.Zxing.Demo.chatentity.BaseMessageEntity;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/*
 * 接收信息监听类
 */
public class ReceiveMessage {
	public boolean isopen = false;// 判断群聊界面是否打开
	public boolean islist = true;// 判断有没有执行wait
	public List<BaseMessageEntity> lists = new ArrayList<BaseMessageEntity>();// 存储离线群聊信息集合

	/**
	 * Returns the part before the first @, e.g. "bob@server/res" gives "bob"; a string without @
	 * comes back whole.
	 */
	private static String userPart(String jid) {
		int index = jid.indexOf("@");
		return index >= 0 ? jid.substring(0, index) : jid;
	}

	public void setupListener() {
		ChatListener chatListener = new ChatListener();
		TApplication.conn.addPacketListener(chatListener, chatListener.filter);
	}

	public void setupInterceptor() {
		ChatInterceptor interceptor = new ChatInterceptor();
		TApplication.conn.addPacketInterceptor(interceptor, interceptor.filter);
	}

	class ChatListener implements PacketListener {

		/**
		 * Only Message packets reach processPacket, which is why the cast there cannot fail.
		 */
		PacketFilter filter = new PacketFilter() {
			public boolean accept(Packet packet) {
				if (packet instanceof Message) {

					return true;
				}
				return false;
			}
		};

		public void processPacket(Packet packet) {
			Message msg = (Message) packet;
			// Null bodies, the <comd> command and the fixed room notice are ignored without
			// touching the duplicate state.
			if (msg.getBody() == null || "<comd>".equals(msg.getBody())
					|| "该房间不是匿名的。".equals(msg.getBody())) {
				// 不做处理
			} else {
				Log.i("packetListener", packet.toXML());
				String from = msg.getFrom();
				Log.i("msg.getFrom()", msg.getFrom());
				String time = msg.getSubject();
				Log.i("msg.getSubject()", msg.getSubject() + "");
				// A subject and full sender both equal to the last processed ones mark a repeat; a
				// null subject never matches, so it is always processed.
				if (time != null && time.equals(Const.SAVETIME) && Const.MESSAGEFROM.equals(from)) {
					Log.i("from", from);
					Log.i("time", time);
				} else {
					Const.SAVETIME = time;
					Const.MESSAGEFROM = from;
					if (msg.getType() == Message.Type.chat) {
						Log.i("msg.getSubject()", msg.getSubject() + "");
						from = userPart(from);
					} else if (msg.getType() == Message.Type.groupchat) {
						// Group senders keep only the nickname after the slash, e.g.
						// "room@conf/bob" gives "bob"; without a slash indexOf is -1 and the whole
						// string stays.
						from = from.substring(from.indexOf("/") + 1, from.length());
					}
					
					String flag = msg.getBody().length() >= 6 ? msg.getBody().substring(0, 6) : "";
					// 判断是否为<chat>消息
					if ("<chat>".equals(flag)) {
						String body = msg.getBody();
						// For "<chat>bob|hi" the search from index 6 finds | at 9, so user is
						// "bob"; without a | the request is ignored.
						int index = body.indexOf("|", 6);
						String user = index >= 0 ? body.substring(6, index) : "";
						if (index < 0 || !Const.userName.equals(user)) {
							// 消息针对的不是自己
							Log.i("user", user);
						} else {
							// 判断是否已经开始私聊
							if(GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity()) && Const.FLAG){
								Log.i("sendBroadCast", "sendBroadCast");
								sendBroadCast(msg, false);
							}else{
								// When the group screen is not in front, the requester gets an
								// automatic text reply, its subject the current time, addressed to
								// the shortened sender at SERVERNAME.
								String tochat = "对方当前正在私聊，请等待";
								Message message = new Message();
								message.setThread("");
								message.setSubject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
								message.setBody(GroupeChatActivity.chatUtil.addTypeHead(Const.TYPE_TEXT, tochat));
								message.setType(Message.Type.chat);
								message.setFrom(Const.userName + "@" + Const.SERVERNAME);
								message.setTo(from + "@" + Const.SERVERNAME);
								NetService.sendPrivateMessage(message);
							}
						}
					} else {
						// <unchat> and <tochat> go to the private screen only from the current
						// partner; otherwise they fall through to the type routing below.
						if (msg.getBody().length() >= 8
								&& "<unchat>".equals(msg.getBody().substring(0, 8))
									&& (!GetTopActivity.isGroupChatOnTop(BaseActivity
											.getActivity()) || !Const.FLAG)) {
							String name = userPart(msg.getFrom());
							// 断开私聊
							if (Const.MESSAGETO.equals(name)) {
								sendBroadCast(msg, true);
								return;
							}
						}
						if (msg.getBody().length() >= 8
								&& "<tochat>".equals(msg.getBody()
										.substring(0, 8))
										&& !GetTopActivity.isGroupChatOnTop(BaseActivity
												.getActivity())) {
							String name = userPart(msg.getFrom());
							// 匹配名字，是否是私聊的人
							if (Const.MESSAGETO.equals(name)) {
								sendBroadCast(msg, true);
								return;
							}
						}
						if (Message.Type.chat == msg.getType()) { // 私聊
							Log.i("msg.getType", "msg.getType=chat");
							// Private messages from anyone but the current partner are dropped.
							if (Const.userName.equals(from)) {
								// 私聊时的消息来自自己，不处理
								Log.i("from1", from);
							} else {// 把消息发送到私聊界面
								String name = userPart(msg.getFrom());// 去掉@及后面的部分
								if (Const.MESSAGETO.equals(name)) {
									sendBroadCast(msg, true);
									return;
								}
							}
						} else if (Message.Type.groupchat == msg.getType()) {// 群聊
							Log.i("msg.getType", "msg.getType=groupchat");
							if (isopen) { // 群聊界面已经打开
								if (Const.userName.equals(from)) {
									// 群聊时的消息来自自己，不处理
									Log.i("from1", from);
								} else { // 把消息发送到群聊界面
									sendBroadCast(msg, false);
									Log.i("isopen", "isopen=true");
								}
							} else { // 群聊界面没有打开,存入到list里
								Log.i("isopen", "isopen=false");
								BaseMessageEntity entity;
								// While islist is true, group messages are parsed and queued in
								// lists rather than broadcast.
								if (islist) { // 如果没有执行过list.wait()方法
									Log.i("islist", "islist==true");
									entity = BaseMessageEntity.parseXML(
											msg.getBody(), from, time,
											msg.getThread());
									lists.add(entity); // 存到离线消息列表里
								} else { // 群聊界面正在打开(已注册接收广播)，正在显示离线列表
									Log.i("islist", "islist==false");
									sendBroadCast(msg, false);
								}
								Log.i("groupchat  lists:", lists.size() + "");
							}
						}
					}
				}
			}
		}
	}

	public class ChatInterceptor implements PacketInterceptor {
		PacketFilter filter = new PacketFilter() {
			public boolean accept(Packet packet) {
				if (packet instanceof Message) {

					return true;
				}
				return false;
			}
		};

		public void interceptPacket(Packet packet) {
			String body = ((Message) packet).getBody();
			// Outgoing messages other than <comd> are only logged; the packet itself is not
			// changed.
			if ("<comd>".equals(body)) {
			} else {
				Log.i("packetInterceptpacket", packet.toXML());
			}
		}
	}

	/**
	 * 清空离线消息列表
	 */
	public void clearlists() {
		// Wakes one thread waiting on the lists monitor, and only when lists is non-empty.
		if (!lists.isEmpty()) {
			synchronized (lists) { // 唤醒等待中的线程
				lists.notify();
			}
		}
		islist = true;
		lists.clear(); // 清空list集合
	}

	/**
	 * 发送广播
	 * 
	 * @param message
	 *            所要发送的消息体(Message)
	 * @param isPrivate
	 *            true 私聊 || false 群聊
	 */
	public void sendBroadCast(Message message, boolean isPrivate) {
		Intent intent = new Intent();
		// 判断是群聊还是私聊
		if (isPrivate) {
			intent.setAction(Const.ACTION_PRIVATECHAT_MESSAGE);
		} else {
			intent.setAction(Const.ACTION_GROUPECHAT_MESSAGE);
		}
		// from carries the raw sender address, not the shortened name used for routing.
		intent.putExtra("from", message.getFrom());
		intent.putExtra("subject", message.getSubject());
		intent.putExtra("thread", message.getThread());
		intent.putExtra("body", message.getBody());
		Log.i("msg.getBody()", message.getBody());
		TApplication.getInstance().sendBroadcast(intent);
	}
}
