/*
 * Adds a title-bar menu with a back action and a share action that screenshots the window and
 * offers it to a WeChat chat, WeChat Moments or Weibo. Subclasses must call initMenuItem after
 * setting their layout, because onCreate only calls super and the WeChat API and menu views are
 * bound there. The static titlename and strurl hold the product name and link used in some share
 * texts, and every instance shares them. onClick runs takeScreenshot before showing the share
 * popup, so screenshotPath and imageFile point at the new capture when an option is picked.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClickTitleItemActivity extends Activity implements View.OnClickListener {
	public static String titlename;
	public static String strurl;
	public LinearLayout menu_Record;
	public TextView menu_back;
	public Button menu_back_btn;
	public TextView menu_back_text;
	private GridView shareGridView;
	PopupWindow  popupWindowShare;
	View selectLayout;
	LinearLayout mlinearLayouts;
	LinearLayout share_pengyouquan;
	LinearLayout share_weixin;
	LinearLayout share_weibo;
	
	private IWXAPI wxApi;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public void initMenuItem() {
		// wxApi stays null until this runs, so sendsImg and sendsImg1 depend on initMenuItem
		// having been called.
		wxApi =WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
		wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
		menu_back = (TextView) findViewById(R.id.menu_back);
		menu_back.setOnClickListener(this);
		menu_back_btn = (Button) findViewById(R.id.menu_back_btn);
		menu_back_btn.setOnClickListener(this);
		menu_Record = (LinearLayout) findViewById(R.id.menu_Record);
		menu_Record.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		if (v == menu_Record) {
			// The capture happens before the popup is shown, so the popup itself is not in the
			// image.
			takeScreenshot(menu_Record);

			mlinearLayouts= (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.share_items_lin, null);
			share_pengyouquan=(LinearLayout) mlinearLayouts.findViewById(R.id.lin_share_pengyouquan);
			share_weibo=(LinearLayout) mlinearLayouts.findViewById(R.id.lin_share_weibo);
			share_weixin=(LinearLayout) mlinearLayouts.findViewById(R.id.lin_share_weixin);
			share_pengyouquan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each option dismisses the popup before sharing. popupWindowShare is assigned
					// further down, before any of these listeners can fire. Flag 1 sends to
					// Moments and flag 0 sends to a chat.
					if (popupWindowShare.isShowing()) {
						popupWindowShare.dismiss();
					}
					sendsImg1(1);
				}
			});
			share_weixin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupWindowShare.isShowing()) {
						popupWindowShare.dismiss();
					}
					sendsImg1(0);

				}
			});
			share_weibo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupWindowShare.isShowing()) {
						popupWindowShare.dismiss();
					}
					// imageFile was set by the takeScreenshot call at the top of this branch.
					selectweibo1(imageFile);

				}
			});
			// The popup is focusable, spans the window width, is as tall as its content and is
			// anchored to the bottom.
			popupWindowShare = new PopupWindow(mlinearLayouts, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);

			// Semi-transparent black. PopupWindow needs a background drawable for outside touches
			// to dismiss it on older platform versions.
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			popupWindowShare.setBackgroundDrawable(dw);
			popupWindowShare.setAnimationStyle(android.R.style.Animation_Dialog);
			popupWindowShare.showAtLocation(menu_Record, Gravity.BOTTOM,
					0, 0);
			popupWindowShare.update();

		} else if (v == menu_back||v== menu_back_btn) {
			finish();
		}
	}

	/**
	 * Shares strurl as a web page with a 150 by 150 thumbnail of the last screenshot. Flag 0 uses
	 * the short title and a chat. Flag 1 uses the long title and Moments. Any other flag leaves
	 * the title empty and also goes to Moments.
	 */
	public void sendsImg(int flag) {
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = ClickTitleItemActivity.strurl;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		String flagtitle="";
		if(flag==0){
			flagtitle="好价购";
		}else if(flag==1){
			flagtitle="#好价购#我刚刚在@好价购 上发现了"
					+ "这款特价商品，一起捡便宜吧：【"+ClickTitleItemActivity.titlename+"】";
		}
		msg.title =flagtitle;
		msg.description ="我刚刚在@好价购 上发现了"
				+ "这款特价商品，一起捡便宜吧：【"+ClickTitleItemActivity.titlename+"】";
		try {
			// If the file is missing, decodeFile returns null and createScaledBitmap throws. The
			// catch then lets the message go out without a thumbnail. The full-size bitmap is
			// recycled once the thumbnail has been made.
			Bitmap bmp = BitmapFactory.decodeFile(screenshotPath);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(
					bmp, 150, 150, true);
			bmp.recycle();
			msg.setThumbImage(thumbBmp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The send time in milliseconds tags the request so that a reply can be matched to it.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag==0? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}
	/**
	 * Sends the screenshot file itself, because mediaObject is replaced by imgObj. The description
	 * is fixed text rather than titlename. A flag other than 0 or 1 leaves scene unset.
	 */
	public void sendsImg1(int flag) {
		// 以截图作为分享内容
		Log.i("WXWebpageObject", "WXWebpageObject");
		WXWebpageObject webpage = new WXWebpageObject();
		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(screenshotPath);

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title ="好价购";
		msg.description ="我刚刚在@好价购 上发现了这款特价商品，一起捡便宜吧：【商品名称标题】";
		msg.mediaObject = imgObj;

		try {
			Bitmap bmp = BitmapFactory.decodeFile(screenshotPath);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(
					bmp, 150, 150, true);
			bmp.recycle();
			msg.setThumbImage(thumbBmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		if(flag==0){
			req.scene=SendMessageToWX.Req.WXSceneSession;
		}else if(flag==1){
			req.scene=SendMessageToWX.Req.WXSceneTimeline;
		}
		wxApi.sendReq(req);
	}
	
	File imageFile;
	/**
	 * Opens Weibo's compose screen with the image and a fixed mention text, or opens Weibo's store
	 * page when the app is not installed.
	 */
	private void selectweibo1(File file) {
		if (isInstalled(getApplicationContext(), "com.sina.weibo")) {
			ComponentName comp = new ComponentName("com.sina.weibo",
					"com.sina.weibo.EditActivity");
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "@好价购产品");
			intent.putExtra(android.content.Intent.EXTRA_STREAM,
					Uri.fromFile(file));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(comp);
			startActivity(intent);
		} else {
			Uri uri = Uri.parse("market://details?id=com.sina.weibo");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
		
		
	}
	String screenshotPath;
	/**
	 * Captures the root view of v through its drawing cache and writes a PNG under /sdcard, named
	 * by the current time to the second. Two captures in the same second share one name, so the
	 * second overwrites the first. Failures are only printed.
	 */
	public void takeScreenshot(View v){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		   screenshotPath = "/sdcard/" + sdf.format(new Date()) + ".png";
		  View view = v.getRootView();  
		  view.setDrawingCacheEnabled(true);
		  view.buildDrawingCache();  
		  Bitmap bitmap = view.getDrawingCache();

		  if(bitmap != null){
		    System.out.println("bitmapgot!");
		    try {
		     FileOutputStream out = new FileOutputStream(screenshotPath);
		     // PNG is lossless, so the quality value 100 has no effect.
		     bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		     out.close();
		     System.out.println("file" + screenshotPath + "outputdone.");
		    } catch (Exception e) {
		     e.printStackTrace();
		    }
		   } else {
		    System.out.println("bitmap is NULL!");
		   } 
		  // imageFile is set even when the bitmap was null or the write failed. The file may then not
		  // exist.
		  imageFile = new File(screenshotPath);
		 }

	/**
	 * Same as selectweibo1, except that the text includes titlename and strurl.
	 */
	public void selectweibo(File file) {
		if (isInstalled(this, "com.sina.weibo")) {
			ComponentName comp = new ComponentName("com.sina.weibo",
					"com.sina.weibo.EditActivity");
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,"#好价购#我刚刚在@星选集 上发现了这款特特价商品，一起捡便宜吧：【"
					+ ClickTitleItemActivity.titlename + "】 "+ClickTitleItemActivity.strurl);
			intent.putExtra(android.content.Intent.EXTRA_STREAM,
					Uri.fromFile(file));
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
	 * Sends the image straight to WeChat's Moments share screen, or opens WeChat's store page when
	 * WeChat is not installed.
	 */
	private void selectWeixin(File file) {
		if (isInstalled(this, "com.tencent.mm")) {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareToTimeLineUI");
			intent.setComponent(comp);
			intent.setAction(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "@好价购产品");
			intent.putExtra(android.content.Intent.EXTRA_STREAM,
					Uri.fromFile(file));
			startActivity(intent);
		} else {
			Uri uri = Uri.parse("market://details?id=com.tencent.mm");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	/**
	 * Collects the names of all installed packages and checks for membership. A null package list
	 * gives false.
	 */
	private boolean isInstalled(Context context,String packageName)
	{
		final PackageManager packageManager = context.getPackageManager();//获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
		List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
		//从pinfo中将包名字逐一取出，压入pName list中
		if(pinfo != null){
			for(int i = 0; i < pinfo.size(); i++){
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);//判断pName中是否有目标程序的包名，有TRUE，没有FALSE
	}
}
