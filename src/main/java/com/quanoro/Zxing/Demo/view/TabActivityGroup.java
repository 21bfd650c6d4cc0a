/*
 * Hosts the app's main screen: four bottom radio buttons choose which child activity fills the
 * container through setContainerView, and a left menu with an expandable category list slides in
 * by shifting the margins of mainLayout and leftLayout. Drags from the gesture detector or
 * LayoutRelative go through onScroll and onRelease, and SlideMenu animates opening and closing in
 * SPEED-pixel steps. Categories are fetched on a worker thread by getType, passed to myHandler,
 * cached per mode (choise 0 or 1) in SharedPreferences and parsed into the parallel lists
 * type_parent and type_child. Broadcasts from other screens switch tabs, the record button
 * screenshots and opens a share popup, and the back key asks before exiting.
 */
package com.quanoro.Zxing.Demo.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.Log;
import com.quanoro.Zxing.Demo.CaptureActivity;
import com.quanoro.Zxing.Demo.CheapActivity;
import com.quanoro.Zxing.Demo.IndividualCenterActivity;
import com.quanoro.Zxing.Demo.IntegralActivity;
import com.quanoro.Zxing.Demo.LoginActivity;
import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.RecomendReloadActivity;
import com.quanoro.Zxing.Demo.RecommendActivity;
import com.quanoro.Zxing.Demo.RegisterActivity;
import com.quanoro.Zxing.Demo.ReloadLoadActivity;
import com.quanoro.Zxing.Demo.TipOffActivity;
import com.quanoro.Zxing.Demo.adapter.TypeAdapter;
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.TabFactory;
import com.quanoro.Zxing.Demo.general.TypeEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主Activity，放置四个Fragment
 *
 */
public class TabActivityGroup extends AbstractActivityGroup implements
		OnClickListener, OnTouchListener, OnGestureListener, OnChildClickListener {

	/**
	 * Public and static, so it can be reached without an instance; assigned in initMenuItem.
	 */
	public static ProgressBar myLodeProgressBar;
	/**
	 * Assigned only by getInstance.
	 */
	private static TabActivityGroup instance;
	private ReceiveBroadCast receiveBroadCast;
	private UMSocialService mController;
	/**
	 * Pixel step per SlideMenu frame; the sign gives direction, where a positive step raises
	 * leftMargin and opens the menu, and a negative step closes it.
	 */
	private static final int SPEED = 30;

	/**
	 * 0 selects the deals mode (radio_button3, "menu" cache, NewGetOnSaleType), 1 the recommend
	 * mode (radio_button0, "menuRecomend" cache, RecommendTypeList); with any other value getType
	 * builds an empty URL, and the handler then finds no cache to read.
	 */
	private int choise;
	private RadioButton radio_button0, radio_button1, radio_button2,
			radio_button3;
	/**
	 * Ids passed to setContainerView, one per tab; several classes share a key, e.g. CheapActivity
	 * and ReloadLoadActivity both load under CONTENT_3.
	 */
	private static final String CONTENT_0 = "contentActivity0";
	private static final String CONTENT_1 = "contentActivity1";
	private static final String CONTENT_2 = "contentActivity2";
	private static final String CONTENT_3 = "contentActivity3";
	private RelativeLayout mainLayout;
	private LinearLayout leftLayout;
	/**
	 * Last view handed to onTouch.
	 */
	private View mClickedView = null;
	/**
	 * Set by onScroll and cleared by onDown, so onTouch snaps the menu on ACTION_UP only after a
	 * real drag, not after a tap.
	 */
	private boolean bIsScrolling = false;
	public static GestureDetector mGestureDetector;
	/**
	 * Sign of mainLayout's leftMargin at touch down: 1 when shifted right (menu showing), -1 when
	 * negative, 0 when closed; onScroll uses -1 to block opening.
	 */
	private int iLimited = 0;
	/**
	 * Accumulated horizontal scroll of the current gesture, reset in onDown.
	 */
	private int mScroll = 0;

	/**
	 * Persisted in the "disturbUmeng" preferences under "flg" and restored in onCreate.
	 */
	private boolean flgDisturb = false; //初始化默认不是免打扰模式
	private ImageButton disturbUmeng;  //免扰模式
	private LinearLayout integral;  //我的积分
	private LinearLayout tip_off;   //我要爆料

	private LayoutRelative leftLayoutHand;
	private ExpandableListView mListMore;

	public TextView menu_back, menu_back_text, menu_Record_text;
	public LinearLayout menu_Record;
	public Button menu_back_btn;

	private String account;

	/**
	 * Taken from the declared layout params, not the measured size, so the layout must give
	 * leftLayout a fixed pixel width for the slide distances to be correct.
	 */
	private int leftWidth = 0;
	private String serverIp = "";
	private LinearLayout type_button;
	private GridView shareGridView;
	private IWXAPI api;

	private ArrayList<TypeEntry> type_parent;
	private ArrayList<ArrayList<TypeEntry>> type_child;

	/**
	 * 1 while a getType request is running; the handler resets it to 0 on either message, and
	 * onCreate, onRelease and myClickListener check it to avoid starting a second fetch.
	 */
	private int isGettingType = 0;

	// 点击切换
	OnClickListener myRadioClickListener = new OnClickListener() {

		// Each click re-checks its own button and calls finishActivitys on ExitApplication; only
		// radio_button3 and radio_button0 set choise (0 and 1), the other two leave it unchanged.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.radio_button3:
				radio_button3.setChecked(true);
				choise = 0;
				ExitApplication.getInstance().finishActivitys();
				break;

			case R.id.radio_button0:
				radio_button0.setChecked(true);
				choise = 1;
				ExitApplication.getInstance().finishActivitys();
				break;

			case R.id.radio_button1:
				radio_button1.setChecked(true);
				ExitApplication.getInstance().finishActivitys();
				break;
			case R.id.radio_button2:
				radio_button2.setChecked(true);
				ExitApplication.getInstance().finishActivitys();
				break;

			}
		}
	};

	String fnames;
	LinearLayout share_pengyouquan, share_weibo;
	private LinearLayout share_weixin;

	PopupWindow popupWindowShare;
	File imageFile;

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * can touch views; getType's worker thread only posts messages here.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1001 carries fresh JSON from the server; 1002 means the request failed or
			// returned nothing, so the cached list is used instead.
			try {
				SharedPreferences menuList = getSharedPreferences("menu", Context.MODE_PRIVATE);
				SharedPreferences menuListRecomend = getSharedPreferences(
						"menuRecomend", Context.MODE_PRIVATE);
				String jsonStr = "";
				// A non-empty response is written to the cache that belongs to the current choise
				// before it is parsed.
				if (msg.what == 1001) {
					jsonStr = (String) msg.obj;
					if (jsonStr != null && !jsonStr.equals("")) {
						if (choise == 0) {
							Editor editor = menuList.edit();
							editor.putString("list", jsonStr);
							editor.commit();
						} else if (choise == 1) {
							Editor editor = menuListRecomend.edit();
							editor.putString("list", jsonStr);
							editor.commit();
						}
					}
				} else if (msg.what == 1002) {
					// With no cached list, jsonStr stays empty and the existing menu is left as it
					// is.
					if (choise == 0) {
						jsonStr = menuList.getString("list", "");
					} else if (choise == 1) {
						jsonStr = menuListRecomend.getString("list", "");
					}
				}
				// Reset before parsing, so a JSON error below still lets a later getType run.
				isGettingType = 0;
				if (jsonStr != null && !jsonStr.equals("")) {
					// Both lists are rebuilt together so that type_child.get(i) always belongs to
					// type_parent.get(i); onChildClick indexes by that pairing.
					type_parent.clear();
					type_child.clear();
					// Expected shape: array of {name, name_en, id, children}. Example:
					// [{"name":"A","name_en":"a","id":1,"children":[{"name":"B","name_en":"b","id":2},{"name":"","name_en":"c","id":3}]}]
					// gives one parent with a single child B, because C has an empty name.
					JSONArray arr = new JSONArray(jsonStr);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						TypeEntry parent = new TypeEntry();
						parent.setName(obj.optString("name"));
						parent.setName_en(obj.optString("name_en"));
						parent.setId(obj.optInt("id"));
						type_parent.add(parent);
						JSONArray array = obj.optJSONArray("children");
						ArrayList<TypeEntry> temp = new ArrayList<TypeEntry>();
						if (array != null && array.length() > 0) {
							for (int j = 0; j < array.length(); j++) {
								JSONObject _obj = array.getJSONObject(j);
								// optString returns an empty string for a missing key, so the
								// emptiness tests are what drop children lacking either name.
								if (_obj.optString("name") != null
										&& !_obj.optString("name").equals("")
										&& _obj.optString("name_en") != null
										&& !_obj.optString("name_en").equals("")) {
									TypeEntry child = new TypeEntry();
									child.setId(_obj.optInt("id"));
									child.setName(_obj.optString("name"));
									child.setName_en(_obj.optString("name_en"));
									temp.add(child);
								}
							}
						}
						// One child list for every parent, empty for a parent without children.
						type_child.add(temp);
					}
					// A new adapter is built on each load, and every group is expanded so children
					// show without tapping.
					TypeAdapter adapter = new TypeAdapter(TabActivityGroup.this,
							type_parent, type_child);
					mListMore.setAdapter(adapter);
					for (int i = 0; i < (type_parent.size()); i++)
						mListMore.expandGroup(i);
				}
			} catch (Exception e) {
				// A malformed string stops parsing here; the lists keep whatever was added before
				// the error and the adapter is not replaced.
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The platform requires window features to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tab);
		super.onCreate(savedInstanceState);

		//向这里添加活动的集合中添加一个活动
		ExitApplication.getInstance().addActivity(this);

		//创建一个广播接收器
		receiveBroadCast = new ReceiveBroadCast();
		// Each action is handled in ReceiveBroadCast; the receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("changeLoginRadio");
		filter.addAction("changeExitRadio");
		filter.addAction("changeResginRadio");
		filter.addAction("changeReloadRadio");
		filter.addAction("changeReload1Radio");
		filter.addAction("changeReloadRadioRecomend");
		filter.addAction("changeReload1RadioRecomend");
		//注册广播
		registerReceiver(receiveBroadCast, filter);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout); //组合控件：拖动布局
		leftWidth = leftLayout.getLayoutParams().width;
		// Publishes this activity through a static field of TabFactory.
		TabFactory.tab = this;
		mainLayout.setOnTouchListener(this);
		leftLayout.setOnTouchListener(this);

		// 以下的一些操作是为应用程序注册到微信中使用
		api = WXAPIFactory.createWXAPI(TabActivityGroup.this, "WX_APP_ID_PLACEHOLDER", false);
		// 将该app注册到微信
		api.registerApp("WX_APP_ID_PLACEHOLDER");
		// Used by onActivityResult to find the SSO handler.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");

		disturbUmeng = (ImageButton) findViewById(R.id.open_umeng);
		disturbUmeng.setOnClickListener(this);
		// 判断当前状态
		SharedPreferences sharedPreferences = getSharedPreferences("disturbUmeng", Context.MODE_PRIVATE);
		// Restores the do-not-disturb icon from the saved flag; the default is off.
		flgDisturb = sharedPreferences.getBoolean("flg", false);
		if (flgDisturb) {
			disturbUmeng.setBackgroundResource(R.drawable.open_umeng);
		} else {
			disturbUmeng.setBackgroundResource(R.drawable.close_umeng);
		}

		integral = (LinearLayout) findViewById(R.id.integral);
		tip_off = (LinearLayout) findViewById(R.id.tip_off);
		tip_off.setOnClickListener(this);
		integral.setOnClickListener(this);

		type_button = (LinearLayout) findViewById(R.id.type_button);

		leftLayoutHand = (LayoutRelative) findViewById(R.id.layoutSlideMenu); //滑动布局
		// LayoutRelative's drag and release events feed the same sliding logic as the gesture
		// detector.
		leftLayoutHand.setOnScrollListener(new LayoutRelative.MyOnScrollListener() {
			@Override
			public void doOnScroll(MotionEvent e1, MotionEvent e2, float x, float y) {
				onScroll(x);
			}

			@Override
			public void doOnRelease() {
				TabActivityGroup.this.onRelease();
			}
		});

		// Both lists must exist before getType, because the handler clears and fills them.
		type_parent = new ArrayList<TypeEntry>();
		type_child = new ArrayList<ArrayList<TypeEntry>>();
		SharedPreferences serverpreferences = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);

		// Assigned before getType starts, because the handler calls setAdapter on it.
		mListMore = (ExpandableListView) findViewById(R.id.listMore);
		if (isGettingType == 0)
			getType();
		mListMore.setOnChildClickListener(this);
		// Long press is turned off so a drag that pauses still keeps producing onScroll calls.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(false);
		resizeLayout();

		text_00 = (TextView) findViewById(R.id.text_00);
		text_00.setOnClickListener(this);
		text_01 = (TextView) findViewById(R.id.text_01);
		text_01.setOnClickListener(this);
		text_02 = (TextView) findViewById(R.id.text_02);
		text_02.setOnClickListener(this);
		text_03 = (TextView) findViewById(R.id.text_03);
		text_03.setOnClickListener(this);

		radio_button3 = (RadioButton) findViewById(R.id.radio_button3);
		radio_button2 = (RadioButton) findViewById(R.id.radio_button2);
		radio_button1 = (RadioButton) findViewById(R.id.radio_button1);
		radio_button0 = (RadioButton) findViewById(R.id.radio_button0);
		// 加入监听器
		radio_button3.setOnClickListener(myRadioClickListener);
		radio_button2.setOnClickListener(myRadioClickListener);
		radio_button1.setOnClickListener(myRadioClickListener);
		radio_button0.setOnClickListener(myRadioClickListener);

		// Assigns menu_back and menu_back_btn, which openLeft and onCheckedChanged use; it runs
		// before any button is checked below.
		initMenuItem();
		// 判断默认选择activity
		Intent mIntent = getIntent();
		if ("chooseLogin".equals(mIntent.getStringExtra("isChoose"))) {
			radio_button2.setChecked(true);
			setContainerView(CONTENT_2, LoginActivity.class);
		} else if ("cap".equals(mIntent.getStringExtra("to"))) {
			radio_button1.setChecked(true);
			setContainerView(CONTENT_1, CaptureActivity.class);
		} else {
			radio_button3.setChecked(true);
			choise = 0;
			setContainerView(CONTENT_3, CheapActivity.class);
		}

		// Touches on the child content also reach the gesture detector, so dragging over it slides
		// the menu.
		FrameLayout cont = (FrameLayout) findViewById(R.id.container);
		cont.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the result to the sharing SSO handler registered for this request code, if there
		// is one.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * The worker thread reads choise when it runs, so callers must set choise before calling;
	 * onCheckedChanged does so.
	 */
	private void getType() {
		isGettingType = 1;
		new Thread() {
			@Override
			public void run() {
				String url = "";
				if (choise == 0) {
					url = "http://" + serverIp + ":8732/GetZdmData/NewGetOnSaleType";
				} else if (choise == 1) {
					url = "http://" + serverIp + ":8732/GetZdmData/RecommendTypeList";
				}
				try {
					// 获取分类数据
					URL dataUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) dataUrl.openConnection();
					// 设置请求方式
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					// 判断数据读取是否正确
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						// 将数组传入到字节流中
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[128];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] lens = baos.toByteArray();
						// Decoded with the platform default charset, which is UTF-8 on Android.
						String result = new String(lens);
						if (result != null && !result.equals("")) {
							Message message = new Message();
							message.what = 1001;
							message.obj = result;
							myHandler.sendMessage(message);
						} else {
							myHandler.sendEmptyMessage(1002);
						}
					}
				} catch (Exception e) {
					// Any failure, including a malformed URL when choise is neither 0 nor 1, falls
					// back to the cached list.
					e.printStackTrace();
					myHandler.sendEmptyMessage(1002);
				}
			}
		}.start();
	}

	@Override
	protected ViewGroup getContainer() {
		// The base class puts the child activities' views into this frame.
		return (ViewGroup) findViewById(R.id.container);
	}

	@Override
	protected void initTabBarButtons() {

		// 根据id注册底部标签按钮
		initTabBarButton(R.id.radio_button0);
		initTabBarButton(R.id.radio_button1);
		initTabBarButton(R.id.radio_button2);
		initTabBarButton(R.id.radio_button3);

	}

	// 按屏幕宽度调整主布局，并将左侧菜单隐藏到屏幕外
	private void resizeLayout() {
		// 屏幕宽度
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// The main layout is pinned to the screen width so it keeps full width while shifted
		// right, instead of being squeezed.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();
		lp.width = dm.widthPixels;
		mainLayout.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) leftLayout
				.getLayoutParams();
		// A negative left margin equal to the width puts the menu fully off screen; e.g. width 300
		// gives leftMargin -300.
		lp1.leftMargin = -lp1.width;
		leftLayout.setLayoutParams(lp1);
	}

	// 平移主布局和左侧菜单
	private void rollLayout(int xOffset) {

		// /右移是正 /左移是负

		final RadioButton rb3 = (RadioButton) findViewById(R.id.radio_button3);
		final RadioButton rb0 = (RadioButton) findViewById(R.id.radio_button0);
		// Sliding only works while the deals or recommend tab is checked.
		if (rb3.isChecked() || rb0.isChecked()) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
					.getLayoutParams();
			// Moving the right margin the opposite way keeps the main layout's width; the menu
			// moves by the same offset, so its right edge stays at the main layout's left edge.
			// Example: leftMargin 0, menu -300, xOffset 30 gives main 30 and menu -270.
			lp.leftMargin += xOffset;
			lp.rightMargin -= xOffset;
			mainLayout.setLayoutParams(lp);

			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) leftLayout
					.getLayoutParams();
			lp1.leftMargin += xOffset;
			leftLayout.setLayoutParams(lp1);
		}
	}

	private void onScroll(float x) {
		// 判断是否正在显示radiobutton3或radiobutton0界面，是则进行滑动界面，否则不滑动。
		final RadioButton rb3 = (RadioButton) findViewById(R.id.radio_button3);
		final RadioButton rb0 = (RadioButton) findViewById(R.id.radio_button0);

		// x is GestureDetector's distanceX (previous minus current position), so it is positive
		// when the finger moves left; the accumulated value is applied as rollLayout(-mScroll).
		if (rb3.isChecked() || rb0.isChecked()) {
			bIsScrolling = true;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
					.getLayoutParams();
			RelativeLayout.LayoutParams lpLeft = (RelativeLayout.LayoutParams) leftLayout
					.getLayoutParams();
			// 滑动距离超出左框宽度时忽略
			if (x > lpLeft.width || x < -lpLeft.width)
				x = 0;
			// Each call rolls the layout by the whole accumulated value, not just by this event's
			// delta.
			mScroll += x;
			// 如果大于0，证明该架构处于左方向移动
			if (mScroll > 0) {
				// When closing, the movement is clamped to the current margin so the menu cannot
				// pass its closed position; e.g. leftMargin 100 with mScroll 140 becomes 100.
				int width = lp.leftMargin > 0 ? lp.leftMargin : 0;
				if (mScroll >= width)
					mScroll = width;
				// 如果小于0，证明该架构处于右方向移动
			} else if (mScroll < 0) {
				int width = 0;
				// When opening from a margin of 0 or more, the room left is menu width minus
				// margin, e.g. 300 - 100 = 200; a gesture that began at a negative margin
				// (iLimited -1) is ignored; a negative margin can only come back up to 0.
				if (lp.leftMargin >= 0) {
					if (iLimited < 0)
						return;
					width = lpLeft.width - Math.abs(lp.leftMargin);
				} else if (lp.leftMargin < 0)
					width = Math.abs(lp.leftMargin);

				if (mScroll <= -width)
					mScroll = -width;
			}
			if (mScroll != 0) {
				rollLayout(-mScroll);
			}
		}
	}

	/**
	 * Snaps a partly open menu: if it is open more than half of leftWidth it finishes opening,
	 * otherwise it closes. Example with leftWidth 300: margin 200 animates the remaining 100 with
	 * +30 steps; margin 100 animates 100 back with -30. A margin of 0 or less is left alone.
	 */
	public void onRelease() {
		final RadioButton rb3 = (RadioButton) findViewById(R.id.radio_button3);
		final RadioButton rb0 = (RadioButton) findViewById(R.id.radio_button0);
		if (rb3.isChecked() || rb0.isChecked()) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
					.getLayoutParams();
			if (lp.leftMargin > 0) {
				if (Math.abs(lp.leftMargin) > leftWidth / 2) {
					new SlideMenu().execute(
							leftWidth - Math.abs(lp.leftMargin), SPEED);

					// Opening is also when an empty category list gets fetched.
					if (isGettingType == 0 && (type_parent.size() == 0 || type_child.size() == 0)) {
						getType();
					}
				} else {
					new SlideMenu().execute(Math.abs(lp.leftMargin), -SPEED);
				}
			}
		}
	}

	/**
	 * params[0] is the distance in pixels and params[1] the signed step, which must be nonzero;
	 * doInBackground only schedules the frames, and onProgressUpdate moves the views on the UI
	 * thread.
	 */
	public class SlideMenu extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			// Ceiling division: distance 100 with step 30 gives 3 full frames plus 1 more, so 4.
			int times = params[0] / Math.abs(params[1]);

			if (params[0] % Math.abs(params[1]) != 0)
				times++;

			for (int i = 0; i < times; i++) {
				this.publishProgress(params[0], params[1], i + 1);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Frame k has covered |step|*k; temp is what is left. For 100 and 30: temp is 70, 40,
			// 10 and then -20, so the rolls are 30, 30, 30 and finally 30-20=10, for 100 in total.
			// A negative step gives the same sizes negated.
			int distance = Math.abs(values[1]) * values[2];
			int temp = values[0] - distance;
			if (values[1] < 0)
				rollLayout(temp > 0 ? values[1] : -(Math.abs(values[1])
						- Math.abs(temp)));
			else
				rollLayout(temp > 0 ? values[1] : Math.abs(values[1])
						- Math.abs(temp));
		}
	}

	/**
	 * On the slide tabs, a finger lift after a drag snaps the menu, and every event goes to the
	 * gesture detector; other tabs use the activity's default handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mClickedView = v;
		boolean bResult = false;
		final RadioButton rb3 = (RadioButton) findViewById(R.id.radio_button3);
		final RadioButton rb0 = (RadioButton) findViewById(R.id.radio_button0);
		if (rb3.isChecked() || rb0.isChecked()) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				if (bIsScrolling)
					onRelease();
			}
			bResult = mGestureDetector.onTouchEvent(event);
		} else {
			bResult = super.onTouchEvent(event);
		}
		return bResult;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Clears the per-gesture state. Returning true makes the detector report the down as
		// handled, so onTouch keeps receiving the rest of the gesture.
		bIsScrolling = false;
		mScroll = 0;

		iLimited = 0;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();
		if (lp.leftMargin > 0)
			iLimited = 1;
		else if (lp.leftMargin < 0)
			iLimited = -1;

		return true;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		// Flings are not handled; the end of a gesture is handled by onRelease.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Forwards the horizontal distance to the sliding logic; returning false leaves the event
		// unconsumed.
		onScroll(distanceX);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mClickedView != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout
					.getLayoutParams();
		}
		return true;
	}

	private void closeMenu() {

		// Clears the "isStarted" preferences each time another tab closes the menu.
		SharedPreferences isAppStarted = getSharedPreferences("isStarted", Context.MODE_PRIVATE);
		Editor editor3 = isAppStarted.edit();
		editor3.clear();
		editor3.commit();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();
		// Closes by the full leftWidth whenever the menu is shifted right.
		if (lp.leftMargin > 0)
			new SlideMenu().execute(leftWidth, -SPEED);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button is handled; the uncheck of the previous one is ignored.
		if (isChecked) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
					.getLayoutParams();
			switch (buttonView.getId()) {
			case R.id.radio_button3:
				// choise is set before getType, because the worker thread picks its URL from it.
				choise = 0;
				getType();

				// 按下radio_button3
				integral.setVisibility(View.VISIBLE);
				tip_off.setVisibility(View.VISIBLE);
				type_button.setVisibility(View.VISIBLE);
				if (lp.leftMargin > 0)
					new SlideMenu().execute(leftWidth, -SPEED);
				openLeft();
				setContainerView(CONTENT_3, CheapActivity.class);
				break;
			case R.id.radio_button0:
				closeMenu(); // 点击radio_button0，关闭左侧画面
				choise = 1;
				getType();

				integral.setVisibility(View.GONE);
				tip_off.setVisibility(View.GONE);
				type_button.setVisibility(View.GONE);
				openLeft();

				setContainerView(CONTENT_0, RecommendActivity.class);
				break;
			case R.id.radio_button1:
				closeMenu();
				menu_back_btn.setBackgroundResource(R.drawable.mdl_title);
				setContainerView(CONTENT_1, CaptureActivity.class);
				break;
			case R.id.radio_button2:
				closeMenu();
				menu_back_btn.setBackgroundResource(R.drawable.mdl_title);

				SharedPreferences sharedPreferences = getSharedPreferences(
						"userInfo", Context.MODE_PRIVATE);

				// A stored account picks the profile screen; no account or an empty one picks
				// login.
				account = sharedPreferences.getString("account", "");
				if (account == null || "".equals(account)) {
					setContainerView(CONTENT_2, LoginActivity.class);
				} else {
					setContainerView(CONTENT_2, IndividualCenterActivity.class);
				}
				break;
			}
		}
	}

	// 设置打开左侧菜单的按钮
	private void openLeft() {
		// Swaps the icon and routes taps on menu_back and its button to myClickListener, replacing
		// the no-op listener set in initMenuItem.
		menu_back_btn.setBackgroundResource(R.drawable.mdl_cheap_menu);

		menu_back.setOnClickListener(myClickListener);
		menu_back_btn.setOnClickListener(myClickListener);

	}

	TextView text_00, text_01, text_02, text_03;
	LinearLayout mlinearLayouts;
	View selectLayout;

	View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles the menu: at margin 0 it opens by the full width, fetching categories first
			// if the lists are empty; at any other margin it closes by the full width.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainLayout
					.getLayoutParams();
			if (lp.leftMargin == 0)
			{
				if (isGettingType == 0 && (type_parent.size() == 0 || type_child.size() == 0)) {
					getType();
				}
				new SlideMenu().execute(leftWidth, SPEED);
			} else {
				new SlideMenu().execute(leftWidth, -SPEED);
			}
		}
	};

	// 截取视图并保存为图片
	public Bitmap myBitmaps(View v) {
		// Saves a PNG of the whole window, taken from the root view's drawing cache, to a
		// timestamped file whose path is kept in fnames, and returns the bitmap, which is null if
		// the cache could not be built.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		fnames = "/sdcard/" + sdf.format(new Date()) + ".png";
		View view = v.getRootView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		if (bitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(fnames);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	Bitmap bitmaps;

	// 分享截图到微信（flag为0发给好友，为1发到朋友圈）
	public void sendsImg1(int flag) {
		// Expects takeScreenshot to have set screenshotPath; the menu_Record handler calls it
		// first.
		Log.i("WXWebpageObject", "WXWebpageObject");
		WXWebpageObject webpage = new WXWebpageObject();
		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(screenshotPath);

		// The webpage object only seeds the constructor; mediaObject is then replaced by the image
		// object, so the image is what gets sent.
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "买对了";
		msg.description = "我刚刚在@买对了 上发现了这款特特价商品，一起捡便宜吧：【商品名称标题】";

		msg.mediaObject = imgObj;

		try {
			// If decoding fails, the exception is printed and the message is sent without a
			// thumbnail.
			Bitmap bmp = BitmapFactory.decodeFile(screenshotPath);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
			bmp.recycle();
			msg.setThumbImage(thumbBmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Req req = new Req();
		// The current time in milliseconds gives each request its transaction label.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// 0 sends to a chat, 1 to the timeline; any other flag leaves the request's default scene.
		if (flag == 0) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else if (flag == 1) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		api.sendReq(req);
	}

	// 初始化菜单
	public void initMenuItem() {
		// Also fixes the default title icon, which openLeft later swaps on the slide tabs.
		myLodeProgressBar = (ProgressBar) findViewById(R.id.my_data_downlode);
		menu_back = (TextView) findViewById(R.id.menu_back);
		menu_back_btn = (Button) findViewById(R.id.menu_back_btn);
		menu_back_btn.setBackgroundResource(R.drawable.mdl_title);
		menu_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		menu_Record = (LinearLayout) findViewById(R.id.menu_Record);
		menu_Record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The screenshot is taken before the popup is built, so the popup does not appear
				// in the image.
				takeScreenshot(menu_Record);

				LayoutInflater mLayoutInflater = LayoutInflater
						.from(getApplicationContext());
				mlinearLayouts = (LinearLayout) mLayoutInflater.inflate(
						R.layout.share_items_lin, null);
				share_pengyouquan = (LinearLayout) mlinearLayouts
						.findViewById(R.id.lin_share_pengyouquan);
				share_weibo = (LinearLayout) mlinearLayouts
						.findViewById(R.id.lin_share_weibo);
				share_weixin = (LinearLayout) mlinearLayouts
						.findViewById(R.id.lin_share_weixin);

				share_pengyouquan.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each share option closes the popup before starting its share.
						if (popupWindowShare.isShowing()) {
							popupWindowShare.dismiss();
						}
						sendsImg1(1);
					}
				});

				share_weixin.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (popupWindowShare.isShowing()) {
							popupWindowShare.dismiss();
						}
						sendsImg1(0);
					}
				});

				share_weibo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (popupWindowShare.isShowing()) {
							popupWindowShare.dismiss();
						}
						selectweibo1(imageFile);
					}
				});

				// Focusable, so the popup receives key events such as back while it is shown.
				popupWindowShare = new PopupWindow(mlinearLayouts,
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						true);
				ColorDrawable dw = new ColorDrawable(0xb0000000);
				popupWindowShare.setBackgroundDrawable(dw);
				popupWindowShare
						.setAnimationStyle(android.R.style.Animation_Dialog);
				popupWindowShare.showAtLocation(menu_Record, Gravity.BOTTOM, 0,
						0);
				popupWindowShare.update();

			}
		});
	}

	String screenshotPath;

	// 菜单截屏
	public void takeScreenshot(View v) {
		// Names have one-second resolution, so two captures in the same second write the same
		// file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		screenshotPath = "/sdcard/" + sdf.format(new Date()) + ".png";
		View view = v.getRootView();

		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();

		Bitmap bitmap = view.getDrawingCache();
		if (bitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(screenshotPath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// imageFile is set even when nothing was written, so a later share can point to a missing
		// file.
		imageFile = new File(screenshotPath);
	}

	/**
	 * If the Weibo app is installed, opens its editor directly by component with the image and a
	 * preset text; otherwise opens its store page.
	 */
	private void selectweibo1(File file) {
		// 判断是否安装微博，有就跳转到微博编辑界面
		if (isInstalled(getApplicationContext(), "com.sina.weibo")) {

			// 用微博的包名跳转
			ComponentName comp = new ComponentName("com.sina.weibo",
					"com.sina.weibo.EditActivity");

			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_TEXT, "@买对了产品");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(comp);
			startActivity(intent);
		} else {
			// 跳转到应用市场安装
			Uri uri = Uri.parse("market://details?id=com.sina.weibo");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	/**
	 * Same flow as selectweibo1, aimed at the WeChat timeline share screen.
	 */
	private void selectWeixin(File file) {
		// 判断是否安装微信，有就跳转到微信朋友圈分享界面
		if (isInstalled(getApplicationContext(), "com.tencent.mm")) {

			// 用微信的包名跳转
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareToTimeLineUI");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_TEXT, "@买对了产品");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(intent);
		} else {
			// 跳转到应用市场安装
			Uri uri = Uri.parse("market://details?id=com.tencent.mm");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	// 判断是否安装了指定包名的应用
	private boolean isInstalled(Context context, String packageName) {
		// 获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		// 用于存储所有已安装程序的包名
		List<String> pName = new ArrayList<String>();
		// 从pinfo中将包名字逐一取出，压入pName list中
		if (pinfo != null) {
			// Linear scan over every installed package name; flag 0 asks for no extra package
			// details.
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
		return pName.contains(packageName);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is caught at dispatch level, so the child activities never see it; returning true
		// consumes the key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			new AlertDialog.Builder(TabActivityGroup.this).setTitle("买对了")
					.setMessage("是否退出买对了？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Going to the home screen first moves the app to the background
							// before it finishes.
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 设置启动标志位
							startActivity(startMain);

							// Clears four preference files, including the category choices that
							// onChildClick writes, so the next start has no selected type.
							SharedPreferences isAppStarted = getSharedPreferences("isStarted", Context.MODE_PRIVATE);
							Editor editor3 = isAppStarted.edit();
							editor3.clear();
							editor3.commit();

							SharedPreferences cheapType = getSharedPreferences("cheapType", Context.MODE_PRIVATE);
							Editor typeEditor = cheapType.edit();
							typeEditor.clear();
							typeEditor.commit();

							SharedPreferences preferences = getSharedPreferences("iscontinue", Context.MODE_PRIVATE);
							Editor editor2 = preferences.edit();
							editor2.clear();
							editor2.commit();

							SharedPreferences recomendType = getSharedPreferences("recomendType", Context.MODE_PRIVATE);
							Editor recomendEditor = recomendType.edit();
							recomendEditor.clear();
							recomendEditor.commit();

							TabActivityGroup.this.finish();
							ExitApplication.getInstance().exit();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					}).show();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	public static TabActivityGroup getInstance() {
		if (instance == null) {
			instance = new TabActivityGroup();
		}
		return instance;
	}

	// 广播接收器
	public class ReceiveBroadCast extends BroadcastReceiver {
		/**
		 * Maps each action to a tab and a child activity. setChecked notifies only when the state
		 * changes, so the explicit setContainerView after it picks the content in every case.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("changeLoginRadio".equals(intent.getAction())) {
				final RadioButton rb2 = (RadioButton) findViewById(R.id.radio_button2);
				rb2.setChecked(true);

				SharedPreferences sharedPreferences = getSharedPreferences(
						"loginforactivity", Context.MODE_PRIVATE);
				String loginfor = sharedPreferences.getString("loginfor", "");
				// For a login started from "activity" or "lover", this activity is removed from
				// ExitApplication and finished; otherwise the profile screen is shown.
				if (loginfor.equals("activity") || loginfor.equals("lover")) {
					ExitApplication.getInstance().removeActivity(
							TabActivityGroup.this);
					TabActivityGroup.this.finish();
				} else {
					setContainerView(CONTENT_2, IndividualCenterActivity.class);
				}
			}else if ("changeExitRadio".equals(intent.getAction())) {
				final RadioButton rb2 = (RadioButton) findViewById(R.id.radio_button2);
				rb2.setChecked(true);
				setContainerView(CONTENT_2, LoginActivity.class);

				// Clears the isIndividTop flag after logout.
				SharedPreferences preferences = getSharedPreferences(
						"isUserActivity", Context.MODE_PRIVATE);
				Editor editor = preferences.edit();
				editor.putString("isIndividTop", "");
				editor.commit();
			}else if ("changeResginRadio".equals(intent.getAction())) {
				final RadioButton rb2 = (RadioButton) findViewById(R.id.radio_button2);
				rb2.setChecked(true);
				setContainerView(CONTENT_2, RegisterActivity.class);
			}else if ("changeReloadRadio".equals(intent.getAction())) {
				final RadioButton rb3 = (RadioButton) findViewById(R.id.radio_button3);
				rb3.setChecked(true);
				setContainerView(CONTENT_3, ReloadLoadActivity.class);
			}else if ("changeReload1Radio".equals(intent.getAction())) {
				final RadioButton rb3 = (RadioButton) findViewById(R.id.radio_button3);
				rb3.setChecked(true);
				setContainerView(CONTENT_3, CheapActivity.class);
			}else if ("changeReloadRadioRecomend".equals(intent.getAction())) {
				final RadioButton rb0 = (RadioButton) findViewById(R.id.radio_button0);
				rb0.setChecked(true);
				setContainerView(CONTENT_0, RecomendReloadActivity.class);
			}else if ("changeReload1RadioRecomend".equals(intent.getAction())) {
				final RadioButton rb0 = (RadioButton) findViewById(R.id.radio_button0);
				rb0.setChecked(true);
				setContainerView(CONTENT_0, RecommendActivity.class);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiveBroadCast);
	}

	@Override
	public void onClick(View v) {

		// The text labels under the buttons check their button, which then triggers the normal tab
		// switch.
		switch (v.getId()) {
		case R.id.text_03:
			final RadioButton rb3 = (RadioButton) findViewById(R.id.radio_button3);
			if (!rb3.isChecked()) {
				rb3.setChecked(true);
			}
			break;
		case R.id.text_00:
			final RadioButton rb = (RadioButton) findViewById(R.id.radio_button0);
			if (!rb.isSelected()) {
				rb.setChecked(true);
			}
			break;
		case R.id.text_01:
			final RadioButton rb1 = (RadioButton) findViewById(R.id.radio_button1);
			if (!rb1.isChecked()) {
				rb1.setChecked(true);
			}
			break;
		case R.id.text_02:
			final RadioButton rb2 = (RadioButton) findViewById(R.id.radio_button2);
			if (!rb2.isChecked()) {
				rb2.setChecked(true);
			}
			break;
		
		case R.id.open_umeng:
				// Turning on sets the push quiet window to run from 0:00 to 23:59; turning off
				// replaces it with the window given here. The flag is saved either way so onCreate
				// can restore the icon.
				if (flgDisturb) {  //免扰模式打开，点击关闭
					v.setBackgroundResource(R.drawable.close_umeng);
					PushAgent.getInstance(this).setNoDisturbMode(3, 0, 3, 1);
			        flgDisturb = false;
				}else{
					v.setBackgroundResource(R.drawable.open_umeng);
					PushAgent.getInstance(this).setNoDisturbMode(0, 0, 23, 59);
					flgDisturb = true;
				}
				SharedPreferences preferences = getSharedPreferences("disturbUmeng", Context.MODE_PRIVATE);
                Editor editor = preferences.edit();
                editor.putBoolean("flg", flgDisturb);
                editor.commit();
			break; 
		case R.id.integral:
			// Closes the menu and then opens the target screen.
			new SlideMenu().execute(leftWidth, -SPEED);
			Intent intent = new Intent(this, IntegralActivity.class);
			startActivity(intent);
			break;
		case R.id.tip_off:
			new SlideMenu().execute(leftWidth, -SPEED);
			Intent intent1 = new Intent(this, TipOffActivity.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Works only while type_child matches the adapter's groups, which the handler rebuilds
		// together.
		String type = type_child.get(groupPosition).get(childPosition).getName_en();
		String typeStr = type_child.get(groupPosition).get(childPosition).getName();
		if (choise == 0) {
			SharedPreferences cheapType = getSharedPreferences("cheapType", Context.MODE_PRIVATE);
			Editor typeEditor = cheapType.edit();
			// In deals mode old keys are cleared first, so only type and typeStr remain; the
			// recommend branch overwrites these two and keeps any other keys.
			typeEditor.clear();
			typeEditor.commit();
			typeEditor.putString("type", type);
			typeEditor.putString("typeStr", typeStr);
			typeEditor.commit();
			// Closes the menu and reloads the mode's main activity, which reads the stored type.
			new SlideMenu().execute(leftWidth, -SPEED);
			setContainerView(CONTENT_3, CheapActivity.class);
		} else if (choise == 1) {
			SharedPreferences recomendType = getSharedPreferences("recomendType", Context.MODE_PRIVATE);
			Editor typeEditor = recomendType.edit();
			typeEditor.putString("type", type);
			typeEditor.putString("typeStr", typeStr);
			typeEditor.commit();
			new SlideMenu().execute(leftWidth, -SPEED);
			setContainerView(CONTENT_0, RecommendActivity.class);
		}
		return true;
	}
}
