/*
 * Represents an image chat message. On construction it passes the body and a fresh cache file to
 * the shared download helper, and toContextView later builds the chat row showing that file. The
 * row's views are kept in fields so that downloadFile, the progress and failure-marker methods and
 * changeIV can update the same row afterwards, which means toContextView must run before any of
 * them. reSendMessage uploads the cached file over HTTP on a worker thread, then sends an XMPP
 * message carrying the uploaded file's address. It sends either to the group room or to the
 * private peer, depending on which chat screen is on top, and reports each stage to that screen's
 * static handler.
 */
package com.quanoro.Zxing.Demo.chatentity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.loopj.android.image.SmartImageView;
import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatUtil.ChatUpLoadPhoto;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatUtil.GetTopActivity;
import com.quanoro.Zxing.Demo.chatUtil.UploadPhoto;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatView.GroupeChatActivity;
import com.quanoro.Zxing.Demo.chatView.PrivateChatActivity;
import com.quanoro.Zxing.Demo.chatView.ShowImageActivity;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class ImageMessageEntity extends BaseMessageEntity {

	/**
	 * Cache file created in the constructor; its path is also stored in fileName, and the file is
	 * registered as the upload file.
	 */
	private File file;
	Bitmap bmp;
	private ImageView iv;
	private ProgressBar pro;
	SmartImageView siv;
	private ImageView imageView;

	/**
	 * Path handed to the image viewer when the row's image is clicked.
	 */
	String fileName;
	private boolean gengxinUI = false;

	private Context mContext;

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Set to this in toContextView and read by the listeners and worker threads; it stays null
	 * until a row has been built.
	 */
	ImageMessageEntity entity;

	/**
	 * Leaves file, fileName and the download result unset.
	 */
	public ImageMessageEntity() {

	}

	public ImageMessageEntity(String body, Context context) {
		this.type = "<image>";
		this.body = body;
		Log.i("ImageMessageEntitybody", body);
		// The same cache file is both the download target and the upload source if the message is
		// later resent.
		file = TApplication.prepareCacheImageFile();
		fileName = file.getPath();
		setUpload(file);
		mContext = context;
		Log.i("file", file.getAbsolutePath());
		// The call returns a boolean only when it finishes, so construction waits on it; the
		// outcome is kept through setDownloadResult.
		boolean result = AudioMessageEntity.df.downloadAudio(body, file);
		if (result) {
			Log.i("result", "result==true");
		}
		setDownloadResult(result);

	}

	@Override
	public View toContextView(final boolean outgoing, String recordTime) {
		entity = this;
		// Outgoing messages use the right-hand layout and incoming ones the left; inflation uses
		// the application context with no parent.
		final int id = outgoing ? R.layout.right_image2 : R.layout.left_image2;
		View newView = View.inflate(TApplication.getInstance(), id, null);

		imageView = (ImageView) newView.findViewById(R.id.sendfail);// 显示发送不成功的图片
		siv = (SmartImageView) newView.findViewById(R.id.siv);
		pro = (ProgressBar) newView.findViewById(R.id.progressBar1);
		new File(entity.getUpload().getAbsolutePath());
		try {

			iv = (ImageView) newView.findViewById(R.id.iv);
			System.gc();
			UploadPhoto up = new UploadPhoto();
			// When BaseActivity.rm.isopen is true, the plain ImageView showing the local file is
			// visible and the SmartImageView is hidden; otherwise the reverse holds, so an image
			// loaded by changeIV only shows in that case.
			if (BaseActivity.rm.isopen) {
				iv.setVisibility(View.VISIBLE);
				siv.setVisibility(View.GONE);

			} else {
				iv.setVisibility(View.GONE);
				siv.setVisibility(View.VISIBLE);

			}
			Log.i("entity.getUpload().getAbsolutePath()", entity.getUpload()
					.getAbsolutePath());
			// The bitmap is decoded from the cached file path; a null result leaves iv blank,
			// since setImageBitmap accepts null.
			Bitmap bmp = up.getSmallBitmap(entity.getUpload().getAbsolutePath());
			iv.setImageBitmap(bmp);
			if (bmp != null && bmp.isRecycled()) {
				bmp.recycle();
			}
			System.gc();
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records in Const.FLAG whether the group chat screen is on top before the
					// viewer opens.
					Const.FLAG = GetTopActivity.isGroupChatOnTop(BaseActivity
							.getActivity());

					iv.setEnabled(false);
					// The viewer gets the cached file path under "bitmap"; FLAG_ACTIVITY_NEW_TASK
					// is required because the start comes from the application context, not an
					// activity.
					Intent intent = new Intent(TApplication.getInstance(),
							ShowImageActivity.class);
					Log.i("fileName", fileName);
					intent.putExtra("img", "msge");
					intent.putExtra("bitmap", fileName);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					TApplication.getInstance().startActivity(intent);
					iv.setEnabled(true);
				}
			});

			iv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View arg1,
						ContextMenu.ContextMenuInfo arg2) {
					// The entity goes into a shared static so that code handling the chosen item
					// can reach this message; a later long-press on another row replaces it.
					Const.BASEMESSAGEENTITY = entity;
					menu.setHeaderIcon(android.R.drawable.btn_dialog);
					menu.setHeaderTitle("\u64cd\u4f5c\u6d88\u606f");
					// Outgoing rows get item id 4; incoming rows get item id 6 only while the
					// failure marker is visible, so a received image with no marker shows just the
					// header.
					if (outgoing) {
						menu.add(Menu.FIRST, 4, 2, "\u91cd\u53d1");

					} else {
						if (!outgoing && imageView.getVisibility() == View.VISIBLE) {
							menu.add(Menu.FIRST, 6, 6, "\u91cd\u65b0\u4e0b\u8f7d");
						}
					}
				}
			});
		} catch (OutOfMemoryError e) {
			// An empty message goes to the group chat handler, and the partly wired view is still
			// returned below.
			GroupeChatActivity.handler.obtainMessage().sendToTarget();
			e.printStackTrace();
		}
		return newView;
	}

	/**
	 * Loads the image at the body URL into the SmartImageView; siv and entity come from
	 * toContextView, so it must run first.
	 */
	public void changeIV() {
		new UploadPhoto();
		siv.setImageUrl(entity.body);
		siv.invalidate();
	}

	@Override
	public void downloadFile() {

		// Fetches body again into the same upload file and redraws iv from it; on failure the
		// progress bar is swapped for the failure marker. iv must already exist.
		boolean result = AudioMessageEntity.df.downloadAudio(body, getUpload());
		if (result) {
			cancelProgressBar();
			System.gc();
			UploadPhoto up = new UploadPhoto();
			Bitmap bmp = up.getSmallBitmap(getUpload().getAbsolutePath());
			Log.i("ImageMessageEntity", getUpload().getAbsolutePath());
			if (bmp == null) {
				Log.i("downloadFile", "bmp=null");
			}
			iv.setImageBitmap(bmp);
			if (bmp != null && bmp.isRecycled()) {
				bmp.recycle();
			}

		} else {
			showFailedImageView();
		}
	}

	@Override
	public void cancelProgressBar() {
		// Hides the bar only while it is shown; before a row is built pro is null and nothing
		// happens.
		if (pro != null)
			if (pro.isShown())
				pro.setVisibility(View.GONE);
	}

	@Override
	public void showFailedImageView() {

		// The swap happens only when the bar is showing and the marker exists, so a second call or
		// a call before the row exists does nothing.
		if (pro != null)
			if (pro.isShown())
				if (imageView != null) {
					pro.setVisibility(View.GONE);

					imageView.setVisibility(View.VISIBLE);
				}
	}

	@Override
	public void cancleFailedImageView() {

		// Unlike the two methods above, this shows the progress bar without checking its current
		// state, returning the row to its in-progress look.
		if (pro != null)
			if (imageView != null) {
				imageView.setVisibility(View.GONE);

				pro.setVisibility(View.VISIBLE);
			}
	}

	@Override
	public void reSendMessage(final Context context) {

		// The failure marker being visible decides the path: a visible marker means a message that
		// was already shown and failed, so it is resent in place under its existing time;
		// otherwise, and for an entity whose row was never built, it is posted as a new message
		// with a fresh timestamp and a new view.
		if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
			Log.i("imageView", "imageView.VISIBLE");
			// The group or private route is chosen by which chat screen is on top when the resend
			// starts; each branch then talks only to that screen's handler and entity store.
			if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {
				// Network work runs on a new thread; results reach the UI only as handler
				// messages.
				new Thread() {

					@Override
					public void run() {
						// Code 15 with this entity goes out before the upload starts, ahead of any
						// result message.
						Message msg = new Message();
						msg.obj = ImageMessageEntity.this;
						msg.what = 15;
						GroupeChatActivity.handler.sendMessage(msg);

						int response = ChatUpLoadPhoto
								.uploadFile(
										ImageMessageEntity.this.getUpload(),
										"http://upload.example:8081/mdl/WebForm1.aspx",
										context);
						// Any status other than 200 counts as failure: code 13 is sent, and the
						// entity is passed to the group store's addMessage.
						if (response != 200) {
							Message m = new Message();
							m.obj = entity;
							m.what = 13;
							GroupeChatActivity.handler.sendMessage(m);
							GroupeChatEntity.addMessage(entity);
						} else {

							org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
							ms.setThread("");
							// The subject keeps the message's existing time.
							ms.setSubject(getTime());
							// The body is the type head plus the files path and the cached file's
							// name; a file named a.jpg gives .../mdl/files/a.jpg.
							String body = GroupeChatActivity.chatUtil.addTypeHead(
									"<image>",
									"http://upload.example:8081/mdl/files/"
											+ ImageMessageEntity.this
													.getUpload().getName());

							ms.setBody(body);
							// The room chat is created lazily from the shared connection and room
							// name; if it reports no room, nothing is sent and no result message
							// follows.
							if (TApplication.chat == null) {
								TApplication.chat = new MultiUserChat(
										TApplication.conn, Const.roomName);
							}
							if (TApplication.chat.getRoom() != null) {
								ms.setTo(TApplication.chat.getRoom());
								ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
								boolean sendResult = NetService.sendMessage(ms);

								// Code 14 carries the outcome in arg1: 1 when the send succeeded
								// and 0 when it did not, and a failed entity is also passed to
								// addMessage.
								Message m = new Message();
								m.obj = entity;
								m.what = 14;
								if (sendResult) {
									m.arg1 = 1;
								} else {
									m.arg1 = 0;
									GroupeChatEntity.addMessage(entity);
								}
								GroupeChatActivity.handler.sendMessage(m);
							}
						}
					}
				}.start();
			} else {
				new Thread() {

					@Override
					public void run() {
						// Same sequence as the group branch, but through the private chat handler
						// and store.
						Message msg = new Message();
						msg.obj = ImageMessageEntity.this;
						msg.what = 15;
						PrivateChatActivity.handler.sendMessage(msg);

						int response = ChatUpLoadPhoto
								.uploadFile(
										ImageMessageEntity.this.getUpload(),
										"http://upload.example:8081/mdl/WebForm1.aspx",
										context);
						if (response != 200) {
							Message m = new Message();
							m.obj = entity;
							m.what = 13;
							PrivateChatActivity.handler.sendMessage(m);
							PrivateChatEntity.addMessage(entity);
						} else {

							org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
							ms.setThread("");
							ms.setSubject(getTime());

							String body = GroupeChatActivity.chatUtil
									.addTypeHead(
											"<image>",
											"http://upload.example:8081/mdl/files/"
													+ ImageMessageEntity.this
															.getUpload()
															.getName());

							ms.setBody(body);
							// The message is addressed to PrivateChatActivity.to and given a
							// sender built from the user name and server name.
							ms.setTo(PrivateChatActivity.to);
							ms.setFrom(Const.userName + "@" + Const.SERVERNAME);
							ms.setType(org.jivesoftware.smack.packet.Message.Type.chat);
							boolean sendResult = NetService
									.sendPrivateMessage(ms);
							Message m = new Message();
							m.obj = entity;
							m.what = 14;
							if (sendResult) {
								m.arg1 = 1;
							} else {
								m.arg1 = 0;
								PrivateChatEntity.addMessage(entity);
							}
							PrivateChatActivity.handler.sendMessage(m);
						}
					}
				}.start();

			}
		} else {

			if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {
				new Thread() {

					@Override
					public void run() {
						// A fresh time in yyyy-MM-dd HH:mm:ss form replaces the stored one and is
						// reused as the subject below.
						String time = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						ImageMessageEntity.this.setTime(time);
						// The row is built on this worker thread and handed to the group handler
						// as code 9 before the upload begins.
						View newView = ImageMessageEntity.this.toView(
								TApplication.getInstance(), true);
						Message message = new Message();
						message.what = 9;
						message.obj = newView;
						GroupeChatActivity.handler.sendMessage(message);

						int response = ChatUpLoadPhoto
								.uploadFile(
										ImageMessageEntity.this.getUpload(),
										"http://upload.example:8081/mdl/WebForm1.aspx",
										context);
						if (response != 200) {
							Message m = new Message();
							m.obj = entity;
							m.what = 13;
							GroupeChatActivity.handler.sendMessage(m);
							GroupeChatEntity.addMessage(entity);
						} else {

							org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
							ms.setThread("");
							// Unlike the in-place resend, the subject is the new time rather than
							// getTime().
							ms.setSubject(time);
							String body = GroupeChatActivity.chatUtil.addTypeHead(
									"<image>",
									"http://upload.example:8081/mdl/files/"
											+ ImageMessageEntity.this
													.getUpload().getName());

							ms.setBody(body);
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
								m.what = 14;
								if (sendResult) {
									m.arg1 = 1;
								} else {
									m.arg1 = 0;
									GroupeChatEntity.addMessage(entity);
								}
								GroupeChatActivity.handler.sendMessage(m);
							}
						}
					}
				}.start();
			} else {
				new Thread() {

					@Override
					public void run() {
						// Private counterpart of the branch above: a new time, a new row sent as
						// code 9, then the upload and a private send.
						String time = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						ImageMessageEntity.this.setTime(time);
						View newView = ImageMessageEntity.this.toView(
								TApplication.getInstance(), true);
						Message message = new Message();
						message.what = 9;
						message.obj = newView;
						PrivateChatActivity.handler.sendMessage(message);

						int response = ChatUpLoadPhoto
								.uploadFile(
										ImageMessageEntity.this.getUpload(),
										"http://upload.example:8081/mdl/WebForm1.aspx",
										context);
						if (response != 200) {
							Message m = new Message();
							m.obj = entity;
							m.what = 13;
							PrivateChatActivity.handler.sendMessage(m);
							PrivateChatEntity.addMessage(entity);
						} else {

							org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
							ms.setThread("");
							ms.setSubject(time);
							String body = GroupeChatActivity.chatUtil.addTypeHead(
									"<image>",
									"http://upload.example:8081/mdl/files/"
											+ ImageMessageEntity.this
													.getUpload().getName());
							ms.setBody(body);
							ms.setTo(PrivateChatActivity.to);
							ms.setFrom(Const.userName + "@" + Const.SERVERNAME);
							ms.setType(org.jivesoftware.smack.packet.Message.Type.chat);
							boolean sendResult = NetService
									.sendPrivateMessage(ms);
							// Code 14 reports the private send outcome in arg1, and on failure the
							// entity also goes to the private store.
							Message m = new Message();
							m.obj = entity;
							m.what = 14;
							if (sendResult) {
								m.arg1 = 1;
							} else {
								m.arg1 = 0;
								PrivateChatEntity.addMessage(entity);
							}
							PrivateChatActivity.handler.sendMessage(m);
						}
					}
				}.start();

			}
		}
	}

}
