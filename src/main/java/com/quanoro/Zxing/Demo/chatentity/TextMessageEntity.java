/*
 * Holds one chat text message and turns its raw text into the HTML that a message bubble shows,
 * replacing face tokens with images and escaping other angle brackets. toContextView must run
 * before the other members that touch the view, since it inflates the bubble, stores the progress
 * bar, failure icon and sender, and starts the timer for "<chat>" or "<unchat>" labels. The timer
 * tasks and the click handler share the flag and the timer to decide whether a chat request is
 * still open. Resend and forward build a Smack message from realbody on a new thread and report
 * the outcome to the group or private chat activity's static handler.
 */
package com.quanoro.Zxing.Demo.chatentity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatUtil.GetTopActivity;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatView.GroupeChatActivity;
import com.quanoro.Zxing.Demo.chatView.PrivateChatActivity;
import com.quanoro.Zxing.Demo.chatadapter.FaceAdapter;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.muc.MultiUserChat;

/** 文本信息的实体类，可以是本地向外发送的信息，也可以是外界向本地发送的信息 */
public class TextMessageEntity extends BaseMessageEntity {
	/** true表明对方要对自己聊天 false表明对方不要对自己聊天 */
	private boolean flag = true;
	/** 倒计时timer, made only for a message that schedules a task (each Timer is a thread) */
	private Timer timer;
	/** 实际的信息 */
	String realbody = "";
	/** 显示倒计时的布局 */
	private LinearLayout leftMessageLayout;
	/** 标记,例如"<chat>,<tochat>"等等标记 */
	String lable;
	/**
	 * Sender name, copied from getFrom() in toContextView; the timer tasks and the click handler
	 * read it for their broadcasts and intents.
	 */
	private String user;
	/** 消息发送状态中的失败 */
	private ImageView imageView;
	/** 这个实体类实际的对象 */
	TextMessageEntity entity = null;

	/**
	 * Set in toContextView from the inflated layout; the progress and failure methods check it for
	 * null, so they do nothing before a view exists.
	 */
	ProgressBar progressBar;

	public TextMessageEntity() {
	}

	/**
	 * realbody keeps the raw text for copy, resend and forward, while setHtmlBody fills body with
	 * the display HTML.
	 */
	public TextMessageEntity(String body) {
		realbody = body;
		setHtmlBody(body);
		type = "<text>";
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	@Override
	public String getLable() {
		return lable;
	}

	@Override
	public void setLable(String lable) {
		this.lable = lable;
	}

	/**
	 * Runs after 10 s and then every 10 s, but its first run cancels the timer, so it fires once.
	 * Clearing flag means a later click on the "<chat>" bubble only re-broadcasts ACTION_OVERTIME.
	 */
	private TimerTask overtimeTask = new TimerTask() {
		@Override
		public void run() {
			TextMessageEntity.this.timer.cancel();
			TextMessageEntity.this.flag = false;
			Intent intent = new Intent(Const.ACTION_OVERTIME);
			intent.putExtra("from", TextMessageEntity.this.user);
			TApplication.getInstance().sendBroadcast(intent);
		}
	};

	/**
	 * Scheduled every 3 s for "<unchat>" messages; it broadcasts ACTION_EXIT and then cancels its
	 * timer, so it also fires once.
	 */
	private TimerTask exitTask = new TimerTask() {
		@Override
		public void run() {
			Intent intent = new Intent(Const.ACTION_EXIT);
			TApplication.getInstance().sendBroadcast(intent);
			TextMessageEntity.this.timer.cancel();
		}
	};

	/** 检测是否为表情 */
	private static int faceIndex(String face) {
		// Scans the whole array without stopping, so if a name occurs twice the last index wins;
		// -1 means the token is not a face.
		int flag = -1;
		for (int i = 0; i < FaceAdapter.faceName.length; i++) {
			if (FaceAdapter.faceName[i].equals(face)) {
				flag = i;
			}
		}
		return flag;
	}

	/** 转换body为html形式 */
	public void setHtmlBody(String text) {// 这里的text参数是要说的话
		// The loop keeps body as the text not yet written and type as the text since the last '<'.
		// A '>' closes a candidate token; if faceIndex knows it, the text before it is escaped and
		// written, followed by an img tag. Example, with "<a>" as a face name at index r: "hi<a>!"
		// writes "hi", then an img with source mImageIds[r], and the trailing "!" is written after
		// the loop.
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<body>");
		char[] buf = text.toCharArray();
		String type = "";
		String body = "";
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] == '<') {
				// type resets only here, so a '>' counts as a face only when the text since the
				// last '<' matches a face name exactly.
				type = "";
				type += String.valueOf(buf[i]);
				body += String.valueOf(buf[i]);
			} else if (buf[i] == '>') {

				type += String.valueOf(buf[i]);
				body += String.valueOf(buf[i]);
				int result = faceIndex(type);
				if (result != -1) {
					// Strips the token (3 chars for "<a>") from the end of body, leaving only the
					// text that came before it.
					body = body.substring(0, body.length() - type.length());// 需要前面的东西
					// body不为“”
					if (!"".equals(body)) {
						// 检测body中的里面在是否含有标记符号
						char[] b = body.toCharArray();
						for (char c : b) {
							if ('<' == c) {
								sb.append("&lt;");
							} else if ('>' == c) {
								sb.append("&gt;");
							} else {
								sb.append(String.valueOf(c));
							}
						}
						// 还要加上表情这一部分
						sb.append("<img src=\"" + FaceAdapter.mImageIds[result]
								+ "\" />");
						// 表情已经加到字符串中
						body = "";
					} else {

						// 如果是以表情开始的那么，那么表情标记就不存在了，直接添加该表情
						sb.append("<img src=\"" + FaceAdapter.mImageIds[result]
								+ "\" />");
						// 表情已经加到字符串中
						body = "";
					}

				}
			} else {
				type += String.valueOf(buf[i]);
				body += String.valueOf(buf[i]);
			}

		}

		// Writes the leftover text, including unmatched tags such as "<b>", which come out as
		// "&lt;b&gt;" so Html.fromHtml shows them literally.
		if (!"".equals(body) && body != null) {
			char[] b = body.toCharArray();
			for (char c : b) {
				if ('<' == c) {
					sb.append("&lt;");
				} else if ('>' == c) {
					sb.append("&gt;");
				} else {
					sb.append(String.valueOf(c));
				}
			}
		}

		sb.append("</body>");
		sb.append("</html>");
		Log.i("sb.tostringhtml", sb.toString());
		// Replaces the body field used by toContextView; the local variables named type and body
		// shadow the fields until here.
		this.body = sb.toString();
	}

	@Override
	public View toContextView(final boolean outgoing, final String recordTime) {

		// A daemon Timer is created only for these two labels; other messages leave timer as it
		// was.
		if ("<chat>".equals(lable)) {
			timer = new Timer(true);
			timer.schedule(overtimeTask, 1000 * 10, 1000 * 10);
		}

		if ("<unchat>".equals(lable)) {
			timer = new Timer(true);
			timer.schedule(exitTask, 3000, 3000);
		}

		// user and entity are set before any timer task can run, since the first run is at least 3
		// s later.
		user = getFrom();
		entity = this;
		getTime();

		View v = View.inflate(TApplication.getInstance(),
				outgoing ? R.layout.right : R.layout.left, null);
		if (outgoing) {
			// Only the right-hand (outgoing) layout looks up the failure icon, so imageView stays
			// null for incoming messages and the failure methods skip them.
			imageView = (ImageView) v.findViewById(R.id.sendfail);
		}

		TextView tv = (TextView) v.findViewById(R.id.tv_text);
		this.progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);

		/** 带特殊标记的信息显示为红色 */
		if ("<chat>".equals(lable) || "<unchat>".equals(lable)
				|| "<tochat>".equals(lable)) {
			// Control messages (chat request, request reply, leave) are shown in red.
			tv.setTextColor(Color.RED);
		}

		if ("<chat>".equals(lable)) {
			// Only "<chat>" bubbles respond to clicks; "<tochat>" and "<unchat>" bubbles get
			// neither a click handler nor a context menu.
			leftMessageLayout = (LinearLayout) v
					.findViewById(R.id.showleftmessage);
			leftMessageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.i("TextMessageEntity_onClick", "onClick");
					if ("<chat>".equals(TextMessageEntity.this.lable)) {
						// 表示当超过指定时间是，你的情绪会失控，表示有时效行哦
						if (TextMessageEntity.this.flag) {// true表明他想要和自己
							// 通信
							/** 停止倒计时 */
							TextMessageEntity.this.timer.cancel();
							// Clearing flag after cancelling makes a second click take the
							// overtime path instead of opening the chat again.
							TextMessageEntity.this.flag = false;

							// 不在前台执行下面的操作：在前台的话启动一个PrivateActivity，这个页面没有消失等待
							if (!GetTopActivity.isGroupChatOnTop(BaseActivity
									.getActivity())) {
								/** 不在前台的情况下需要发送一个通知的广播 */
								Intent intent = new Intent(
										Const.ACTION_REQUEST);
								// When isGroupChatOnTop returns false, a broadcast carries the
								// sender as "to" instead of opening a screen here.
								intent.putExtra("to",
										TextMessageEntity.this.user);
								TApplication.getInstance().sendBroadcast(intent);
							} else {
								Intent intent = new Intent(
										TApplication.getInstance(),
										PrivateChatActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("TO", TextMessageEntity.this.user
										+ "@" + Const.SERVERNAME);
								// "biaoji" true asks the private chat screen to count down.
								intent.putExtra("biaoji", true);// 是否需要倒计时
								TApplication.getInstance().startActivity(intent);
								// Records the sender as the current private chat partner.
								Const.MESSAGETO = TextMessageEntity.this.user;
							}
						} else {
							/** 如果超出时间过后 这个按钮不可再点击 */
							Intent intent = new Intent(Const.ACTION_OVERTIME);
							intent.putExtra("from", TextMessageEntity.this.user);
							TApplication.getInstance().sendBroadcast(intent);
						}

					}
				}
			});
		} else if (!"<tochat>".equals(lable) && !"<unchat>".equals(lable)) {
			// All other messages get a copy/resend/forward menu on the text view.
			tv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Saves this entity in Const before the menu opens, so the menu item handler
					// knows which message it acts on.
					Const.BASEMESSAGEENTITY = TextMessageEntity.this.entity;
					menu.setHeaderIcon(android.R.drawable.btn_dialog);
					menu.setHeaderTitle("操作消息");
					// Item ids: 3 copy, 4 resend (outgoing only), 5 forward (incoming only).
					menu.add(Menu.FIRST, 3, 2, "复制");
					if (outgoing) {
						menu.add(Menu.FIRST, 4, 3, "重发");
					} else {
						menu.add(Menu.FIRST, 5, 5, "转发");
					}
				}
			});
		}

		Html.ImageGetter imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// The img sources written by setHtmlBody come from FaceAdapter.mImageIds and are
				// parsed here as drawable resource ids, then drawn at 50 x 50.
				int id = Integer.parseInt(source);
				Drawable drawable = TApplication.getInstance().getResources()
						.getDrawable(id);
				drawable.setBounds(0, 0, 50, 50);
				return drawable;
			}
		};
		tv.setText(Html.fromHtml(body, imageGetter, null));
		return v;
	}

	/** 隐藏进度条（发送成功或失败后） */
	@Override
	public void cancelProgressBar() {
		if (progressBar != null) {
			if (progressBar.isShown()) {
				// Hides the bar only when it is currently shown.
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/** 隐藏进度条并显示发送失败的图标 */
	@Override
	public void showFailedImageView() {
		// Needs a visible progress bar and a failure icon, so for incoming messages, whose
		// imageView is null, this does nothing.
		if (progressBar != null && progressBar.isShown() && imageView != null) {
			progressBar.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/** 取消感叹号显示进度条 */
	@Override
	public void cancleFailedImageView() {
		// Swaps the failure icon back to the spinner so a resend can show progress.
		if (progressBar != null && imageView != null) {
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/** 消息操作中的复制功能 */
	@Override
	public void copy() {
		// Stores the raw text, not the HTML body, under key "text" in the private "content"
		// preferences; commit writes it synchronously.
		SharedPreferences spPreferences = TApplication.getInstance()
				.getSharedPreferences("content",
						TApplication.getInstance().MODE_PRIVATE);
		SharedPreferences.Editor etEditor = spPreferences.edit();
		etEditor.putString("text", realbody);
		etEditor.commit();
	}

	/**
	 * 消息操作中的重发功能
	 * 
	 * @param context
	 *            上下文
	 * 
	 */
	@Override
	public void reSendMessage(Context context) {
		// A visible failure icon means the earlier send failed: that bubble is reused and keeps
		// its time. Otherwise a fresh copy with a new time is appended.
		if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
			// 表示发送失败，重新发送

			// 表示在消息界面
			if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {
				// 首先需要更新UI：
				// 在显示ui之前将图标还原成加载的图标
				new Thread() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.obj = TextMessageEntity.this;
						// what 15 with this entity asks the handler to put the loading icon back
						// on the existing bubble.
						msg.what = 15;
						GroupeChatActivity.handler.sendMessage(msg);
						
						org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
						ms.setThread("");
						// The resent message keeps the original send time from getTime().
						ms.setSubject(getTime());// 发送时间
						// 加入标签
						String bod = GroupeChatActivity.chatUtil
								.addTypeHead("<text>", realbody);
						ms.setBody(bod);
						if (TApplication.chat == null) {
							// The room chat is created on first use and stored in TApplication for
							// later sends.
							TApplication.chat = new MultiUserChat(
									TApplication.conn, Const.roomName);
						}
						// With no room, nothing is sent and no result message reaches the handler.
						if (TApplication.chat.getRoom() != null) {
							ms.setTo(TApplication.chat.getRoom());
							ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
							boolean sendResult = NetService.sendMessage(ms);
							Message m = new Message();
							m.obj = entity;
							// what 10 reports the send result to the handler: arg1 1 on success, 0
							// on failure, and a failed message is also stored in the chat record.
							m.what = 10;
							if (sendResult) {
								m.arg1 = 1;
							} else {
								m.arg1 = 0;
								// 将此消息保存到聊天记录中
								GroupeChatEntity.addMessage(entity);
							}
							GroupeChatActivity.handler.sendMessage(m);
						}

					}
				}.start();

			} else {// 表示在私聊界面

				new Thread() {
					@Override
					public void run() {
						// 首先需要更新UI：
						// 在显示ui之前将图标还原成加载的图标
						Message msg = new Message();
						msg.obj = TextMessageEntity.this;
						msg.what = 15;
						PrivateChatActivity.handler.sendMessage(msg);

						org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
						ms.setThread("");
						ms.setSubject(getTime());// 发送时间
						// 加入标签
						String bod = GroupeChatActivity.chatUtil
								.addTypeHead("<text>", realbody);
						ms.setBody(bod);
						// The private path addresses the current partner in
						// PrivateChatActivity.to, with the sender as userName@SERVERNAME.
						ms.setType(org.jivesoftware.smack.packet.Message.Type.chat);
						ms.setFrom(Const.userName + "@" + Const.SERVERNAME);
						ms.setTo(PrivateChatActivity.to);
						boolean sendResult = NetService.sendPrivateMessage(ms);
						Message m = new Message();
						m.obj = entity;
						m.what = 10;
						if (sendResult) {
							m.arg1 = 1;
						} else {
							m.arg1 = 0;
							// 将此消息保存到聊天记录中
							PrivateChatEntity.addMessage(entity);
						}
						PrivateChatActivity.handler.sendMessage(m);

					}
				}.start();
			}

		} else {
			// 表示发送成功，重新发送

			// 在前台
			if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {
				new Thread() {
					@Override
					public void run() {
						java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String time = formatter.format(new Date());
						// A new timestamp is set before toView, so the appended bubble and the
						// message subject share the same time.
						setTime(time);
						View v = toView(TApplication.getInstance(), true);
						Message msg = new Message();
						msg.obj = v;
						// what 9 carries a newly built view for the handler to add to the chat
						// list.
						msg.what = 9;
						GroupeChatActivity.handler.sendMessage(msg);

						org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
						ms.setThread("");
						ms.setSubject(time);// 发送时间
						// 加入标签
						String bod = GroupeChatActivity.chatUtil
								.addTypeHead("<text>", realbody);
						ms.setBody(bod);
						if (TApplication.chat == null) {
							TApplication.chat = new MultiUserChat(
									TApplication.conn, Const.roomName);
						}
						if (TApplication.chat.getRoom() != null) {
							ms.setTo(TApplication.chat.getRoom());
							ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
							boolean sendResult = NetService.sendMessage(ms);
							Message m = new Message();
							m.obj = entity;
							m.what = 10;
							if (sendResult) {
								m.arg1 = 1;
							} else {
								m.arg1 = 0;
								// 将此消息保存到聊天记录中
								GroupeChatEntity.addMessage(entity);
							}
							GroupeChatActivity.handler.sendMessage(m);
						}

					}
				}.start();

			} else {// 不在前台
				new Thread() {
					@Override
					public void run() {
						java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String time = formatter.format(new Date());
						setTime(time);
						View v = toView(TApplication.getInstance(), true);
						Message msg = new Message();
						msg.obj = v;
						msg.what = 9;
						PrivateChatActivity.handler.sendMessage(msg);

						org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
						ms.setThread("");
						ms.setSubject(time);// 发送时间
						// 加入标签
						String bod = GroupeChatActivity.chatUtil
								.addTypeHead("<text>", realbody);
						ms.setBody(bod);
						ms.setType(org.jivesoftware.smack.packet.Message.Type.chat);
						ms.setFrom(Const.userName + "@" + Const.SERVERNAME);
						ms.setTo(PrivateChatActivity.to);
						boolean sendResult = NetService.sendPrivateMessage(ms);
						Message m = new Message();
						m.obj = entity;
						m.what = 10;
						if (sendResult) {
							m.arg1 = 1;
						} else {
							m.arg1 = 0;
							// 将此消息保存到聊天记录中
							PrivateChatEntity.addMessage(entity);
						}
						PrivateChatActivity.handler.sendMessage(m);

					}
				}.start();
			}
		}
	}

	/**
	 * 消息操作中的转发功能
	 * 
	 * @param context
	 *            上下文
	 * 
	 */
	@Override
	public void forward(Context context) {
		// 表示在消息界面之前
		if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {

			new Thread() {
				@Override
				public void run() {
					java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String time = formatter.format(new Date());
					setTime(time);
					// Setting the sender to the local user makes the forwarded copy show as one's
					// own message in the appended bubble.
					setFrom(Const.userName);
					View v = toView(TApplication.getInstance(), true);
					Message msg = new Message();
					msg.obj = v;
					msg.what = 9;
					GroupeChatActivity.handler.sendMessage(msg);

					org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();

					ms.setThread("");
					ms.setSubject(time);// 发送时间
					// 加入标签
					String bod = GroupeChatActivity.chatUtil.addTypeHead(
							"<text>", realbody);
					ms.setBody(bod);
					if (TApplication.chat == null) {
						TApplication.chat = new MultiUserChat(
								TApplication.conn, Const.roomName);
					}
					if (TApplication.chat.getRoom() != null) {
						ms.setTo(TApplication.chat.getRoom());
						ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
						boolean sendResult = NetService.sendMessage(ms);
						Message m = new Message();
						m.obj = entity;
						m.what = 10;
						if (sendResult) {
							m.arg1 = 1;
						} else {
							m.arg1 = 0;
							// 将此消息保存到聊天记录中
							GroupeChatEntity.addMessage(entity);
						}
						GroupeChatActivity.handler.sendMessage(m);
					}

				}
			}.start();
		} else {
			new Thread() {
				@Override
				public void run() {
					java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String time = formatter.format(new Date());
					setTime(time);
					// The private forward mirrors the group path but addresses
					// PrivateChatActivity.to and reports to the private chat handler.
					setFrom(Const.userName);
					View v = toView(TApplication.getInstance(), true);
					Message msg = new Message();
					msg.obj = v;
					msg.what = 9;
					PrivateChatActivity.handler.sendMessage(msg);

					org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
					ms.setThread("");
					ms.setSubject(time);// 发送时间
					// 加入标签
					String bod = GroupeChatActivity.chatUtil.addTypeHead(
							"<text>", realbody);
					ms.setBody(bod);
					ms.setType(org.jivesoftware.smack.packet.Message.Type.chat);
					ms.setFrom(Const.userName + "@" + Const.SERVERNAME);
					ms.setTo(PrivateChatActivity.to);
					boolean sendResult = NetService.sendPrivateMessage(ms);
					Message m = new Message();
					m.obj = entity;
					m.what = 10;
					if (sendResult) {
						m.arg1 = 1;
					} else {
						m.arg1 = 0;
						// 将此消息保存到聊天记录中
						PrivateChatEntity.addMessage(entity);
					}
					PrivateChatActivity.handler.sendMessage(m);

				}
			}.start();
		}

	}

}
