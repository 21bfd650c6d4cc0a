/*
 * Builds and drives a title-bar dropdown menu whose items open the personal center, login or
 * register screens, share a screenshot, or log out, depending on whether an account is stored. The
 * host calls initPopupWindow first, which inflates the menu, hides items based on account and
 * creates popupWindow; showPopupWindow then toggles it, and onClick handles each item. Sharing
 * saves a screenshot of the root view to a file and opens a second popup whose grid sends that
 * file to one of two apps. Logout sends a Gson request on a background thread, then clears the
 * stored user data on success.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quanoro.Zxing.Demo.chatUtil.GetTopActivity;
import com.quanoro.Zxing.Demo.chatadapter.SelectShareAdapter;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 这个Activity的作用是实现个人中心按钮的之后弹出的小菜单
 *
 */
public class ClickTitlePopupWindowActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Created anew on every share tap; the grid's item listener reads it so it can dismiss it
	 * before launching a share.
	 */
	PopupWindow popupWindowShare;
	/**
	 * Filled from the "userInfo" preferences in onCreate and onResume; it decides which menu items
	 * are shown and is the account sent in the logout request.
	 */
	protected String account;
	Chuanshu chuanshu = new Chuanshu();
	Connect connect = new Connect();
	UserInfo userinfo = new UserInfo();
	GsonToHelper gsonhelper = new GsonToHelper();
	Gson gson = new Gson();
	/**
	 * The view given to initPopupWindow; it is both the source of the screenshot and the anchor
	 * that the share popup is shown against.
	 */
	View selectLayout;

	/** 点击标题后，在弹出的对话框中 */
	private Context mContext;
	private View mPopupWindowView;
	/**
	 * Stays null until initPopupWindow runs, and showPopupWindow and onClick use it without a
	 * check, so that order of calls must hold.
	 */
	private PopupWindow popupWindow;
	
	private TextView textview_my;
	private TextView textview_login;
	private TextView textview_register;
	private TextView textview_fx; //分享功能
	private TextView textview_zx;
	private TextView textview_more;
	private GridView shareGridView;

	/**
	 * Left empty until onCreate reads the stored address; the logout request sends to this address
	 * and serverPort.
	 */
	private String serverIp = "";
	private String serverPort = "8003";
	private String serverResponse = "";// 这个字符串用于存储从服务器返回的信息
	/**
	 * A field rather than a local, so its value carries over from one logout task to the next; it
	 * starts at 0.
	 */
	private int resultCode = 0;// 用来存储服务器返回的信息
	
	// 截屏的成员变量
	File imageFile;
	/**
	 * Set together with imageFile by takeScreenshot, which the share listener then reads.
	 */
	String screenshotPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The empty default means no user is logged in.
		SharedPreferences userinfo = getSharedPreferences("userInfo", MODE_PRIVATE); // 得到的存储用户信息的sharedpreferences
		account = userinfo.getString("account", "");
		
		// 获取存储服务器ip地址的sharedpreferences
		SharedPreferences IPpreferences = getSharedPreferences("serverIp", MODE_PRIVATE);							
		// 从sharedpreferences中得到存储的服务器Ip地址
		serverIp = ConnectSelfTheServer.getTheServerIP(IPpreferences);
	}

	@Override
	protected void onResume() {
		// 每次页面返回的时候，再把用户的账户名拿出来，判断是否有用户存在
		SharedPreferences userinfo = getSharedPreferences("userInfo", MODE_PRIVATE); // 得到的存储用户信息的sharedpreferences
		// This only refreshes the field; the menu's item visibility was fixed when
		// initPopupWindowView ran and does not change unless the menu is built again.
		account = userinfo.getString("account", "");
		super.onResume();
	}

	/**
	 * 显示弹出菜单的方法 menu_Record表示点击部分的那个布局类（我用的是LinearLayout），得到点击部分的布局，将小窗口显示在下面
	 */
	public void showPopupWindow(LinearLayout menu_Record) {
		// Toggles the menu: a tap while it is showing closes it. The x offset is half the anchor's
		// layout width, for example a width of 200 gives 100; a WRAP_CONTENT or MATCH_PARENT width
		// is negative, so the offset becomes -1 or 0.
		if (!popupWindow.isShowing()) {
			// 把小窗口在menu_Record的下面显示，x代表：menu_Record布局的宽度/2，表示将x轴移动到点击部分的中间，y表示0，当前位置
			popupWindow.showAsDropDown(menu_Record, menu_Record
					.getLayoutParams().width / 2, 0);
		} else {
			popupWindow.dismiss();
		}
	}

	/**
	 * 初始化菜单的方法
	 */
	public void initPopupWindow(Context mContext, View v) {
		// The context and view must be stored before initPopupWindowView runs, because it inflates
		// with mContext.
		this.mContext = mContext;
		selectLayout = v;
		this.initPopupWindowView();
		popupWindow = new PopupWindow(mPopupWindowView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置可以获得焦点，如果没有设置这个那么焦点不能消失，比如说不能在其他地方再次点击显示窗口，不能back
		popupWindow.setFocusable(true);
		// 设置触摸消失，点击其他位置自动消失
		popupWindow.setOutsideTouchable(true);
		// 如果不设置背景，那么window窗口无法获得焦点
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
		// 更新以刷新，在显示弹出window时候要做的动作（比如刷新数据什么的）
		popupWindow.update();
		// The dismiss listener does nothing; closing the menu has no side effects.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

	}

	/**
	 * 初始化弹出菜单的方法
	 */
	public void initPopupWindowView() {
		// Inflated with no parent, so the popup supplies the size through its WRAP_CONTENT
		// arguments.
		mPopupWindowView = LayoutInflater.from(mContext).inflate(R.layout.laout_menu, null);
		textview_my = (TextView)mPopupWindowView.findViewById(R.id.textview_my);
		textview_my.setOnClickListener(this);
		textview_login = (TextView)mPopupWindowView.findViewById(R.id.textview_login);
		textview_login.setOnClickListener(this);
		textview_register = (TextView)mPopupWindowView.findViewById(R.id.textview_register);
		textview_register.setOnClickListener(this);
		textview_fx = (TextView)mPopupWindowView.findViewById(R.id.textview_fx);
		textview_fx.setOnClickListener(this);
		textview_zx = (TextView)mPopupWindowView.findViewById(R.id.textview_zx);
		textview_zx.setOnClickListener(this);
		textview_more = (TextView)mPopupWindowView.findViewById(R.id.textview_more);
		// The "more" item is always hidden and gets no click listener.
		textview_more.setVisibility(View.GONE);
		
		/** 判断是否被登录*/
		if(account==null||account.equals("")){
			// Exactly one pair is hidden: with no account, the personal-center and logout items
			// go; with an account, the login and register items go.
			textview_my.setVisibility(View.GONE);
			textview_zx.setVisibility(View.GONE);
		} else {
			textview_login.setVisibility(View.GONE);
			textview_register.setVisibility(View.GONE);
		}
	}

	/**
	 * 在对话框里面的点击事件
	 */
	@Override
	public void onClick(View v) {
		// The menu closes first for every item, before the item is handled.
		popupWindow.dismiss();
		//个人中心
		if(v==textview_my){
			Intent intent = new Intent();
			String tops = GetTopActivity.getTopActivity(this); // 拿到顶层能的名字
			// If CaptureActivity is on top, the started screen gets istop=true and this activity
			// finishes; otherwise it stays in the back stack. The register and personal-center
			// branches follow the same rule.
			if("ComponentInfo{com.quanoro.Zxing.Demo/com.quanoro.Zxing.Demo.CaptureActivity}".equals(tops)){
				intent.putExtra("istop", true);
				intent.setClass(mContext, IndividualCenterActivity.class);
				startActivity(intent);
				finish();
			} else {
				intent.setClass(mContext, IndividualCenterActivity.class);
				startActivity(intent);
			}
			
		}
		//会员登录
		else if(v==textview_login){//登录按钮
			Intent intent = new Intent();
			String tops = GetTopActivity.getTopActivity(this); // 拿到顶层能的名字
			if("ComponentInfo{com.quanoro.Zxing.Demo/com.quanoro.Zxing.Demo.CaptureActivity}".equals(tops)){
				intent.putExtra("istop", true);
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			} else {
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
			}
		}
		//注册
		else if(v == textview_register){
			Intent intent = new Intent();
			String tops = GetTopActivity.getTopActivity(this); // 拿到顶层能的名字
			if("ComponentInfo{com.quanoro.Zxing.Demo/com.quanoro.Zxing.Demo.CaptureActivity}".equals(tops)){
				intent.putExtra("istop", true);
				intent.setClass(mContext, RegisterActivity.class);
				startActivity(intent);
				finish();
			} else {
				intent.setClass(mContext, RegisterActivity.class);
				startActivity(intent);
			}
		}
		//分享
		else if (v == textview_fx) {
			
			// The screenshot is taken before the share grid appears, so imageFile is already set
			// by the time an item is tapped.
			takeScreenshot(selectLayout);
			ViewGroup menuView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.select_share_item_and_gridview, null, true);
			shareGridView = (GridView) menuView.findViewById(R.id.selectShare);
			SelectShareAdapter adapter = new SelectShareAdapter(mContext);
			shareGridView.setAdapter(adapter);
			shareGridView.requestFocus();
			//注册分享事件
			shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (popupWindowShare.isShowing()) {
						popupWindowShare.dismiss();
					}
					
					// Only positions 0 and 1 start a share; a tap on any other grid item just
					// closes the popup.
					if(position == 0){ // 微博
						selectweibo(imageFile);
						
					} else if (position == 1){ // 微信朋友圈
						selectWeixin(imageFile);
						
					}
				}
			});
			// The last argument makes the popup focusable, so it takes back presses and outside
			// touches.
			popupWindowShare = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			popupWindowShare.setBackgroundDrawable(dw);
			popupWindowShare.setAnimationStyle(android.R.style.Animation_Dialog);
			// It is shown at the bottom of the window that holds selectLayout, across the full
			// width.
			popupWindowShare.showAtLocation(selectLayout, Gravity.BOTTOM, 0, 0);
			popupWindowShare.update();
		}
		//注销
		else if(v==textview_zx){//注销按钮
			
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// A null active network means there is no connection; the user gets a toast and no
			// request is sent.
			if (activeNetInfo == null) {
				Toast.makeText(TApplication.getInstance(), "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
			} else {
				// The dialog cannot be cancelled by the user, so each branch below must dismiss
				// it.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("正在注销...");
				progressDialog.setCancelable(false);
				progressDialog.show();

				if (!account.equals("")) {  
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... params) {
							// For an account "abc" the data string is "abc,,0", and the message
							// type is set to "1".
							chuanshu.setData(account + ","+","+"0");
							chuanshu.setMess("1");
							String inputString = gson.toJson(chuanshu);//把传输类变为Json格式的字符串
							
							//这个serverResponse就是服务器返回给我们的消息，是一个Json格式的字符串
							serverResponse = connect.sendRequest(inputString,serverIp, serverPort);
							// An empty reply counts as failure (9) and skips parsing.
							if (!serverResponse.equals("")) {// 如果服务器返回不为空
								
								//去掉serverResponse里面的\0占位符
								serverResponse = serverResponse.replaceAll("\0", "");
								
								// NUL characters must be removed before this parse. The parsed
								// object replaces the chuanshu field for later requests.
								chuanshu = gson.fromJson(serverResponse, Chuanshu.class);
								String mess = chuanshu.getMess().toString();
								// Only a mess of "8" sets 8; any other reply leaves resultCode at
								// its earlier value.
								if (mess.equals("8")) {
									resultCode = 8;
								} else if (mess.equals("8")) {
									resultCode = 9;
								}
							} else {
								resultCode = 9;
							}
							// The result is handed to onPostExecute, which treats only 8 as
							// success.
							return resultCode;
						}
						@Override
						protected void onPostExecute(Integer result) {
							// Runs on the UI thread, so it can touch preferences, start activities
							// and show toasts.
							if (result == 8) { // 注销成功之后，
								//为了再次登录时成功，需要将用户保存的信息，全部清空
								SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("id", "");
								editor.putString("account", "");
								editor.putString("photo", "");
								editor.putString("phone", "");
								editor.putString("QQ", "");
								editor.putString("email", "");
								editor.putString("sex", "");
								editor.putString("birthday", "");
								editor.putString("address", "");
								editor.putString("integral", ""); // 积分
								// commit writes synchronously, so the cleared account is already
								// stored before CaptureActivity starts and reads it.
								editor.commit();
								// 保存完毕
								Toast.makeText(mContext, "注销成功", Toast.LENGTH_LONG).show();
								//为返回主界面做准备，因为没必要为注销再刷新一个界面
								Intent intent = new Intent();
								intent.setClass(mContext, CaptureActivity.class);
								startActivity(intent);
								//销毁当前的页面
								finish();
								// 进度条取消
								progressDialog.dismiss();
							} else {
								// 进度条取消
								progressDialog.dismiss();
								Toast.makeText(ClickTitlePopupWindowActivity.this, "注销失败", Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
				} else {
					// 已无登录账号，不发请求，进度条取消
					progressDialog.dismiss();
				}
			}
		} 
	}
	
	/******************************同步截屏部分****************************************/
	public void takeScreenshot(View v){
		// The file name comes from the current time to the second, so two screenshots in the same
		// second use the same path and the later one overwrites the earlier.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		screenshotPath = "/sdcard/"+sdf.format(new Date())+".png";
		
		// The root view's drawing cache captures the whole window, not just the given view; the
		// cache is left enabled afterward.
		View view = v.getRootView(); //root view
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		
		// When no bitmap is produced, nothing is written, and write errors are only printed.
		if(bitmap!=null){
			System.out.println("bitmapgot!");
			try{
				FileOutputStream out = new FileOutputStream(screenshotPath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				System.out.println("file"+screenshotPath+"outputdone.");
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			// imageFile is still set to the path afterward, even if no file was written there.
			System.out.println("bitmap is NULL!");
		}
		
		// 截屏文件
		imageFile = new File(screenshotPath);
		
	}
	
	/**
	 * 微博的分享功能
	 * @param file
	 *            分享图片文件
	 */
	private void selectweibo(File file) {
		// When the target package is installed, the image and text are sent to a named activity;
		// otherwise the store page for that package opens through a market URI.
		if (isInstalled(this, "com.sina.weibo")) {
			ComponentName comp = new ComponentName("com.sina.weibo","com.sina.weibo.EditActivity");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_TEXT, "@示例商城");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			// Only this share intent sets FLAG_ACTIVITY_NEW_TASK; the second share target starts
			// in the current task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(comp);
			startActivity(intent);
		} else {
			Uri uri = Uri.parse("market://details?id=" + "com.sina.weibo");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}
	
	/**
	 * 调用微信的分享功能
	 * @param file
	 *            分享图片文件
	 */
	private void selectWeixin(File file) {
		// Works like selectweibo: a direct send to a fixed component when installed, otherwise the
		// store page for the package.
		if (isInstalled(this, "com.tencent.mm")) {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareToTimeLineUI");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_TEXT, "@示例商城");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(intent);
		} else {
			Uri uri = Uri.parse("market://details?id=" + "com.tencent.mm");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}
	
	/** 用于判读是否安装微博或者微信 */
	private boolean isInstalled(Context context, String packageName) {
		// Lists every installed package with no extra flags and collects their names. An exact
		// string match on the name decides the result.
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> packageInfos = packageManager
				.getInstalledPackages(0);// 获取所有已安装程序的包信息
		List<String> packageNames = new ArrayList<String>();// 用于存储所有已安装程序的包名
		// 从packageInfos中将包名字逐一取出，压入packageNames中
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packName = packageInfos.get(i).packageName;
				packageNames.add(packName);
			}
		}
		// If the list came back null, packageNames is empty and this returns false.
		return packageNames.contains(packageName);// 判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
	}
}
