/*
 * Shows the logged-in user's followed goods in a paged list, lets a long-press unfollow one item,
 * and lets a tap open that item's discussion group. onCreate reads the account and server address
 * from preferences and fetches page 0 in an AsyncTask. Scrolling to the bottom while idle fetches
 * the next page and appends it to goodList. An unfollow stores the chosen goods code under
 * "product"/"code", sends the request on a plain thread and passes the reply to handler, which
 * removes the row at position. goodList, adapter, page, position and serverResponse are shared by
 * these paths, so adapter must exist before loadNextPage runs.
 */
package com.quanoro.Zxing.Demo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatadapter.ChengAdapter;
import com.quanoro.Zxing.Demo.chatadapter.GoodsAdapter;
import com.quanoro.Zxing.Demo.chatentity.GoodsEntity;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Winner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAttActivity extends BaseActivity {
	Connect connect = new Connect();// 连接
	Gson gson = new Gson();
	Chuanshu chuanshu;
	Intent inte = new Intent();
	GsonToHelper gsonhelper = new GsonToHelper();// gson转对象
	Winner winner = new Winner();// 得奖者实体
	private List<GoodsEntity> goodList = new ArrayList<GoodsEntity>();// 商品
	private ListView mListView;
	GoodsAdapter adapter;
	ChengAdapter chengAdapter;
	private String serverIp = "";
	private String port = "8004";// 接口地址
	/**
	 * Written by background work and read again on the main thread, which works because
	 * doInBackground returns the same string it stores here.
	 */
	private String serverResponse = "";// Service返回的数据
	/**
	 * Zero-based page index sent with each list request; onCreate sets it to 0 and loadNextPage
	 * raises it before each request.
	 */
	private int page;
	List<Winner> WinnerList = new ArrayList<Winner>();
	private Chuanshu chuanshu2;
	private String account;// 登录用户的ID
	/**
	 * Cleared after the first end-of-data toast, so later empty pages stay silent.
	 */
	boolean isAll = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_winning_att);
		// 推送消息注册代码
		PushAgent.getInstance(this).onAppStart();

		mListView = (ListView) findViewById(R.id.diaplay_winning_att);
		initMenuItem();
		// setData sends this value, so the first request always asks for page 0.
		page = 0;
		setData();

		setListener();
	}

	/**
	 * Loads the login account and server address, then fetches the first page and builds the
	 * adapter that later paging appends to.
	 */
	private void setData() {
		// 获取登录后的ID
		SharedPreferences si = getSharedPreferences("userInfo", MODE_PRIVATE);
		// An empty default means no stored login leads to the toast below and no request at all.
		account = si.getString("account", "");

		SharedPreferences p = getSharedPreferences("serverIp", MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(p);

		// 匿名内部类显示数据
		if (account == null || "".equals(account)) {
			Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT)
					.show();
		} else {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					chuanshu2 = new Chuanshu();
					// The request body is "account,page" with Mess "90"; for example, account 123
					// on the first page gives Data "123,0".
					chuanshu2.setData(account + "," + page);
					chuanshu2.setMess("90");
					String s = gson.toJson(chuanshu2);
					serverResponse = connect.sendRequest(s, serverIp, port);
					return serverResponse;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);

					// A null or empty reply from sendRequest is treated as a connection failure.
					if (result == null || "".equals(result)) {
						Toast.makeText(getApplicationContext(), "服务器连接失败",
								Toast.LENGTH_SHORT).show();
					} else {
						JSONObject obj;
						try {
							obj = new JSONObject(serverResponse);
							String mess = obj.getString("Mess");
							String data = obj.getString("Data");
							Log.i("data", data);
							if ("91".equals(mess)) {
								// Each element maps four JSON keys onto a GoodsEntity, with
								// YesHelp going into the room name; if a key is absent,
								// JSONException ends the loop and no adapter is set.
								JSONArray arr = new JSONArray(data);
								for (int i = 0; i < arr.length(); i++) {
									JSONObject o = arr.getJSONObject(i);
									GoodsEntity entity = new GoodsEntity();
									entity.setGoodsCode(o
											.getString("GoodsCode"));
									entity.setRoomName(o.getString("YesHelp"));
									entity.setGoodsName(o
											.getString("productName"));
									entity.setConcerTime(o
											.getString("ConcernTime"));
									goodList.add(entity);
								}
								// The only place the adapter is first created; loadNextPage and
								// the scroll listener call it later.
								adapter = new GoodsAdapter(
										getApplicationContext(), goodList);
								mListView.setAdapter(adapter);

							} else if ("92".equals(mess)) {
								Toast.makeText(getApplicationContext(),
										"你还没有关注商品", Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
			}.execute();
		}
	}

	// 取消关注当前选中的商品
	Runnable unfollowRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// 获取roomName
				SharedPreferences 	sd = getSharedPreferences("product", MODE_PRIVATE);
				// The fallback code is used only when nothing is stored under "code".
				String	roomName = sd.getString("code",
						"1231310123123");
				Log.i("roomName", roomName);
				
				chuanshu = new Chuanshu();
				chuanshu.setData(account + "," + roomName + "," + "0");
				chuanshu.setMess("80");

				String s = gson.toJson(chuanshu);
				serverResponse = connect.sendRequest(s, serverIp, port);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = serverResponse;
				handler.sendMessage(msg);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};
	/**
	 * Created on the main thread, so replies are handled there and may touch the list and views. A
	 * reply whose Mess is "81" removes the row at position, the index saved by the last
	 * long-press; any other Mess shows the failure toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 将返回的信息显示在屏幕上
				String message = (String) msg.obj;
				Log.i("message", message);
				JSONObject object;
				String mess;
				try {
					object = new JSONObject(message);
					mess = object.getString("Mess");// 81
					if ("81".equals(mess)) {
						Toast.makeText(getApplicationContext(), "取消关注成功",
								Toast.LENGTH_SHORT).show();
						
						// 实现移除item
						goodList.remove(position);						
						// A new adapter is built over the shortened list so the removed row
						// disappears at once.
						adapter = new GoodsAdapter(getApplicationContext(), goodList);
						mListView.setAdapter(adapter);
					} else {
						Toast.makeText(getApplicationContext(), "取消关注失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "取消关注成失败",
							Toast.LENGTH_SHORT).show();
				}catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}
	};
	/**
	 * Index of the last long-pressed row; set before the unfollow thread starts and read when its
	 * reply arrives.
	 */
	private int position;

	// 长按删除单个item点击事件
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		position = menuInfo.position;
		
		GoodsEntity entity = goodList.get(position);
		
		String goodsCode = entity.getGoodsCode();//商品id
		
		SharedPreferences sharedPreferences = getSharedPreferences("product", MODE_PRIVATE);
		SharedPreferences.Editor e = sharedPreferences.edit();
		e.putString("code", goodsCode);
		e.commit();
		
		new Thread(unfollowRunnable).start();
		return true;
	}

	// 加载下一页数据
	public void loadNextPage() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// page advances before the request, so after a failed request the next scroll asks
				// for the page after it.
				page++;

				chuanshu = new Chuanshu();
				chuanshu.setData(account + "," + page);
				chuanshu.setMess("90");
				String s = gson.toJson(chuanshu);
				serverResponse = connect.sendRequest(s, serverIp, port);
				return serverResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (serverResponse == null || "".equals(serverResponse)) {
					Toast.makeText(getApplicationContext(), "服务器连接失败",
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject obj;
					try {
						obj = new JSONObject(result);
						String mess = obj.getString("Mess");
						String data = obj.getString("Data");
						Log.i("data", data);
						if ("91".equals(mess)) {
							JSONArray arr = new JSONArray(data);
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o = arr.getJSONObject(i);
								GoodsEntity entity = new GoodsEntity();
								entity.setGoodsCode(o.getString("GoodsCode"));
								entity.setRoomName(o.getString("YesHelp"));
								entity.setGoodsName(o.getString("productName"));
								entity.setConcerTime(o.getString("ConcernTime"));

								goodList.add(entity);
							}

							// The adapter wraps goodList itself, so notifying it is enough to show
							// the appended rows.
							adapter.notifyDataSetChanged();
						} else {
							if (isAll) {
								Toast.makeText(getApplicationContext(),
										"已显示所有数据", Toast.LENGTH_SHORT).show();
								isAll = false;
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}.execute();
	}
/**
 * Wires tap-to-open-group, the long-press menu, and scroll-to-bottom paging onto the list.
 */
private void setListener() {
		// ListView点击事件——跳转到群聊界面
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long index) {
				
				SharedPreferences sharedPreferences = getSharedPreferences("product", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Clearing first leaves only the four keys written below in "product", dropping
				// any earlier code.
				editor.clear();
				editor.commit();
				
				editor.putString("code", goodList.get(position).getGoodsCode());
				editor.putString("product", goodList.get(position).getGoodsName());
				editor.putString("yesHelp", goodList.get(position).getRoomName());
				editor.putString("productName", goodList.get(position).getGoodsName());
				Log.i("goodList.get(position)", goodList.get(position).getRoomName());
				editor.commit();
				String godd = goodList.get(position).getGoodsCode();
				Log.i("godd", godd);

				try {
					GoodsMessageActivity.ccOrss = "group";
					dlg = new ProgressDialog(MyAttActivity.this);
					dlg.setMessage("正在连接讨论圈");
					// dlg has just been created, so isShowing is false and this branch always
					// runs.
					if (!dlg.isShowing()) {
						dlg.show();
						Const.ALREADY_FOLLOWED = true;
						registLoginJoin();
					}
				} catch (WindowManager.BadTokenException e) {
					dlg.dismiss();
					Toast.makeText(TApplication.getInstance(), "点击按钮无效", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
		// 设置长按删除事件
		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo arg2) {
				menu.setHeaderTitle("操作群组");
			    menu.setHeaderIcon(android.R.drawable.btn_dialog);
			    // Group 1, id 1, order 1; onContextItemSelected does not check the id.
			    menu.add(1,1,1,"删除");				
			}
		});
		// 下拉显示数据
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// For example, first visible 15 with 5 children gives 20; with 20 rows in the
				// adapter, 20 >= 20 triggers the next page.
				int visibleLastIndex = view.getFirstVisiblePosition()
						+ view.getChildCount();
				// Checked only when scrolling stops, so one fling loads at most one page.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 当滚动到最后一行
					if (visibleLastIndex >= adapter.getCount()) {
						loadNextPage();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	/**
	 * Reports the start of the screen session to the analytics agent.
	 */
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * Ends the analytics session begun in onResume.
	 */
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
