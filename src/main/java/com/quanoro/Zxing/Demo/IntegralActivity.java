/*
 * Shows a paged list of points-for-trial activities fetched over HTTP from a server address read
 * from preferences; tapping an item opens IntegralInfoActivity with its points and id. getData
 * downloads one page on a background thread, parses the JSON, fetches each item's image, and posts
 * code 100 (items), 101 (error text) or 102 (no more data) to myHandler. On the main thread,
 * myHandler fills tempList and calls showData, which merges according to getDataFlg. getDataFlg is
 * set by onResume (first load), scrolling to the bottom (next page) or scrolling to the top
 * (refresh). Integer flags gate repeat requests, and two delayed handlers clear the "all loaded"
 * and "updating" flags after ten seconds.
 */
package com.quanoro.Zxing.Demo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanoro.Zxing.Demo.adapter.IntegralAdapter;
import com.quanoro.Zxing.Demo.chatentity.IntegralBean;
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegralActivity extends ClickTitleItemActivity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
	private ListView list_integral;
	private IntegralAdapter adapter;
	/**
	 * list backs the adapter; tempList holds the latest fetched page, is replaced by the object in
	 * a 100 message and is cleared after each merge.
	 */
	private ArrayList<IntegralBean> list,tempList;
	/**
	 * The header takes list position 0 and is shown during a refresh; the footer is shown while
	 * the next page loads; showData hides both.
	 */
	private View footView,headView;
	private ProgressDialog progressDialog;
	/**
	 * nextPage is the next page number to request. getDataFlg marks what the pending result is for: 1
	 * first load, 2 append page, 3 refresh from the top, 0 none.
	 */
	private int nextPage = 1,getDataFlg = 0;
	/**
	 * isUpdatingData set to 1 blocks another refresh until waitForUpdate's message; isGetedAllData
	 * set to 1 after a 102 with a non-empty list stops paging until waitForGet clears it.
	 */
	int isUpdatingData=0,isGetedAllData=0;
	public TextView menu_back;
	public Button menu_back_btn;
	/**
	 * isGetting stops a second download thread until showData clears it; diaCount keeps showDia to
	 * one dialog until onPause resets it; getData sets isDownLoading to 1 and each caller sets it
	 * back to 0 right after the call.
	 */
	private int isfirstLoad = 0,isGeDataSleep=0,isGetting =0,diaCount=0,isDownLoading=0;
	private String serverUrl="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral);
		initView();
		GetRedPaper.getRedPaper(this);
		ExitApplication.getInstance().addActivity(this);//向ExitActivity中添加一个Activity，以便于在TabActivityGroup中点返回后可退出客户端
	}
	private void initView(){
		initMenuItem();
		list = new ArrayList<IntegralBean>();
		tempList = new ArrayList<IntegralBean>();
		list_integral = (ListView) findViewById(R.id.list_integral);
		list_integral.setOnItemClickListener(this);
		list_integral.setOnScrollListener(this);
		footView = getLayoutInflater().inflate(R.layout.load, null);
		headView = getLayoutInflater().inflate(R.layout.list_head, null);
		list_integral.addFooterView(footView);
		list_integral.addHeaderView(headView);
		menu_back = (TextView) findViewById(R.id.menu_back);
		menu_back_btn = (Button) findViewById(R.id.menu_back_btn);
		menu_back.setOnClickListener(this);
		menu_back_btn.setOnClickListener(this);
		SharedPreferences serverpreferences = getSharedPreferences("serverIp", MODE_PRIVATE);
		 // The address comes from the "serverIp" preferences; getData appends port and path to it.
		 serverUrl="http://"+ConnectSelfTheServer.getTheServerIP(serverpreferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The first resume resets paging and loads page 1 behind a progress dialog.
		if(isfirstLoad == 0){
			nextPage = 1;
			list.clear();
			tempList.clear();
			getDataFlg = 1;
			showDia();
			if(isDownLoading ==0){
				getData(1);
				isDownLoading=0;
			}
		}else if(isfirstLoad ==1 && list.size()==0){// 产品列表为空时重新获取数据
			list = new ArrayList<IntegralBean>();
			tempList = new ArrayList<IntegralBean>();
			nextPage = 1;
			getDataFlg = 1;
			showDia();
			if(isDownLoading ==0){
				getData(1);
				isDownLoading=0;
			}
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == menu_back || v== menu_back_btn){ //返回键
			back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		// This always starts TabActivityGroup, with no check of whether ExitApplication already
		// holds it.
		Intent intent = new Intent();
		intent.setClass(this, TabActivityGroup.class);
		startActivity(intent);
		ExitApplication.getInstance().removeActivity(this);//移除本选项卡
		finish();
	}
	private void showDia(){
		// diaCount stays 1 after the dialog is dismissed, so within one resume at most one dialog
		// appears.
		if((progressDialog==null || !progressDialog.isShowing())&&diaCount==0){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("数据获取中。。。");
			progressDialog.setCancelable(false);
			progressDialog.show();
			diaCount = 1;
		}
	}
	Handler myHandler = new Handler(){ //处理获取数据的结果
		public void handleMessage(android.os.Message msg) {
			// Clearing first means a 101 or 102 message merges nothing, but showData still runs,
			// so the header and footer are hidden and isGetting is reset.
			tempList.clear();
			try {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(msg.what == 100 && msg.obj != null){ //正常获取
					tempList=(ArrayList<IntegralBean>) msg.obj;
				}else if(msg.what == 101 && msg.obj != null){ //网络断开
					String tmp=(String)msg.obj;
					Toast.makeText(IntegralActivity.this, tmp, Toast.LENGTH_SHORT).show();
				}else if(msg.what == 102){ //无更多数据
					if(list.size() == 0){
						Toast.makeText(IntegralActivity.this, "Sorry,暂时没有积分换试用活动，敬请期待", Toast.LENGTH_SHORT).show();
					}else{
						// isGeDataSleep makes the next bottom scroll call waitForGet, which clears
						// isGetedAllData ten seconds later so paging can be tried again.
						isGetedAllData = 1;
						isGeDataSleep=1;
						Toast.makeText(IntegralActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
					}
				}
				showData();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(IntegralActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				showData();
			}
		};
	};
	/**
     * listview单击事件
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (position < 1 || position > list.size()) {
			return; // the header or the loading footer
		}
		// The header shifts positions by one, so tapping position 3 opens list index 2.
		final IntegralBean bean = list.get(position-1);
		Intent intent=new Intent(this,IntegralInfoActivity.class);
		intent.putExtra("integral", bean.getIntegral());//传递积分值
		intent.putExtra("activeprocId", bean.getActiveprocId());//传递此活动的id号
		startActivity(intent);
	}
	/**
	 * 从网络获取数据
	 */
	private void getData(final int page) {
		isDownLoading=1;
		// While a fetched page has not yet gone through showData, further calls start nothing.
		if(isGetting ==0){
			isGetting =1;
			
			new Thread(){
				@Override
				public void run() {
					String choise="积分换试用";
					try {
						// The category name becomes a UTF-8 encoded path segment; if encoding
						// throws, the raw text is used.
						choise=URLEncoder.encode(choise,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// This local list shadows the field and reaches the main thread only through
					// the 100 message.
					ArrayList<IntegralBean> tempList = new ArrayList<IntegralBean>();
					// For page 2 this becomes serverUrl + ":8732/GetZdmData/GetActivityList/<UTF-8
					// encoded choice>/2".
					String url=serverUrl+":8732/GetZdmData/GetActivityList/"+choise+"/"+page;
					try {
						URL urll = new URL(url); // 根据url地址穿件url对象
						HttpURLConnection conn = (HttpURLConnection) urll // 取得网络链接
								.openConnection();
						conn.setRequestMethod("GET");// 设置get请求方式
						conn.setConnectTimeout(5 * 1000);
						conn.setReadTimeout(10 * 1000);
						int code =  conn.getResponseCode();
						if(code == HttpURLConnection.HTTP_OK){
							InputStream is = conn.getInputStream();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int len = 0;
							while((len=is.read(buffer))!= -1){
								baos.write(buffer, 0, len);
							}
							baos.close();
							is.close();
							byte[] lens = baos.toByteArray();
							// Decoded with the platform default charset.
							String result = new String(lens);
							if(result != null && !result.equals("")){
								// A non-empty body that is not a JSON array throws and ends in the
								// catch below, reported as 102 rather than as an error.
								JSONArray array = new JSONArray(result);
								if(array != null && array.length() > 0){
									for(int i=0;i<array.length();i++){
										JSONObject o = array.optJSONObject(i);
										IntegralBean bean = new IntegralBean();
										String imgpath = o.optString("img");
										// Each image is downloaded on this thread before its item
										// is added; if one fails, the whole page is dropped with
										// no 100 message, and getImgFromUrl has already posted a
										// 101.
										Bitmap img = getImgFromUrl(imgpath);
										if(img != null){
											bean.setImg(img);
										}else {
											tempList.clear();
											return;
										}
										bean.setActiveprocId(o.optString("activeprocId"));
										bean.setActiveprocName(o.optString("activeprocName"));
										// A missing or non-numeric field makes parseInt throw,
										// which also lands in the catch below as 102.
										bean.setApplications(Integer.parseInt(o.optString("applications")));
										bean.setIntegral(Integer.parseInt(o.optString("integral")));
										bean.setDatetimeUnix(Integer.parseInt(o.optString("datetimeUnix")));
										bean.setIntroduction(o.optString("introduction"));
										tempList.add(bean);
									}
									if(tempList.size()>0){
										Message msg = new Message();
										msg.what = 100;
										msg.obj = tempList;
										myHandler.sendMessage(msg);
									}
								}else{
									Message msg = new Message();
									msg.what = 102;
									msg.obj = "没有更多数据了";
									myHandler.sendMessage(msg);
								}
							}else{
								Message msg = new Message();
								msg.what = 101;
								msg.obj = "网络连接失败，请检查网络";
								myHandler.sendMessage(msg);
							}
						}else{
							Message msg = new Message();
							msg.what = 101;
							msg.obj = "网络连接失败，请检查网络";
							myHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 102;
						msg.obj = "没有更多数据了";
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	/**
	 * 从url获取图片
	 */
	private Bitmap getImgFromUrl(String url) {
		// An empty or malformed image path throws MalformedURLException, an IOException, so it
		// gets the same 101 message as a failed download.
		try {
			URL imgUrl = new URL(url); // 根据url地址穿件url对象
			HttpURLConnection conn = (HttpURLConnection) imgUrl
					.openConnection(); // 取得网络链接
			conn.setRequestMethod("GET");// 设置get请求方式
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			InputStream inputStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((len = inputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			bos.close();
			byte[] data = bos.toByteArray();
			Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (img == null) {
				throw new IOException("undecodable picture"); // reported below like a failed download
			}
			return img;
		} catch (IOException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 101;
			msg.obj = "网络连接失败";
			myHandler.sendMessage(msg);
		}
		return null;
	}
	
	/**
	 * 显示数据
	 */
	private void showData() {
		// The header, footer and header padding are reset whatever the result.
		footView.setVisibility(View.INVISIBLE);
		headView.setPadding(0, 0, 0,0);
		headView.setVisibility(View.INVISIBLE);
		int temp=0;
		//从网上取到新数据
		if( tempList.size() > 0){
			// An item is added only if its datetimeUnix is smaller than the last kept item's,
			// keeping the list strictly descending. If the list ends at 500 and the page holds
			// 600, 450, 450, then 600 is skipped, the first 450 is added and the second is
			// skipped.
			if(getDataFlg == 1){
				for(int i = 0;i<tempList.size();i++){
					if(list.size() > 0){
						temp = list.get(list.size()-1).getDatetimeUnix();
						if(temp>tempList.get(i).getDatetimeUnix()){
							list.add(tempList.get(i));
						}
					}else{
						list.add(tempList.get(i));
					}
				}
				// nextPage advances only when the page brought items.
				nextPage++;
				if (list == null || list.size() == 0) {
					Toast.makeText(this, "暂无兑换商品信息", Toast.LENGTH_SHORT).show();
				}else{
					// A new adapter is created only here, so appending a page later relies on this
					// first load having set adapter.
					adapter = new IntegralAdapter(this, list);
					list_integral.setAdapter(adapter);
				}
			}else if(getDataFlg == 2){
				for(int i = 0;i<tempList.size();i++){
					if(list.size() > 0){
						temp = list.get(list.size()-1).getDatetimeUnix();
						if(temp>tempList.get(i).getDatetimeUnix()){
							list.add(tempList.get(i));
						}
					}else{
						list.add(tempList.get(i));
					}
				}
				nextPage++;
				adapter.notifyDataSetChanged();
			}else if(getDataFlg == 3){
				// Newer items go to the top in page order at index i. With the first item at 500
				// and a page of 700, 600, 500, the 700 goes to position 0, the 600 to position 1,
				// and the 500 counts as old.
				int j=0,index=0;
				if(list.size()>0){
					temp = list.get(0).getDatetimeUnix();
				}
				while(j == 0){
					int k=1;
					getData(k);
					isDownLoading=0;
					k++;
					for(int i = 0;i<tempList.size();i++,index++){
						if(temp<tempList.get(i).getDatetimeUnix()){
							list.add(index,tempList.get(i));
						}else{
							j++;
						}
					}
					break; // getData does nothing while this result is shown, so no further page comes in
				}
				Toast.makeText(this, "已是最新数据", Toast.LENGTH_SHORT).show();
				adapter.notifyDataSetChanged();
			}
			tempList.clear();
			getDataFlg =0;
		}
		// Cleared at the end of every path so the next getData can start a thread.
		isGetting =0;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastItem equals list.size() once the last data row is visible, and the request waits for
		// the list to come to rest.
		if (lastItem == list.size() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if(isGeDataSleep==1){
				isGeDataSleep = 0;
				waitForGet();
			}
			if(isDownLoading==0){
				if (isGetedAllData == 0) {
					getDataFlg = 2;
					footView.setVisibility(View.VISIBLE);
					getData(nextPage);
					isDownLoading=0;
				} else {
					Toast.makeText(this, "已获取全部数据", Toast.LENGTH_SHORT).show();
				}
			}
			
		}else if (firstItem == 0 && nextPage>1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if(isDownLoading==0){
				if (isUpdatingData == 0) {
					isUpdatingData=1;
					waitForUpdate();
					// The ten-second timer is started before the request, so another refresh is
					// refused until it fires.
					getDataFlg = 3;
					headView.setPadding(0, 20, 0, 20);
					headView.setVisibility(View.VISIBLE);
					getData(1);
					isDownLoading=0;
				} else {
					Toast.makeText(this, "已是最新数据，请稍后刷新", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}

	private int lastItem=0,firstItem=0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The header and footer are subtracted; with the header, 10 rows and the footer all
		// visible, 0 + 12 - 2 gives 10.
		lastItem = firstVisibleItem+visibleItemCount-2;
		firstItem = firstVisibleItem;
	}

	
//延时后允许再次获取数据
	Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 202){
				isGetedAllData = 0;
			}
		};
	};
	private void waitForGet(){
		// After ten seconds a 202 message clears isGetedAllData on the main thread.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mHandler.sendEmptyMessage(202);
			}
		}, 10000);
	}
	
	Handler mHandler1=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 201){
				isUpdatingData = 0;
			}
		};
	};
	private void waitForUpdate(){
		// After ten seconds a 201 message clears isUpdatingData.
		mHandler1.postDelayed(new Runnable() {
			public void run() {
				mHandler1.sendEmptyMessage(201);
			}
		}, 10000);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// With the flag at 0, a result that arrives while paused is cleared by showData without
		// being merged; diaCount at 0 lets the next resume show a dialog again.
		getDataFlg =0;
		isfirstLoad=1;
		diaCount=0;
	}
}
