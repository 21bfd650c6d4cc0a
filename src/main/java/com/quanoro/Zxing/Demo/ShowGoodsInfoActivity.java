/*
 * Shows one deal's detail page from a configured server on port 8732. Each resume reads the item
 * id from the launching intent, then background threads fetch the HTML detail and the up/down vote
 * counts, and vote clicks send a vote the same way. Every thread posts its result to one
 * main-thread Handler keyed by the codes 100/101 (detail), 200/201 (counts) and 300/301 (vote).
 * The detail reply fills the WebView and sets strurl, which the to_see button and all three share
 * targets reuse. The share button first saves a screenshot of the window, then opens a popup that
 * sends the link to WeChat chat, WeChat timeline or Weibo.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.view.ProgressWebView;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowGoodsInfoActivity extends Activity implements OnClickListener {
	
	private ProgressWebView webView;
	LinearLayout mlinearLayouts;
	PopupWindow popupWindowShare;
	LinearLayout share_pengyouquan;
	LinearLayout share_weixin;
	LinearLayout share_weibo;
	public LinearLayout menu_Record;
	/**
	 * Written by takeScreenshot and read by sendsImg, so a share must follow a screenshot taken in
	 * the same click.
	 */
	String screenshotPath;
	String titlename;
	View selectLayout;
	File imageFile;
	public TextView menu_back;
	public Button menu_back_btn;
	private IWXAPI wxApi;
	private TextView ding;
	private TextView cai;
	private TextView toSee;
	/**
	 * Last vote counts, kept as the server's trimmed strings; they only change when a counts reply
	 * has status 0.
	 */
	private String top = "0";
	private String step = "0";
	private String serverUrl = "";
	/**
	 * Stays empty until getSid finds an "id" extra, so every request URL then ends with an empty
	 * id segment.
	 */
	private String sid = "";
	/**
	 * Null until the first detail reply arrives; toSee and the share paths all depend on it being
	 * filled.
	 */
	String strurl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_goods_info);
		PushAgent.getInstance(this).onAppStart();
		
		MobclickAgent.onEvent(this,"mdl_CheapInfoDetail");
		ding = (TextView)findViewById(R.id.ding);
		cai = (TextView)findViewById(R.id.cai);
		toSee = (TextView)findViewById(R.id.to_see);
		ding.setOnClickListener(rightBtnListener);
		toSee.setOnClickListener(rightBtnListener);
		cai.setOnClickListener(rightBtnListener);
		// Walking the key set is the same as reading the "titlename" extra directly; with no
		// extras, titlename stays null.
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			Set<String> keySet = bun.keySet();
			for(String key : keySet) {
				if(key.equals("titlename")) {
					titlename = bun.getString(key);
				}
			}
		}
		// Copies the title into a static field of another activity so that activity can read it
		// without an intent.
		ClickTitleItemActivity.titlename = titlename;
		webView = (ProgressWebView)findViewById(R.id.web_view);
		initMenuItem();
		SharedPreferences serverpreferences = getSharedPreferences("serverIp", MODE_PRIVATE);
		// All request URLs are this value plus ":8732" and a path, and it is set here before
		// onResume builds any of them.
		serverUrl = "http://" + ConnectSelfTheServer.getTheServerIP(serverpreferences);
		GetRedPaper.getRedPaper(this);
	}
	
	private void initMenuItem() {
		// The same id string is used to create and to register the API, and registration must
		// happen before sendsImg calls sendReq.
		wxApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
		wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
		menu_back = (TextView)findViewById(R.id.menu_back);
		menu_back.setOnClickListener(this);
		menu_back_btn = (Button)findViewById(R.id.menu_back_btn);
		menu_back_btn.setOnClickListener(this);
		menu_Record = (LinearLayout)findViewById(R.id.menu_Record);
		menu_Record.setOnClickListener(this);
		
	}


	
	private void toSee() {
		// Guards against the detail reply not having arrived yet or having no address, in which
		// case a failure toast is shown instead.
		if(strurl!=null&&!strurl.equals("")){
			Intent intent = new Intent(getApplicationContext(), ToSeeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", strurl);
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			Toast.makeText(this, "访问失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void getSid() {
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			Set<String> keySet = bun.keySet();
			for(String key : keySet) {
				if(key.equals("id")) {
					sid = bun.getString(key);
				}
			}
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The id must be read before the URLs below are built, since showData and showtop both
		// append sid.
		getSid();
		String url = serverUrl + ":8732/GetZdmData/GetSmzdmdetailHtml2/" + sid;
		showData(url);
		showtop();
	}
	
	private void showtop() {
		new Thread() {
			@Override
			public void run() {
				URL dataUrl;
				try {
					dataUrl = new URL(serverUrl + ":8732/GetZdmData/GetTopStep/" + sid);
					HttpURLConnection conn = (HttpURLConnection)dataUrl.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					int code = conn.getResponseCode();
					// A non-200 status posts no message, so the vote labels keep whatever text
					// they already show.
					if(code == 200) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] lens = baos.toByteArray();
						// Decodes the body with the platform default charset.
						String result = new String(lens);
						if(result != null && !result.equals("")) {
							Message message = new Message();
							message.what = 200;
							message.obj = result;
							// The Handler was built on the main thread, so the labels are updated
							// there rather than on this worker thread.
							handler.sendMessage(message);
						}else {
							handler.sendEmptyMessage(201);
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(201);
				} catch (ProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(201);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(201);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(201);
				}
			}
		}.start();
	}
	
	/**
	 * Sends one vote for the current item; operation is 0 for up and 1 for down, as
	 * rightBtnListener passes it.
	 */
	private void vote(final int operation) {
		new Thread() {
			public void run() {
				SharedPreferences sp = TApplication.getInstance().getSharedPreferences("token", MODE_PRIVATE);
				// Without a stored device token the literal "0" is sent in its place.
				String token = sp.getString("device_token" , "0");
				URL dataUrl;
				try {
					// With token "t", sid "42" and operation 1 the path ends in
					// "/TheTopStep/t/42/1".
					dataUrl = new URL(serverUrl +  ":8732/GetZdmData/TheTopStep/" + token + '/' + sid + "/" + operation);
					HttpURLConnection conn = (HttpURLConnection)dataUrl.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					int code = conn.getResponseCode();
					if(code == 200) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] lens = baos.toByteArray();
						String result = new String(lens);
						if(result != null && !result.equals("")) {
							Message message = new Message();
							message.what = 300;
							message.obj = result;
							handler.sendMessage(message);
						}else {
							handler.sendEmptyMessage(301);
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(301);
				} catch (ProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(301);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(301);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(301);
				}
 			}
		}.start();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	//获取数据
	Handler handler = new Handler() {
		// Runs on the main thread and is the only place the views change in reply to the worker
		// threads. Codes 100/200/300 carry the body as a String in obj, and 101/201/301 report a
		// failure or an empty body.
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 100) {
				String result = (String) msg.obj ;
				if(result != null && !result.equals("")) {
					try {
						// The detail JSON gives the page markup under "HtmlContent" and the link
						// under "address"; missing keys yield empty strings from optString.
						JSONObject obj = new JSONObject(result);
						StringBuilder builder1 = new StringBuilder();
						String s=obj.optString("HtmlContent");
						
						builder1.append(obj.optString("address"));
						strurl=builder1.toString();
						ClickTitleItemActivity.strurl=strurl;
						// A null base URL means relative links inside the markup have no base to
						// resolve against.
						webView.loadDataWithBaseURL(null, "" + s, "text/html", "utf-8", null);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ShowGoodsInfoActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(ShowGoodsInfoActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			}else if(msg.what == 101) {
				Toast.makeText(ShowGoodsInfoActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}else if(msg.what == 200) {
				String result = (String) msg.obj;
				if(result != null && !result.equals("")) {
					try {
						JSONObject obj = new JSONObject(result);
						// Only status 0 counts as valid; any other status, bad JSON or an empty
						// body shows "..." in both labels.
						if(obj.optInt("status") == 0) {
							step = obj.optString("step").trim();
							top = obj.optString("top").trim();
							ding.setText("顶(" + top + ")");
							cai.setText("踩(" + step + ")");
						}else {
							ding.setText("顶(...)");
							cai.setText("踩(...)");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ding.setText("顶(...)");
						cai.setText("踩(...)");
					}
				}else {
					ding.setText("顶(...)");
					cai.setText("踩(...)");
				}
			}else if(msg.what == 201) {
				ding.setText("顶(...)");
				cai.setText("踩(...)");
			}else if(msg.what == 300) {
				String result = (String)msg.obj;
				if(result != null && !result.equals("")) {
					try {
						JSONObject obj = new JSONObject(result);
						// Status 0 means the vote was recorded and the counts are fetched again,
						// status 1 means this device already voted, and any other status shows a
						// failure toast. An empty body shows nothing.
						if(obj.optInt("status") == 0) {
							Toast.makeText(ShowGoodsInfoActivity.this, "打分成功，谢谢您的评价!", Toast.LENGTH_SHORT).show();
							//修改分数
							showtop();
						}else if(obj.optInt("status") == 1){
							Toast.makeText(ShowGoodsInfoActivity.this, "您已经打过分了", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(ShowGoodsInfoActivity.this, "打分失败，请确保已联网且已开启token", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ShowGoodsInfoActivity.this, "打分失败", Toast.LENGTH_SHORT).show();
					}
				}
			}else if(msg.what == 301) {
				Toast.makeText(ShowGoodsInfoActivity.this, "打分失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		// The back controls are matched by reference and the share button by id; any other view
		// does nothing.
		if(v == this.menu_back ||v == this.menu_back_btn) {
			back();
		}else if(v.getId() == R.id.menu_Record) {
			// Taking the screenshot first means the saved image shows the screen before the popup
			// covers it.
			takeScreenshot(menu_Record);
			mlinearLayouts = (LinearLayout)LayoutInflater.from(getApplicationContext()).inflate(R.layout.share_items_lin, null);
			share_pengyouquan = (LinearLayout) mlinearLayouts.findViewById(R.id.lin_share_pengyouquan);
			share_weibo = (LinearLayout)mlinearLayouts.findViewById(R.id.lin_share_weibo);
			share_weixin = (LinearLayout)mlinearLayouts.findViewById(R.id.lin_share_weixin);
			
			share_pengyouquan.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(popupWindowShare.isShowing()){
						popupWindowShare.dismiss();
						}
						sendsImg(1);
				}
			});
			share_weibo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(popupWindowShare.isShowing()){
						popupWindowShare.dismiss();
						}
					selectweibo(imageFile);
				}
			});
			share_weixin.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(popupWindowShare.isShowing()){
						popupWindowShare.dismiss();
						}
					sendsImg(0);
				}
			});
			// A new popup and new listeners are built on each click; passing true makes the popup
			// focusable so it can take touches and the back key.
			popupWindowShare = new PopupWindow(mlinearLayouts, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// ARGB colour: translucent black behind the share items.
			ColorDrawable dw = new ColorDrawable(0xB0000000);
			popupWindowShare.setBackgroundDrawable(dw);
			popupWindowShare.setAnimationStyle(android.R.style.Animation_Dialog);
			popupWindowShare.showAtLocation(menu_Record, Gravity.BOTTOM,0,0);
			popupWindowShare.update();
		}
	}
	
	private void back() {
		SharedPreferences sharedPreferences= getSharedPreferences("isStarted", MODE_PRIVATE);
		String str = sharedPreferences.getString("started", "");
		// When the stored flag is "yes" the activity simply closes; otherwise the tab screen is
		// started first so closing does not leave the app with no screen.
		if(str!=null&&str.equals("yes")){
			finish();
		}else{
			Intent mIntent=new Intent();
			mIntent.setClass(this, TabActivityGroup.class);
			startActivity(mIntent); 
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		// The back key runs back() and is then still handed to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	

	
	private void showData(final String url) {
		new Thread() {
			public void run() {
				try {
					URL dataUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)dataUrl.openConnection();
					conn.setRequestMethod("GET");
					// The detail fetch allows 10 seconds to connect, where the count and vote
					// fetches allow 5.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					int code = conn.getResponseCode();
					if(code == 200) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						baos.close();
						is.close();
						byte[] lens = baos.toByteArray();
						String result = new String(lens);
						if(result != null && !result.equals("")) {
							Message message = new Message();
							message.what = 100;
							message.obj = result;
							handler.sendMessage(message);
						}else {
							handler.sendEmptyMessage(101);
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(101);
				} catch (ProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(101);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(101);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(101);
				}
			}
		}.start();
	}
	
	View.OnClickListener rightBtnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ids other than these three are ignored.
			switch(v.getId()) {
				case R.id.ding:
					vote(0);
				
					break;
				case R.id.cai:
					vote(1);
					break;
				case R.id.to_see:
					toSee();
					break;
			}
		}
	};

	public void takeScreenshot(View v) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
				Locale.US);
		// The file name is the current local time in the pattern yyyy-MM-dd_HH-mm-ss, so two
		// shares within the same second write to the same file.
		screenshotPath = "/sdcard/" + sdf.format(new Date()) + ".png";
		// Using the root view captures the whole window, not just the button that was passed in.
		View view = v.getRootView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap b1 = view.getDrawingCache();
		// If no drawing cache is available nothing is written, but imageFile still points at the
		// path below.
		if (b1 != null) {
			try {
				FileOutputStream out = new FileOutputStream(screenshotPath);
				b1.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		imageFile = new File(screenshotPath);
	}


	public void selectweibo(File file) {
		// Targets the Weibo edit screen directly when that package is installed, otherwise opens
		// its store page.
		if (isInstalled(this, "com.sina.weibo")) {
			ComponentName comp = new ComponentName("com.sina.weibo",
					"com.sina.weibo.EditActivity");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_TEXT, "#好价宝#我刚刚在@惠多多 上发现了这款特特价商品，一起捡便宜吧：【" + titlename + "】 "+strurl);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			// The send intent carries the title, the link and the screenshot file as the shared
			// image.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(comp);
			startActivity(intent);
		} else {
			Uri uri = Uri.parse("market://details?id=com.sina.weibo");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	/**
	 * 分享到微信的方法 1为朋友圈，0为微信
	 */
	@SuppressWarnings("resource")
	public void sendsImg(int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = strurl;
		WXMediaMessage msg1 = new WXMediaMessage(webpage);
		// Flag 0 gives a short title and the chat scene; flag 1 gives a title with tag and item
		// name and the timeline scene. Any other flag leaves the title empty and still picks the
		// timeline, since the scene check only tests for 0.
		String flagtitle = "";
		if(flag==0){
			flagtitle = "好价宝";
		}else if (flag == 1) {
			flagtitle = "#好价宝#我刚刚在@好价宝 上发现了这款特价商品，一起捡便宜吧：【"+ titlename + "】";
		} 
		msg1.title = flagtitle;
		msg1.description = "我刚刚在@好价宝 上发现了这款特价商品，一起捡便宜吧：【"+titlename+"】";
		try {
			// If the screenshot cannot be decoded, scaling throws, the catch logs it, and the
			// message is sent with no thumbnail.
			Bitmap bmp = BitmapFactory.decodeFile(screenshotPath);
			// The thumbnail is always 150 by 150, whatever the screen's aspect ratio.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
			bmp.recycle();
			msg1.setThumbImage(thumbBmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMessageToWX.Req req1 = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id of the request.
		req1.transaction = String.valueOf(System.currentTimeMillis());
		req1.message = msg1;
			req1.scene = flag==0? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req1);
	}
	
	private boolean isInstalled(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		// Lists every installed package and collects their names; the answer is true only on an
		// exact name match.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
		// 从pinfo中将包名字逐一取出，压入pName list中
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
	}


}
