/*
 * Holds one chat message (sender, time, type tag, body) and turns it into a list-row view, and
 * parseXML turns a tagged raw string into a concrete message entity. toView calls toContextView
 * for the inner content and wraps it in a left- or right-aligned item layout with a sender label
 * and avatar. For incoming messages, a tap on the avatar can open a popup that sends a
 * private-chat request and opens the private chat screen. The static mContext is set by toView and
 * later passed by parseXML to the audio and image entity constructors, so parseXML uses the
 * context from the most recent toView call, or null if toView has not run yet.
 */
package com.quanoro.Zxing.Demo.chatentity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatUtil.GetTopActivity;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatView.GroupeChatActivity;
import com.quanoro.Zxing.Demo.chatView.PrivateChatActivity;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class BaseMessageEntity {

	/**
	 * These tags prefix the raw message string, and parseXML matches them against the leading
	 * characters to choose the entity class.
	 */
	public static final String TYPE_TEXT = "<text>";
	public static final String TYPE_IMAGE = "<image>";
	public static final String TYPE_AUDIO = "<audio>";

	private static Context mContext;
	private String from;
	private String time;
	public String type;
	public String body;
	private String recordTime;
	private File upload;
	/**
	 * Static, so one popup is shared across all messages, and a tap on any avatar while it is
	 * showing dismisses it.
	 */
	public static PopupWindow popupWindow;
	private View selectLayout;
	private Button switchToPrivateChat;
	private Button cancle;
	private ImageView imageView;
	private ProgressBar progress;
	String messagefrom;
	String lable;

	public String getLable() {
		return lable;
	}

	public boolean isDownloadResult() {
		return downloadResult;
	}

	public void setDownloadResult(boolean downloadResult) {
		this.downloadResult = downloadResult;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

	boolean downloadResult;

	public File getUpload() {
		return upload;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setUpload(File upload) {
		this.upload = upload;
	}

	String fileName;

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}

	public void hideGifView() {

	}

	public void downloadFile() {

	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public View toContextView(boolean outgoing, String recordTime) {
		// An outgoing message is ours and uses the right-aligned layout.
		int id = outgoing ? R.layout.right : R.layout.left;
		// Inflated with the application context and no parent, because the caller adds this view
		// to the item's FrameLayout.
		View v = View.inflate(TApplication.getInstance(), id, null);
		TextView tv = (TextView) v.findViewById(R.id.tv_text);
		tv.setText(body);
		return v;
	}

	public void cancelProgressBar() {
		if (progress != null && progress.isShown()) {
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the spinner for the failure icon, but only while the spinner is actually showing.
	 */
	public void showFailedImageView() {
		if (progress != null && progress.isShown() && imageView != null) {
			progress.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike showFailedImageView, this shows the spinner again whatever the current visibility is.
	 */
	public void cancleFailedImageView() {
		if (progress != null && imageView != null) {
			imageView.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
	}

	public View toView(Context context, boolean outgoing) {
		// Stored statically so that later parseXML calls can pass this context to the entities
		// they create.
		mContext = context;
		final String user = getFrom();
		View v = toContextView(outgoing, recordTime);
		View ret = View.inflate(context, outgoing ? R.layout.message_item_right
				: R.layout.message_item_left, null);
		ImageView touxiang = (ImageView) ret
				.findViewById(R.id.touxiang);
		FrameLayout flItem = (FrameLayout) ret.findViewById(R.id.fl_item);
		// A null sender makes getFrom().length() throw, and the catch only prints it, so the row
		// is returned without a label, time or content.
		try {
			TextView tvFrom = (TextView) ret.findViewById(R.id.tvFrom);
			TextView tvTime = (TextView) ret.findViewById(R.id.tv_time);

			// An 11-character sender is masked to its first 3 and last 4 characters, so
			// "13812345678" becomes the prefix followed by "138xxxx5678".
			if (getFrom().length() == 11) {
				messagefrom = "用户"
						+ getFrom().substring(0, 3)
						+ "xxxx"
						+ getFrom()
								.substring(getFrom().length() - 4);
				touxiang.setBackgroundResource(R.drawable.xiaomao);
			} else if (getFrom().length() == 5) {
				messagefrom = getFrom();
				touxiang.setBackgroundResource(R.drawable.xiaozhu);
  			} else {
  				messagefrom = "游客" + getFrom();
				touxiang.setBackgroundResource(R.drawable.xiaozhu);
			}

			// Only incoming rows get a clickable avatar, since a private chat with yourself makes
			// no sense.
			if (!outgoing) {
				touxiang.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// This is an exact string comparison against the component name of the
							// group chat activity, so any other screen on top does nothing.
							String topActivity = GetTopActivity
									.getTopActivity(BaseActivity.getActivity());
							String groupChatActivity = "ComponentInfo{com.quanoro.Zxing.Demo/com.quanoro.Zxing.Demo.chatView.GroupeChatActivity}";
							// Private chat is only offered while the group chat screen is in front
							if (groupChatActivity.equals(topActivity)) {
								if (popupWindow != null && popupWindow.isShowing()) {
									popupWindow.dismiss();
								} else {
									Context applicationContext = TApplication.getInstance();
									final LayoutInflater inflater = LayoutInflater
											.from(applicationContext);
									selectLayout = inflater.inflate(
											R.layout.select_groupchat_or_chat, null);
									switchToPrivateChat = (Button) selectLayout
											.findViewById(R.id.chatting);
									cancle = (Button) selectLayout
											.findViewById(R.id.cancelChattings);
									popupWindow = new PopupWindow(
											ViewGroup.LayoutParams.WRAP_CONTENT,
											ViewGroup.LayoutParams.WRAP_CONTENT);
									popupWindow.setContentView(selectLayout);
									// The popup is focusable so that it takes touch and key input
									// while it is open.
									popupWindow.setFocusable(true);
									popupWindow.showAsDropDown(v, 0, 0);
									// The task first runs after 2000 ms, posts message 16 to the
									// group chat handler, and then cancels both itself and the
									// timer, so the 3000 ms period never repeats.
									final Timer timer = new Timer();
									TimerTask task = new TimerTask() {
										@Override
										public void run() {
											android.os.Message handlerMessage = GroupeChatActivity.handler
													.obtainMessage(16);
											handlerMessage.sendToTarget();
											cancel();
											timer.cancel();
										}
									};
									timer.schedule(task, 2000, 3000);
									// Accepting closes the popup, sends the request over the
									// network on a background thread, and opens the private chat
									// screen on the UI thread.
									switchToPrivateChat
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View arg0) {
													popupWindow.dismiss();
													new Thread() {
														@Override
														public void run() {
															// The body is "<chat>" + target user + "|" + own
															// name + text, and because "<chat>" is none of the
															// three type tags, parseXML returns null for it.
															String msg = "<chat>"
																	+ user
																	+ "|"
																	+ Const.userName
																	+ "向你发起私聊请求，点击接受!";
															org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
															// The thread is left empty, and the subject carries
															// the send timestamp in yyyy-MM-dd HH:mm:ss form.
															ms.setThread("");
															SimpleDateFormat simpleDate = new SimpleDateFormat(
																	"yyyy-MM-dd HH:mm:ss");
															String time = simpleDate
																	.format(new Date());
															ms.setSubject(time);
															ms.setBody(msg);
															// The shared MultiUserChat for Const.roomName is
															// created lazily on the shared connection.
															if (TApplication.chat == null) {
																TApplication.chat = new MultiUserChat(
																		TApplication.conn,
																		Const.roomName);
															}
															// When the room is null, the request is skipped
															// silently, but the private chat screen still opens.
															if (TApplication.chat
																	.getRoom() != null) {
																ms.setTo(TApplication.chat
																		.getRoom());
																ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
																NetService
																		.sendMessage(ms);
															}
														}
													}.start();
													Intent intent1 = new Intent(
															TApplication
																	.getInstance(),
															PrivateChatActivity.class);
													intent1.putExtra("TO", user
															+ "@" + Const.SERVERNAME);
													// FLAG_ACTIVITY_NEW_TASK is required because the
													// activity is started from the application context,
													// not from an activity.
													intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent1.putExtra("listent",
															true);
													TApplication.getInstance()
															.startActivity(
																	intent1);
													// Records the private-chat peer globally for other
													// screens.
													Const.MESSAGETO = user;
												}

											});
									cancle.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											popupWindow.dismiss();
										}

									});
								}
							}
						} catch (Exception e) {
							// Any exception in the click handler ends in this toast instead of a
							// crash.
							Toast.makeText(TApplication.getInstance(), "私聊功能只支持安卓3.0及以上版本",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	
			}
			tvFrom.setText(messagefrom);
			tvTime.setText(time);
			flItem.addView(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public void cancleDonghua() {
	}

	/**
	 * Saves the body under key "text" in the private "content" preferences, and commit writes it
	 * synchronously.
	 */
	public void copy() {
		SharedPreferences sp = TApplication.getInstance()
				.getSharedPreferences("content",
						TApplication.getInstance().MODE_PRIVATE);
		SharedPreferences.Editor etEditor = sp.edit();
		etEditor.putString("text", body);
		etEditor.commit();
	}

	/**
	 * Characters accumulate into type, and at each '>' the string built so far is compared with
	 * the three tags, so only a tag at the very start matches: "<text>hi" gives type "<text>"
	 * (length 6) and body "hi", while "x<text>hi" or "<a><text>hi" never match and return null.
	 */
	public static BaseMessageEntity parseXML(String string, String from,
			String time, String recordTime) {
		Log.i("BaseMessageEntity", "BaseMessageEntity");
		BaseMessageEntity item = null;
		String type = "";
		char[] c = string.toCharArray();

		for (int i = 0; i < c.length; i++) {
			if (c[i] == '<') {
				type += String.valueOf(c[i]);
			} else if (c[i] == '>') {
				type += String.valueOf(c[i]);
				if (TYPE_AUDIO.equals(type)) {
					// The body is everything after the tag, since type.length() equals the index
					// just past '>'.
					String st = string.substring(type.length());
					item = new AudioMessageEntity(st, mContext);
					item.setFrom(from);
					item.setTime(time);
					item.setRecordTime(recordTime);
					break;
				} else if (TYPE_IMAGE.equals(type)) {
					String st = string.substring(type.length());
					// The isopen flag chooses between the two image entity classes, and both
					// receive the static context.
					if (BaseActivity.rm.isopen) {
						item = new ImageMessageEntity(st, mContext);
					} else {
						item = new ImageOL(st, mContext);
					}
					item.setFrom(from);
					item.setTime(time);
					item.setRecordTime(recordTime);
					break;
				} else if (TYPE_TEXT.equals(type)) {
					String st = string.substring(type.length());
					item = new TextMessageEntity(st);
					item.setFrom(from);
					item.setTime(time);
					item.setRecordTime(recordTime);
					break;
				}
			} else {
				type += String.valueOf(c[i]);
			}
		}
		return item;
	}

	/**
	 * Empty here, like hideGifView, downloadFile, cancleDonghua and reSendMessage.
	 */
	public void forward(Context context) {
	}

	public void reSendMessage(Context context) {
	}
}
