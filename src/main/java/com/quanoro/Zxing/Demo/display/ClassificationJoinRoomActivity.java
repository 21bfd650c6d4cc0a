/*
 * Loads the child categories of the parent category whose id arrives in the Intent extra "f_id" by
 * sending request code "320" on a background task. Each category becomes a map with keys "f_Id"
 * and "f_className" in goodList, which TotailClassificationAdapter shows in mListView. Tapping a
 * row stores the class name in the "product" preferences, sets GoodsMessageActivity.ccOrss to
 * "group", shows a progress dialog in the inherited dlg field and calls registLoginJoin. onCreate
 * must create goodList and find mListView before setData, because the task's result handler uses
 * both.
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
import com.quanoro.Zxing.Demo.chatadapter.TotailClassificationAdapter;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.Winner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 显示商品分类，点击进入聊天室
 * 
 */
public class ClassificationJoinRoomActivity extends BaseActivity {
	/*
	 * 公共类
	 */
	Connect connect = new Connect();// 连接类
	Gson gson = new Gson();// 用于Json解析
	Intent inte = new Intent();// 用于页面跳转
	Winner winner = new Winner();// 公共判断类
	
	/*
	 * 公共变量
	 */
	private String serverIp = "";// 服务器地址
	private String serverResponse = "";// 获取的数据
	private List<HashMap<String, Object>> goodList;
	public ListView mListView;
	private Chuanshu chuanshu2;
	String className;
	private Bundle bundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_winning_att);
		PushAgent.getInstance(this).onAppStart();
		// The starting Intent must carry extras with "f_id"; the background task reads it from
		// this bundle as the request Data.
		bundle = getIntent().getExtras();
		mListView = (ListView) findViewById(R.id.diaplay_winning_att);
		mListView.setOnItemClickListener(onItemClickListener);
		// Created before setData starts the request, because onPostExecute appends rows to this
		// list.
		goodList = new ArrayList<HashMap<String, Object>>();
		setData();
		initMenuItem();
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
				// Request code "320" with the parent category id as Data. The reply is sent to the
				// server via sendRequest with "8004".
				chuanshu2.setData(bundle.getString("f_id"));
				chuanshu2.setMess("320");
				String _data = gson.toJson(chuanshu2);// 封装json
				serverResponse = connect.sendRequest(_data, serverIp, "8004");
				return serverResponse;
			}

			// 这里的result就是上面doInBackground执行后的返回值
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// serverResponse is the same string doInBackground returned as result. Null or empty is
				// treated as a connection failure.
				if (serverResponse != null && !"".equals(serverResponse)) {
					try {
						JSONObject obj = new JSONObject(serverResponse);
						String data = obj.getString("Data");
						// Data is either a status word or the text of a JSON array: "NoChild"
						// means no subcategories, "InvalidParentId" or "Error" means the request
						// failed, and anything else is parsed as the list.
						if ("NoChild".equals(data))
						{
							Toast.makeText(getApplicationContext(), "无商品分类", Toast.LENGTH_SHORT).show();
						}else if("InvalidParentId".equals(data)||"Error".equals(data))
						{
							Toast.makeText(getApplicationContext(), "请求错误", Toast.LENGTH_SHORT).show();
						}
						else{
							// Each element needs "F_ID" and "F_ClassName"; for example
							// [{"F_ID":"5","F_ClassName":"Fruit"}] gives one row with f_Id "5" and
							// f_className "Fruit".
							JSONArray arr = new JSONArray(data);
							for(int i = 0; i < arr.length(); i++)
							{
								JSONObject o = arr.getJSONObject(i);
								HashMap<String, Object> hash = new HashMap<String, Object>();
								hash.put("f_Id", o.getString("F_ID"));
								hash.put("f_className", o.getString("F_ClassName"));
								goodList.add(hash);
							}
							// The adapter is built once, after the loop, from the complete list.
							TotailClassificationAdapter classAdapter = new TotailClassificationAdapter(getApplicationContext(),goodList);
							mListView.setAdapter(classAdapter);
						}
					}catch (Exception e) {
					}
				} else {
					Toast.makeText(getApplicationContext(), "服务器连接失败", Toast.LENGTH_SHORT)
							.show();
				}
			}

		}.execute();
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int postion,long id) {
			// The cast relies on the adapter returning the goodList maps as its items; only the
			// "f_className" value is used.
			HashMap<String, String> map = (HashMap<String, String>) mListView.getItemAtPosition(postion);
            className = map.get("f_className");
		    SharedPreferences sharedPreferences = getSharedPreferences("product", MODE_PRIVATE); //实例化SharedPreferences对象
	        SharedPreferences.Editor editor = sharedPreferences.edit();  //实例化SharedPreferences.Editor对象
	        // The same class name goes under both keys, so the chat flow can read either one.
	        editor.putString("yesHelp", className);
	        editor.putString("productName", className);
			editor.commit(); //提交当前数据
			GoodsMessageActivity.ccOrss="group";
			// dlg is not declared in this class; it is assigned here before registLoginJoin runs.
			dlg=new ProgressDialog(ClassificationJoinRoomActivity.this);
			dlg.setMessage("正在进入聊天室");
			dlg.show();// 显示Diag
			registLoginJoin();
		}
	};
}
