/*
 * Shows a paged list of products for the "msg" extra the activity was started with, fetched from a
 * server by a request/reply call, and opens a detail screen when a row is tapped. initView loads
 * page 0 on a background task behind a progress dialog the user cannot cancel. Scrolling to the
 * footer row while idle then loads page + 1 and appends it to the same listItem list that the
 * SimpleAdapter wraps. getCommercialScale builds every request from the launch extras and returns
 * the cleaned reply, which both loaders parse as Chuanshu, treating mess "111" as a page with
 * data. The fields page, count and lastItem are shared between the scroll callbacks and the
 * loaders to decide when the next page is requested.
 */
package com.quanoro.Zxing.Demo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GoodsScoreEntity;
import com.quanoro.Zxing.Demo.general.GsonToHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommercialScaleActivity extends ClickTitleItemActivity implements View.OnClickListener,AbsListView.OnScrollListener{
	private ListView myListView;// 主页listview
	/**
	 * Rows use the keys ItemTitle1 (code), ItemTitle2 (yesHelp), ItemTitle (product name) and
	 * ItemText (score label). The adapter wraps this same list, so adding rows and calling
	 * notifyDataSetChanged shows them.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private SimpleAdapter listItemAdapter;
	/**
	 * getCommercialScale sets data and mess on this object to build each request, and the
	 * first-page task overwrites it with the parsed reply.
	 */
	Chuanshu chuanshu = new Chuanshu();
	Connect connect = new Connect();
	GsonToHelper gsonhelper = new GsonToHelper();
	GoodsScoreEntity goodsscore = new GoodsScoreEntity();
	Gson gson = new Gson();
	Intent inte = new Intent();
	private String serverIp = "";
	private String serverPort = "8004";
	private String serverResponse = "";
	/**
	 * Index of the last page delivered; the first load asks for page 0.
	 */
	private int page = 0;
	private ProgressDialog progressDialog;
	AsyncTask<Void, Void, Chuanshu> loadTask = null;
	private View moreView;
	/**
	 * lastItem is the position of the last visible row. count is the number of data rows, which is
	 * also the position of the footer. For example, with 20 rows the footer is at 20, and first
	 * visible 12 plus 9 visible gives lastItem 20.
	 */
	private int lastItem;
	private int count;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activtiy_goods_list);
		PushAgent.getInstance(this).onAppStart();
		initView();
		setListener();
		initMenuItem();
		GetRedPaper.getRedPaper(CommercialScaleActivity.this);
		ExitApplication.getInstance().addActivity(this);
	}
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void setListener() {
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Positions 0 to size - 1 are data rows and position size is the footer, so
				// tapping the loading footer does nothing.
				if (position!=listItem.size()) {
				MobclickAgent.onEvent(CommercialScaleActivity.this, "mdl_ProductView");
				// The cast works because every value put into a row map is a String.
				HashMap<String, String> map = (HashMap<String, String>) myListView
						.getItemAtPosition(position);
				String code = map.get("ItemTitle1");
				String productName =map.get("ItemTitle");
				String type = map.get("ItemTitle2");
				Intent intent = new Intent(CommercialScaleActivity.this,
						GoodsMessageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("msg", code);// 头部传值传条码
				bundle.putString("ms", "0");
				intent.putExtras(bundle);
				startActivity(intent);
				//用Preferences来保存你搜索到的商品数据
				SharedPreferences sharedPreferences = getSharedPreferences("product",
						MODE_PRIVATE);
				// The last tapped product's code, name and type replace the earlier values in the
				// "product" preferences, and commit writes them at once.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("code", code);
				editor.putString("productName", productName);
				editor.putString("type", type);
				editor.commit();
				}
			}

		});

	}
	private void initView() {
		SharedPreferences serverpreferences = getSharedPreferences(
				"serverIp", MODE_PRIVATE);
		// The address must be read before any request, since getCommercialScale uses serverIp.
		serverIp =ConnectSelfTheServer.getTheServerIP(serverpreferences);
		// Inflated once and added as a footer only after the first page has rows.
		moreView = getLayoutInflater().inflate(R.layout.load, null);
		myListView = (ListView) findViewById(R.id.ListView01);// 主页列表
		listItem = new ArrayList<HashMap<String, Object>>();
		try {
			progressDialog = new ProgressDialog(this);// 加载数据时显示
			progressDialog.setMessage("数据获取中。。。");
			progressDialog.setCancelable(false);
			// The dialog cannot be cancelled, so both branches of onPostExecute dismiss it.
			progressDialog.show();
			new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
				@Override
				protected ArrayList<HashMap<String, Object>> doInBackground(
						Void... params) {
					try {
						// The network call runs here, off the main thread, with page still 0.
						chuanshu = gson
								.fromJson(getCommercialScale(page),
										Chuanshu.class);
						// An empty reply string makes Gson return null, which onPostExecute
						// reports as no results.
						if (chuanshu == null) {
							return null;
						}
						// Only mess "111" fills rows. Any other reply leaves listItem empty and
						// leads to the "nothing found" toast.
						if ("111".equals(chuanshu.getMess())) {
							List<GoodsScoreEntity> goodList = gsonhelper
									.fromJson_GoodsList(chuanshu.getData());
							for (int i = 0; i < goodList.size(); i++) {
								goodsscore = goodList.get(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								String strarrayCode = "";
								String strarrayProductname = "";
								String strarrayUserScore = "用户平均评分：";
								String strarrayType = "";
								// A null field throws on toString and skips the fields after it,
								// but the row is still added. For example, a null rating leaves
								// the label with no number and the type as "".
								try {
									strarrayCode = goodsscore.getCode()
											.toString();
									strarrayProductname =goodsscore.getProductName()
											.toString();
									strarrayUserScore += goodsscore
											.getUserRating().toString();
									strarrayType = goodsscore.getYesHelp()
											.toString();
								} catch (Exception ex) {
									Log.i("exception", ex.getMessage());
									ex.printStackTrace();
								}
								map.put("ItemTitle1", strarrayCode);
								map.put("ItemTitle2", strarrayType);
								map.put("ItemTitle", strarrayProductname);
								map.put("ItemText", strarrayUserScore);
								listItem.add(map);
							}
							count = listItem.size();
						}
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}  catch (Exception e) {
						e.printStackTrace();
					}
					// A parse failure returns the list, possibly empty, rather than null.
					return listItem;
				}

				@Override
				protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
					if(result==null|| result.size()==0){
						if (progressDialog != null
								&& progressDialog.isShowing())
							progressDialog.dismiss();
						Toast.makeText(CommercialScaleActivity.this, "没有搜索到相关商品",Toast.LENGTH_LONG).show();
					}else{
					listItemAdapter = new SimpleAdapter(
							CommercialScaleActivity.this, result,
							R.layout.layout_goodss, new String[] {
									"ItemTitle1", "ItemTitle2","ItemTitle", "ItemText" },
							new int[] { R.id.ItemTitle1,R.id.ItemTitle2, R.id.ItemTitle,
									R.id.ItemText });
					// The footer is added before setAdapter, which older Android versions require.
					myListView.addFooterView(moreView);
					myListView.setAdapter(listItemAdapter);
					// Scrolling is watched only after the first page is shown, so next-page
					// loading cannot start earlier.
					myListView.setOnScrollListener(CommercialScaleActivity.this);
					if (progressDialog != null && progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
					}
				};
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks until the server replies, so it is only called from background tasks.
	 */
	public String getCommercialScale(int pages) {
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {// 跳转页面创建
				// The request data is the incoming "msg" extra followed by a comma and the page
				// number, for example "abc,2" for page 2. With no extras, no request is sent and
				// the previous serverResponse is returned, which begins as "".
				chuanshu.setData(bundle.getString("msg")+","+pages);
				chuanshu.setMess("110");
				Gson gson = new Gson();
				String s =gson.toJson(chuanshu);
				serverResponse =connect.sendRequest(s, serverIp, serverPort);
				// Every NUL character and every space is removed before parsing, including spaces
				// inside string values.
				serverResponse = serverResponse.replaceAll("\0", "");
				serverResponse = serverResponse.replaceAll(" ", "");
			}
		} catch (Exception e) {
		}
		// If the request throws, the value from the previous call is returned, for example the
		// previous page's reply.
		return serverResponse;
	}
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible 5 and 8 visible gives last visible position 12.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动到底部并停止时加载下一页
		if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The footer stays visible until a load finishes or fails.
			moreView.setVisibility(View.VISIBLE);
			// loadTask is never reset to null. After the first page, every later load takes the else
			// branch, which cancels the previous task before starting a new one.
			if (loadTask == null) {
				loadTask = new AsyncTask<Void, Void, Chuanshu>() {
					@Override
					protected Chuanshu doInBackground(
							Void... arg0) {
						Chuanshu chuanshu = null;
						try {
							// The next page is asked for here; page is increased only when its
							// reply is delivered, so a cancelled or failed load is asked again.
							count = listItemAdapter.getCount();
							chuanshu = gson.fromJson(
									getCommercialScale(page + 1),
									Chuanshu.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}  catch (Exception e) {
							e.printStackTrace();
						}
						return chuanshu;
					}

					@Override
					protected void onPostExecute(Chuanshu result) {
						// Null means the reply was empty or could not be parsed.
						if(result==null){
							moreView.setVisibility(View.INVISIBLE);
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							Toast.makeText(
									CommercialScaleActivity.this,
									"获取数据失败", Toast.LENGTH_SHORT).show();
							
						}
						else{
						 // page advances on any parsed reply, including one whose mess is not
						 // "111".
						 page++;
						 if ("111".equals(result.getMess())) {
							List<GoodsScoreEntity> goodList = gsonhelper.fromJson_GoodsList(result.getData());
							for (int i = 0; i < goodList.size(); i++) {
								goodsscore = goodList.get(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								String strarrayCode = "";
								String strarrayProductname = "";
								String strarrayUserScore = "用户平均评分：";
								String strarrayType = "";
								try {
									strarrayCode = goodsscore
											.getCode().toString();
									strarrayProductname = goodsscore
											.getProductName()
											.toString();
									strarrayUserScore += goodsscore
											.getUserRating()
											.toString();
									strarrayType =goodsscore.getYesHelp().toString();
								} catch (Exception e) {
								}
								map.put("ItemTitle1", strarrayCode);
								map.put("ItemTitle2", strarrayType);
								map.put("ItemTitle", strarrayProductname);
								map.put("ItemText", strarrayUserScore);
								listItem.add(map);
							}
						}else{
							// Any mess other than "111" is treated as the end of the data.
							Toast.makeText(
									CommercialScaleActivity.this,
									"已加载所有数据", Toast.LENGTH_SHORT).show();
						}
						// Keeps count equal to the footer's position, so the next scroll to the
						// bottom matches.
						count = listItem.size();
						moreView.setVisibility(View.INVISIBLE);
						listItemAdapter.notifyDataSetChanged();
						}
					};
				}.execute();
			} else {
				// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so its page is
				// neither appended nor counted.
				loadTask.cancel(true);
				// Same request and append steps as the branch above.
				loadTask = new AsyncTask<Void, Void, Chuanshu>() {
					@Override
					protected Chuanshu doInBackground(
							Void... arg0) {
						Chuanshu chuanshu = null;
						try {
							count = listItemAdapter.getCount();
							chuanshu = gson.fromJson(
									getCommercialScale(page + 1),
									Chuanshu.class);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}  catch (Exception e) {
							e.printStackTrace();
						}
						return chuanshu;
					}

					@Override
					protected void onPostExecute(Chuanshu result) {
						if(result==null){
							moreView.setVisibility(View.INVISIBLE);
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							Toast.makeText(
									CommercialScaleActivity.this,
									"获取数据失败", Toast.LENGTH_SHORT).show();
							
						}
						else{
						 page++;
						 if ("111".equals(result.getMess())) {
							List<GoodsScoreEntity> goodList = gsonhelper.fromJson_GoodsList(result.getData());
								for (int i = 0; i < goodList.size(); i++) {
								goodsscore = goodList.get(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								String strarrayCode = "";
								String strarrayProductname = "";
								String strarrayUserScore = "用户平均评分：";
								String strarrayType = "";
								try {
									strarrayCode = goodsscore
											.getCode().toString();
									strarrayProductname = goodsscore
											.getProductName()
											.toString();
									strarrayUserScore += goodsscore
											.getUserRating()
											.toString();
									strarrayType = goodsscore.getYesHelp().toString();
								} catch (Exception e) {
								}
								map.put("ItemTitle1", strarrayCode);
								map.put("ItemTitle2", strarrayType);
								map.put("ItemTitle", strarrayProductname);
								map.put("ItemText", strarrayUserScore);
								listItem.add(map);
							}
						}else{
							Toast.makeText(
									CommercialScaleActivity.this,
									"已加载所有数据", Toast.LENGTH_SHORT).show();
						}
						count = listItem.size();
						moreView.setVisibility(View.INVISIBLE);
						listItemAdapter.notifyDataSetChanged();
						}
					};
				}.execute();
			}
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The superclass handles the click first. Either back view removes this activity from
		// ExitApplication's list before finishing.
		if (v == menu_back || v==menu_back_btn) {
			ExitApplication.getInstance().removeActivity(this);
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key event is still passed to the superclass after finishing.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			ExitApplication.getInstance().removeActivity(this);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
