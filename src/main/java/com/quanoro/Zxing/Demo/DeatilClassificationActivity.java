/*
 * Lists the subcategories of the category whose id arrives in the launching intent's extras, and
 * handles taps on them. On creation it reads the server address and sends a message-code "320"
 * request for that id. A JSON array reply fills goodList and the list adapter, while "NoChild",
 * "InvalidParentId" or "Error" replies only show a toast. A tap sends the same request for the
 * tapped row's id: "NoChild" saves the class name and joins the group chat through
 * registLoginJoin, and other non-error replies open ClassificationJoinRoomActivity with that id.
 * Both request tasks write the shared fields chuanshu2 and serverResponse.
 */
package com.quanoro.Zxing.Demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatadapter.TotailClassificationAdapter;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.display.ClassificationJoinRoomActivity;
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

public class DeatilClassificationActivity extends BaseActivity {
	private Bundle bundle;
	private Chuanshu chuanshu2;

	Connect connect = new Connect();
	Gson gson = new Gson();
	Intent inte = new Intent();
	GsonToHelper gsonhelper = new GsonToHelper();
	Winner winner = new Winner();
	/**
	 * Each row maps "f_Id" and "f_className" to String values, and the click handler reads the row
	 * back through the same keys, so the keys must stay identical in both places.
	 */
	private List<HashMap<String, Object>> goodList;
	public ListView mListView;
	private String serverIp = "";
	private String serverResponse = "";
	/**
	 * These hold the most recently tapped row, and onPostExecute reads them only after the reply
	 * arrives, so a second tap before the first reply changes the name and id that reply uses.
	 */
	String f_id;
	String f_className;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_winning_att);
		// 初始化
		initMenuItem();

		// These extras must carry "f_id", which loadSubclasses reads in its background task.
		bundle = this.getIntent().getExtras();
		mListView = (ListView) this.findViewById(R.id.diaplay_winning_att);
		mListView.setOnItemClickListener(onItemClickListener);
		// The list is created once, before loadSubclasses, so the reply handler always has a list
		// to append to.
		goodList = new ArrayList<HashMap<String, Object>>();
		loadSubclasses();
		PushAgent.getInstance(this).onAppStart();
		GetRedPaper.getRedPaper(this);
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

	/**
	 * This listener is a field initialiser, so it already exists when onCreate attaches it to the
	 * list.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The unchecked cast to String values works because every value stored in
			// loadSubclasses is a String, provided the adapter returns the row map itself.
			HashMap<String, String> map = (HashMap<String, String>) mListView
					.getItemAtPosition(position);
			f_id = map.get("f_Id");
			f_className = map.get("f_className");
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... arg0) {
					chuanshu2 = new Chuanshu();
					chuanshu2
							.setData(f_id);
					chuanshu2.setMess("320");
					String jsonString = gson.toJson(chuanshu2);
					// Sends the selected category id with message code "320" to port "8004" on the
					// server address read in loadSubclasses; serverIp stays "" until that has run.
					serverResponse = connect.sendRequest(jsonString, serverIp, "8004");
					return serverResponse;
				}

				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// Reads the shared field serverResponse rather than result; both hold the same reply
					// unless another request has overwritten serverResponse in between.
					if (serverResponse != null && !"".equals(serverResponse)) {
						String data = "";
						try {
							// If the reply is not JSON or lacks "Data", data stays "". That
							// matches no case below, so the else branch still opens the room view.
							data = new JSONObject(serverResponse).getString("Data");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if ("NoChild".equals(data)) {
							// 如果无子菜单，则直接加入群聊
							SharedPreferences sharedPreferences = getSharedPreferences(
									"product", Context.MODE_PRIVATE);
							// The class name is stored under both "yesHelp" and "productName".
							// commit writes synchronously, so the values are saved before the join
							// begins.
							Editor editor = sharedPreferences.edit();
							editor.putString("yesHelp", f_className);
							editor.putString("productName", f_className);
							editor.commit();
							// The static ccOrss is set to "group" before the join starts.
							GoodsMessageActivity.ccOrss = "group";
							// dlg is an inherited field, and it stays on screen while
							// registLoginJoin connects.
							dlg = new ProgressDialog(
									DeatilClassificationActivity.this);
							dlg.setMessage("正在连接讨论圈");
							dlg.show();
							registLoginJoin();
						} else if ("InvalidParentId".equals(data)
								|| "Error".equals(data)) {
							Toast.makeText(getApplicationContext(), "请求错误",
									Toast.LENGTH_SHORT).show();
						} else {
							// 进入讨论组查看页面
							Intent intent = new Intent(
									getApplicationContext(),
									ClassificationJoinRoomActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("f_id", f_id);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					} else {
						Toast.makeText(getApplicationContext(), "服务器连接失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	};

	private void loadSubclasses() {
		SharedPreferences sharedPrefere = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		// The server address must be resolved before the request below, since both requests on
		// this screen use serverIp.
		serverIp = ConnectSelfTheServer.getTheServerIP(sharedPrefere);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				chuanshu2 = new Chuanshu();
				chuanshu2.setData(bundle.getString("f_id"));
				chuanshu2.setMess("320");
				String jsonString = gson.toJson(chuanshu2);
				serverResponse = connect.sendRequest(jsonString, serverIp, "8004");
				return serverResponse;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (serverResponse != null && !"".equals(serverResponse)) {
					try {
						// Any JSONException in this block shows "请求错误", whether "Data" is missing,
						// the array is malformed or a row lacks F_ID or F_ClassName. Rows added
						// before the failure stay in goodList, but no adapter is set.
						String data = new JSONObject(serverResponse).getString("Data");
						if ("NoChild".equals(data)) {
							// 无子菜单
							Toast.makeText(getApplicationContext(), "无商品分类",
									Toast.LENGTH_SHORT).show();
						} else if ("InvalidParentId".equals(data)
								|| "Error".equals(data)) {
							Toast.makeText(getApplicationContext(), "请求错误",
									Toast.LENGTH_SHORT).show();
						} else {
							// Any other reply is treated as a JSON array of {F_ID, F_ClassName}
							// objects; a reply that does not parse shows "请求错误" from the catch
							// below.
							JSONArray arr = new JSONArray(data);
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o = arr.getJSONObject(i);
								HashMap<String, Object> hash = new HashMap<String, Object>();
								hash.put("f_Id", o.getString("F_ID"));
								hash.put("f_className", o.getString("F_ClassName"));
								goodList.add(hash);
							}
							// The adapter is built only after every row has been added. For
							// example, a three-element array gives a three-row list in one
							// setAdapter call.
							TotailClassificationAdapter classAdapter = new TotailClassificationAdapter(
									getApplicationContext(), goodList);
							mListView.setAdapter(classAdapter);
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "请求错误",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "服务器连接失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
