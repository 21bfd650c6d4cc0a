/*
 * Runs one private chat screen: it sends text, recorded voice and picked images to the peer over
 * Smack chat messages, and shows incoming messages that arrive as local broadcasts. Work that
 * touches the network runs on short-lived threads. Those threads post numbered messages to the
 * static handler, which appends bubble views to the static list and updates progress or failure
 * icons. Several static fields (to, ll, sv, handler, isExitPrivateChat) tie the screen to other
 * classes, so they always reflect the most recently created instance. A failed send is queued in
 * PrivateChatEntity and resent when a relogin-success broadcast arrives.
 */
package com.quanoro.Zxing.Demo.chatView;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.GoodsMessageActivity;
import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatUtil.ChatUpLoadPhoto;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatUtil.GetTopActivity;
import com.quanoro.Zxing.Demo.chatUtil.UploadPhoto;
import com.quanoro.Zxing.Demo.chatadapter.FaceAdapter;
import com.quanoro.Zxing.Demo.chatentity.AudioMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.BaseMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.ImageMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.PrivateChatEntity;
import com.quanoro.Zxing.Demo.chatentity.TextMessageEntity;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PrivateChatActivity extends BaseActivity {
/**
 * Request code that onActivityResult matches to recognise the gallery pick started by the picture
 * button.
 */
private static final int PHOTO_PICKED_WITH_DATA = 1002;
/**
 * Static so the static handler can append message views; setView rebinds it to the newest
 * instance's list.
 */
public static LinearLayout ll;
public static Button press_start_audio;
private static ScrollView sv;
private Button btnSend, btnBack, btnMore, btn_more1, btn_more2, audio_record,
		audio_toEdit;
private EditText etInput;
private boolean listen;
/**
 * Address every outgoing message is sent to. It is static, so opening another private chat
 * overwrites it for all instances.
 */
public static String to;
private String partner;// 本界面的私聊对象(新的私聊界面会改写to)
/**
 * Set by the first sendDropMessage call so each instance sends at most one end-of-chat message.
 */
private boolean dropped;
private Timer timer = new Timer(true);
public static String[] names = { "TO", "BODY", "messagetime", "time" };
String[] name = { "NAME", "PASSWORD" };
/**
 * Daemon timer that drives noReplyTask; it is cancelled either by the task itself or by the first
 * incoming message.
 */
private Timer noReplyTimer = new Timer(true);
/**
 * Count of incoming private messages. Only the step from zero matters: it cancels the no-reply
 * timer.
 */
int received = 0;

public static MediaPlayer mp = null;
private LinearLayout mLinearLayout;
/**
 * True while the screen is open. The back paths set it false, and noReplyTask, ACTION_TIMEOVER and
 * handler case 1 check it before acting.
 */
public static boolean isExitPrivateChat = true;
private GridView gridView1;
private ImageButton chat_bottombar_face;
private ImageButton chat_bottombar_picture;
private ImageButton chat_bottombar_record;
private ImageButton chat_bottombar_speak_receiver;
private PopupWindow popupWindow;
private View viewedit, viewaudio;
private LinearLayout chat_text;
private String state = Environment.getExternalStorageState();
private RecognizerDialog rd;
private AlertDialog dlg;
private TextView tv;
private ImageView imageview;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	rm.isopen = true;
	isExitPrivateChat = true;
	setContentView(R.layout.activity_private_chat);
	// partner keeps this instance's peer even after a later screen rewrites the static to, so the
	// drop message reaches the right user.
	to = partner = getIntent().getStringExtra("TO");
	boolean biaoji = getIntent().getBooleanExtra("biaoji", false);
	// The extra key is spelled "listent", so a caller must use that exact key to turn on the
	// no-reply timeout.
	listen = getIntent().getBooleanExtra("listent", false);
	PushAgent.getInstance(this).onAppStart();
	receiver = new PrivateChatBroadcast();
	IntentFilter filter = new IntentFilter();
	filter.addAction(Const.ACTION_PRIVATECHAT_MESSAGE);
	filter.addAction(Const.ACTION_RERELOGIN);
	filter.addAction(Const.ACTION_EXIT);
	filter.addAction(Const.ACTION_REQUEST);
	filter.addAction(Const.ACTION_TIMEOVER);
	// On API 33 and above a runtime receiver must declare whether it is exported; not exported
	// limits it to this app's own broadcasts.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	} else {
		registerReceiver(receiver, filter);
	}
	// setView must run before setListener, because the listeners are attached to the views that
	// setView looks up.
	setView();
	setListener();
	if (listen) {
		// Fires 13 seconds after opening. The task cancels the timer on its first run, so the
		// 13-second period never produces a second run.
		noReplyTimer.schedule(noReplyTask, 1000 * 13, 1000 * 13);
	}
	if (biaoji) {
		new Thread() {
			@Override
			public void run() {
				// The "<tochat>" prefix is the 8-character marker that the receiving side treats
				// as a control line and shows with a label.
				String text = "<tochat>我已进入房间，可以开始聊天了！";
				String tim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date());
				org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
				msg.setThread("");
				msg.setSubject(tim);
				msg.setBody(text);
				msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
				msg.setFrom(Const.userName + "@" + Const.SERVERNAME);
				msg.setTo(to);
				NetService.sendPrivateMessage(msg);
			}
		}.start();
	}
	// The recognizer is created once here and reconfigured by each showRecognizerDialog call.
	rd = new RecognizerDialog(this, "appid=YOUR_APP_ID");
	
}
@Override
protected void onStart() {
	super.onStart();
	// Builds the recording dialog that the press-to-talk handler shows and updates while the
	// button is held.
	View v = View.inflate(this, R.layout.dialog_audio, null);
	imageview = (ImageView) v.findViewById(R.id.image);
	// This reassigns tv from the title view set in setView to the dialog's label. From here on,
	// the tv.setText calls in the touch handler change the dialog text.
	tv = (TextView) v.findViewById(R.id.textview);
	// The image's background must be an AnimationDrawable, or this cast throws.
	AnimationDrawable ad = (AnimationDrawable) imageview.getBackground();
	ad.start();
	dlg = new AlertDialog.Builder(this).setView(v).create();
}
private void setView() {
	tv = (TextView) findViewById(R.id.tv_pchat_to);
	
	// An 11-character name is shown with four characters hidden. For example, "13812345678"
	// becomes "138" + "xxxx" + "5678".
	if (Const.MESSAGETO.length() == 11) {
		tv.setText(Const.MESSAGETO.subSequence(0, 3)+"xxxx"+Const.MESSAGETO.substring(7));
	}else{
		tv.setText(Const.MESSAGETO);
	}
	viewedit = View.inflate(this, R.layout.ready_edit, null);
	viewaudio = View.inflate(this, R.layout.ready_audio, null);
	btnBack = (Button) findViewById(R.id.btn_group_chat_back);
	btnMore = (Button) findViewById(R.id.more);
	// The more button in the title bar is hidden on this screen.
	btnMore.setVisibility(View.INVISIBLE);
	btnSend = (Button) viewedit.findViewById(R.id.btn_pchat_send);
	etInput = (EditText) viewedit.findViewById(R.id.et_pchat_input);
	sv = (ScrollView) findViewById(R.id.sc_private_chat);
	ll = (LinearLayout) findViewById(R.id.ll_private_chat);
	gridView1 = (GridView) findViewById(R.id.gv_select_more);
	gridView1.setAdapter(new FaceAdapter(this));
	mLinearLayout = (LinearLayout) findViewById(R.id.private_lin);
	chat_bottombar_face = (ImageButton) findViewById(R.id.private_face);
	chat_bottombar_picture = (ImageButton) findViewById(R.id.private_picture);
	chat_bottombar_record = (ImageButton) findViewById(R.id.private_record);
	chat_bottombar_speak_receiver = (ImageButton) findViewById(R.id.private_speak_receiver);

	// The "md" flag is shared with the group chat screen and defaults to true. It picks the icon
	// here, and the speaker button flips it.
	boolean i = GroupeChatActivity.preferences2.getBoolean("md", true);
	if (i) {
		chat_bottombar_speak_receiver
				.setImageResource(R.drawable.chat_bottombar_rec);
	} else {
		chat_bottombar_speak_receiver
				.setImageResource(R.drawable.chat_bottom_spk);
	}
	btn_more1 = (Button) viewedit.findViewById(R.id.btn_select_more1);
	btn_more2 = (Button) viewaudio.findViewById(R.id.btn_select_more2);
	audio_record = (Button) viewedit.findViewById(R.id.audio_record);
	chat_text = (LinearLayout) findViewById(R.id.chat_text);
	// The screen starts in text mode. The audio layout replaces viewedit only when the record
	// button is pressed.
	chat_text.addView(viewedit);

	audio_toEdit = (Button) viewaudio.findViewById(R.id.audio_toedit);
	press_start_audio = (Button) viewaudio
			.findViewById(R.id.press_start_audio);
}

@Override
public boolean onContextItemSelected(MenuItem item) {
	// Items 1 and 2 come from the input box's own menu and use the "text" key of the "content"
	// preferences as a private clipboard that survives restarts.
	SharedPreferences sp = getSharedPreferences("content", MODE_PRIVATE);
	switch (item.getItemId()) {
	case 1:// 复制
		String text = etInput.getText().toString();
		SharedPreferences.Editor etEditor = sp.edit();
		etEditor.putString("text", text);
		etEditor.commit();
		break;

	case 2:// 粘贴
		String t = sp.getString("text", "");
		etInput.setText(t);
		break;
	// Items 3 to 6 act on the message entity held in Const.BASEMESSAGEENTITY rather than on the
	// input box.
	case 3:// 复制
		Log.i("copy", "复制");
		Const.BASEMESSAGEENTITY.copy();
		break;

	case 4:// 重发
		Log.i("resend", "重发");
		Const.BASEMESSAGEENTITY.reSendMessage(getApplicationContext());
		break;

	case 5:// 转发
		Log.i("zhuanfa", "zhuanfa");
		Const.BASEMESSAGEENTITY.forward(getApplicationContext());
		break;
	case 6:// 下载
		Const.BASEMESSAGEENTITY.downloadFile();
		break;
	default:
		break;
	}

	// Every item id, including unknown ones, is reported as handled.
	return true;
}

private void setListener() {
	// Ids 1 and 2 added here are the ones onContextItemSelected handles as copy and paste.
	etInput.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(1, 1, 1, "复制");
			menu.add(1, 2, 2, "粘贴");
		}
	});
	// Tapping the input box closes the more panel and the face grid so the keyboard is not
	// covered.
	etInput.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mLinearLayout.getVisibility() == View.VISIBLE) {
				mLinearLayout.setVisibility(View.GONE);
			}
			if (gridView1.getVisibility() == View.VISIBLE) {
				gridView1.setVisibility(View.GONE);
			}
		}
	});
	// Switches back to text mode: the audio layout is swapped out for viewedit, open panels are
	// closed and the keyboard is hidden.
	audio_toEdit.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			chat_text.removeView(viewaudio);
			chat_text.addView(viewedit);
			if (mLinearLayout.getVisibility() == View.VISIBLE) {
				mLinearLayout.setVisibility(View.GONE);
			}
			if (gridView1.getVisibility() == View.VISIBLE) {
				gridView1.setVisibility(View.GONE);
			}
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(
					etInput.getWindowToken(),
					0);
		}
	});
	// Switches to press-to-talk mode. removeAllViews makes sure only viewaudio stays in the bottom
	// bar.
	audio_record.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			chat_text.removeAllViews();
			chat_text.addView(viewaudio);
			if (mLinearLayout.getVisibility() == View.VISIBLE) {
				mLinearLayout.setVisibility(View.GONE);
			}
			if (gridView1.getVisibility() == View.VISIBLE) {
				gridView1.setVisibility(View.GONE);
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					etInput.getWindowToken(),
					0);
		}
	});
	btnBack.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			finish();
			// Cleared after finish so that a pending no-reply task or time-over broadcast does not
			// redirect or finish again.
			isExitPrivateChat = false;
		}
	});
	btn_more1.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Three-way toggle. With both panels closed the more panel opens; otherwise whichever
			// panel is open is closed. The more panel is checked first.
			if (mLinearLayout.getVisibility() == View.GONE
					&& gridView1.getVisibility() == View.GONE) {
				mLinearLayout.setVisibility(View.VISIBLE);
			} else if (mLinearLayout.getVisibility() == View.VISIBLE) {
				mLinearLayout.setVisibility(View.GONE);
			} else if (gridView1.getVisibility() == View.VISIBLE) {
				gridView1.setVisibility(View.GONE);
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					etInput.getWindowToken(),
					0);
		}

	});
	btn_more2.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Same toggle as btn_more1 for the audio layout. It has no keyboard to hide in this
			// mode.
			if (mLinearLayout.getVisibility() == View.GONE
					&& gridView1.getVisibility() == View.GONE) {
				mLinearLayout.setVisibility(View.VISIBLE);
			} else if (mLinearLayout.getVisibility() == View.VISIBLE) {
				mLinearLayout.setVisibility(View.GONE);
			} else if (gridView1.getVisibility() == View.VISIBLE) {
				gridView1.setVisibility(View.GONE);
			}
		}

	});
	btnSend.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			GetTopActivity.getTopActivity(BaseActivity.getActivity());
			if (gridView1.isShown()) {
				gridView1.setVisibility(View.GONE);
			}
			final String text = etInput.getText().toString();
			
			// An empty input only shows a toast. getText().toString() does not return null, so the
			// empty-string test is the check that matters.
			if (text != null && !"".equals(text)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(
						etInput.getWindowToken(), 0);
				// The text is captured into the final local before the box is cleared, so the
				// worker thread still sends what was typed.
				etInput.setText("");

				new Thread() {
					@Override
					public void run() {
						String time = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						TextMessageEntity entity = new TextMessageEntity(text);
						entity.setTime(time);
						entity.setFrom(Const.userName);
						entity.setRecordTime("");
						// The bubble is built with true, the flag the receiver passes as outgoing,
						// so the view is created before the send result is known.
						View v = entity.toView(TApplication.getInstance(),
								true);
						Message msg = new Message();
						msg.obj = v;
						// Code 9 makes the handler append the bubble on the handler's thread; the
						// view is built here but never attached from this worker thread.
						msg.what = 9;
						handler.sendMessage(msg);

						org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
						ms.setThread("");
						ms.setSubject(time);
						// The body gets the text type header, which the receiver's parseXML path
						// uses to rebuild a TextMessageEntity.
						String bod = GroupeChatActivity.chatUtil.addTypeHead(Const.TYPE_TEXT, text);
						ms.setBody(bod);
						ms.setType(org.jivesoftware.smack.packet.Message.Type.chat);
						ms.setFrom(Const.userName + "@" + Const.SERVERNAME);
						ms.setTo(to);
						boolean sendResult = NetService
								.sendPrivateMessage(ms);
						Message m = new Message();
						m.obj = entity;
						m.what = 10;
						// arg1 carries the outcome to handler case 10: 1 clears the progress bar
						// and 0 shows the failed icon.
						if (sendResult) {
							m.arg1 = 1;
						} else {
							m.arg1 = 0;
							// Failed sends are queued so the relogin-success branch of the
							// receiver can resend them.
							PrivateChatEntity.addMessage(entity);
						}

						handler.sendMessage(m);
					}
				}.start();
			} else {
				Toast.makeText(PrivateChatActivity.this, "请输入消息",
						Toast.LENGTH_SHORT).show();
			}
		}
	});

	// Opening the face grid forces text mode and closes the more panel, so only one panel shows at
	// a time.
	chat_bottombar_face.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			chat_text.removeAllViews();
			chat_text.addView(viewedit);
			mLinearLayout.setVisibility(View.GONE);

			gridView1.setVisibility(View.VISIBLE);
		}
	});

	chat_bottombar_picture.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(mIntent, PHOTO_PICKED_WITH_DATA);
		}
	});

	chat_bottombar_record.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			showRecognizerDialog();
		}
	});

	chat_bottombar_speak_receiver
			.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Flips the shared "md" flag and commits it right away, so the group screen
					// reads the same choice.
					boolean i = GroupeChatActivity.preferences2.getBoolean("md", true);
					if (!i) {
						SharedPreferences.Editor editor = GroupeChatActivity.preferences2.edit();
						editor.putBoolean("md", true);
						editor.commit();
						chat_bottombar_speak_receiver
								.setImageResource(R.drawable.chat_bottombar_rec);
					} else {
						SharedPreferences.Editor editor = GroupeChatActivity.preferences2.edit();
						editor.putBoolean("md", false);
						editor.commit();
						chat_bottombar_speak_receiver
								.setImageResource(R.drawable.chat_bottom_spk);
					}
				}
			});
	gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String text = etInput.getText().toString();
			// The face name at the tapped grid position is appended to the end of the current
			// text. The cursor then moves to the end so typing continues after it.
			text += FaceAdapter.faceName[position];
			Log.i("textInput", text + "");
			etInput.setText(text);
			etInput.setSelection(text.length());
		}

	});
	press_start_audio.setOnTouchListener(new View.OnTouchListener() {
		// These fields live in the anonymous listener, so values from ACTION_DOWN are still there
		// on the later MOVE and UP events.
		private float y1;
		private long timeDown;
		private long time2;
		private MediaRecorder rec;
		private File file;

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			try {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					press_start_audio.setText("松开     停止");

					// The finger's starting height. MOVE and UP compare against it to detect an
					// upward cancel swipe.
					y1 = event.getY();
					dlg.show();

					// 录音
					Calendar c = Calendar.getInstance();
					timeDown = c.getTimeInMillis();
					file = TApplication.prepareCacheFile();
					Log.i("fileabsolutepathaudio", file.getAbsolutePath());

					// MediaRecorder requires this order: source, format, encoder and output file,
					// then prepare, then start. Any other order throws IllegalStateException,
					// which the catch blocks below handle.
					rec = new MediaRecorder();
					// 设置录音的声音来源
					rec.setAudioSource(MediaRecorder.AudioSource.MIC);
					// 设置录音保存的文件格式
					rec.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					// 设置录音的编码
					rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

					// 设置录音文件保存的路径
					rec.setOutputFile(file.getAbsolutePath());

					rec.prepare();
					/* 开始 */
					rec.start();

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// A swipe of 50 pixels or more switches the hint to release-to-cancel; a
					// smaller one shows the slide-up-to-cancel hint.
					if (Math.abs(y1 - event.getY()) >= 50) {
						if (dlg.isShowing()) {
							tv.setText("松开取消发送");
							dlg.show();
						}

					} else {
						tv.setText("上移取消");
						dlg.show();
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// The button stays disabled until this release is handled, so a new press
					// cannot start a second recorder first.
					press_start_audio.setEnabled(false);
					dlg.dismiss();

					press_start_audio.setText("按住    说话");
					Calendar c = Calendar.getInstance();
					time2 = c.getTimeInMillis();
					// Recording is stopped before the outcome is chosen, so every release path
					// below works with a finished file.
					rec.stop();
					rec.release();
					rec = null;
					// A move of more than 50 pixels or a cancelled gesture throws the recording
					// away and deletes its file.
					if (Math.abs(y1 - event.getY()) > 50 || event.getAction() == MotionEvent.ACTION_CANCEL) {
						dlg.dismiss();

						if (file != null) {
							file.delete();
						}
						press_start_audio.setEnabled(true);
					} else if (time2 - timeDown < 1500) {
						dlg.dismiss();
						Toast.makeText(PrivateChatActivity.this, "录音时间太短",
								Toast.LENGTH_SHORT).show();
						if (file != null) {
							file.delete();
						}
						press_start_audio.setEnabled(true);
					} else {
						// 上传线程用本次录音的文件和时长，下一次按下会改写这些字段
						final File file = this.file;
						final long time2 = this.time2, timeDown = this.timeDown;
						new Thread() {
							@Override
							public void run() {

								String time = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss")
										.format(new Date());
								AudioMessageEntity entity = new AudioMessageEntity();
								entity.setTime(time);
								entity.setFrom(Const.userName);
								// Duration uses integer seconds: 3700 ms gives "3''" and 1500 ms
								// gives "1''".
								entity.setRecordTime(String
										.valueOf((time2 - timeDown) / 1000)
										+ "''");
								entity.setFileName(file.getAbsolutePath());
								entity.setUpload(file);
								View v = entity.toView(
										TApplication.getInstance(), true);
								Message message = new Message();
								message.what = 9;
								message.obj = v;
								handler.sendMessage(message);
								// Only an HTTP status of 200 leads to the chat message. Any other
								// status shows the code 17 network toast, and no message is sent.
								int state = ChatUpLoadPhoto.uploadFile(file,
										"http://chat-server.example:8081/mdl/WebForm1.aspx",
										PrivateChatActivity.this);
								if (state != 200) {
									Message m = new Message();
									m.what = 17;
									handler.sendMessage(m);
								} else {
									org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
									// The duration travels in the thread field, which the receiver
									// reads back as recordTime.
									msg.setThread(String
											.valueOf((time2 - timeDown) / 1000)
											+ "''");

									msg.setSubject(time);
									String uri = GroupeChatActivity.chatUtil.addTypeHead(
											Const.TYPE_AUDIO,
											"http://chat-server.example:8081/mdl/files/" + file.getName());
									msg.setBody(uri);
									msg.setTo(to);
									msg.setFrom(Const.userName + "@"
											+ Const.SERVERNAME);
									msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);

									boolean sendResult = NetService
											.sendPrivateMessage(msg);
									Message m = new Message();
									m.obj = entity;
									// Code 12 resolves the audio bubble the same way as code 10
									// does for text.
									m.what = 12;

									if (sendResult) {
										m.arg1 = 1;
									} else {
										m.arg1 = 0;
										PrivateChatEntity.addMessage(entity);
									}
									handler.sendMessage(m);
								}
							}
						}.start();
						press_start_audio.setEnabled(true);
					}
				}
			} catch (IllegalStateException e) {
				press_start_audio.setEnabled(false);
				dlg.dismiss();
				e.printStackTrace();
				if (rec != null) {
					try {
						// stop throws IllegalStateException if recording never started, so it is
						// wrapped to still reach reset and release.
						rec.stop();
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					}
					rec.reset();
					rec.release();
					rec = null;
				}
				press_start_audio.setEnabled(true);
			} catch (IOException e) {
				press_start_audio.setEnabled(false);
				dlg.dismiss();
				e.printStackTrace();
				if (rec != null) {
					try {
						rec.stop();
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					}
					rec.reset();
					rec.release();
					rec = null;
				}
				press_start_audio.setEnabled(true);
			} catch (Exception e) {
				press_start_audio.setEnabled(false);
				dlg.dismiss();
				e.printStackTrace();
				if (rec != null) {
					try {
						rec.stop();
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					}
					rec.reset();
					rec.release();
					rec = null;
				}
				press_start_audio.setEnabled(true);
				Toast.makeText(TApplication.getInstance(), "语音设备故障，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});

}

private void showRecognizerDialog() {

	rd.setEngine("sms", null, null);
	rd.setSampleRate(SpeechConfig.RATE.rate16k);
	// A new builder on each call means results from an earlier dialog are not repeated.
	final StringBuilder sb = new StringBuilder();

	rd.setListener(new RecognizerDialogListener() {
		@Override
		public void onResults(ArrayList<RecognizerResult> result,
				boolean isLast) {

			// Recognition results switch the bottom bar back to text mode so the inserted text is
			// visible.
			chat_text.removeAllViews();
			chat_text.addView(viewedit);
			for (RecognizerResult recognizerResult : result) {

				// Partial results are collected across onResults calls and written to the input
				// box only once, in onEnd.
				sb.append(recognizerResult.text);
			}

		}

		@Override
		public void onEnd(SpeechError error) {

			// The recognized text is appended to what is already typed rather than replacing it.
			etInput.append(sb.toString());
		}
	});
	rd.show();
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	// A cancelled pick returns a result other than RESULT_OK and is ignored.
	if (resultCode == RESULT_OK) {
		// The connectivity check comes first. Without a network, code 17 shows a toast and the
		// picked image is not copied or uploaded.
		if (isNetworkConnected(this)) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:
				new Thread() {
					@Override
					public void run() {
						
						// Resolving the path queries the media store, which is one reason this
						// runs off the UI thread.
						String path = getPath(data);
						Log.i("path", path + "");
						File file = TApplication.prepareCacheImageFile();
						Log.i("file.path", file.getAbsolutePath());
						UploadPhoto ul = new UploadPhoto();
						// The upload sends a copy in the app's cache, not the gallery original;
						// the entity and server name refer to that copy.
						ul.copyPhoto(path, file);
						String time = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						ImageMessageEntity entity = new ImageMessageEntity();
						entity.setTime(time);
						entity.setFrom(Const.userName);
						entity.setRecordTime("");
						entity.setFileName(file.getAbsolutePath());
						entity.setUpload(file);
						View v = entity.toView(TApplication.getInstance(),
								true);
						Message message = new Message();
						message.what = 9;
						message.obj = v;
						handler.sendMessage(message);
						int state = ChatUpLoadPhoto.uploadFile(file,
								"http://chat-server.example:8081/mdl/WebForm1.aspx",
								PrivateChatActivity.this);
						if (state != 200) {
							Message m = new Message();
							m.what = 17;
							handler.sendMessage(m);
						} else {
							org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
							msg.setThread("");

							msg.setSubject(time);
							String uri = GroupeChatActivity.chatUtil.addTypeHead(Const.TYPE_IMAGE,
									"http://chat-server.example:8081/mdl/files/" + file.getName());
							msg.setBody(uri);

							msg.setTo(to);
							msg.setFrom(Const.userName + "@"
									+ Const.SERVERNAME);
							msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
							boolean sendResult = NetService
									.sendPrivateMessage(msg);
							Message m = new Message();
							m.obj = entity;
							// Code 14 reuses the same success and failure handling as text and
							// audio, through the base entity type.
							m.what = 14;
							if (sendResult) {
								m.arg1 = 1;
							} else {
								m.arg1 = 0;
								PrivateChatEntity.addMessage(entity);
							}

							handler.sendMessage(m);
						}
					}
				}.start();
				break;
			}
		} else {
			Message m = new Message();
			m.what = 17;
			handler.sendMessage(m);
		}
	}
}

private String getPath(Intent data) {
	String path = "";
	// Looks up the file path stored in the media store's DATA column for the picked content URI.
	Uri uri = data.getData();
	String[] pojo = { MediaStore.Images.Media.DATA };
	Cursor cursor = managedQuery(uri, pojo, null, null, null);
	// A null cursor leaves the empty string as the result.
	if (cursor != null) {
		int colunm_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Only the first row is read; a single picked URI is expected to match one row.
		cursor.moveToFirst();
		path = cursor.getString(colunm_index);
	}
	return path;
}

private String maskPhoneNumber(String text) {
	char c = text.charAt(11);
	if (c < '0' || c > '9') {
		text = text.substring(0, 3) + "xxxx" + text.substring(7);
	}
	return text;
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back closes the innermost open layer first: the face grid, then the popup or more panel. It
	// leaves the screen only when nothing is open.
	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		if (gridView1.getVisibility() == View.VISIBLE) {
			gridView1.setVisibility(View.GONE);
		} else if (mLinearLayout.getVisibility() == View.VISIBLE) {
			if (popupWindow != null && popupWindow.isShowing()) {

				popupWindow.dismiss();

			} else {
				mLinearLayout.setVisibility(View.GONE);
			}
		} else {
			finish();
			PrivateChatActivity.isExitPrivateChat = false;
		}
		return true;
	}
	return super.onKeyDown(keyCode, event);
}

private void sendDropMessage() {
	// ACTION_REQUEST and onDestroy both call this; the flag keeps the second call from sending
	// again.
	if (dropped) {
		return;
	}
	dropped = true;
	new Thread() {
		@Override
		public void run() {
			// The "<unchat>" prefix makes the peer's receiver show the text and post code 3, its
			// chat-ended toast.
			String text = "<unchat>客户已结束会话";
			org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
			ms.setThread("");
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date());
			ms.setSubject(time);
			ms.setBody(text);
			ms.setType(org.jivesoftware.smack.packet.Message.Type.chat);
			ms.setFrom(Const.userName + "@" + Const.SERVERNAME);
			ms.setTo(partner);
			NetService.sendPrivateMessage(ms);
		}
	}.start();
}

/**
 * Inner receiver that acts on the five actions registered in onCreate. Message parsing runs on a
 * new thread each time because it may download attachments.
 */
class PrivateChatBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (Const.ACTION_PRIVATECHAT_MESSAGE.equals(intent.getAction())) {

				new Thread() {
					@Override
					public void run() {
						// In listen mode the first reply shows the peer answered, so the no-reply
						// timeout is cancelled.
						if (listen) {
							if (received == 0) {
								noReplyTimer.cancel();
							}
						}
						received++;

						String from = intent.getStringExtra("from");
						// Keeps only the user part before "@". For example, "bob@host/res" becomes
						// "bob"; the sender value must contain "@".
						from = from.substring(0, from.indexOf("@"));
						String body = intent.getStringExtra("body");
						String time = intent.getStringExtra("subject");
						String recordTime = intent.getStringExtra("thread");
						// A message whose sender is this user is drawn as outgoing.
						boolean outgoing = from.equals(Const.userName);
						// Control text needs more than the 8-character prefix. A body of exactly
						// "<unchat>" is handed to parseXML instead.
						if (body.length() > 8) {
							if ("<unchat>".equals(body.substring(0, 8))
									|| "<tochat>".equals(body.substring(0, 8))) {
								TextMessageEntity entity = new TextMessageEntity(
										body.substring(8));
								entity.setLable(body.substring(0, 8));
								entity.setFrom(from);
								entity.setTime(time);
								entity.setRecordTime(recordTime);
								View view = entity.toView(
										PrivateChatActivity.this, outgoing);
								Message msg = new Message();
								msg.obj = view;
								msg.what = 2;
								handler.sendMessage(msg);
								// A "<unchat>" body also posts code 3 to announce that the peer
								// ended the chat.
								if ("<unchat>".equals(body.substring(0, 8))) {
									Message msg1 = new Message();
									msg1.what = 3;
									handler.sendMessage(msg1);
								}
							} else {
								// Other bodies are typed messages. parseXML may return null, and
								// then nothing is shown.
								BaseMessageEntity item = BaseMessageEntity
										.parseXML(body, from, time, recordTime);
								if (item != null) {
									View view = item
											.toView(PrivateChatActivity.this,
													outgoing);
									Message msg = new Message();
									msg.obj = view;
									msg.what = 2;
									handler.sendMessage(msg);
								}

								// For audio and images, the download result picks code 4/6 to
								// clear the progress bar or code 5/7 to show the failed icon.
								if (item instanceof AudioMessageEntity) {
									boolean res = item.isDownloadResult();
									if (res) {
										Message msg = new Message();
										msg.what = 4;
										msg.obj = item;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = 5;
										msg.obj = item;
										handler.sendMessage(msg);
									}
								} else if (item instanceof ImageMessageEntity) {

									boolean res = item.isDownloadResult();
									if (res) {
										Log.i("ImageMessageEntity", "res=true");
										Message msg = new Message();
										msg.what = 6;
										msg.obj = item;
										handler.sendMessage(msg);
									} else {
										Log.i("ImageMessageEntity", "res=false");
										Message msg = new Message();
										msg.what = 7;
										msg.obj = item;
										handler.sendMessage(msg);
									}
								}
							}
						} else {
							// Short bodies cannot carry a control prefix, so they always go
							// through parseXML with the same media handling as above.
							BaseMessageEntity item = BaseMessageEntity
									.parseXML(body, from, time, recordTime);
							if (item != null) {
								View view = item.toView(PrivateChatActivity.this, outgoing);
								Message msg = new Message();
								msg.obj = view;
								msg.what = 2;
								handler.sendMessage(msg);
							}

							if (item instanceof AudioMessageEntity) {
								boolean res = item.isDownloadResult();
								if (res) {
									Message msg = new Message();
									msg.what = 4;
									msg.obj = item;
									handler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = 5;
									msg.obj = item;
									handler.sendMessage(msg);
								}
							} else if (item instanceof ImageMessageEntity) {

								boolean res = item.isDownloadResult();
								if (res) {
									Log.i("ImageMessageEntity", "res=true");
									Message msg = new Message();
									msg.what = 6;
									msg.obj = item;
									handler.sendMessage(msg);
								} else {
									Log.i("ImageMessageEntity", "res=false");
									Message msg = new Message();
									msg.what = 7;
									msg.obj = item;
									handler.sendMessage(msg);
								}
							}
						}
					}
				}.start();
			} else if (Const.ACTION_RERELOGIN
					.equals(intent.getAction())) {
				Log.i("rereloginresult", intent.getBooleanExtra(
						Const.KEY_IS_SUCCESS, false) + "");
				if (intent.getBooleanExtra(Const.KEY_IS_SUCCESS, false)) {
					// After a successful relogin, rm's setup calls run again before queued
					// messages are resent.
					rm.setupInterceptor();
					rm.setupListener();
					if (PrivateChatEntity.vector != null) {
						if (PrivateChatEntity.vector.size() > 0) {
							ArrayList<BaseMessageEntity> list = new ArrayList<BaseMessageEntity>();
							for (BaseMessageEntity entity : PrivateChatEntity.vector) {
								entity.reSendMessage(getApplicationContext());
								list.add(entity);
							}
							// Resent entities are collected first and removed after the loop, so
							// the loop never removes from the collection it is iterating.
							PrivateChatEntity.vector.removeAll(list);
						}
					}
				} else {
					// A failed relogin drops the connection if it is still open.
					if (TApplication.conn.isConnected()) {
						TApplication.conn.disconnect();
					}
				}

			} else if (Const.ACTION_EXIT.equals(intent
					.getAction())) {
				// The exit broadcast returns to the group chat for GroupeChatActivity.fullTo.
				finish();
				Intent it = new Intent(PrivateChatActivity.this,
						GroupeChatActivity.class);
				it.putExtra("to", GroupeChatActivity.fullTo);
				startActivity(it);
			} else if (Const.ACTION_REQUEST.equals(intent.getAction())) {
				// A new private chat request ends this chat with a drop message to the old
				// partner, then opens a fresh screen for the requested user.
				sendDropMessage();
				String user = intent.getStringExtra("to");
				finish();
				Intent in = new Intent(TApplication.getInstance(),
						PrivateChatActivity.class);
				// Set before the start so the new screen's setView shows the new user's name.
				Const.MESSAGETO = user;
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				in.putExtra("TO", user + "@" + Const.SERVERNAME);
				// biaoji makes the new screen announce itself with a "<tochat>" message.
				in.putExtra("biaoji", true);
				TApplication.getInstance().startActivity(in);
			} else if (Const.ACTION_TIMEOVER.equals(intent
					.getAction())) {
				Toast.makeText(TApplication.getInstance(), "对方拒绝了你的私聊请求",
						Toast.LENGTH_SHORT).show();
				// Finishes only if the user has not already left through back.
				if (isExitPrivateChat) {
					finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

private PrivateChatBroadcast receiver;
/**
 * Runs once when no reply arrives within 13 seconds: it posts handler code 1 for the busy toast
 * and returns to group chat if the screen is still open.
 */
private TimerTask noReplyTask = new TimerTask() {
	@Override
	public void run() {
		noReplyTimer.cancel();
		handler.obtainMessage(1).sendToTarget();

		if (isExitPrivateChat) {
			Intent intent = new Intent(TApplication.getInstance(),
					GroupeChatActivity.class);
			intent.putExtra("to", GroupeChatActivity.fullTo);
			startActivity(intent);
			finish();
		}
	}
};

/**
 * Static handler that every worker thread in this file posts to. It appends views to ll, scrolls
 * sv and updates entity icons for the latest screen instance.
 */
public static Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Code 1 picks its toast from GoodsMessageActivity.ccOrss; the other toast shows only
		// while the screen is open.
		case 1:
			if (GoodsMessageActivity.ccOrss == "group") {
				Toast.makeText(TApplication.getInstance(), "对方拒绝了你的私聊请求",
						Toast.LENGTH_SHORT).show();
			} else {
				if (isExitPrivateChat) {
					Toast.makeText(TApplication.getInstance(), "客服代表忙！",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// Code 2 appends an incoming message view and scrolls to it.
		case 2:
			View view = (View) msg.obj;
			ll.addView(view);
			PrivateChatActivity.slipMessage();
			break;
		case 3:
			if (GoodsMessageActivity.ccOrss == "group") {
				Toast.makeText(TApplication.getInstance(), "三秒后自动退出私聊",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(TApplication.getInstance(), "已断开客服会话！",
						Toast.LENGTH_SHORT).show();
			}
			break;
		// Codes 4 to 7 report attachment downloads: an even code clears the progress bar and an
		// odd code shows the failed icon.
		case 4: {
			AudioMessageEntity entity = (AudioMessageEntity) msg.obj;
			entity.cancelProgressBar();
		}
			break;
		case 5: {
			AudioMessageEntity entity2 = (AudioMessageEntity) msg.obj;
			entity2.showFailedImageView();

		}
			break;
		case 6: {
			ImageMessageEntity entity = (ImageMessageEntity) msg.obj;
			entity.cancelProgressBar();
		}
			break;
		case 7: {
			ImageMessageEntity entity1 = (ImageMessageEntity) msg.obj;
			entity1.showFailedImageView();

		}
			break;
		// Code 9 appends an outgoing bubble. The null check on ll skips the append if no screen
		// has set it.
		case 9: {

			View v = (View) msg.obj;
			if (ll != null) {
				ll.addView(v);
				PrivateChatActivity.slipMessage();
			}

		}
			break;
		// Codes 10, 12 and 14 share one rule: arg1 of 1 clears the progress bar, 0 shows the
		// failed icon.
		case 10: {
			TextMessageEntity ent = (TextMessageEntity) msg.obj;
			if (msg.arg1 == 1) {
				ent.cancelProgressBar();
			} else if (msg.arg1 == 0) {
				ent.showFailedImageView();
			}

		}
			break;
		// Codes 11, 13 and 15 take a finished entity and only show or clear its failed icon.
		case 11: {
			AudioMessageEntity ent1 = (AudioMessageEntity) msg.obj;
			ent1.showFailedImageView();
		}
			break;
		case 12: {
			AudioMessageEntity ent2 = (AudioMessageEntity) msg.obj;
			if (msg.arg1 == 1) {
				ent2.cancelProgressBar();
			} else if (msg.arg1 == 0) {
				ent2.showFailedImageView();
			}

		}
			break;
		case 13: {

			BaseMessageEntity ent3 = (BaseMessageEntity) msg.obj;
			ent3.showFailedImageView();

		}
			break;
		case 14: {
			BaseMessageEntity ent4 = (BaseMessageEntity) msg.obj;
			if (msg.arg1 == 1) {
				ent4.cancelProgressBar();
			} else if (msg.arg1 == 0) {
				ent4.showFailedImageView();
			}
		}
			break;
		case 15: {

			BaseMessageEntity ent5 = (BaseMessageEntity) msg.obj;
			ent5.cancleFailedImageView();
		}
			break;
		// 没有网络
		case 17:
			Toast.makeText(TApplication.getInstance(), "网络未连接",
					Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
};

/**
 * The 500 ms delay gives a newly added view time to be laid out, so the scroll reaches the real
 * bottom.
 */
public static void slipMessage() {

	sv.postDelayed(new Runnable() {
		public void run() {
			sv.fullScroll(ScrollView.FOCUS_DOWN);
		}

	}, 500);

}

@Override
protected void onDestroy() {
	// Releases both static players so audio does not keep playing after the screen closes.
	super.onDestroy();
	if (mp != null) {
		mp.stop();
		mp.release();
		mp = null;
	}

	if (GroupeChatActivity.mp != null) {
		GroupeChatActivity.mp.stop();
		GroupeChatActivity.mp.release();
		GroupeChatActivity.mp = null;
	}
	// Ends the chat for partner, unless ACTION_REQUEST already sent the drop message.
	sendDropMessage();
	timer.cancel();
	// Matches the registration in onCreate; each instance unregisters its own receiver.
	unregisterReceiver(receiver);

}

@Override
protected void onResume() {
	super.onResume();
	// Paired with onPause for the analytics agent's session tracking.
	MobclickAgent.onResume(this);
}

@Override
protected void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
}

/** 判断网络是否连接 */
public boolean isNetworkConnected(Context context) {
	// A null context, no active network or an unavailable network all return false.
	if (context != null) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}
	}
	return false;
}

}
