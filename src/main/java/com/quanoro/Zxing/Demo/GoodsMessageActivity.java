/*
 * Shows the product behind a scanned code. onCreate reads the code from the intent extras,
 * registers both location listeners, and works out the shortened code shown on screen. Each
 * onResume asks the server about the product over TCP, sending a Gson-serialized GPSChuanshu that
 * carries the latest coordinates. The reply is parsed into the name, price, phone and photo
 * fields, which fill the views and a snapshot in the "product" preferences. The fields set by
 * these network callbacks are read later by onClick, where isSelect gates review and lottery. gpsx
 * and gpsy are static, written by both listeners and a background thread, and read when the
 * request is built.
 */
package com.quanoro.Zxing.Demo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.adapter.ListAdapter;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.decoding.CaptureActivityHandler;
import com.quanoro.Zxing.Demo.display.NoManufacturer;
import com.quanoro.Zxing.Demo.function.Statisticaluseractive;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GPSChuanshu;
import com.quanoro.Zxing.Demo.general.GoodsScoreEntity;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.ParaScore;
import com.quanoro.Zxing.Demo.imageUtil.ImageUtil;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 显示商品信息界面
 * 
 * 线程安全说明 含有UI交互 另含有网络访问
 * 
 * 
 */
public class GoodsMessageActivity extends BaseActivity implements View.OnClickListener {
	/** 商品名称 */
	private TextView goods_name_text1;
	/** 商品条码 */
	private TextView goods_bar_code;
	/** 商品价格 */
	private TextView product_price;
	/** 加载进度框 */
	ProgressDialog pd;
	/** 显示的条码 */
	private String shownCode;
	/** 发送 接受数据包 */
	Chuanshu chuanshu = new Chuanshu();
	/** 进行tcp连接 */
	Connect connect = new Connect();
	/** 解析 */
	Gson gson = new Gson();
	/** 意图 */
	Intent inte = new Intent();
	GsonToHelper gsonhelper = new GsonToHelper();
	GoodsScoreEntity goodsscore = new GoodsScoreEntity();
	ParaScore parascore = new ParaScore();
	/** 请求成功返回的数据 */
	String serverResponse = "";
	/** 商品编码 */
	String code;
	/** 商品名称 */
	private String productName;
	/** 商品是否被收录 */
	private int isSelect = 0;
	/** 服务器IP */
	private String serverIp = "";
	/** 评论 */
	private Button review;
	/** 关注人数 */
	private TextView pay_number;
	/** 商品价格 */
	private String productPrice;
	/** 通信端口 */
	private String serverPort = "8004";
	/**
	 * loginPort carries only the integral update request; product, follower and chat lookups use
	 * serverPort, and getAttentionCount passes "8003" literally.
	 */
	private String loginPort = "8003";
	/** 商品ID */
	Bundle bundle;
	/** 进度条类 */
	private ProgressDialog progressDialog;
	/**
	 * Holds the "ms" extra. When it is "1", a logged-in user earns points on a successful lookup
	 * and the back handling returns to TabActivityGroup.
	 */
	private String ms = "0";
	/** 判断全局变量 */
	private boolean flag = false;
	/** login用户名 */
	private String account;
	/** integral积分 */
	private String integral;
	/** chat按钮再加一个入口 */
	public static Button chatCompany;
	/** 经度 */
	public static double gpsx = 0;
	/** 维度 */
	public static double gpsy = 0;
	/** 经验值 */
	private String YesHelp;
	String payNumber;
	/** 得到GPS */
	LocationManager manager;
	/**
	 * Cached last-known fix. Once getGPS's thread has set it, later calls reuse it instead of
	 * asking the providers again.
	 */
	Location location;
	public static String ccRoom;
	/**
	 * Set to "group" just before the chat join request in onClick.
	 */
	public static String ccOrss;
	/** 将关注客户端进行存储 */
	public static ArrayList<String> mArrayList = new ArrayList<String>();
	/** 返回商品是否被人关注 */
	private ArrayList<Map<String, String>> attentionUsers;
	/** 调用app2app方法url+code */
	private TextView attention_users;
	/** 用户积分 */
	private String userrating;
	/** 厂商电话 */
	private String comTelPhone = "";
	/** 商品图片 */
	private Bitmap goodsImg = null;
	/** 商品图片url */
	private String imgUrl = "";
	/** 广告图片 */
	private ImageView comment_advertisement_activi;
	/** 价格提示 */
	private TextView price_notice;
	/** 抽奖按钮 */
	private Button lottery;
	/** 厂商客服 */
	public TextView company_chat;
	/** 聊聊按钮 */
	public static Button chat;
	public static int agentCount;
	/** 显示价格 */
	public static TextView price;
	private CaptureActivityHandler handler;
	
	/**
	 * Push registration id read in onCreate; sent as PushToken, or "NOTOKEN" when null or empty.
	 */
	private String token;
	/** 启动页面 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_goods_message);
		
		PushAgent.getInstance(this).onAppStart();
		// Read once per creation and captured by the request built in getGoodsInfo.
		token = PushAgent.getInstance(this).getRegistrationId();
		openGPS();
		// Extras must exist and carry "msg": a null bundle or null code throws here or at the
		// matches call below.
		bundle = getIntent().getExtras();// 得到商品ID
		code = bundle.getString("msg");
		ms = bundle.getString("ms");

		// 判断识别是否是数字
		if (code.matches("^[0-9]*$")) {
			try {
				shownCode = bundle.getString("msg").substring(0, 7);
			} catch (Exception e) {
				shownCode = "未收录";
			}
		} else {
			shownCode = "未收录";
		}
		// Views must be bound before onResume, because getGoodsInfo and getAttentionCount write to
		// them.
		initView();
		// 领取红包二被扫描商品先存储

		GetRedPaper.getRedPaper(this);
		// Registers with ExitApplication so that the back handlers can remove this activity again.
		ExitApplication.getInstance().addActivity(this);
	}

	/* 点击后显示界面 */
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs before onResume, so serverIp here still holds the value from the previous
		// getGoodsInfo call, or "" on the first start.
		Statisticaluseractive user = new Statisticaluseractive();
		user.upData("1", serverIp);
	}

	/* 界面返回重新刷新数据 */
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume refetches the product and the follower count, so data changed on another
		// screen is shown again on return.
		initMenuItem();
		getGoodsInfo();
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		// Runs after getGoodsInfo, so it uses the serverIp that getGoodsInfo has just read from
		// preferences.
		getAttentionCount();
		MobclickAgent.onResume(this);
		
		// onPause removes both listeners, so they are registered again on every resume.
		openGPS();

	}

	private void initView() {
		// Missing keys read as "". An empty account sends an empty user id and skips the points
		// request; integral must be numeric for that request to be sent.
		SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		account = preferences.getString("account", "");//用户名
		integral = preferences.getString("integral", "");//用户得到的积分
		// 商品名称
		goods_name_text1 = (TextView) findViewById(R.id.goods_name_text1);
		// 商品条码
		goods_bar_code = (TextView) findViewById(R.id.goods_bar_code);
		// 商品价格
		product_price = (TextView) findViewById(R.id.product_price);
		price_notice = (TextView) findViewById(R.id.price_notice);
		// Hidden until a real price is shown in onPostExecute.
		price_notice.setVisibility(View.INVISIBLE);
		// 关注人数
		pay_number = (TextView) findViewById(R.id.pay_number);
		// 进入聊天
		price = (TextView) findViewById(R.id.price);
		price.setOnClickListener(this);
		// 评论
		review = (Button) findViewById(R.id.review);
		review.setOnClickListener(this);
		// chat聊
		chat = (Button) findViewById(R.id.chat);
		chat.setOnClickListener(this);
		// 关注商品用户
		attention_users = (TextView) findViewById(R.id.attention_users);
		attention_users.setOnClickListener(this);
		// Created once and cleared before each follower fetch, so the dialog lists only the latest
		// reply.
		attentionUsers = new ArrayList<Map<String, String>>();
		/// 广告栏
		comment_advertisement_activi = (ImageView) findViewById(R.id.comment_advertisement_activi);
		comment_advertisement_activi.setOnClickListener(this);
		company_chat = (TextView) findViewById(R.id.company_chat);// 联系厂家
		company_chat.setOnClickListener(this);
		chatCompany = (Button) findViewById(R.id.chatCompass);// 联系厂家
		chatCompany.setOnClickListener(this);
		lottery = (Button) findViewById(R.id.lottery);// 抽奖
		lottery.setOnClickListener(this);
	}
	//开启GPS
	public void openGPS(){
		try {
		    // A minimum time of 10 ms and a distance of 0 make every fix from either provider
		    // overwrite the static coordinates. If registering throws, for example because a
		    // provider is absent or a permission is not granted, getGPS is skipped and the
		    // exception is only printed.
		    manager = (LocationManager) TApplication.getInstance()
					.getSystemService(Context.LOCATION_SERVICE);
			//使用网络
			manager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 10L, 0.0F, netListener);
			manager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 10L, 0.0F, gpsListener);
			 
			getGPS();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//关闭GPS
	public void closeGPS() {
		
		try {
			// manager stays null if openGPS never got as far as assigning it; in that case there
			// is nothing to remove.
			if (manager != null) {
				manager.removeUpdates(gpsListener);
				manager.removeUpdates(netListener);
			}

		} catch (Exception e) {
			Toast.makeText(this, "关闭GPS失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/***
	 * 得到GPS信息
	 */
	public void getGPS() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			// Reads the last known location only when some network is active. Otherwise the
			// coordinates keep their previous values, or 0 if nothing has set them.
			if (activeNetInfo != null) {
				// Runs off the UI thread. It tries the network provider first and the GPS provider
				// only when that returns nothing. gpsx receives latitude and gpsy receives
				// longitude.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (location == null) {
							location = manager
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}
						if (location == null) {
							location = manager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}
						if (location != null) {
							gpsx = location.getLatitude();
							gpsy = location.getLongitude();
						}
					}
				}).start();

			}
		} catch (Exception e) {
			Toast.makeText(GoodsMessageActivity.this, "开启GPS失败",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}
	/**
	 * 网络进行定位 
	 */
	public LocationListener netListener = new LocationListener() {
		@Override
		// Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		// Provider被enable时触发此函数，比如GPS被打开
		public void onProviderEnabled(String provider) {

		}

		@Override
		// Provider被disable时触发此函数，比如GPS被关闭
		public void onProviderDisabled(String provider) {

		}

		@Override
		// 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
		public void onLocationChanged(Location location) {
			// Both listeners write the same static pair, so whichever provider reported last
			// decides what the next request sends.
			if (location != null) {
				gpsx = location.getLatitude();
				gpsy = location.getLongitude();
			}

		}

	};
	/**
	 * GPS进行定位 
	 */
	public LocationListener gpsListener = new LocationListener() {
		@Override
		// Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		// Provider被enable时触发此函数，比如GPS被打开
		public void onProviderEnabled(String provider) {

		}

		@Override
		// Provider被disable时触发此函数，比如GPS被关闭
		public void onProviderDisabled(String provider) {

		}

		@Override
		// 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
		public void onLocationChanged(Location location) {
			if (location != null) {
				gpsx = location.getLatitude();
				gpsy = location.getLongitude();
			}

		}

	};

	/** 删除商品缓冲显示页面 */
	private void cancelDialog() {
		// The dialog is dismissed only once flag is true. Nothing in this class sets flag back to
		// false, so after the first completed load every later call dismisses.
		if (flag) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/***
	 * 获取商品信息 显示在view视图上
	 * 
	 * 
	 * */
	private void getGoodsInfo() {
		SharedPreferences serverpreferences = getSharedPreferences("serverIp",
				MODE_PRIVATE);
		// The server address comes from the "serverIp" preferences through ConnectSelfTheServer
		// and is shared by every request in this class.
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);
		try {
			// A fresh non-cancelable dialog is created per load and kept in progressDialog, so
			// cancelDialog dismisses only the latest one.
			progressDialog = new ProgressDialog(GoodsMessageActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("数据获取中。。。");
			progressDialog.show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// 判断code是否是空
		if (code != null && !"".equals(code)) {
			new AsyncTask<Void, Void, String>() {
				// Filled in the background only when the first reply asks for the retry;
				// onPostExecute reads it instead of making a second request on the UI thread.
				String reply304 = "";// 304 的回复

				protected String doInBackground(Void... params) {

					String serverResponse = "";
					if (bundle != null) {
						// Request with mess "303": data is the scanned code, plus the coordinates,
						// the user id or "", the push token or "NOTOKEN", and device "Android".
						GPSChuanshu gpsChuanshu = new GPSChuanshu();
						gpsChuanshu.setData(code);
						gpsChuanshu.setMess("303");
						ms = bundle.getString("ms");

						gpsChuanshu.setGPS_Y(gpsy);
						gpsChuanshu.setGPS_X(gpsx);
						if(account != null && !"".equals(account)){
							gpsChuanshu.setUser_ID(account);//用户ID
						}else
						{
							gpsChuanshu.setUser_ID("");
						}
						if (token!=null&&!token.equals("")) {
							gpsChuanshu.setPushToken(token);	
						}else
						{
							gpsChuanshu.setPushToken("NOTOKEN");
						}
						gpsChuanshu.setPushDevice("Android");
						String s = gson.toJson(gpsChuanshu);
						serverResponse = connect.sendRequest(s, serverIp, serverPort);
						// 303 的 data 为空时在后台改用 304 再次请求
						try {
							// NUL characters are stripped before parsing. A "303" reply with empty
							// data is turned into a "304" request for the same code and sent
							// again. Any failure is printed and leaves reply304 as "".
							Chuanshu reply = gson.fromJson(serverResponse.replaceAll("\0", ""), Chuanshu.class);
							if ("303".equals(reply.getMess()) && (reply.getData() == null || "".equals(reply.getData()))) {
								reply.setData(code);
								reply.setMess("304");
								reply304 = connect.sendRequest(gson.toJson(reply), serverIp, serverPort);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Only the first reply is returned; the retry reply reaches onPostExecute
					// through reply304.
					return serverResponse;
				}

				protected void onPostExecute(String result) {
					try {
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetInfo = connectivityManager
								.getActiveNetworkInfo();
						// With no active network, the fallback text is shown and onPostExecute
						// returns at once, so nothing is parsed or saved and showGoodsImg is not
						// reached.
						if (activeNetInfo == null) {
							Toast.makeText(GoodsMessageActivity.this, "网络连接失败",
									Toast.LENGTH_SHORT).show();
							goods_bar_code.setText(shownCode);
							goods_name_text1.setText("未收录");
							product_price.setText("暂无");
							price_notice.setVisibility(View.INVISIBLE);
							flag = true;
							cancelDialog();
							return;
						}

						// A null result throws here; the final catch handles it like any other
						// failed load.
						String message = result.replaceAll("\0", "");
						chuanshu = gson.fromJson(message, Chuanshu.class);
						// 判断data里面是否有数据

						if (chuanshu.getData() != null
								&& !chuanshu.getData().equals("")) {
							// Data is read as a JSON array and each element overwrites the fields,
							// so the last element wins. For
							// [{"ProductName":"A",...},{"ProductName":"B",...}] the name becomes
							// "B". A missing ProductName or ProductPrice throws JSONException and
							// leads to the fallback.
							JSONArray arr = new JSONArray(chuanshu.getData());
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o = arr.getJSONObject(i);
								productName = o.getString("ProductName");
								comTelPhone = o.optString("Phone");
								imgUrl = o.optString("Photo");// 图片
								if (!(o.getString("ProductPrice")
										.equals(""))) {

									productPrice = o.getString("ProductPrice");
								} else {
									productPrice = "暂无";
								}

							}
						} else {
							productName = "未收录";
							productPrice = "暂无";
						}
						// 判断接收到的mess是否成功
						if ("303".equals(chuanshu.getMess().toString())) {
							// 判断里面的data是否有数据
							if (!"".equals(chuanshu.getData())
									&& chuanshu.getData() != null) {
								// Dropping the first and last characters removes the array
								// brackets, so "[{...}]" parses as the single object inside. Here
								// YesHelp and UserRating are also required, so missing keys throw.
								JSONObject obj1 = new JSONObject(chuanshu
										.getData().substring(
												1,
												chuanshu.getData().length() - 1));
								productName = obj1.getString("ProductName");
								comTelPhone = obj1.optString("Phone");
								imgUrl = obj1.optString("Photo");// 图片
								if (!(obj1.getString("ProductPrice")
										.equals(""))) {

									productPrice = obj1
											.getString("ProductPrice");
								} else {
									productPrice = "暂无";
								}
								YesHelp = obj1.getString("YesHelp");
								userrating = obj1.getString("UserRating");
							} else {
								// 为空则改用 304 再次请求

								productName = "未收录";
								productPrice = "暂无";

								// The dialog is still open at this point; its text changes while
								// the retry reply is used.
								progressDialog.setMessage("吃力加载中！");
								if (bundle != null) {
									// The retry reply was fetched in doInBackground;
									// serverResponse here is the class field, not the local of
									// that method.
									serverResponse = reply304;// doInBackground 已请求 304
									if (serverResponse != null) {

										String message304 = serverResponse.replaceAll(
												"\0", "");
										chuanshu = gson.fromJson(message304,
												Chuanshu.class);

										// 判断里面的data是否有数据

										if (!"".equals(chuanshu.getData())) {
											// Unlike the "303" data, the "304" data is parsed as a
											// plain object, not as an array.
											JSONObject obj1 = new JSONObject(
													chuanshu.getData());
											YesHelp = obj1.getString("YesHelp");// 获取经验
											productName = obj1
													.getString("ProductName");
											comTelPhone = obj1.optString("Phone");
											imgUrl = obj1.optString("Photo");// 图片
											if (!(obj1.getString(
													"ProductPrice").equals(""))) {

												productPrice = obj1
														.getString("ProductPrice");
											} else {
												productPrice = "暂无";
											}
										} else {
											productName = "未收录";
											productPrice = "暂无";
											// 标记商品未查询到
											isSelect = 0;
											// Records the code with an empty name and price so
											// that other screens see an unmatched product.
											saveGoodsInfo(code, "", "");

											flag = true;
											cancelDialog();
										}
									} else {
										productName = "未收录";
										productPrice = "暂无";
										// 标记商品未查询到
										isSelect = 0;
										saveGoodsInfo(code, "", "");

									}
								}

								flag = true;
								cancelDialog();
							}
							// isSelect becomes 1 only for a real name; review and lottery in
							// onClick refuse to open otherwise.
							if (productName != null && !productName.equals("")
									&& !("未收录").equals(productName)) {
								isSelect = 1;
							}
							// 登录用户且 ms 为 1 时为账号增加 2 积分
							if (!"".equals(account) && account != null
									&& "1".equals(ms)) {
								new AsyncTask<Void, Void, Void>() {

									@Override
									protected Void doInBackground(Void... params) {

										try {
											String change = 2 + Integer
													.parseInt(integral) + "";
											chuanshu.setData(account + ","
													+ change);
											chuanshu.setMess("190");
											String s = gson.toJson(chuanshu);
											serverResponse = connect.sendRequest(s,
													serverIp, loginPort);
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}
										return null;
									}
								}.execute();
							}

							goods_bar_code.setText(shownCode);

							if (productName != null
									&& !productName.equals("")) {
								goods_name_text1.setText(productName);
							} else {
								goods_name_text1.setText("未收录");
							}
							// Any price other than "暂无" is shown with a "¥" prefix, and the price
							// notice is shown with it; for example, "12.5" shows as "¥12.5".
							if (!productPrice.equals("")
									&& !productPrice.equals("暂无")
									&& productPrice != null) {

								product_price.setText("¥" + productPrice);
								price_notice.setVisibility(View.VISIBLE);
							} else {
								product_price.setText("暂无");
								price_notice.setVisibility(View.INVISIBLE);
							}
							// The four-argument overload stores the price under "ProductPrice" and
							// adds "yesHelp"; the three-argument one uses "productPrice".
							saveGoodsInfo(code, "", "", YesHelp);
							flag = true;
							cancelDialog();
						} else {
							// 数据加载失败
							goods_bar_code.setText(shownCode);
							goods_name_text1.setText("未收录");
							product_price.setText("暂无");
							price_notice.setVisibility(View.INVISIBLE);

							// 标记商品未查询到
							isSelect = 0;
							saveGoodsInfo(code, "", "");

							flag = true;
							cancelDialog();
						}

					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						// 数据加载失败
						goods_bar_code.setText(shownCode);
						goods_name_text1.setText("未收录");
						product_price.setText("暂无");
						price_notice.setVisibility(View.INVISIBLE);

						// 标记商品未查询到
						isSelect = 0;
						saveGoodsInfo(code, "", "");

						flag = true;
						cancelDialog();
					} catch (NumberFormatException e) {
						// 数据加载失败
						e.printStackTrace();
						goods_bar_code.setText(shownCode);
						goods_name_text1.setText("未收录");
						product_price.setText("暂无");
						price_notice.setVisibility(View.INVISIBLE);

						// 标记商品未查询到
						isSelect = 0;
						saveGoodsInfo(code, "", "");

						flag = true;
						cancelDialog();
					} catch (JSONException e) {
						// 数据加载失败
						e.printStackTrace();
						goods_bar_code.setText(shownCode);
						goods_name_text1.setText("未收录");
						product_price.setText("暂无");
						price_notice.setVisibility(View.INVISIBLE);

						// 标记商品未查询到
						isSelect = 0;
						saveGoodsInfo(code, "", "");

						flag = true;
						cancelDialog();
					} catch (Exception e) {
						// 数据加载失败
						e.printStackTrace();
						goods_bar_code.setText(shownCode);
						goods_name_text1.setText("未收录");
						product_price.setText("暂无");
						price_notice.setVisibility(View.INVISIBLE);

						// 标记商品未查询到
						isSelect = 0;
						saveGoodsInfo(code, "", "");

						flag = true;
						cancelDialog();
					}
					// 在结果上显示图片
					showGoodsImg();
				}

			}.execute();
		} else {
			// 数据加载失败
			showGoodsNoInfo();
			isSelect = 0;
			// Without a code, the literal "二维码" is saved as the code, and no request is made.
			saveGoodsInfo("二维码", "", "");
			flag = true;
			cancelDialog();
		}

	}

	private void showGoodsImg() {
		// 在后台下载图片，再在结果上显示
		new AsyncTask<Void, Void, Bitmap>() {
			protected Bitmap doInBackground(Void... params) {
				// goodsImg is a field that is never cleared. When imgUrl is empty, an image loaded
				// earlier is shown again.
				if (null != imgUrl && !imgUrl.equals("")) {
					goodsImg = ImageUtil.getImgFromUrl(imgUrl);
				}
				return goodsImg;
			}

			protected void onPostExecute(Bitmap result) {
				if (goodsImg != null) {
					comment_advertisement_activi.setImageBitmap(goodsImg);
				} else {
					// Without a downloaded image, the default drawable is set as the background
					// and any bitmap already shown stays.
					comment_advertisement_activi
							.setBackgroundResource(R.drawable.mdl_comment_advertisement_activi);
				}
			}
		}.execute();
	}

	// 数据加载失败
	private void showGoodsNoInfo() {
		goods_bar_code.setText(shownCode);
		goods_name_text1.setText("未收录");
		product_price.setText("暂无");
		price_notice.setVisibility(View.INVISIBLE);
	}

	/**
	 * 保存一些商品信息
	 * 
	 * @param code
	 * @param name
	 * @param price
	 */
	private void saveGoodsInfo(String code, String name, String price) {
		// commit writes synchronously. The keys are "code", "productName" and "productPrice".
		SharedPreferences sharedPreferences = getSharedPreferences("product",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("code", code);
		editor.putString("productName", name);
		editor.putString("productPrice", price);
		editor.commit();
	}

	/**
	 * 保存一些商品信息
	 * 
	 * @param code
	 * @param name
	 * @param price
	 * @param yesHelp
	 */
	private void saveGoodsInfo(String code, String name, String price,
			String yesHelp) {
		// Same "product" file as the three-argument overload, but the price goes under
		// "ProductPrice" and YesHelp under "yesHelp".
		SharedPreferences sharedPreferences = getSharedPreferences("product",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("code", code);
		editor.putString("productName", name);
		editor.putString("ProductPrice", price);
		editor.putString("yesHelp", yesHelp);
		editor.commit();
	}

	@Override
	protected void onPause() {
		// 关闭GPS管理器
		closeGPS();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/*** 判断是否有人关注此商品 **/
	private void getAttentionCount() {
		// 网络访问
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				// Sends mess "8710" with empty data; on a non-empty reply, the reply's data is
				// shown as the follower count.
				String serverResponse = "";
				try {
					Chuanshu chuanshu = new Chuanshu();
					chuanshu.setData("");
					chuanshu.setMess("8710");
					String s = gson.toJson(chuanshu);// 转为json格式
					serverResponse = connect.sendRequest(s, serverIp, "8003");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("sj", serverResponse);
				return serverResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!(result == null) && !"".equals(result)) {
					String message = result.replaceAll("\0", "");
					try {
						chuanshu = gson.fromJson(message, Chuanshu.class);
						pay_number.setText(chuanshu.getData().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// An empty reply sets flag, so a later cancelDialog can dismiss the load
					// dialog.
					flag = true;
					Toast.makeText(GoodsMessageActivity.this, "服务器连接失败",
							Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
		// 保存一些商品信息
		saveGoodsInfo(code, productName, productPrice, YesHelp);
	}

	/** 点击按钮后跳转 */
	@Override
	public void onClick(View v) {
		// The base class gets the click first. menu_back, menu_back_btn, dlg and registLoginJoin
		// are inherited from it.
		super.onClick(v);
		if (v == price || v == chat) {
			// 调用聊天界面
			// 保存一些商品信息
			saveGoodsInfo(code, "聊聊", "聊聊", YesHelp);
			ccOrss = "group";
			MobclickAgent.onEvent(this, "mdl_EnterChatRoom");

			try {
				// 防止用户多次链接请求
				price.setEnabled(false);
				chat.setEnabled(false);
				// 显示进度框后请求加入聊天
				dlg = new android.app.ProgressDialog(this);
				dlg.setMessage("正在连接其他关注者");
				dlg.setCancelable(false);
				dlg.show();
				registLoginJoin();
			} catch (WindowManager.BadTokenException e) {
				dlg.dismiss();
				Toast.makeText(this, "点击按钮无效", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else if (v == review) {
			// 评论项
			if (isSelect == 1) {
				Intent inte = new Intent();
				inte.putExtra("userrating", userrating);
				inte.putExtra("code", code);
				inte.setClass(GoodsMessageActivity.this,
						GoodsScoreActivity.class);
				inte.putExtra("productName", productName);
				startActivity(inte);
			} else {
				Toast.makeText(GoodsMessageActivity.this, "无该商品信息，请重新查询",
						Toast.LENGTH_SHORT).show();
			}
		}
		// 抽奖项
		else if (v == lottery) {
			if (isSelect == 1) {
				// Re-reads the original extras and forwards the same bundle, with "msg" set again,
				// to CommentActivity.
				bundle = getIntent().getExtras();
				String code = bundle.getString("msg");
				Intent intent = new Intent(GoodsMessageActivity.this,
						CommentActivity.class);
				bundle.putString("msg", code);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Toast.makeText(GoodsMessageActivity.this, "无该商品信息，请重新查询",
						Toast.LENGTH_SHORT).show();
			}
		}
		// 返回首页及返回上级页面
		else if (v == menu_back || v == menu_back_btn) {
			SharedPreferences sp = getSharedPreferences("loginforactivity",
					MODE_PRIVATE);
			String loginfor = sp.getString("loginfor", "");
			// This local shadows the field. "istop" chooses a return to the scanner when the first
			// condition does not apply. ms must not be null, because equals is called on it.
			boolean flag = getIntent().getBooleanExtra("istop", false);
			if ((loginfor.equals("activity") || loginfor.equals("lover"))
					&& ms.equals("1")) {
				Intent mIntent = new Intent();
				mIntent.setClass(getApplicationContext(),
						TabActivityGroup.class);
				mIntent.putExtra("to", "cap");
				startActivity(mIntent);
				ExitApplication.getInstance().removeActivity(this);
				finish();

			} else if (flag) {
				Intent intent = new Intent(this, CaptureActivity.class);
				intent.putExtra("to", "cap");
				startActivity(intent);
				finish();
			} else {
				finish();
			}
		} else if (v == chatCompany || v == company_chat) {
			// Decides by the displayed name rather than by isSelect; any name other than "未收录" is
			// allowed through.
			if (goods_name_text1.getText().toString().trim().equals("未收录")) {
				Toast.makeText(GoodsMessageActivity.this, "无该商品信息，请重新查询",
						Toast.LENGTH_SHORT).show();
			} else {
				// 厂家联系
				contactManufacturer();
			}
		} else if (v == comment_advertisement_activi) {

		}
		// 调用app2app方法
		else if (v == attention_users) {
			// Sends mess "8706" with the code. Each reply element becomes a map with PushToken and
			// PushDevice, and the list is shown in a dialog.
			if (null != code && !code.equals("")) {
				// 网络访问
				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... arg0) {
						try {
							chuanshu = new Chuanshu();
							chuanshu.setMess("8706");
							chuanshu.setData(code);
							String s = gson.toJson(chuanshu);// 转为json格式
							serverResponse = connect.sendRequest(s, serverIp, serverPort);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return serverResponse;
					}

					@Override
					protected void onPostExecute(String result) {
						attentionUsers.clear();
						if (null != result && !result.equals("")) {
							String msg = result.replaceAll("\0", "");
							chuanshu = gson.fromJson(msg, Chuanshu.class);
							// Empty data means that no user follows the product; a missing reply
							// toasts a fetch failure instead.
							if (!"".equals(chuanshu.getData())) {
								// 遍历关注商品客户端类型及token返回为json处理
								try {
									JSONArray array = new JSONArray(chuanshu
											.getData());
									for (int i = 0; i < array.length(); i++) {
										JSONObject object = array
												.optJSONObject(i);
										Map<String, String> map = new HashMap<String, String>();
										map.put("PushToken",
												object.optString("PushToken"));
										map.put("PushDevice",
												object.optString("PushDevice"));
										attentionUsers.add(map);
									}
									userAlertDialog(GoodsMessageActivity.this,
											attentionUsers);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {
								Toast.makeText(GoodsMessageActivity.this,
										"暂无用户关注该商品", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(GoodsMessageActivity.this, "数据获取失败",
									Toast.LENGTH_SHORT).show();
						}
					}

				}.execute();
			} else {
				Toast.makeText(this, "商品信息未收录", Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * 用户关注此商品的友击列表
	 * 
	 * @param userlist
	 */
	public void userAlertDialog(Context context,
			ArrayList<Map<String, String>> userlist) {
		// 此处设置自定义的View
		LayoutInflater factory = LayoutInflater.from(context);
		// The list is passed to ListAdapter directly, and the dialog wraps the inflated
		// push_listview layout.
		final View userView = factory.inflate(R.layout.push_listview, null);
		ListView listview = (ListView) userView.findViewById(R.id.push_lists);
		ListAdapter adapter = new ListAdapter(context, userlist);
		listview.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(userView);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * 跳转到厂家联系
	 */
	public void contactManufacturer() {
		// Without a phone number from the last load, the NoManufacturer screen opens. Otherwise
		// ACTION_CALL dials straight away, which Android allows only with the CALL_PHONE
		// permission.
		if (null == comTelPhone || "".equals(comTelPhone)) {
			Intent intent = new Intent(this, NoManufacturer.class);
			startActivity(intent);

		} else {
			Intent intent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + comTelPhone));
			startActivity(intent);
		}
	}

	/**
	 * 返回首页及后退键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same branching as the back button in onClick, but every branch also removes this
		// activity from ExitApplication. The super result is returned afterwards in all cases.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			SharedPreferences sp = getSharedPreferences("loginforactivity",
					MODE_PRIVATE);
			String loginfor = sp.getString("loginfor", "");
			boolean flag = getIntent().getBooleanExtra("istop", false);
			if ((loginfor.equals("activity") || loginfor.equals("lover"))
					&& ms.equals("1")) {
				Intent mIntent = new Intent();
				mIntent.setClass(getApplicationContext(),
						TabActivityGroup.class);
				mIntent.putExtra("to", "cap");
				startActivity(mIntent);
				ExitApplication.getInstance().removeActivity(this);
				finish();

			} else if (flag) {
				Intent intent = new Intent(this, CaptureActivity.class);
				intent.putExtra("to", "cap");
				startActivity(intent);
				ExitApplication.getInstance().removeActivity(this);
				finish();
			} else {
				ExitApplication.getInstance().removeActivity(this);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
