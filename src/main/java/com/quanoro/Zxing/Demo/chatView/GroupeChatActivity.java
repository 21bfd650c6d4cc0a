/*
 * Runs a product chat screen that works in one of two modes, picked by
 * GoodsMessageActivity.ccOrss. In group mode it shows the room, replays queued offline messages
 * and sends text, face codes, voice clips, camera shots and gallery pictures to the shared
 * MultiUserChat. Otherwise it shows a grid of service agents; tapping one posts a request into the
 * room and opens PrivateChatActivity. Worker threads build message entities and their views, then
 * post them to the static handler by a numeric what code, because only the main thread may touch
 * ll, sv and the bubbles. Sends that fail are queued in GroupeChatEntity, and GroupeChatBroadcast
 * resends them once a rejoin succeeds.
 */
package com.quanoro.Zxing.Demo.chatView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig.RATE;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.GoodsMessageActivity;
import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatUtil.ChatUpLoadPhoto;
import com.quanoro.Zxing.Demo.chatUtil.ChatUtil;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatUtil.DeleteFileUtil;
import com.quanoro.Zxing.Demo.chatUtil.UploadPhoto;
import com.quanoro.Zxing.Demo.chatadapter.FaceAdapter;
import com.quanoro.Zxing.Demo.chatadapter.SelectCCAdapter;
import com.quanoro.Zxing.Demo.chatentity.AudioMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.BaseMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.GroupeChatEntity;
import com.quanoro.Zxing.Demo.chatentity.ImageMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.ImageOL;
import com.quanoro.Zxing.Demo.chatentity.TextMessageEntity;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.function.Statisticaluseractive;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GoodsGZ;
import com.quanoro.Zxing.Demo.general.GsonToHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

//群聊
public class GroupeChatActivity extends Activity {
	/**
	 * Hold-to-talk button inside viewaudio; its touch listener records, uploads and sends the
	 * voice clip.
	 */
	public static Button press_start_audio;
	/**
	 * Static so the static handler can change the follow icon when the follow response arrives as
	 * what 1.
	 */
	private static Button btnMore;
	private Button btnBack, btnSend, audio_toEdit, audio_record, btn_more1, btn_more2;
	/**
	 * Static so slipMessage and handler case 30 can scroll it; it is set in setView, so only group
	 * mode assigns it.
	 */
	private static ScrollView sv;
	/**
	 * Column that receives every message bubble; it stays null until setView runs.
	 */
	public static LinearLayout ll;
	private EditText etInput;
	private LinearLayout menu_back_text, send_layout, chat_text;
	private RelativeLayout ll_pchat;
	private View viewaudio, viewedit;
	private LinearLayout mLinearLayout;
	GridView mGridView;
	private GridView gridView1;
	private ImageView imageview;
	private ImageButton chat_bottombar_face, chat_bottombar_picture, chat_bottombar_record, chat_bottombar_photo, chat_bottombar_speak_receiver;
	private AlertDialog dlg;
	public static String[] names = { "TO", "BODY", "messagetime", "time" };
	/**
	 * Key array passed with fullTo to startNetService when the room is rejoined after a relogin.
	 */
	public static String[] nam = { "NAME" };
	String[] name = { "NAME", "PASSWORD" };
	private SharedPreferences sharedPreferences;
	private SharedPreferences preferences;
	/**
	 * Shared player for voice playback; a new hold-to-talk press stops and releases it, and so
	 * does onStop.
	 */
	public static MediaPlayer mp = null;
	private Chuanshu chuanshu = new Chuanshu();
	Gson gson = new Gson();
	Connect connect = new Connect();
	/**
	 * serverIp is read from the "serverIp" preferences in onCreate and again in each onResume;
	 * serverResponse keeps the last raw reply from connect.sendRequest.
	 */
	private String serverIp = "", serverResponse;
	private String port = "8004";
	private RecognizerDialog rd;
	private TextView tv;
	/**
	 * Process-wide "mode" preferences; the boolean "md" defaults to true and picks which icon the
	 * speaker/receiver toggle shows.
	 */
	public static SharedPreferences preferences2 = TApplication.getInstance().getSharedPreferences("mode", Context.MODE_PRIVATE);
	GoodsGZ goodsgz = new GoodsGZ();
	GsonToHelper gsonhelper = new GsonToHelper();
	int agentCount = 0;
	/**
	 * Shared helper that prefixes a type head to each outgoing body (text, audio or image).
	 */
	public static ChatUtil chatUtil = new ChatUtil();
	private String account;
	private ProgressDialog mProgressDialog;
	private PopupWindow popupWindow;
	Handler progressHandler;
	/**
	 * Room address from the "to" extra; ACTION_RELOGIN uses it to rejoin the room.
	 */
	public static String fullTo;

	// ===================================返回主线程更新数据
	@SuppressLint("HandlerLeak")
	public static Handler handler = new Handler() {

		// 重写消息处理函数
		public void handleMessage(Message msg) {
			// Main-thread dispatcher for worker threads: 3 and 9 add a bubble view, 10, 12 and 14
			// give send results (arg1 1 means sent, 0 means failed), 4 to 7 and 19 to 22 give
			// download results, 17 reports a network problem and 30 scrolls to the bottom.
			switch (msg.what) {
			case 1:
				String mes = (String) msg.obj;
				try {
					JSONObject ogj = new JSONObject(mes);
					// The follow reply is JSON whose "Mess" field is a code: "81" means the follow
					// was stored, "82" means it was already followed, and any other value means
					// the follow failed.
					String code = ogj.getString("Mess");
					if ("81".equals(code)) {
						Toast.makeText(TApplication.getInstance(), "关注成功", Toast.LENGTH_SHORT).show();
						// The icon shows the followed state for both "81" and "82", and the plain
						// state on failure.
						btnMore.setBackgroundResource(R.drawable.mdl_attentioned);
					} else if ("82".equals(code)) {
						Toast.makeText(TApplication.getInstance(), "该商品已关注", Toast.LENGTH_SHORT).show();
						btnMore.setBackgroundResource(R.drawable.mdl_attentioned);
					} else {
						Toast.makeText(TApplication.getInstance(), "关注失败", Toast.LENGTH_SHORT).show();
						btnMore.setBackgroundResource(R.drawable.mdl_attention);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 2:
				// The failed marker is shown on the image bubble passed in obj.
				Toast.makeText(TApplication.getInstance(), "上传文件失败", Toast.LENGTH_SHORT).show();
				ImageMessageEntity en = (ImageMessageEntity) msg.obj;
				en.showFailedImageView();
				break;
			case 3:
				// 判断是否是群聊
				if (GoodsMessageActivity.ccOrss == "group") {
					// Incoming and replayed bubbles are added only in group mode, because ll
					// exists only in that layout.
					View views = (View) msg.obj;
					ll.addView(views);
					// Scrolls after a delay so the new child has been laid out first.
					slipMessage();
				}
				break;
			case 4:
				AudioMessageEntity en4 = (AudioMessageEntity) msg.obj;
				en4.cancelProgressBar();
				break;
			case 5:
				AudioMessageEntity en5 = (AudioMessageEntity) msg.obj;
				en5.showFailedImageView();
				break;
			case 6:
				ImageMessageEntity en6 = (ImageMessageEntity) msg.obj;
				en6.cancelProgressBar();
				break;
			case 7:
				ImageMessageEntity en7 = (ImageMessageEntity) msg.obj;
				en7.showFailedImageView();
				break;
			case 8:
				Toast.makeText(TApplication.getInstance(), "图片过大", Toast.LENGTH_SHORT).show();
				break;
			case 9:
				View v = (View) msg.obj;
				// Local bubbles from the send paths are dropped while ll is still null.
				if (ll != null) {
					ll.addView(v);
					slipMessage();
				}
				break;
			case 10:
				TextMessageEntity ent = (TextMessageEntity) msg.obj;
				// Text send result: arg1 1 clears the progress spinner, 0 shows the failed marker;
				// any other value leaves the bubble unchanged.
				if (msg.arg1 == 1) {
					ent.cancelProgressBar();
				} else if (msg.arg1 == 0) {
					ent.showFailedImageView();
				}
				break;
			case 11:
				AudioMessageEntity ent11 = (AudioMessageEntity) msg.obj;
				ent11.showFailedImageView();
				break;
			case 12:
				AudioMessageEntity ent12 = (AudioMessageEntity) msg.obj;
				if (msg.arg1 == 1) {
				      Log.i("AudioMessageEntity", "重发cancelProgressBar");
					ent12.cancelProgressBar();
				} else if (msg.arg1 == 0) {
				      Log.i("AudioMessageEntity", "重发showFailedImageView");
					ent12.showFailedImageView();
				}
				break;
			case 13:
				BaseMessageEntity ent13 = (BaseMessageEntity) msg.obj;
				ent13.showFailedImageView();
				break;
			case 14:
				BaseMessageEntity ent14 = (BaseMessageEntity) msg.obj;
				if (msg.arg1 == 1) {
					ent14.cancelProgressBar();
				} else if (msg.arg1 == 0) {
					ent14.showFailedImageView();
				}
				break;
			case 15:
				BaseMessageEntity entity = (BaseMessageEntity) msg.obj;
				// Clears the failed marker, for example once a resend starts.
				entity.cancleFailedImageView();
				break;
			case 16:
				// Closes the popup shared through the static BaseMessageEntity.popupWindow if it
				// is open.
				if (BaseMessageEntity.popupWindow != null && BaseMessageEntity.popupWindow.isShowing()) {
					BaseMessageEntity.popupWindow.dismiss();
				}
				break;
			case 17:
				Toast.makeText(TApplication.getInstance(), "请检查当前网络", Toast.LENGTH_SHORT).show();
				break;
			case 18:
				// Hides the playing animation on Const.ENTITY; the recorder posts this after it
				// stops the player.
				Const.ENTITY.hideGifView();
				break;
			case 19:
				ImageOL en19 = (ImageOL) msg.obj;
				// ChatService finished the image download, so the bubble switches to the real
				// picture before its spinner is removed.
				en19.changeIV();
				en19.cancelProgressBar();
				break;
			case 20:
				AudioMessageEntity en20 = (AudioMessageEntity) msg.obj;
				en20.cancelProgressBar();
				break;
			case 21:
				AudioMessageEntity en21 = (AudioMessageEntity) msg.obj;
				en21.cancelProgressBar();
				break;
			case 22:
				ImageOL en22 = (ImageOL) msg.obj;
				en22.cancelProgressBar();
				break;
			case 30:
				// Immediate scroll to the bottom, posted after the input bar or panels change
				// size.
				sv.fullScroll(View.FOCUS_DOWN);
				break;
			case 88:
				// There is no break here, so control falls into the empty default.
				Toast.makeText(TApplication.getInstance(), "网络不稳定，请重新连接网路进入聊天室", 1000).show();
			default:
				break;
			}
		}
	};
	String user;

	// 图片的文件路径
	private String picFileFullName;
	/**
	 * Request codes that onActivityResult uses to tell the camera result from the gallery result.
	 */
	private static final int CAMERA_WITH_DATA   = 1001;
	private static final int PHOTO_PICKED_WITH_DATA = 1002;
	private String state = android.os.Environment.getExternalStorageState();

	// 关注当前商品
	Runnable followProduct = new Runnable() {
		@Override
		public void run() {
			// Sends follow request "80" with data "account,code,1" and posts the raw reply as what
			// 1; account must already be set by the follow button's listener. Any exception is
			// swallowed, so no message is posted and the icon keeps its state.
			try {
				// Product code of the current product, stored in the "product" preferences.
				String code = getSharedPreferences("product", Context.MODE_PRIVATE).getString("code", "");
				chuanshu.setData(account + "," + code + "," + "1");
				chuanshu.setMess("80");
				String s = gson.toJson(chuanshu);
				serverResponse = connect.sendRequest(s, serverIp, port);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = serverResponse;
				handler.sendMessage(msg);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Registers the broadcast receiver in both modes and then builds one of two layouts. In group
	 * mode it wires views and listeners, loads the follow state and replays queued offline
	 * messages on a worker thread. Otherwise it shows the agent grid and sends a private-chat
	 * request for the tapped agent.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fullTo = getIntent().getStringExtra("to");
		Log.i("fullTo", fullTo);
		// The room is flagged as closed until onResume sets isopen to true.
		BaseActivity.rm.isopen = false;
		// Registered before the mode branch, so both modes receive these actions; onDestroy
		// unregisters it.
		receiver = new GroupeChatBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Const.ACTION_GROUPECHAT_MESSAGE);
		filter.addAction(Const.ACTION_OVERTIME);
		filter.addAction(Const.ACTION_REJOIN);
		filter.addAction(Const.ACTION_RELOGIN);
		filter.addAction(Const.ACTION_IS_DOWNLOAD);
		registerReceiver(receiver, filter);

		if (GoodsMessageActivity.ccOrss == "group") {
			setContentView(R.layout.activity_groupe_chat);
			// 友盟推送统计
			PushAgent.getInstance(this).onAppStart();
			// setView must run before setListener, because the listeners are attached to the views
			// that setView looks up.
			setView();
			setListener();
			// 获取是否有过关注, once on opening; the server address is read here, as onResume sets serverIp later
			serverIp = getSharedPreferences("serverIp", Context.MODE_PRIVATE).getString("ip", "");
			// Needs serverIp (read just above) and the preference fields that setView assigns,
			// because its background task reads both.
			setMoreBackGround();
			// 初始化语音，语音对话框
			rd = new RecognizerDialog(GroupeChatActivity.this, "appid=YOUR_APP_ID");
			// 获取离线消息
			new Thread() {
				// Replays the messages queued in rm.lists; the size is read again on each pass,
				// and each entity goes through chatlistItems, which posts its view and starts any
				// download.
				public void run() {
					super.run();
					BaseActivity.rm.islist = false;
					Log.i("BaseActivity.rm.lists.size()", BaseActivity.rm.lists.size() + "");
					for (int i = 0; BaseActivity.rm.lists.size() > i; i++) {
						BaseMessageEntity entity = BaseActivity.rm.lists.get(i);
						chatlistItems(entity, false);
					}
				}
			}.start();
		} else {
			// Agent-selection layout: one grid cell per agent, counted by
			// GoodsMessageActivity.agentCount.
			setContentView(R.layout.cc_head_image);
			mGridView = (GridView) findViewById(R.id.select_cc_ss);
			SelectCCAdapter ccAdapter = new SelectCCAdapter(this, GoodsMessageActivity.agentCount);
			mGridView.setAdapter(ccAdapter);
			// With zero agents the screen shows a notice and closes itself.
			if (GoodsMessageActivity.agentCount == 0) {
				Toast.makeText(TApplication.getInstance(), "该厂商尚未开通客服热线", Toast.LENGTH_LONG).show();
				finish();
			}

			mGridView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// 获取其中一名客服信息跳转到和某个客服私聊页面
					user = GoodsMessageActivity.mArrayList.get(arg2);
					if (user != null && !"".equals(user)) {
						// 判断状态，发送请求
						new Thread() {
							public void run() {
								// The request body is "<chat>" + agent + "|" + prompt; the
								// receiver spots the "<chat>" prefix and shows only the text after
								// the first "|".
								String text = "<chat>" + user + "|" + Const.userName + "向你发起会话请求，点击开始!";
								org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
								ms.setThread("");
								String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
								ms.setSubject(time);
								ms.setBody(text);

								// The MultiUserChat is created lazily on the shared connection;
								// when it has no room the request is not sent and a toast is shown
								// on the UI thread.
								if (TApplication.chat == null) {
									TApplication.chat = new MultiUserChat(TApplication.conn, Const.roomName);
								}
								if (TApplication.chat.getRoom() == null) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(TApplication.getInstance(), "连接服务错误，请退出后重试", Toast.LENGTH_LONG).show();
										}
									});
								} else {
									ms.setTo(TApplication.chat.getRoom());
									ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
									NetService.sendMessage(ms);
								}
							};
						}.start();
						// The private chat opens right away, without waiting for the request
						// thread to send. The application context needs FLAG_ACTIVITY_NEW_TASK to
						// start an activity.
						Intent intent = new Intent(TApplication.getInstance(), PrivateChatActivity.class);
						intent.putExtra("TO", user + "@" + Const.SERVERNAME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("listent", true);
						TApplication.getInstance().startActivity(intent);
						Const.MESSAGETO = user;
					} else {
						Toast.makeText(TApplication.getInstance(), "该厂商尚未开通客服热线", Toast.LENGTH_LONG).show();
					}
				}
			});
		}

	}

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Each time the group screen comes to the front, this marks the room open, reloads serverIp,
	 * reports a start with code "2" and rebuilds the recording dialog that the hold-to-talk
	 * listener uses. It hides the follow button when the stored product code is the QR-code
	 * marker.
	 */
	@SuppressLint("NewApi") 
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 判断是否是群聊
		if (GoodsMessageActivity.ccOrss == "group") {
			BaseActivity.rm.isopen = true;
			try {
				SharedPreferences ip = getSharedPreferences("serverIp", Context.MODE_PRIVATE);
				serverIp = ip.getString("ip", "");
				// 统计启动次数
				Statisticaluseractive user = new Statisticaluseractive();
				user.upData("2", serverIp);

				// 初始化录音提示对话框
				View v = View.inflate(this, R.layout.dialog_audio, null);
				imageview = (ImageView) v.findViewById(R.id.image);
				tv = (TextView) v.findViewById(R.id.textview);
				AnimationDrawable ad = (AnimationDrawable) imageview.getBackground();
				ad.start();
				dlg = new AlertDialog.Builder(this).setView(v).create();

				Log.i("shuaxin", "shuaxin");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// This local shadows the field with the same name; both read the "product"
			// preferences.
			SharedPreferences sharedPreferences = getSharedPreferences("product", Context.MODE_PRIVATE);
			// 获取商品代码
			String name = sharedPreferences.getString("code", "");
			// The QR-code marker ("二维码") stands for no real product, so there is nothing to
			// follow.
			if (name == "二维码" || "二维码".equals(name)) {
				btnMore.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the group-mode views, sets the product title (default "商品点评") and inflates the text
	 * and audio input bars. The text bar starts in chat_text. The receiver/speaker icon is set
	 * from "md".
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setView() {
		preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		TextView tvs = (TextView) findViewById(R.id.tv_pchat_to);
		sharedPreferences = getSharedPreferences("product", Context.MODE_PRIVATE);
		String productName = sharedPreferences.getString("productName", "商品点评");
		tvs.setText(productName);
		// Both bars are inflated once and swapped in and out of chat_text, so their buttons keep
		// their listeners across switches.
		viewedit = View.inflate(this, R.layout.ready_edit, null);
		viewaudio = View.inflate(this, R.layout.ready_audio, null);
		// 布局对象
		btnBack = (Button) findViewById(R.id.btn_group_chat_back);
		btnMore = (Button) findViewById(R.id.more);
		// The follow button stays hidden until setMoreBackGround decides whether to show it.
		btnMore.setVisibility(View.INVISIBLE);
		btnSend = (Button) viewedit.findViewById(R.id.btn_pchat_send);
		etInput = (EditText) viewedit.findViewById(R.id.et_pchat_input);
		sv = (ScrollView) findViewById(R.id.sc_private_chat);
		send_layout = (LinearLayout) viewedit.findViewById(R.id.send_layout);

		ll = (LinearLayout) findViewById(R.id.ll_private_chat);
		// 设置返回文字
		menu_back_text = (LinearLayout) findViewById(R.id.menu_back_text);
		// 信息扩展布局
		gridView1 = (GridView) findViewById(R.id.gv_select_more);
		FaceAdapter face = new FaceAdapter(this);
		gridView1.setAdapter(face);

		mLinearLayout = (LinearLayout) findViewById(R.id.groupe_lin);
		chat_bottombar_face = (ImageButton) findViewById(R.id.groupe_face);
		chat_bottombar_picture = (ImageButton) findViewById(R.id.groupe_picture);
		chat_bottombar_record = (ImageButton) findViewById(R.id.groupe_record);
		chat_bottombar_photo = (ImageButton) findViewById(R.id.groupe_photo);
		chat_bottombar_speak_receiver = (ImageButton) findViewById(R.id.groupe_speak_receiver);

		boolean i = preferences2.getBoolean("md", true);
		// 获取模式是扬声器还是听筒
		if (i) {
			chat_bottombar_speak_receiver.setImageResource(R.drawable.chat_bottombar_rec);
		} else {
			chat_bottombar_speak_receiver.setImageResource(R.drawable.chat_bottom_spk);
		}
		btn_more1 = (Button) viewedit.findViewById(R.id.btn_select_more1);
		btn_more2 = (Button) viewaudio.findViewById(R.id.btn_select_more2);
		audio_record = (Button) viewedit.findViewById(R.id.audio_record);
		chat_text = (LinearLayout) findViewById(R.id.chat_text);
		chat_text.addView(viewedit);
		ll_pchat = (RelativeLayout) findViewById(R.id.ll_pchat);
		audio_toEdit = (Button) viewaudio.findViewById(R.id.audio_toedit);
		press_start_audio = (Button) viewaudio.findViewById(R.id.press_start_audio);
		// Measured heights are 0 until a layout pass has run, so here rheight can be 0.
		if (mLinearLayout.getVisibility() == View.VISIBLE) {
			int llheight = mLinearLayout.getMeasuredHeight();
			int svheight = sv.getMeasuredHeight();
			int rheight = svheight - llheight;
			sv.setMinimumHeight(rheight);
		}
	}

	// 获取是否有过关注
	@SuppressWarnings("deprecation")
	private void setMoreBackGround() {
		// Asks the server, with code "8708" and data "account,code", whether the product is
		// already followed, then sets the follow icon on the main thread. When the "fromWhere"
		// preferences hold a source, the button stays hidden instead.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				String tel = preferences.getString("account", "");
				String code = sharedPreferences.getString("code", "");
				Chuanshu chuanshu = new Chuanshu();
				chuanshu.setData(tel + "," + code);
				chuanshu.setMess("8708");
				String s = gson.toJson(chuanshu);
				serverResponse = connect.sendRequest(s, serverIp, port);
				return serverResponse;
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(String result) {

				// Strips NUL characters from the raw reply before it is parsed as JSON.
				String msg = result.replaceAll("\0", "");
				// 获取来源
				SharedPreferences sharedPreferences = getSharedPreferences("fromWhere", Context.MODE_PRIVATE);
				String fromWhere = sharedPreferences.getString("from", "");
				if (fromWhere != null && !fromWhere.equals("")) {
					btnMore.setVisibility(View.INVISIBLE);
				} else {
					btnMore.setVisibility(View.VISIBLE);
					if (msg == null || msg.equals("")) {
						btnMore.setBackgroundResource(R.drawable.mdl_attention);
					} else {
						// The Data field is trimmed; only "True" gives the followed icon, and
						// "False", empty or any other value give the plain one.
						Chuanshu chuanshu = gson.fromJson(msg, Chuanshu.class);
						String str = chuanshu.getData().trim();
						if (str == null || str.equals("")) {
							btnMore.setBackgroundResource(R.drawable.mdl_attention);
						} else {
							if (str.equals("True")) {
								btnMore.setBackgroundResource(R.drawable.mdl_attentioned);
							} else if (str.equals("False")) {
								btnMore.setBackgroundResource(R.drawable.mdl_attention);
							} else {
								btnMore.setBackgroundResource(R.drawable.mdl_attention);
							}
						}
					}
				}

				// The editor belongs to the local "fromWhere" preferences, so the source flag is
				// cleared after one read.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.clear();
				editor.commit();
			}
		}.execute();
	}

	/**
	 * Item ids 1 and 2 come from the input box's context menu and use an app-private store
	 * ("content" preferences, key "text") rather than the system clipboard. Ids 3 to 6 act on the
	 * message entity held in Const.BASEMESSAGEENTITY.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		SharedPreferences sp = getSharedPreferences("content", MODE_PRIVATE);
		Editor etEditor = sp.edit();
		switch (item.getItemId()) {
		case 1:
			// 存储当前editText里面的文字
			String text = etInput.getText().toString();
			etEditor.putString("text", text);
			etEditor.commit();
			break;

		case 2:
			// 获取存储的文字
			String t = sp.getString("text", "");
			// Paste replaces the whole input with the stored text instead of inserting at the
			// cursor.
			etInput.setText(t);
			break;
		case 3:
			Log.i("copy", "复制");
			Const.BASEMESSAGEENTITY.copy();
			break;
		case 4:
			Log.i("resend", "重发");
			Const.BASEMESSAGEENTITY.reSendMessage(getApplicationContext());
			break;
		case 5:
			Log.i("zhuanfa", "zhuanfa");
			Const.BASEMESSAGEENTITY.forward(getApplicationContext());
			break;
		case 6:
			Const.BASEMESSAGEENTITY.downloadFile();
			break;
		}
		return true;
	}

	/**
	 * Attaches every group-mode handler; it needs setView to have run first.
	 */
	private void setListener() {

		etInput.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				menu.add(1, 1, 1, "复制");
				menu.add(1, 2, 2, "粘贴");
			}
		});

		// Tapping the input hides the extension panel and asks the handler to scroll to the
		// bottom.
		etInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mLinearLayout.getVisibility() == View.VISIBLE) {
					mLinearLayout.setVisibility(View.GONE);
				}
				if (mLinearLayout.getVisibility() == View.VISIBLE) {
					mLinearLayout.setVisibility(View.GONE);
				}
				Message msg = new Message();
				msg.what = 30;
				handler.sendMessage(msg);
			}
		});

		// Following needs a network, a stored account and Const.ALREADY_FOLLOWED to be false. The
		// account field set here is what followProduct reads.
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isNetworkConnected(TApplication.getInstance())) {
					// 获取账号
					account = preferences.getString("account", "");
					if (account == null || "".equals(account)) {
						Toast.makeText(GroupeChatActivity.this, "登录后才能关注该商品", Toast.LENGTH_SHORT).show();
					} else {
						// 判断是否是关注商品
						if (Const.ALREADY_FOLLOWED) {
							Toast.makeText(GroupeChatActivity.this, "已关注过该商品", Toast.LENGTH_SHORT).show();

						} else {
							Thread thread = new Thread(followProduct);
							thread.start();
						}
					}
				} else {
					Toast.makeText(GroupeChatActivity.this, "请检查当前网络", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// ======================切换到文字输入状态
		audio_toEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only the audio bar is removed, and the text bar is added back.
				chat_text.removeView(viewaudio);
				chat_text.addView(viewedit);
				// 获取评论栏的高度
				int llheight = mLinearLayout.getMeasuredHeight();
				// 获取滚动栏的高度
				int svheight = sv.getMeasuredHeight();
				// 滚动栏的最小高度===滚动栏的高度-评论栏的高度
				int rheight = svheight - llheight;
				sv.setMinimumHeight(rheight);
				if (mLinearLayout.getVisibility() == View.VISIBLE) {
					mLinearLayout.setVisibility(View.GONE);
				}
				if (gridView1.getVisibility() == View.VISIBLE) {
					gridView1.setVisibility(View.GONE);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
				Message msg = new Message();
				msg.what = 30;
				handler.sendMessage(msg);
			}
		});
		// ==================切换到语音状态
		audio_record.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// removeAllViews makes sure only the audio bar remains, whichever bar was shown
				// before.
				chat_text.removeAllViews();
				chat_text.addView(viewaudio);
				// 获取评论栏的高度
				int llheight = mLinearLayout.getMeasuredHeight();
				// 获取滚动栏的高度
				int svheight = sv.getMeasuredHeight();
				// 滚动栏的最小高度===滚动栏的高度-评论栏的高度
				int rheight = svheight - llheight;
				sv.setMinimumHeight(rheight);
				if (mLinearLayout.getVisibility() == View.VISIBLE) {
					mLinearLayout.setVisibility(View.GONE);
				}
				if (gridView1.getVisibility() == View.VISIBLE) {
					gridView1.setVisibility(View.GONE);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
				Message msg = new Message();
				msg.what = 30;
				handler.sendMessage(msg);
			}
		});

		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving disconnects the shared connection, so other screens lose it too.
				if (TApplication.conn != null) {
					if (TApplication.conn.isConnected()) {
						TApplication.conn.disconnect();
					}
				}
				finish();
			}
		});
		menu_back_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (TApplication.conn != null) {
					if (TApplication.conn.isConnected()) {
						TApplication.conn.disconnect();
					}
				}
				finish();
			}
		});
		btn_more1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The panel opens only when both it and the face grid are hidden; otherwise one
				// tap closes the panel first, or else the face grid.
				if (mLinearLayout.getVisibility() == View.GONE && gridView1.getVisibility() == View.GONE) {
					mLinearLayout.setVisibility(View.VISIBLE);
					// 获取评论栏的高度
					int llheight = mLinearLayout.getMeasuredHeight();
					// 获取滚动栏的高度
					int svheight = sv.getMeasuredHeight();
					// 滚动栏的最小高度===滚动栏的高度-评论栏的高度
					int rheight = svheight - llheight;
					sv.setMinimumHeight(rheight);
					Log.i("rheight", rheight + "");
					Log.i("llheight", llheight + "");
					Log.i("svheight", svheight + "");
				} else if (mLinearLayout.getVisibility() == View.VISIBLE) {
					mLinearLayout.setVisibility(View.GONE);
				} else if (gridView1.getVisibility() == View.VISIBLE) {
					gridView1.setVisibility(View.GONE);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
				Message msg = new Message();
				msg.what = 30;
				handler.sendMessage(msg);
			}
		});
		// Same toggle as btn_more1, but it leaves the soft keyboard alone, as the audio bar has no
		// text focus.
		btn_more2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mLinearLayout.getVisibility() == View.GONE && gridView1.getVisibility() == View.GONE) {
					mLinearLayout.setVisibility(View.VISIBLE);
					// 获取评论栏的高度
					int llheight = mLinearLayout.getMeasuredHeight();
					// 获取滚动栏的高度
					int svheight = sv.getMeasuredHeight();
					// 滚动栏的最小高度===滚动栏的高度-评论栏的高度
					int rheight = svheight - llheight;
					Log.i("rheight", rheight + "");
					Log.i("llheight", llheight + "");
					Log.i("svheight", svheight + "");
					sv.setMinimumHeight(rheight);
				} else if (mLinearLayout.getVisibility() == View.VISIBLE) {
					mLinearLayout.setVisibility(View.GONE);
				} else if (gridView1.getVisibility() == View.VISIBLE) {
					gridView1.setVisibility(View.GONE);
				}
				Message msg = new Message();
				msg.what = 30;
				handler.sendMessage(msg);
			}
		});
		btnSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.i("btnSend", "btnSend");
				if (gridView1.isShown()) {
					gridView1.setVisibility(View.GONE);
				}
				final String text = etInput.getText().toString();
				if (text != null && !"".equals(text)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
					// The input is cleared on the main thread; the worker thread uses the captured
					// final text.
					etInput.setText("");
					new Thread() {
						@Override
						public void run() {
							String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
							// The bubble is built on the worker thread and handed to the handler
							// as what 9; the send result then arrives separately as what 10.
							final TextMessageEntity entity = new TextMessageEntity(text);
							entity.setTime(time);
							entity.setFrom(Const.userName);
							entity.setRecordTime("");
							final View v = entity.toView(TApplication.getInstance(), true);
							Message msg = new Message();
							msg.obj = v;
							msg.what = 9;
							handler.sendMessage(msg);
							org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
							ms.setThread("");
							ms.setSubject(time);
							String bod = chatUtil.addTypeHead(Const.TYPE_TEXT, text);
							ms.setBody(bod);

							if (TApplication.chat == null) {
								TApplication.chat = new MultiUserChat(TApplication.conn, Const.roomName);
							}
							// When the chat has no room, nothing is sent and no what 10 follows
							// for this bubble.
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
									// Failed messages are queued in GroupeChatEntity;
									// GroupeChatBroadcast resends them after a successful
									// ACTION_REJOIN.
									GroupeChatEntity.addMessage(entity);
								}
								handler.sendMessage(m);
							}
						};
					}.start();

				} else {
					Toast.makeText(GroupeChatActivity.this, "请输入消息", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// ===========================表情
		chat_bottombar_face.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The face grid needs the text bar, so the audio bar is swapped out and the panel
				// hidden before the grid is shown.
				chat_text.removeAllViews();
				chat_text.addView(viewedit);
				mLinearLayout.setVisibility(View.GONE);
				gridView1.setVisibility(View.VISIBLE);
				// The minimum height subtracts the face button's height, not the grid's.
				int gridView1Height = chat_bottombar_face.getMeasuredHeight();
				// 获取滚动栏的高度
				int svheight = sv.getMeasuredHeight();
				// 滚动栏的最小高度===滚动栏的高度-表情按钮的高度
				int rheight = svheight - gridView1Height;
				sv.setMinimumHeight(rheight);
				Message msg = new Message();
				msg.what = 30;
				handler.sendMessage(msg);
			}
		});
		// ==========================图片布局
		chat_bottombar_picture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The result comes back through onActivityResult with PHOTO_PICKED_WITH_DATA.
				startActivityForResult(mIntent, PHOTO_PICKED_WITH_DATA);
			}
		});
		// ==========================语音
		chat_bottombar_record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showRecognizerDialog();
			}
		});
		// ============================打开相机
		chat_bottombar_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera writes its photo to "cameras/<millis>.jpg" on external storage;
				// picFileFullName keeps that path for onActivityResult.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// "android.media.action.IMAGE_CAPTURE"
					File outDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "cameras" + "/"); // 调用android自带的照相功能
					if (!outDir.exists()) {
						outDir.mkdirs();
					}
					File outFile = new File(outDir, System.currentTimeMillis() + ".jpg");
					picFileFullName = outFile.getAbsolutePath(); // 照相后的路径

					intents.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile)); // 照相后的路径
					intents.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // 返回的图片质量属性

					startActivityForResult(intents, CAMERA_WITH_DATA);
				} else {
					Log.e("", "请确认已经插入SD卡");
				}
			}
		});
		// 切换听筒和扬声器
		chat_bottombar_speak_receiver.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips "md" and commits at once, so the setting holds for the whole
				// process.
				boolean i = preferences2.getBoolean("md", true);
				// 获取模式是扬声器还是听筒
				if (!i) {
					Editor editor = preferences2.edit();
					editor.putBoolean("md", true);
					editor.commit();
					chat_bottombar_speak_receiver.setImageResource(R.drawable.chat_bottombar_rec);
				} else {
					Editor editor = preferences2.edit();
					editor.putBoolean("md", false);
					editor.commit();
					chat_bottombar_speak_receiver.setImageResource(R.drawable.chat_bottom_spk);
				}
			}
		});
		gridView1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String text = etInput.getText().toString();
				// Appends the face code for the tapped cell and moves the cursor to the end.
				text += FaceAdapter.faceName[position];
				Log.i("textInput", "" + text);
				etInput.setText(text);
				etInput.setSelection(text.length());
			}

		});

		press_start_audio.setOnTouchListener(new OnTouchListener() {
			// These fields hold one gesture's state: the recorder, the output file, the press and
			// release times and the press's Y position.
			private MediaRecorder rec;
			private File file;
			private long timeDown;
			private long time2;
			private float y1;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				try {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						// A press stops any playback first and posts what 18 to hide its
						// animation.
						if (mp != null) {
							mp.stop();
							mp.release();
							mp = null;
							Message message = new Message();
							message.what = 18;
							handler.sendMessage(message);
						}
						press_start_audio.setText("松开     停止");

						dlg.show();

						// The press position is the baseline for the slide-to-cancel check on move
						// and release.
						y1 = event.getY();
						// 获取初始时间
						Calendar c = Calendar.getInstance();
						timeDown = c.getTimeInMillis();

						// Records from the microphone in AAC into a fresh cache file; prepare must
						// come before start.
						file = TApplication.prepareCacheFile();
						Log.i("fileabsolutepathaudio", file.getAbsolutePath());
						rec = new MediaRecorder();
						rec.setAudioSource(MediaRecorder.AudioSource.MIC);
						rec.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
						rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						rec.setOutputFile(file.getAbsolutePath());
						rec.prepare();
						rec.start();
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// A vertical drift of 50 px or more shows "release to cancel", smaller
						// drifts show "slide up to cancel".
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
						// The button stays disabled until this release is handled, and every
						// branch below enables it again.
						press_start_audio.setEnabled(false);
						dlg.dismiss();
						press_start_audio.setText("按住    说话");
						Calendar c = Calendar.getInstance();
						time2 = c.getTimeInMillis();

						// The recorder is stopped and released before the clip is kept or thrown
						// away, so the file is complete either way.
						rec.stop();
						rec.release();
						rec = null;
						// Slid away or cancelled by the system: the clip is deleted and nothing is
						// sent.
						if (Math.abs(y1 - event.getY()) > 50 || event.getAction() == MotionEvent.ACTION_CANCEL) {
							dlg.dismiss();
							if (file != null) {
								file.delete();
							}
							press_start_audio.setEnabled(true);
						} else if (time2 - timeDown < 1500) {
							dlg.dismiss();
							Toast.makeText(GroupeChatActivity.this, "录音时间太短", Toast.LENGTH_SHORT).show();
							if (file != null) {
								file.delete();
							}
							press_start_audio.setEnabled(true);
						} else {
							if (isNetworkConnected(GroupeChatActivity.this)) {
								// 上传线程用本次录音的文件和时长，下一次按下会改写这些字段
								final File file = this.file;
								final long time2 = this.time2, timeDown = this.timeDown;
								new Thread() {
									public void run() {
										String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
										final AudioMessageEntity entity = new AudioMessageEntity();
										entity.setTime(time);
										entity.setFrom(Const.userName);
										// Duration in whole seconds, truncated: 3700 ms becomes
										// "3''".
										entity.setRecordTime(String.valueOf((time2 - timeDown) / 1000) + "''");
										entity.setFileName(file.getAbsolutePath());
										entity.setUpload(file);
										final View v = entity.toView(TApplication.getInstance(), true);
										Message message = new Message();
										message.what = 9;
										message.obj = v;
										handler.sendMessage(message);
										// 上传文件
										int uploadresult = ChatUpLoadPhoto.uploadFile(file, Const.REQUESTURL, GroupeChatActivity.this);
										Log.i("uploadresult", "uploadresult" + uploadresult);

										if (uploadresult != 200) {
											Message m = new Message();
											m.what = 17;
											handler.sendMessage(m);
										} else {
											org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
											// The thread field carries the duration; the receiver
											// reads "thread" back as the record time.
											ms.setThread(String.valueOf((time2 - timeDown) / 1000) + "''");
											ms.setSubject(time);
											// The body is the audio type head plus the download
											// prefix and the uploaded file's name.
											String uri = chatUtil.addTypeHead(Const.TYPE_AUDIO, Const.REQFROMSERVER + file.getName());
											ms.setBody(uri);
											if (TApplication.chat == null) {
												TApplication.chat = new MultiUserChat(TApplication.conn, Const.roomName);
											}
											if (TApplication.chat.getRoom() != null) {
												ms.setTo(TApplication.chat.getRoom());
												ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
												boolean sendResult = NetService.sendMessage(ms);
												Log.i("AudioMessage", "重发AudioMessage");
												Message m = new Message();
												m.obj = entity;
												m.what = 12;
												if (sendResult) {
													m.arg1 = 1;
												} else {
													m.arg1 = 0;
													GroupeChatEntity.addMessage(entity);
												}
												handler.sendMessage(m);
											}
										}
									};
								}.start();
							} else {
								Message m = new Message();
								m.what = 17;
								handler.sendMessage(m);
							}
							press_start_audio.setEnabled(true);

						}
					}
				} catch (IllegalStateException e) {
					press_start_audio.setEnabled(false);
					dlg.dismiss();
					e.printStackTrace();
					if (rec != null) {
						try {

							rec.stop();
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
						}
						rec.reset();
						rec.release();
						rec = null;
						press_start_audio.setEnabled(true);
					}
				} catch (IOException e) {
					press_start_audio.setEnabled(false);
					dlg.dismiss();
					e.printStackTrace();
					if (rec != null) {
						try {

							rec.stop();
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
						}
						rec.reset();
						rec.release();
						rec = null;
					}
					press_start_audio.setEnabled(true);
				} catch (RuntimeException e) {
					press_start_audio.setEnabled(false);
					dlg.dismiss();
					e.printStackTrace();
					if (rec != null) {
						try {

							rec.stop();
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
						}
						rec.reset();
						rec.release();
						rec = null;
					}
					press_start_audio.setEnabled(true);
					Toast.makeText(TApplication.getInstance(), "语音设备忙，请稍后再试", Toast.LENGTH_SHORT).show();
				}

				// Returning true consumes every event, so the button keeps getting move and up
				// events for this gesture.
				return true;
			}

		});
	}

	/**
	 * Shows the speech recognizer with the "sms" engine at 16 kHz. Partial results build up in sb
	 * across onResults calls, and the total is appended to the input when recognition ends, even
	 * after an error.
	 */
	private void showRecognizerDialog() {
		rd.setEngine("sms", null, null);
		rd.setSampleRate(RATE.rate16k);
		// A new builder for each show, so text from an earlier dialog is not appended again.
		final StringBuilder sb = new StringBuilder();
		rd.setListener(new RecognizerDialogListener() {
			@Override
			public void onResults(ArrayList<RecognizerResult> result, boolean isLast) {
				chat_text.removeAllViews();
				chat_text.addView(viewedit);
				for (RecognizerResult recognizerResult : result) {
					sb.append(recognizerResult.text);
				}
			}

			@Override
			public void onEnd(SpeechError error) {
				etInput.append(sb.toString());
			}
		});
		rd.show();
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks do nothing; without a network only the network toast is posted.
		if (resultCode == RESULT_OK) {
			if (isNetworkConnected(GroupeChatActivity.this)) {
				switch (requestCode) {
				case CAMERA_WITH_DATA:// 相机返回

					new Thread() {
						public void run() {
							// 上传文件
							File file = TApplication.prepareCacheImageFile();
							UploadPhoto ul = new UploadPhoto();
							ul.copyPhoto(picFileFullName, file);
							String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
							final ImageMessageEntity entity = new ImageMessageEntity();
							entity.setTime(time);
							entity.setFrom(Const.userName);
							entity.setRecordTime("");
							entity.setFileName(file.getAbsolutePath());
							entity.setUpload(file);
							final View v = entity.toView(TApplication.getInstance(), true);
							Message message = new Message();
							message.what = 9;
							message.obj = v;
							handler.sendMessage(message);
							int uploadresult = ChatUpLoadPhoto.uploadFile(file, Const.REQUESTURL, GroupeChatActivity.this);
							if (uploadresult != 200) {
								Message m = new Message();
								m.what = 17;
								handler.sendMessage(m);
							} else {
								org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
								ms.setThread("");
								ms.setSubject(time);
								String uri = chatUtil.addTypeHead(Const.TYPE_IMAGE, Const.REQFROMSERVER + file.getName());
								ms.setBody(uri);

								if (TApplication.chat == null) {
									TApplication.chat = new MultiUserChat(TApplication.conn, Const.roomName);
								}
								if (TApplication.chat.getRoom() != null) {
									ms.setTo(TApplication.chat.getRoom());
									ms.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
									boolean sendResult = NetService.sendMessage(ms);
									Message m = new Message();
									m.obj = entity;
									// Image send results use the generic what 14 with arg1 1 for
									// sent and 0 for failed.
									m.what = 14;
									if (sendResult) {
										m.arg1 = 1;
									} else {
										m.arg1 = 0;
										GroupeChatEntity.addMessage(entity);
									}
									handler.sendMessage(m);
								}
							}
						};
					}.start();
					break;
				case PHOTO_PICKED_WITH_DATA:// 照片
					new Thread() {
						public void run() {
							// 上传文件
							String path = getPath(data);
							File file = TApplication.prepareCacheImageFile();
							UploadPhoto ul = new UploadPhoto();
							ul.copyPhoto(path, file);
							String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
							final ImageMessageEntity entity = new ImageMessageEntity();
							entity.setTime(time);
							entity.setFrom(Const.userName);
							entity.setRecordTime("");
							entity.setFileName(file.getAbsolutePath());
							entity.setUpload(file);
							Log.i("view", "view");
							final View v = entity.toView(TApplication.getInstance(), true);
							Message message = new Message();
							message.what = 9;
							message.obj = v;
							handler.sendMessage(message);
							int uploadresult = ChatUpLoadPhoto.uploadFile(file, Const.REQUESTURL, GroupeChatActivity.this);
							if (uploadresult != 200) {
								Message m = new Message();
								m.what = 17;
								handler.sendMessage(m);
							} else {
								org.jivesoftware.smack.packet.Message ms = new org.jivesoftware.smack.packet.Message();
								ms.setThread("");
								ms.setSubject(time);
								String uri = chatUtil.addTypeHead(Const.TYPE_IMAGE, Const.REQFROMSERVER + file.getName());
								ms.setBody(uri);
								if (TApplication.chat == null) {
									TApplication.chat = new MultiUserChat(TApplication.conn, Const.roomName);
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
									handler.sendMessage(m);
								}
							}

						};
					}.start();
					break;
				default:
					break;
				}
			} else {
				Message m = new Message();
				m.what = 17;
				handler.sendMessage(m);
			}

		}
	}

	/**
	 * Returns false for a null context or when there is no active network; otherwise it returns
	 * whether that network is available.
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Returns the upload status code, or 0 when file is null.
	 */
	private int upcameraPhoto(Intent data, File file) {
		// 上传文件
		int result = 0;
		if (file != null) {
			result = ChatUpLoadPhoto.uploadFile(file, Const.REQUESTURL, this);
		}
		return result;
	}

	/**
	 * Reads the DATA column of the first row for the picked Uri; returns "" when the query gives
	 * no cursor.
	 */
	private String getPath(Intent data) {
		String path = "";
		Uri uri = data.getData();
		String[] pojo = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, pojo, null, null, null);
		if (cursor != null) {
			int colunm_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(colunm_index);
		}
		return path;
	}

	// 识别手机号函数
	private String maskPhoneNumber(String text) {
		String str = text;
		char c = str.charAt(11);
		if (c >= '0' && c <= '9') {

		} else {
			str = str.substring(0, 3) + "xxxx" + str.substring(7);
		}
		return str;
	}

	/**
	 * In group mode, Back first closes the face grid, then the popup or the panel; only when
	 * neither is open does it disconnect and finish. In agent mode it always disconnects and
	 * finishes. Either way the key is consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 判断是否是群聊
			if (GoodsMessageActivity.ccOrss == "group") {
				if (gridView1.getVisibility() == View.VISIBLE) {
					gridView1.setVisibility(View.GONE);
					sv.fullScroll(ScrollView.FOCUS_DOWN);
				} else if (mLinearLayout.getVisibility() == View.VISIBLE) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
						sv.fullScroll(ScrollView.FOCUS_DOWN);
					} else {
						mLinearLayout.setVisibility(View.GONE);
						sv.fullScroll(ScrollView.FOCUS_DOWN);
					}
				} else {
					if (TApplication.conn != null) {
						TApplication.conn.disconnect();
					}
					finish();
				}
			} else {
				if (TApplication.conn != null) {
					TApplication.conn.disconnect();
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static void slipMessage() {
		// The 500 ms delay lets a just-added view be measured before the scroll.
		sv.postDelayed(new Runnable() {
			public void run() {
				sv.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pausing is paired with onResume.
		MobclickAgent.onPause(this);
		// 判断是否是群聊
		if (GoodsMessageActivity.ccOrss == "group") {
			// 关闭软件盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);

		}
	}

	/**
	 * In group mode, leaving the screen empties the offline list and releases the shared player.
	 */
	protected void onStop() {
		super.onStop();
		if (GoodsMessageActivity.ccOrss == "group") {
			BaseActivity.rm.clearlists();
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		}
	}

	/**
	 * Resets the room and follow flags and unregisters the receiver. It then deletes the "tlbs"
	 * and "pic" folders on external storage and in the app files directory.
	 */
	protected void onDestroy() {
		super.onDestroy();
		BaseActivity.rm.isopen = false;
		BaseActivity.rm.clearlists();
		Const.ALREADY_FOLLOWED = false;

		unregisterReceiver(receiver);
		File file = new File(Environment.getExternalStorageDirectory(), "tlbs");
		File serverIp = new File(Environment.getExternalStorageDirectory(), "pic");
		File d = new File(TApplication.getInstance().getFilesDir(), "pic");
		File f = new File(TApplication.getInstance().getFilesDir(), "tlbs");
		DeleteFileUtil df = new DeleteFileUtil();
		df.deleteFile(file);
		df.deleteFile(serverIp);
		df.deleteFile(d);
		df.deleteFile(f);
	}

	/**
	 * Builds a name such as "IMG_yyyyMMdd_HHmmss.png" from the current time; the quoted IMG is
	 * literal text.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".png";
	}

	/**
	 * Posts the entity's view as what 3. Audio and ImageOL entries are also recorded in audioList
	 * or imglist and handed to ChatService for download ("auo" or "img", file name and body URL).
	 * The ACTION_IS_DOWNLOAD broadcast later matches them by body.
	 */
	private void chatlistItems(BaseMessageEntity item, boolean outgoing) {
		if (item != null) {
			View view = item.toView(this, outgoing);
			Message msg = new Message();
			msg.obj = view;
			msg.what = 3;
			handler.sendMessage(msg);
		}
		if (item instanceof AudioMessageEntity) {
			audioList.add((AudioMessageEntity) item);
			Intent intent = new Intent(this, ChatService.class);
			Log.i("intents", item.getFileName() + "," + item.getBody());
			intent.putExtra("VIEWTYPE", "auo");
			intent.putExtra("FILENAME", item.getFileName());
			intent.putExtra("URl", item.getBody());
			startService(intent);
			Message msg = new Message();
			msg.what = 21;
			msg.obj = item;
			// The spinner is cleared (21 or 22) right after the download request, before it
			// finishes.
			handler.sendMessage(msg);
		} else if (item instanceof ImageOL) {
			Intent intent = new Intent(this, ChatService.class);
			imglist.add((ImageOL) item);
			Log.i("intents", item.getFileName() + "," + item.getBody());
			intent.putExtra("VIEWTYPE", "img");
			intent.putExtra("FILENAME", item.getFileName());
			intent.putExtra("URl", item.getBody());
			startService(intent);
			Message msg = new Message();
			msg.what = 22;
			msg.obj = item;
			handler.sendMessage(msg);
		}
	}

	private GroupeChatBroadcast receiver;
	/**
	 * Entries waiting for ChatService downloads; their bodies are compared with the "urlb" extra.
	 */
	private List<AudioMessageEntity> audioList = new ArrayList<AudioMessageEntity>();
	private List<ImageOL> imglist = new ArrayList<ImageOL>();

	/**
	 * Handles room traffic and connection events for this screen. New messages are parsed on a
	 * worker thread and posted to the handler, and expired private requests are announced with a
	 * masked number. A successful relogin rejoins the room, and a successful rejoin resends queued
	 * messages. Finished downloads are routed to the matching bubble.
	 */
	class GroupeChatBroadcast extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			try {
				if (Const.ACTION_GROUPECHAT_MESSAGE.equals(intent.getAction())) {
					new Thread() {
						public void run() {
							String from = intent.getStringExtra("from");
							// Keeps the part after "/", the occupant nickname: "room@conf/user1"
							// gives "user1". With no "/", indexOf gives -1 and the whole string is
							// kept.
							from = from.substring(from.indexOf("/") + 1, from.length());
							String body = intent.getStringExtra("body");
							String time = intent.getStringExtra("subject");
							String recordTime = intent.getStringExtra("thread");
							// Messages whose nickname equals the local userName, such as room
							// echoes of one's own sends, are drawn as outgoing.
							boolean outgoing = from.equals(Const.userName);
							// Private-chat requests are shown as plain text with the number
							// masked; the body must have at least 6 characters for this check.
							if ("<chat>".equals(body.substring(0, 6))) {
								int index = body.indexOf("|");
								String text = body.substring(index + 1);
								String s = maskPhoneNumber(text);
								TextMessageEntity entity = new TextMessageEntity(s);
								entity.setLable("<chat>");
								entity.setFrom(from);
								entity.setTime(time);
								View view = entity.toView(GroupeChatActivity.this, outgoing);
								Message msg = new Message();
								msg.obj = view;
								msg.what = 3;
								handler.sendMessage(msg);
							} else {
								// Other bodies are parsed into typed entities; audio then reports
								// 4 or 5, and images 6 or 7, from isDownloadResult.
								BaseMessageEntity item = BaseMessageEntity.parseXML(body, from, time, recordTime);
								if (item != null) {
									View view = item.toView(GroupeChatActivity.this, outgoing);
									Message msg = new Message();
									msg.obj = view;
									msg.what = 3;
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
										Message msg = new Message();
										msg.what = 6;
										msg.obj = item;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = 7;
										msg.obj = item;
										handler.sendMessage(msg);
									}
								}
							}
						};
					}.start();
				} // 私聊请求过期的广播
				else if (Const.ACTION_OVERTIME.equals(intent.getAction())) {
					String from = intent.getStringExtra("from");
					// An 11-character sender has its middle four masked: "13812345678" becomes
					// "138xxxx5678".
					if (from.length() == 11) {
						from = from.substring(0, 3) + "xxxx" + from.substring(7);
					}
					Toast.makeText(GroupeChatActivity.this, from + "发送的请求已过期，你可主动向他人发起私聊请求", Toast.LENGTH_SHORT).show();
				} else if (Const.ACTION_RELOGIN.equals(intent.getAction())) {
					boolean loginresult = intent.getBooleanExtra(Const.KEY_IS_SUCCESS, false);
					Log.i("relogin", loginresult + "");
					if (loginresult) {
						// After a relogin the interceptor and listener are set up again before the
						// rejoin request, which passes fullTo under the "NAME" key.
						BaseActivity.rm.setupInterceptor();
						BaseActivity.rm.setupListener();
						BaseActivity.startNetService(Const.WHAT_REJOIN, nam, new String[] { fullTo });
					} else {
						if (TApplication.conn != null) {
							if (TApplication.conn.isConnected()) {
								TApplication.conn.disconnect();
							}
						}
					}
				} else if (Const.ACTION_REJOIN.equals(intent.getAction())) {
					boolean resu = intent.getBooleanExtra(Const.KEY_IS_SUCCESS, false);
					if (!resu) {
						if (TApplication.conn != null) {
							if (TApplication.conn.isConnected()) {
								TApplication.conn.disconnect();
							}
						}

					} else {
						if (GroupeChatEntity.vector != null && GroupeChatEntity.vector.size() > 0) {
							// Resent entities are collected and removed after the loop, since
							// removing inside the for-each would break the iteration.
							List<BaseMessageEntity> list = new ArrayList<BaseMessageEntity>();
							for (BaseMessageEntity entity : GroupeChatEntity.vector) {
								entity.reSendMessage(getApplicationContext());
								list.add(entity);
							}
							GroupeChatEntity.vector.removeAll(list);
						}
					}
				} else if (Const.ACTION_IS_DOWNLOAD.equals(intent.getAction())) {

					Bundle bundle = intent.getExtras();
					boolean download = bundle.getBoolean("isdownload");
					String types = bundle.getString("types");
					String urlb = bundle.getString("urlb");
					// Only successful downloads are routed: "img" goes to imglist as what 19, any
					// other type to audioList as what 20. Every entry with a matching body is
					// updated.
					if (download) {

						if (types.equals("img")) {
							for (int i = 0; imglist.size() > i; i++) {
								if (imglist.get(i).getBody().equals(urlb)) {
									Message msg = new Message();
									msg.obj = imglist.get(i);
									msg.what = 19;
									handler.sendMessage(msg);
								}
							}
						} else {
							for (int i = 0; audioList.size() > i; i++) {
								if (audioList.get(i).getBody().equals(urlb)) {
									Message msg = new Message();
									msg.obj = audioList.get(i);
									msg.what = 20;
									handler.sendMessage(msg);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// This catch covers only work done on the receiver's thread; exceptions inside the
				// message-parsing thread are not caught here.
				e.printStackTrace();
			}

		}
	}

}
