/*
 * Models one voice message in a chat list: a received voice is downloaded into a cache file when
 * it is built, and every voice is drawn as a row that plays it on tap. All entities share one
 * player, GroupeChatActivity.mp, and track the one whose animation is showing in Const.ENTITY, so
 * starting a voice first hides the previous one's animation and releases the old player.
 * Forwarding and resending run on worker threads that upload the file over HTTP, then send its
 * address as an XMPP group or private message. Each step is reported to the chat activity's
 * handler with a code in message.what.
 */
package com.quanoro.Zxing.Demo.chatentity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatUtil.ChatUpLoadPhoto;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatUtil.DownloadFile;
import com.quanoro.Zxing.Demo.chatUtil.GetTopActivity;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatView.GroupeChatActivity;
import com.quanoro.Zxing.Demo.chatView.PrivateChatActivity;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 语音消息实体类
 *
 */
public class AudioMessageEntity extends BaseMessageEntity {

	/**
	 * These views are set only by toContextView, so they stay null until a row is drawn; the
	 * progress and failure-icon methods check for null for that reason.
	 */
	private ProgressBar pro;
	private ImageView iv;
	/**
	 * Shown while the voice plays, its background animation running; iv, the still icon, is hidden
	 * at the same time.
	 */
	private ImageView gv;
	public MediaPlayer mp = null;

	/**
	 * Failure icon. Its visibility is the state that the context menu and reSendMessage read to
	 * choose between resend and re-download.
	 */
	private ImageView imageView;
	private boolean isfailedimageview = true;
	private AnimationDrawable animationDrawable;
	/**
	 * Set to this in toContextView, so listeners and worker threads can post it to the handlers.
	 */
	AudioMessageEntity entity;
	private Context mContext;
	
	
	private File file;
	

	/**
	 * One downloader shared by every audio entity.
	 */
	public static DownloadFile df = new DownloadFile();
	
	/**
	 * Path of the cache file from the network constructor. Incoming playback opens this path
	 * directly.
	 */
	String fileName;
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 从网络接收的语音消息
	 * @param url 语音的地址
	 * @param context
	 */
	public AudioMessageEntity(String url, Context context) {
		super();
		this.type = "<audio>";
		this.body = url;
		Log.i("AudioMessageEntitybody", url);
		// The cache file becomes the upload file too. The constructor waits for downloadAudio's
		// boolean and stores it with setDownloadResult.
		file = TApplication.prepareCacheFile();
		fileName = file.getPath();
		this.setUpload(file);
		this.mContext = context;
		boolean result = df.downloadAudio(body, this.getUpload());
		this.setDownloadResult(result);
	}

	
	/**
	 * Leaves the file and fileName unset; setFileName and the inherited setUpload supply them.
	 */
	public AudioMessageEntity() {
		super();
	}

	/**
	 * Builds a fresh row each call and rebinds the view fields to it, so later icon and animation
	 * calls act on the most recently built row.
	 */
	@Override
	public View toContextView(final boolean outgoing, final String recordTime) {
		View rowView = null;
		try {
			
			getTime();

			entity = this;

			int layout;
			
			if (outgoing) {
				layout = R.layout.right_image1;
			} else {
				layout = R.layout.left_image1;
			}
			// Inflated with the application context; an InflateException is caught below and makes
			// the method return null.
			rowView = View.inflate(TApplication.getInstance(), layout, null);

			imageView = (ImageView) rowView.findViewById(R.id.sendfail);
			
			iv = (ImageView) rowView.findViewById(R.id.iv);

			gv = (ImageView) rowView.findViewById(R.id.gv);
			// The cast requires the gv view in both layouts to have an AnimationDrawable
			// background.
			animationDrawable = (AnimationDrawable) gv.getBackground();

			iv.setImageResource(outgoing ? R.drawable.right_high
					: R.drawable.high_volume);

			TextView tv = (TextView) rowView.findViewById(R.id.recordtime);

			pro = (ProgressBar) rowView.findViewById(R.id.progressBar1);

			tv.setText(recordTime);
			
			Log.i("this.getUpload().getName()", this.getUpload().getName());
			Log.i("this.getUpload().getPath()", this.getUpload().getPath());
			// The path is attached as a tag only when the cache file exists, for example after a
			// successful download.
			if(this.getUpload().exists()){
				iv.setTag(fileName);
			}
			
			
			LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.llout);

			ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				
					
						
						// Whatever entity animated last is hidden first, even when it is this one,
						// so at most one row shows the animation.
						if(Const.ENTITY != null){
							Const.ENTITY.hideGifView();
						}
					// A tap on the entity that is still playing acts as stop: the shared player is
					// stopped, released and cleared. Any other case starts playback of this voice.
					if (GroupeChatActivity.mp != null
							&& entity == Const.ENTITY
							&& GroupeChatActivity.mp.isPlaying()) {
						GroupeChatActivity.mp.stop();
						GroupeChatActivity.mp.release();
						GroupeChatActivity.mp = null;
					} else {
						Log.i("showGifView", "showGifView");
						showGifView();
						setAudioMessageEntity();
						// Preference "md" defaults to true, which selects normal audio mode; false
						// selects in-call mode.
						boolean on = GroupeChatActivity.preferences2.getBoolean("md", true);
						setSpeakerphoneOn(on);
												
						// The old player is released before a new one replaces it, so two voices
						// never play at once.
						if (GroupeChatActivity.mp != null) {

							GroupeChatActivity.mp.stop();
							GroupeChatActivity.mp.release();

						}

						GroupeChatActivity.mp = new MediaPlayer();
						FileInputStream fis = null;
						File file = null;
						try {
							Log.i("AudioMessageEntity.this.fileName", fileName);
							
							
								// Outgoing voices are opened through a file descriptor, and
								// incoming ones by path. Both read fileName.
								if (outgoing) {
									
									file = new File(fileName);
									fis = new FileInputStream(
											file);
									
									GroupeChatActivity.mp.setDataSource(fis.getFD());
									// The stream can be closed right after setDataSource, because
									// the player no longer needs the caller's descriptor once that
									// call returns.
									fis.close();
								} else {

									// A received voice is downloaded when it arrives: play that file.
									GroupeChatActivity.mp
											.setDataSource(fileName);

								}
							
							
							GroupeChatActivity.mp.setLooping(false);
							// At natural end, the player releases itself, clears the shared
							// reference and restores the still icon, so the next tap starts fresh.
							GroupeChatActivity.mp
									.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

										@Override
										public void onCompletion(
												MediaPlayer mp) {
											mp.release();
											GroupeChatActivity.mp = null;
											hideGifView();
										}

									});

							// prepare runs synchronously on the click thread, so a long file
							// delays the UI until it is ready.
							GroupeChatActivity.mp.prepare();
							GroupeChatActivity.mp.start();

						} catch (IllegalArgumentException e) {

							e.printStackTrace();
							// Any failure to open or start the file goes through the same cleanup
							// as normal completion.
							stopPlaying();
						} catch (SecurityException e) {

							e.printStackTrace();
							stopPlaying();
						} catch (IllegalStateException e) {

							e.printStackTrace();
							stopPlaying();
						} catch (IOException e) {

							e.printStackTrace();
							stopPlaying();
						}
						
					}
				}

			});
		
			
			ll.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// The long-pressed entity is stored globally so the menu's item handler knows
					// which message to act on.
					Const.BASEMESSAGEENTITY = entity;// 长按当前消息，获取当前消息实体
					menu.setHeaderIcon(android.R.drawable.btn_dialog);
					menu.setHeaderTitle("操作消息");
					if (outgoing) {
						// The item ids are 4 for resend, 5 for forward and 6 for re-download. An
						// incoming message gets forward when its failure icon is hidden, and
						// re-download when it is visible.
						menu.add(Menu.FIRST, 4, 2, "重发");
						hideGifView();
					} else if (!outgoing && imageView.getVisibility() != View.VISIBLE) {
						menu.add(Menu.FIRST, 5, 3, "转发");
						hideGifView();
					} else if (!outgoing && imageView.getVisibility() == View.VISIBLE){
						menu.add(Menu.FIRST, 6, 6, "重新下载");
						hideGifView();
					}

				}
			});

		} catch (InflateException e) {
			e.printStackTrace();
			rowView = null;
		}

		return rowView;
	}

	/** A voice that cannot play: its player is released and its animation stopped. */
	private void stopPlaying() {
		// Called only from the playback catch blocks, after the click handler has assigned a new
		// player.
		GroupeChatActivity.mp.release();
		GroupeChatActivity.mp = null;
		hideGifView();
	}

	private void setSpeakerphoneOn(boolean on) {
		AudioManager audioManager = (AudioManager) TApplication.getInstance()
				.getSystemService(Context.AUDIO_SERVICE);
		// True selects MODE_NORMAL, the usual loudspeaker path. False selects MODE_IN_CALL, which
		// routes the sound like a phone call.
		if (on) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}


	/**
	 * Re-downloads into the same cache file. The progress bar shows during the attempt, then
	 * either hides or gives way to the failure icon.
	 */
	public void downloadFile() {
		Log.i("downloadFile", "cancleFailedImageView");
		cancleFailedImageView();
		Log.i("downloadFile this.body", this.body);
		Log.i("downloadFile this.getUpload()getPath()", this.getUpload().getPath());
		Log.i("downloadFile this.getUpload().getName()", this.getUpload().getName());
		boolean result = df.downloadAudio(body, this.getUpload());

		if (result) {
			Log.i("downloadFile", "cancelProgressBar");
			cancelProgressBar();
		} else {
			Log.i("downloadFile", "showFailedImageView");
			showFailedImageView();

		}
	}

	/**
	 * 取消进度条
	 */
	public void cancelProgressBar() {
		// isShown is also false when an ancestor view is hidden, so a row that is off screen keeps
		// its bar.
		if (pro != null && pro.isShown()) {
			pro.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示发送失败图标
	 */
	@Override
	public void showFailedImageView() {
		// Acts only while the progress bar is on screen and the row has a failure icon; otherwise
		// nothing changes.
		if (pro != null && pro.isShown() && imageView != null) {
			pro.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			// This flag is set here and not read anywhere else in this class.
			isfailedimageview = false;
		}
	}

	/**
	 * 取消发送失败图标
	 */
	@Override
	public void cancleFailedImageView() {
		// Swaps the failure icon back to the progress bar, the state shown while a download or
		// upload runs again.
		if (pro != null && imageView != null) {
			imageView.setVisibility(View.GONE);
			pro.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 关闭声音动画
	 */
	@Override
	public void hideGifView() {
		super.hideGifView();
		// Expects toContextView to have run, since gv and iv are only assigned there.
		gv.setVisibility(View.GONE);
		if(animationDrawable != null){
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			}	
		}	
		iv.setVisibility(View.VISIBLE);
	}

	/**
	 * 播放动画
	 */
	private void showGifView() {
		// Mirror of hideGifView: the still icon is hidden and the animation started only if it is
		// not already running.
		iv.setVisibility(View.GONE);
		gv.setVisibility(View.VISIBLE);
		if(animationDrawable != null && ! animationDrawable.isRunning()){
			animationDrawable.start();
		}
	}
	
	
	public void setAudioMessageEntity() {
		// Marks this entity as the one playing, so the next click can hide it or stop it.
		Const.ENTITY = AudioMessageEntity.this;
		
	}
	
	
	/**
	 * The chat on top decides the route: the group chat when GetTopActivity reports it, otherwise
	 * the private chat. Each route does its network work on its own thread.
	 */
	@Override
	public void forward(final Context mContext) {
		if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {
			new Thread() {
				@Override
				public void run() {

					// The new send time uses the pattern year-month-day hour:minute:second and is
					// stored on the entity. It also becomes the XMPP subject.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					String time = format.format(date);
					setTime(time);
					setFrom(Const.userName);
					// A new outgoing row is built and posted with code 9 before uploading, so it
					// appears while the upload runs.
					View view = toView(TApplication.getInstance(),
							true);
					Message message = new Message();
					message.what = 9;
					message.obj = view;
					GroupeChatActivity.handler.sendMessage(message);

					int uploadresult = ChatUpLoadPhoto.uploadFile(
							getUpload(), "http://chat-server.example:8081/mdl/WebForm1.aspx",
							AudioMessageEntity.this.mContext);
					// Any status other than 200, such as 404 or 500, counts as failure. The entity
					// is posted with code 11 and added to the group chat's message store.
					if (uploadresult != 200) {
						Message msg = new Message();
						msg.obj = entity;
						msg.what = 11;
						GroupeChatActivity.handler.sendMessage(msg);
						GroupeChatEntity.addMessage(entity);
					} else {

						// The record time travels as the XMPP thread and the send time as the
						// subject. The body is the server's file address for the uploaded name,
						// with the "<audio>" type head added.
						org.jivesoftware.smack.packet.Message mes = new org.jivesoftware.smack.packet.Message();
						mes.setThread(getRecordTime());
						mes.setSubject(time);
						String uri = "http://chat-server.example:8081/mdl/files/"
								+ getUpload().getName();
						uri = GroupeChatActivity.chatUtil.addTypeHead("<audio>", uri);
						mes.setBody(uri);
						// The group-chat object is created lazily for Const.roomName and reused by
						// later sends.
						if (TApplication.chat == null) {
							TApplication.chat = new MultiUserChat(
									TApplication.conn, Const.roomName);
						}
						// With no room, nothing is sent and no result code is posted.
						if (TApplication.chat.getRoom() != null) {
							mes.setTo(TApplication.chat.getRoom());
							mes.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);

							// 发送消息
							boolean sendResult = NetService
									.sendMessage(mes);

							// Code 12 reports the send result, with arg1 1 for success and 0 for
							// failure. A failed entity is also stored.
							Message msg = new Message();
							msg.obj = entity;
							msg.what = 12;
							if (sendResult) {
								msg.arg1 = 1;
							} else {
								msg.arg1 = 0;
								GroupeChatEntity.addMessage(entity);
							}
							GroupeChatActivity.handler.sendMessage(msg);
						}
					}
				}

			}.start();

		} else {// 转发私聊的消息
			// Private route: same steps as the group route, but through PrivateChatActivity's
			// handler and store. The message is addressed to PrivateChatActivity.to, from the
			// user's full address.
			new Thread() {

				@Override
				public void run() {

					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					Date date = new Date();
					String time = format.format(date);
					setTime(time);
					setFrom(Const.userName);
					View view = toView(TApplication.getInstance(),
							true);
					Message message = new Message();
					message.what = 9;
					message.obj = view;
					PrivateChatActivity.handler.sendMessage(message);
					// This branch uploads the file field where the group branch uses getUpload().
					// Both refer to the same cache file once the network constructor has run.
					int uploadresult = ChatUpLoadPhoto.uploadFile(file,
							"http://chat-server.example:8081/mdl/WebForm1.aspx",
							AudioMessageEntity.this.mContext);
					if (uploadresult != 200) {
						Message msg = new Message();
						msg.obj = entity;
						msg.what = 11;
						PrivateChatActivity.handler.sendMessage(msg);
						PrivateChatEntity.addMessage(entity);
					} else {

						org.jivesoftware.smack.packet.Message mes = new org.jivesoftware.smack.packet.Message();
						mes.setThread(getRecordTime());
						mes.setSubject(time);
						String uri = "http://chat-server.example:8081/mdl/files/"
								+ file.getName();
						uri =  GroupeChatActivity.chatUtil.addTypeHead("<audio>", uri);
						mes.setBody(uri);
						
						// The sender is written as user@server from Const.
						mes.setTo(PrivateChatActivity.to);
						mes.setFrom(Const.userName
								+ "@" + Const.SERVERNAME);
						mes.setType(org.jivesoftware.smack.packet.Message.Type.chat);

						// 发送消息
						boolean sendResult = NetService
								.sendPrivateMessage(mes);
						Message msg = new Message();
						msg.obj = entity;
						msg.what = 12;
						if (sendResult) {
							msg.arg1 = 1;
						} else {
							msg.arg1 = 0;
							PrivateChatEntity.addMessage(entity);
						}
						PrivateChatActivity.handler.sendMessage(msg);

					}
				}

			}.start();

		}
	}
	
	
	/**
	 * Resends by the same steps as forward. The visible failure icon decides whether the existing
	 * row is reused or a new row is posted.
	 */
	@Override
	public void reSendMessage(final Context context) {
		Log.i("reSendMessage", "reSendMessage重发了");

			// Failure icon shown: the earlier send failed, so the existing row is reused and no
			// new view is built.
			if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
				Log.i("GetTopActivity", "imageView.getVisibility()==View.VISIBLE");
				// 将语音文件上传到服务器
				if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {
					Log.i("GetTopActivity.isTopActivity(BaseActivity.getActivity())", "true");
					new Thread() {
						@Override
						public void run() {

							// Code 15 hands this entity itself to the handler, not a new view,
							// before the upload starts.
							Message msg = new Message();
							msg.obj = AudioMessageEntity.this;
							msg.what = 15;
							GroupeChatActivity.handler.sendMessage(msg);

							int uploadresult = ChatUpLoadPhoto.uploadFile(
									getUpload(), "http://chat-server.example:8081/mdl/WebForm1.aspx",
									context);
							
							Log.i("uploadresult", uploadresult+"");
							if (uploadresult != 200) {
								Message msg1 = new Message();
								msg1.obj = entity;
								msg1.what = 11;
								GroupeChatActivity.handler.sendMessage(msg1);
								GroupeChatEntity.addMessage(entity);
							} else {

								org.jivesoftware.smack.packet.Message mes = new org.jivesoftware.smack.packet.Message();
								mes.setThread(getRecordTime());
								// The subject reuses the entity's original time, so the resent
								// message keeps its first timestamp.
								mes.setSubject(getTime());
								String uri = "http://chat-server.example:8081/mdl/files/"
										+ getUpload().getName();
								uri =  GroupeChatActivity.chatUtil.addTypeHead("<audio>", uri);
								mes.setBody(uri);

								if (TApplication.chat == null) {
									TApplication.chat = new MultiUserChat(
											TApplication.conn, Const.roomName);
								}
								if (TApplication.chat.getRoom() != null) {
									mes.setTo(TApplication.chat.getRoom());
									mes.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);

									// 发送消息
									boolean sendResult = NetService
											.sendMessage(mes);

									Message msg2 = new Message();
									msg2.obj = entity;
									msg2.what = 12;
									if (sendResult) {
										msg2.arg1 = 1;
									} else {
										msg2.arg1 = 0;
										GroupeChatEntity.addMessage(entity);
									}
									GroupeChatActivity.handler.sendMessage(msg2);
								}
							}

						}
					}.start();
				} else {
					Log.i("GetTopActivity.isTopActivity(BaseActivity.getActivity())", "false");
					new Thread() {
						@Override
						public void run() {

							Message msg = new Message();
							msg.obj = AudioMessageEntity.this;
							msg.what = 15;
							PrivateChatActivity.handler.sendMessage(msg);

							int uploadresult = ChatUpLoadPhoto.uploadFile(getUpload(),
									"http://chat-server.example:8081/mdl/WebForm1.aspx",
									context);
							if (uploadresult != 200) {
								Message msg1 = new Message();
								msg1.obj = entity;
								msg1.what = 11;
								PrivateChatActivity.handler.sendMessage(msg1);
								PrivateChatEntity.addMessage(entity);
							} else {

								org.jivesoftware.smack.packet.Message mes = new org.jivesoftware.smack.packet.Message();
								mes.setThread(getRecordTime());
								mes.setSubject(getTime());
								String uri = "http://chat-server.example:8081/mdl/files/"
										+ getUpload().getName();
								uri =  GroupeChatActivity.chatUtil.addTypeHead("<audio>", uri);
								mes.setBody(uri);

								mes.setTo(PrivateChatActivity.to);
								mes.setFrom(Const.userName
										+ "@" + Const.SERVERNAME);
								mes.setType(org.jivesoftware.smack.packet.Message.Type.chat);

								// 发送消息
								boolean sendResult = NetService
										.sendPrivateMessage(mes);

								Message msg2 = new Message();
								msg2.obj = entity;
								msg2.what = 12;
								if (sendResult) {
									msg2.arg1 = 1;
								} else {
									msg2.arg1 = 0;
									PrivateChatEntity.addMessage(entity);
								}
								PrivateChatActivity.handler.sendMessage(msg2);
							}

						}
					}.start();
				}
			} else {
				// 将语音地址，时间，语音时长等上传到服务器,然后把消息发送到群聊天室或者双方都能接收到时域
				Log.i("imageView", "false");
				// No failure icon: the message gets a fresh time and a new row posted with code 9,
				// as in forward, but the sender is left unchanged.
				if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {
					Log.i("imageView", "false1");
					new Thread() {
					@Override
					public void run() {
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							Date date = new Date();
							String time = format.format(date);
							setTime(time);
							View view = toView(TApplication.getInstance(),
									true);
							Message message = new Message();
							message.what = 9;
							message.obj = view;
							GroupeChatActivity.handler.sendMessage(message);

							int uploadresult = ChatUpLoadPhoto.uploadFile(
									getUpload(), "http://chat-server.example:8081/mdl/WebForm1.aspx",
									context);
							if (uploadresult != 200) {
								Log.i("imageView", "false1 " + uploadresult);
								Message msg = new Message();
								msg.obj = entity;
								msg.what = 11;
								GroupeChatActivity.handler.sendMessage(msg);
								GroupeChatEntity.addMessage(entity);
							} else {
								Log.i("imageView", "false1 " + uploadresult);
								org.jivesoftware.smack.packet.Message mes = new org.jivesoftware.smack.packet.Message();
								mes.setThread(getRecordTime());
								mes.setSubject(time);
								String uri = "http://chat-server.example:8081/mdl/files/"
										+ getUpload().getName();
								uri = GroupeChatActivity.chatUtil.addTypeHead("<audio>", uri);
								mes.setBody(uri);

								if (TApplication.chat == null) {
									TApplication.chat = new MultiUserChat(
											TApplication.conn, Const.roomName);
								}
								if (TApplication.chat.getRoom() != null) {
									mes.setTo(TApplication.chat.getRoom());
									mes.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);

									// 发送消息
									boolean sendResult = NetService
											.sendMessage(mes);

									Message msg = new Message();
									msg.obj = entity;
									msg.what = 12;
									if (sendResult) {
										msg.arg1 = 1;
									} else {
										msg.arg1 = 0;
										GroupeChatEntity.addMessage(entity);
									}
									GroupeChatActivity.handler.sendMessage(msg);
								}
							}

						}
					}.start();
				} else {
					Log.i("imageView", "false2");
					// Private-chat form of the fresh resend, reporting through
					// PrivateChatActivity's handler and store.
					new Thread() {
					@Override
					public void run() {

							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							Date date = new Date();
							String time = format.format(date);
							setTime(time);
							View view = toView(TApplication.getInstance(), true);
							Message message = new Message();
							message.what = 9;
							message.obj = view;
							PrivateChatActivity.handler.sendMessage(message);
							
							int uploadresult = ChatUpLoadPhoto.uploadFile(getUpload(),
									"http://chat-server.example:8081/mdl/WebForm1.aspx", context);
							if (uploadresult != 200) {
								Message msg = new Message();
								msg.obj = entity;
								msg.what = 11;
								PrivateChatActivity.handler.sendMessage(msg);
								PrivateChatEntity.addMessage(entity);
							} else {

								org.jivesoftware.smack.packet.Message mes = new org.jivesoftware.smack.packet.Message();
								mes.setThread(getRecordTime());
								mes.setSubject(time);
								String uri = "http://chat-server.example:8081/mdl/files/"
										+ getUpload().getName();
								uri =  GroupeChatActivity.chatUtil.addTypeHead("<audio>", uri);
								Log.i("AudioMessageEntityuri", uri);
								mes.setBody(uri);
								mes.setTo(PrivateChatActivity.to);
								mes.setFrom(Const.userName
										+ "@" + Const.SERVERNAME);
								mes.setType(org.jivesoftware.smack.packet.Message.Type.chat);

								// 发送消息
								boolean sendResult = NetService
										.sendPrivateMessage(mes);
								Message msg1 = new Message();
								msg1.obj = entity;
								msg1.what = 12;
								if (sendResult) {
									msg1.arg1 = 1;
								} else {
									msg1.arg1 = 0;
									PrivateChatEntity.addMessage(entity);
								}
								PrivateChatActivity.handler.sendMessage(msg1);

							}
						}
					}.start();
				}
			}
		}
	}
