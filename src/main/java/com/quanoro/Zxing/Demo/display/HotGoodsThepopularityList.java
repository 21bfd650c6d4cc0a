/*
 * Requests the popular-products ranking by sending request code "340" with empty Data on a
 * background task. Each returned entry becomes a row holding the product name, its count and, for
 * the first three entries, a rank badge, and HotGoodsAdapter shows the rows in mListView. Tapping
 * a row stores the product name in the "product" preferences, sets GoodsMessageActivity.ccOrss to
 * "group", shows a progress dialog in the inherited dlg field and calls registLoginJoin to enter
 * that product's group chat.
 */
package com.quanoro.Zxing.Demo.display;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.GoodsMessageActivity;
import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatadapter.HotGoodsAdapter;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Winner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotGoodsThepopularityList extends BaseActivity {
	/*
	 * 公共类
	 */
	Connect connect = new Connect();// 连接类
	Gson gson = new Gson();// 用于Json解析
	Intent inte = new Intent();// 用于页面跳转
	GsonToHelper gsonhelper = new GsonToHelper();// Json解析类
	Winner winner = new Winner();// 公共判断类
	/*
	 * 公共变量
	 */
	private String serverIp = "";// 服务器地址
	private String serverResponse = "";// 获取的数据
	private Chuanshu chuanshu2;// 上传类
	private List<HashMap<String, Object>> goodList;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_winning_att);
		PushAgent.getInstance(this).onAppStart();
		mListView = (ListView) findViewById(R.id.diaplay_winning_att);
		// Created before setData, since onPostExecute adds the ranking rows to this list.
		goodList = new ArrayList<HashMap<String, Object>>();
		mListView.setOnItemClickListener(onItemClickListener);	
		setData();
	}

	@Override
	protected void onResume() {
		// initMenuItem runs on every resume, before super.onResume, rather than once in onCreate.
		initMenuItem();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void setData() {
		SharedPreferences sharedPrefere = getSharedPreferences("serverIp", MODE_PRIVATE);// 服务器地址
		serverIp = ConnectSelfTheServer.getTheServerIP(sharedPrefere);
		/* 请求服务器数据 */
		new AsyncTask<Void, Void, String>() {
			// 后台处理部分
			@Override
			protected String doInBackground(Void... params) {
				/* 上传的类 */
				chuanshu2 = new Chuanshu();
				// Data is empty because the request code alone selects the ranking.
				chuanshu2.setData("");
				chuanshu2.setMess("340");
				String _data = gson.toJson(chuanshu2);// 封装json
				serverResponse = connect.sendRequest(_data, serverIp, "8004");
				return serverResponse;
			}

			// 这里的result就是上面doInBackground执行后的返回值
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// serverResponse holds the same string as result. Null or empty means the server could not be
				// reached.
				if (serverResponse != null && !"".equals(serverResponse)) {
					try {
						JSONObject obj = new JSONObject(serverResponse);
						String mess = obj.getString("Mess");
						String data = obj.getString("Data");
						// A reply whose Mess does not echo 340 is ignored, and the list stays
						// empty.
						if ("340".equals(mess)) {
							JSONArray arr = new JSONArray(data);
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o = arr.getJSONObject(i);
								HashMap<String, Object> hash = new HashMap<String, Object>();
								hash.put("goodName", o.getString("ProductName"));
								// count is read as an int; a non-numeric value throws
								// JSONException and the list is not shown.
								hash.put("goodCount", o.getInt("count"));
								// Rank follows array order: index 0, 1 and 2 get the first, second
								// and third badges, and rows from the fourth entry on have no
								// "goodImage" entry.
								if (i == 0) {
									hash.put("goodImage", R.drawable.mdl_hot_goods_number_one);
								} else if (i == 1) {
									hash.put("goodImage", R.drawable.mdl_hot_goods_number_two);
								} else if (i == 2) {
									hash.put("goodImage", R.drawable.mdl_hot_goods_number_three);
								}
								goodList.add(hash);
							}
							// The adapter is set once, after every row has been added.
							HotGoodsAdapter hotAdapter = new HotGoodsAdapter(getApplicationContext(), goodList);
							mListView.setAdapter(hotAdapter);

						}
					} catch (JSONException e) {
						// On a parse error the rows added before the failure stay in goodList, but
						// no adapter is set, so nothing appears.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), "服务器连接失败",Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	/*群聊天跳转*/
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int postion,long id) {
			HashMap<String, String> map = (HashMap<String, String>) mListView.getItemAtPosition(postion);
            // Only the product name is taken from the row; it becomes the chat key stored below.
            String goodName = map.get("goodName");
		    SharedPreferences sharedPreferences = getSharedPreferences("product", MODE_PRIVATE); //实例化SharedPreferences对象
	        SharedPreferences.Editor editor = sharedPreferences.edit();  //实例化SharedPreferences.Editor对象
	        editor.putString("yesHelp", goodName);
	        editor.putString("productName", goodName);
			editor.commit(); //提交当前数据
			GoodsMessageActivity.ccOrss="group";
			dlg=new ProgressDialog(HotGoodsThepopularityList.this);
			dlg.setMessage("正在进入聊天室");
			dlg.show();// 显示Diag
			
			registLoginJoin();
		}
	};
	
	
	@Override
	public void onClick(View v) {
		// Click handling is left entirely to BaseActivity.
		super.onClick(v);
	}
}
