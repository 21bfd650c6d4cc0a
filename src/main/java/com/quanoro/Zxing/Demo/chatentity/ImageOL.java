/*
 * Models an image chat message whose body is an image address, backed by a cache file that serves
 * as both download target and upload source. toContextView builds the bubble and binds the
 * progress bar, failure icon and image views that downloadFile, changeIV and the status methods
 * update later, so it must run before them. Tapping the image opens a viewer, and long-pressing
 * offers resend or re-download. reSendMessage runs on a worker thread: it reports to the group or
 * private chat handler, uploads the file over HTTP, and on status 200 sends an XMPP message naming
 * the uploaded file, storing the entity in the chat's message list on any failure.
 */
package com.quanoro.Zxing.Demo.chatentity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class ImageOL extends  BaseMessageEntity{
	
	
	/**
	 * The cache file made in the constructor and handed to setUpload; the download, upload and
	 * viewer paths all reach it through getUpload rather than through this field.
	 */
	private File file; 		
	/**
	 * Starts as the cache file's path; setFileName can replace it, but uploads and downloads go
	 * through getUpload, so a new name does not move the file.
	 */
	String fileName;
	private ImageView imageView;
	private ProgressBar pro;
	private SmartImageView siv;
	private ImageView iv;//普通界面的iv
	/**
	 * Set to this only in toContextView; changeIV, both listeners and every handler message in
	 * reSendMessage read it, so toContextView must run before any of them.
	 */
	ImageOL entity;
	private Context mContext;
	public ImageOL(){}
	/**
	 * Despite the parameter name, body is later passed to setImageUrl and to the downloader as an
	 * address. Each instance gets its own cache file, whose path becomes the initial fileName.
	 */
	public ImageOL(String stringBase64, Context context) {
		this.type = "<image>";
		this.body=stringBase64;
			Log.i("ImageMessageEntitybody",stringBase64);
		file = TApplication.prepareCacheImageFile();
		fileName = file.getPath();
		setUpload(file);
		mContext = context;
	}
	
	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String name)
	{
		this.fileName = name;
	}




	Bitmap bmp;
	private boolean gengxinUI=false;


	@Override
	public View toContextView(final boolean outgoing, String recordTime) {
		entity=this;
		int res = 0;
		// An outgoing message uses the right-hand layout and offers a resend in the context menu.
		if (outgoing)
			res = R.layout.right_image2;
		else {
			res = R.layout.left_image2;
		}
		View view = View.inflate(TApplication.getInstance(), res, null);
		 imageView = (ImageView) view.findViewById(R.id.sendfail);
		 pro = (ProgressBar) view.findViewById(R.id.progressBar1);
			File fileold = new File(entity.getUpload().getAbsolutePath());
			try {
				iv =(ImageView) view.findViewById(R.id.iv);
				siv = (SmartImageView) view.findViewById(R.id.siv);
				// Only one of the two image views is visible, chosen from the global isopen flag.
				// changeIV and downloadFile always draw into the SmartImageView; changeIV shows it.
				if(BaseActivity.rm.isopen==true) {
					siv.setVisibility(View.VISIBLE);
					iv.setVisibility(View.GONE);
				}else {
					siv.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
				}
				siv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Stores in a shared flag whether the group chat is on top at the moment
						// the viewer is opened.
						Const.FLAG = GetTopActivity
								.isGroupChatOnTop(BaseActivity.getActivity());
						// Disabled around the launch call so a second tap during it does nothing.
						siv.setEnabled(false);
						Intent intent = new Intent(TApplication.getInstance(),
								ShowImageActivity.class);
						Log.i("fileName",fileName);
						// The viewer receives the body, not a decoded bitmap, under the "bitmap"
						// key, and "ol" under "img".
						intent.putExtra("bitmap", entity.body);
						intent.putExtra("img", "ol");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// 一个没有 Activity 上下文的 Context 来启动Activity，使用Context.startActivity()方法，因为没有Activity就找不到任务栈，没有任务栈，就没办法存放Activity。
						TApplication.getInstance().startActivity(intent);
						siv.setEnabled(true);
					}
				});
				siv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View arg1,
													ContextMenu.ContextMenuInfo arg2) {
						// The menu selection is handled outside this listener, so the message the
						// menu concerns is left in a shared slot.
						Const.BASEMESSAGEENTITY = ImageOL.this.entity;
						menu.setHeaderIcon(android.R.drawable.btn_dialog);
						menu.setHeaderTitle("操作消息");
						// Incoming messages offer re-download only while the failure icon is
						// visible.
						if (outgoing)
							menu.add(Menu.FIRST, 4, 2, "重发");
						else if (!outgoing && imageView.getVisibility() == View.VISIBLE)
							menu.add(Menu.FIRST, 6, 6, "重新下载");
					}
				});//长按弹出菜单

			} catch (java.lang.OutOfMemoryError e1) {
				// If setting up the views runs out of memory, an empty message goes to the group
				// chat handler and the view is still returned, without the listeners that had not
				// yet been attached.
				GroupeChatActivity.handler.obtainMessage().sendToTarget();
				e1.printStackTrace();
			}
		return view;
	}

	/**
	 * Loads the image straight from the body address through the SmartImageView; siv, iv and
	 * entity are null until toContextView has run.
	 */
	public void changeIV()
	{
		UploadPhoto up=new UploadPhoto();

		Uri imageUri=Uri.fromFile(entity.getUpload());
		siv.setImageUrl(entity.body);
		// The image goes into the SmartImageView, so that is the view shown from now on.
		siv.setVisibility(View.VISIBLE);
		iv.setVisibility(View.GONE);
		siv.invalidate();

	}



	/**
	 * The audio downloader's helper is reused to fetch any URL into the cache file. It runs
	 * synchronously, so callers must keep it off the UI thread; the widgets are changed on the UI
	 * thread through siv.
	 */
	@Override
	public void downloadFile() {
		//下载文件
		final boolean downloadStatus= AudioMessageEntity.df.downloadAudio(body,getUpload());
		// Posting through siv moves the widget changes onto the UI thread. A false download result
		// shows the failure icon in place of the progress bar.
		siv.post(new Runnable() {
			@Override
			public void run() {
				if(downloadStatus)
				{
					cancelProgressBar();
					System.gc();
					UploadPhoto up=new UploadPhoto();
					// Decodes the downloaded cache file; if that yields null, setImageBitmap(null)
					// leaves siv empty and only the log line records it.
					Bitmap bmp=up.getSmallBitmap(getUpload().getAbsolutePath());
					Log.i("ImageMessageEntity",getUpload().getAbsolutePath());
					if(bmp==null)
					{
						Log.i("downloadFile","bmp=null");
					}
					siv.setImageBitmap(bmp);
					// This recycles only a bitmap that is already recycled, so the bitmap now shown in siv
					// is left alone.
					if(bmp!=null&&bmp.isRecycled())
						bmp.recycle();
				}else
				{
					showFailedImageView();
				}
			}
		});
	}



	@Override
	public void cancelProgressBar() {
		// isShown is also false while the bar or any ancestor is hidden or detached, and in that
		// case the bar is left as it is.
		if (pro != null && pro.isShown() == true) {
			pro.setVisibility(View.GONE);
		}
	}

	@Override
	public void showFailedImageView() {
		// Swaps the progress bar for the failure icon only while the bar is on screen; if the bar
		// is already hidden, a later failure changes nothing.
		if (pro != null && pro.isShown() == true && imageView != null) {
			pro.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE); // 显示重新发送
		}
	}

	@Override
	public void cancleFailedImageView() {
		// Undoes showFailedImageView before a retry; unlike it, this acts whatever is currently
		// shown.
		if (pro != null && imageView != null) {
			imageView.setVisibility(View.GONE); // 隐藏重新发送
			pro.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void reSendMessage(final Context context) {
		// 聊天界面在上层 且 image已经显示过imageview
		// 点击聊天界面的重发按钮
		// A visible failure icon means the bubble already exists, so the message is re-uploaded in
		// place. Otherwise, or with no bubble yet, a fresh bubble is built with a new timestamp
		// first. In both cases the group or private handler is chosen by whether the group chat
		// activity is on top.
		if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
			Log.i("imageView", "imageView.VISIBLE");
			if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {
				new Thread() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.obj = ImageOL.this;
						// The handler gets this message before the upload, then what 13 if the
						// upload status is not 200, or what 14 after the send with arg1 set to 1
						// on success and 0 on failure.
						msg.what = 15;
						GroupeChatActivity.handler.sendMessage(msg);
						// Any return value other than 200 counts as failure: the handler is told
						// and the entity goes into the group message store.
						int result = ChatUpLoadPhoto
								.uploadFile(
										getUpload(),
										"http://chat.example:8081/mdl/WebForm1.aspx",context);

						if (result != 200) {
							Message m = new Message();
							m.obj = entity;
							m.what = 13;
							GroupeChatActivity.handler.sendMessage(m);
							GroupeChatEntity.addMessage(entity);
						} else {
							org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
							ms.setThread("");
							// The retry keeps the bubble's original time as the subject, whereas
							// the fresh-bubble branch uses a new timestamp.
							ms.setSubject(getTime());
							// The body carries the "<image>" type head and an address ending in
							// the cache file's name.
							String body = GroupeChatActivity.chatUtil.addTypeHead(
									"<image>",
									"http://chat.example:8081/mdl/files/"
											+ getUpload().getName());

							ms.setBody(body);
							// The group chat object is built on first use from the shared
							// connection and room name; with no room, the thread ends without
							// sending a result message.
							if (TApplication.chat == null)
								TApplication.chat = new MultiUserChat(
										TApplication.conn, Const.roomName);
							if (TApplication.chat.getRoom() != null) {
								ms.setTo(TApplication.chat.getRoom());
								ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
							} else {
								return;
							}
							boolean sendResult = NetService.sendMessage(ms);
							Message m = new Message();
							m.obj = entity;
							m.what = 14;
							// A failed send also stores the entity, so it can be retried from the
							// store.
							if (sendResult) {
								m.arg1 = 1;

							} else {
								m.arg1 = 0;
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
						Message msg = new Message();
						msg.obj = ImageOL.this;
						msg.what = 15;
						PrivateChatActivity.handler.sendMessage(msg);
						int result = ChatUpLoadPhoto
								.uploadFile(
										getUpload(),
										"http://chat.example:8081/mdl/WebForm1.aspx",context);
						if (result != 200) {
							Message m = new Message();
							m.obj = entity;
							m.what = 13;
							PrivateChatActivity.handler.sendMessage(m);
							PrivateChatEntity.addMessage(entity);
						} else {

							// Same flow as the group branch, but addressed to
							// PrivateChatActivity.to from the user's own address as a chat-type
							// message, reporting through the private handler and store.
							org.jivesoftware.smack.packet.Message msg1 = new org.jivesoftware.smack.packet.Message();
							msg1.setThread("");
							msg1.setSubject(getTime());
							String body = GroupeChatActivity.chatUtil.addTypeHead(
									"<image>",
									"http://chat.example:8081/mdl/files/"
											+ getUpload().getName());

							msg1.setBody(body);
							msg1.setTo(PrivateChatActivity.to);
							msg1.setFrom(Const.userName + "@" + Const.SERVERNAME);
							msg1.setType(org.jivesoftware.smack.packet.Message.Type.chat);
							boolean sendResult = NetService
									.sendPrivateMessage(msg1);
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

		} else { // 聊天界面在上层 且 image没有显示过imageview
			if (GetTopActivity.isGroupChatOnTop(BaseActivity.getActivity())) {

				new Thread() {

					@Override
					public void run() {
						// A new timestamp in the pattern yyyy-MM-dd HH:mm:ss is set before toView
						// so the fresh bubble shows it, and the same string is reused as the
						// message subject.
						String recordTime = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						setTime(recordTime);
						// The view is built on this worker thread and handed to the handler as
						// what 9 before the upload starts.
						View view = toView(
								TApplication.getInstance(), true);
						Message message = new Message();
						message.what = 9;
						message.obj = view;
						GroupeChatActivity.handler.sendMessage(message);
						int result = ChatUpLoadPhoto
								.uploadFile(
										getUpload(),
										"http://chat.example:8081/mdl/WebForm1.aspx",context);
						if (result != 200) // 且上传失败
						{
							Message m = new Message();
							m.obj = entity;
							m.what = 13;
							GroupeChatActivity.handler.sendMessage(m);
							GroupeChatEntity.addMessage(entity);

						} else {
							org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
							ms.setThread("");
							ms.setSubject(recordTime);
							String body = GroupeChatActivity.chatUtil
									.addTypeHead(
											"<image>",
											"http://chat.example:8081/mdl/files/"
													+ getUpload().getName());

							ms.setBody(body);
							if (TApplication.chat == null)
								TApplication.chat = new MultiUserChat(
										TApplication.conn, Const.roomName);
							if (TApplication.chat.getRoom() != null) {
								ms.setTo(TApplication.chat.getRoom());
								ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
							} else {
								return;
							}
							boolean sendResult = NetService.sendMessage(ms);
							Message m = new Message();
							m.obj = entity;
							m.what = 14;
							if (sendResult) { //发送成功
								m.arg1 = 1; //发送成功
							} else {
								m.arg1 = 0;
								GroupeChatEntity.addMessage(entity);
							}
							GroupeChatActivity.handler.sendMessage(m);
						}
					}
				}.start();
			} else { // 如果私信界面在顶端
				new Thread() {

					@Override
					public void run() {
						String recordTime = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						setTime(recordTime);
						View view = toView(
								TApplication.getInstance(), true);
						Message message = new Message();
						message.what = 9;
						message.obj = view;
						PrivateChatActivity.handler.sendMessage(message);
						int result = ChatUpLoadPhoto
								.uploadFile(
										getUpload(),
										"http://chat.example:8081/mdl/WebForm1.aspx",context);

						if (result != 200) {
							Message m = new Message();
							m.obj = entity;
							m.what = 13;
							PrivateChatActivity.handler.sendMessage(m);
							PrivateChatEntity.addMessage(entity);

						} else {

							org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
							msg.setThread("");
							msg.setSubject(recordTime);
							String body = GroupeChatActivity.chatUtil
									.addTypeHead(
											"<image>",
											"http://chat.example:8081/mdl/files/"
													+ getUpload().getName());
							msg.setBody(body);
							msg.setTo(PrivateChatActivity.to);
							msg.setFrom(Const.userName + "@" + Const.SERVERNAME);
							msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
							boolean sendResult = NetService
									.sendPrivateMessage(msg);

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
