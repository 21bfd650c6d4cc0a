/*
 * Lists recent winners pulled from the server. On create it reads the server address and sends an
 * empty request with message code "210" from an AsyncTask. When the reply's Mess is "211", each
 * entry in the Data JSON array becomes a row with a "name" sentence built from UserAccount and
 * PrizeName and a "time" taken from Dtime. Rows accumulate in data and are bound with a
 * SimpleAdapter. A null or empty reply shows a long toast. Item clicks are ignored.
 */
package com.quanoro.Zxing.Demo;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Winner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WinningOrAttActivity extends ClickTitleItemActivity {
	ListView mListView1;
	/**
	 * Backing rows for the adapter; each map's "name" and "time" keys must match the adapter's
	 * from array.
	 */
	private List<HashMap<String, Object>> data;
	Chuanshu chuanshu = new Chuanshu();
	Connect connect = new Connect();
	Gson gson = new Gson();
	GsonToHelper gsonhelper = new GsonToHelper();
	Winner winner = new Winner();
	private String serverResponse = "";
	private String serverIp = "";
	private String serverPort = "8003";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_winning_att);
		PushAgent.getInstance(this).onAppStart();
		initMenuItem();
		//初始化集合
		data = new ArrayList<HashMap<String, Object>>();
		//用于获取服务器ip地址
		SharedPreferences sharedPreferences =getSharedPreferences("serverIp", MODE_PRIVATE);
		 serverIp = ConnectSelfTheServer.getTheServerIP(sharedPreferences);
		 //请求中奖记录
		setData();
		
		// The list view is looked up after the request starts; this works because onPostExecute
		// runs on the main thread only after onCreate returns.
		mListView1 = (ListView) findViewById(R.id.diaplay_winning_att);
		mListView1.setOnItemClickListener(onItemClickListener);  //设置条目监听
		GetRedPaper.getRedPaper(this);
	}

	// 条目点击不做处理
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		// Intentionally empty, so tapping a row has no effect.
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}

	};

	private void setData() {

		// 请求
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				chuanshu.setData("");
				chuanshu.setMess("210");
				String cc = gson.toJson(chuanshu);
				// The empty data plus code "210" form the whole request; the raw reply string is
				// handed to onPostExecute.
				serverResponse = connect.sendRequest(cc, serverIp, serverPort);
				return serverResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// "".equals(null) is false, so checking null second still rejects both a null and
				// an empty reply.
				if (!"".equals(result) && result != null) {
					try {
						JSONObject reply = new JSONObject(result);
						String jsonMess = reply.getString("Mess");
						// getString throws if "Mess" or "Data" is missing, which jumps to the
						// catch, so no adapter is set.
						String winners = reply.getString("Data");
						// Any other Mess value adds no rows, but the adapter is still set over the
						// current data.
						if("211".equals(jsonMess)){
							JSONArray jsonArr = new JSONArray(winners);
							for(int i=0;i<jsonArr.length();i++){
								JSONObject obj = jsonArr.getJSONObject(i);
								HashMap<String,Object> hash = new HashMap<String,Object>();
								// Example: UserAccount "u1" and PrizeName "5" give "u1用户抽中5元话费".
								hash.put("name", obj.getString("UserAccount")+"用户抽中"+obj.getString("PrizeName")+"元话费");
								hash.put("time", obj.getString("Dtime"));
								data.add(hash);
							}
						}
						// Maps "name" to text_contemt and "time" to time in each
						// classification_list_item row.
						SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
								data, R.layout.classification_list_item, new String[] {
										"name", "time" }, new int[] {
										R.id.text_contemt, R.id.time });
						mListView1.setAdapter(adapter);
					} catch (Exception e) {
					}
				} else {  //当返回的字符串为空的时候然后提示连接服务器失败
					Toast.makeText(getApplicationContext(), "服务器连接失败", Toast.LENGTH_LONG)
							.show();
				}

			}

		}.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
