/*
 * Splash screen that prepares cached category data and then routes the user onward. onCreate
 * registers Umeng push, stores the device token, starts saveArray and changeActivity, and clears
 * two login-handoff preference files. saveArray asks the server for the top-level groups and then
 * for each group's children on a background task; its onPostExecute flattens the names into
 * indexed entries of the "statuslist" and "groupkeylist" preferences. changeActivity waits one
 * second on a worker thread, opens the intro pager on first launch or the tab group otherwise, and
 * finishes this activity. It also starts the device report in MaiDuiLeDownloads until the server
 * confirms it.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.function.Installation;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Winner;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎页面
 * 
 */
public class StartPagerActivity extends Activity {
	Connect connect = new Connect();
	Gson gson = new Gson();
	Intent inte = new Intent();
	GsonToHelper gsonhelper = new GsonToHelper();
	Winner winner = new Winner();
	private Chuanshu chuanshu2;
	/**
	 * Resolved from the "serverIp" preferences in saveArray and again in MaiDuiLeDownloads; both
	 * background tasks read it.
	 */
	private String serverIp = "";
	/**
	 * Written by both background tasks; the onPostExecute in MaiDuiLeDownloads reads it back in
	 * place of its result.
	 */
	private String serverResponse = "";
	/**
	 * One map per top-level group with keys "f_Id" and "f_className", filled in doInBackground;
	 * the f_Id values drive the per-group requests.
	 */
	private List<HashMap<String, Object>> flagList;
	/**
	 * Top-level group names in server order, parallel to flagList; stored to "groupkeylist" and
	 * used as headers in list.
	 */
	private List<String> groupkey;
	/**
	 * Raw reply string per group, in flagList order; it is also returned empty on every early exit
	 * from doInBackground.
	 */
	private List<String> returnGroupJson;
	/**
	 * Flattened names written to "statuslist": the header of each of the first three groups, each
	 * followed by that group's child names.
	 */
	private List<String> list;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	String mUUId;
	String channel;

	/**
	 * 程序启动首页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 更新友盟在线参数
		MobclickAgent.updateOnlineConfig(this);
		setContentView(R.layout.one);

		// 初始化友盟push推送
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();
		mPushAgent.onAppStart();
		// The registration id is copied into the app-wide "token" preferences under
		// "device_token".
		String device_token = UmengRegistrar.getRegistrationId(this);

		SharedPreferences sp = TApplication.getInstance()
				.getSharedPreferences("token", 0);
		Editor mEdit = sp.edit();
		mEdit.putString("device_token", device_token);
		mEdit.commit();

		flagList = new ArrayList<HashMap<String, Object>>();
		groupkey = new ArrayList<String>();
		returnGroupJson = new ArrayList<String>();
		list = new ArrayList<String>();

		// 友盟统计start页
		MobclickAgent.onEvent(this, "mdl_startActivity");
		// saveArray()获取状态值和groupkey值存到共享参数里
		saveArray();
		// saveArray only starts its task and returns, so the navigation in changeActivity does not
		// wait for the category download.
		changeActivity();

		// 清空登陆方式的信息(登陆页面带进来的值)
		SharedPreferences userActivity = getSharedPreferences("loginforactivity",
				Context.MODE_PRIVATE);
		Editor activity2 = userActivity.edit();
		activity2.clear();
		activity2.commit();
		// 清空登陆页面带进来的值isUserActivity
		SharedPreferences isUserActivity = getSharedPreferences(
				"isUserActivity", Context.MODE_PRIVATE);
		Editor isUserActivity2 = isUserActivity.edit();
		isUserActivity2.clear();
		isUserActivity2.commit();
	}

	// 获取状态值和groupkey值
	public void saveArray() {
		// 获得服务的路径
		SharedPreferences serverpre = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpre);

		new AsyncTask<Void, Integer, List<String>>() {
			@Override
			protected List<String> doInBackground(Void... params) {
				// The first request sends empty data under message "320"; its "Data" field holds
				// the top-level groups as a JSON array.
				chuanshu2 = new Chuanshu();
				chuanshu2.setData("");
				chuanshu2.setMess("320");
				String json6 = gson.toJson(chuanshu2);
				serverResponse = connect.sendRequest(json6, serverIp, "8004");
				String mess;
				try {
					// A null or empty reply, or a status word in Data, returns the still-empty
					// returnGroupJson, which onPostExecute reports as a network failure.
					if (serverResponse == null || "".equals(serverResponse)) {
						return returnGroupJson;
					}
					JSONObject jn = new JSONObject(serverResponse);
					mess = jn.getString("Data");
					if ("NoChild".equals(mess) || "InvalidParentId".equals(mess)
							|| "Error".equals(mess)) {
						return returnGroupJson;
					}
					// Only F_ID and F_ClassName are kept from each group object; a missing key
					// throws JSONException and ends with the empty result.
					JSONArray jsonarray = new JSONArray(mess);
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsonobject = jsonarray.getJSONObject(i);
						HashMap<String, Object> hashmap = new HashMap<String, Object>();
						hashmap.put("f_Id", jsonobject.getString("F_ID"));
						hashmap.put("f_className",
								jsonobject.getString("F_ClassName"));
						flagList.add(hashmap);
						groupkey.add(jsonobject.getString("F_ClassName"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					return returnGroupJson;
				}
				// Second pass: one request per group, sending its F_ID as data; each raw reply is
				// stored unparsed for onPostExecute.
				for (int i = 0; i < flagList.size(); i++) {
					chuanshu2 = new Chuanshu();
					chuanshu2
							.setData(flagList.get(i).get("f_Id").toString());
					chuanshu2.setMess("320");
					String json2 = gson.toJson(chuanshu2);
					serverResponse = connect.sendRequest(json2, serverIp, "8004");
					returnGroupJson.add(serverResponse);
				}
				return returnGroupJson;

			}

			@Override
			protected void onPostExecute(List<String> result) {
				super.onPostExecute(result);
				// An empty list means either the first request failed or the server returned no
				// groups.
				if (result == null || "".equals(result) || result.size() == 0) {

					Toast.makeText(getApplicationContext(), "亲，您的网络不给力",
							Toast.LENGTH_SHORT).show();
				} else {
					// Worked example: groups A, B, C, D whose replies list a1, b1, c1, d1 give
					// list A, a1, B, b1, C, c1, d1, since only indices 0 to 2 add their header.
					for (int zu = 0; zu < result.size(); zu++) {
						try {
							if (zu == 0) {
								list.add(groupkey.get(zu));
							} else if (zu == 1) {
								list.add(groupkey.get(zu));
							} else if (zu == 2) {
								list.add(groupkey.get(zu));
							}
							JSONObject myJsonObject = new JSONObject(
									result.get(zu));
							String mess = myJsonObject.getString("Data");
							// A status word in any group's reply, like a reply that does not parse
							// (catch below), returns from the whole method, so neither statuslist
							// nor groupkeylist is written.
							if ("NoChild".equals(mess)
									|| "InvalidParentId".equals(mess)
									|| "Error".equals(mess)) {
								Toast.makeText(getApplicationContext(),
										"请求错误", Toast.LENGTH_SHORT).show();
								return;
							}

							JSONArray jsonArray = new JSONArray(mess);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject mJSONObject = jsonArray
										.getJSONObject(i);
								list.add(mJSONObject.getString("F_ClassName"));
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"请求错误", Toast.LENGTH_SHORT).show();
							return;
						}
					}

					// 将状态值个数StatusSize和list存储到系统共享参数中
					SharedPreferences sp = getSharedPreferences("statuslist",
							Context.MODE_PRIVATE);
					Editor mEdit1 = sp.edit();
					mEdit1.putInt("Status_size", list.size());
					for (int j = 0; j < list.size(); j++) {
						mEdit1.remove("Status_" + j);
						mEdit1.putString("Status_" + j, list.get(j));
					}

					mEdit1.commit();

					// 将Groupkey个数和groupkey存储到系统共享参数中
					SharedPreferences sp2 = getSharedPreferences(
							"groupkeylist", Context.MODE_PRIVATE);
					Editor mEdit2 = sp2.edit();
					mEdit2.putInt("Groupkey_size", groupkey.size());
					for (int j = 0; j < groupkey.size(); j++) {
						mEdit2.remove("Groupkey_" + j);
						mEdit2.putString("Groupkey_" + j, groupkey.get(j));
					}
					mEdit2.commit();

				}

			}

		}.execute();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// 如果是第一次进入程序就进入欢迎页面
	public void changeActivity() {
		// Assigned here, before the thread starts, because both the worker and the downSuccess
		// check below read this field.
		preferences = getSharedPreferences("phone", Context.MODE_PRIVATE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The one-second pause keeps the splash layout on screen; an interrupt only
					// shortens the wait.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 如果为第一次进入程序(true)
				if (preferences.getBoolean("firststart", true)) {
					editor = preferences.edit();
					// 将首次启动标志位设置为false(表示非第一次进入程序)
					editor.putBoolean("firststart", false);
					editor.commit();
					Intent mIntent = new Intent();
					mIntent.setClass(StartPagerActivity.this,
							AndyViewpagerActivity.class);
					startActivity(mIntent);
					StartPagerActivity.this.finish();
				} else {
					Intent mIntent = new Intent();
					mIntent.setClass(StartPagerActivity.this,
							TabActivityGroup.class);
					startActivity(mIntent);
					StartPagerActivity.this.finish();
				}

			}
		}).start();
		// 脉兑了
		if (preferences.getBoolean("downSuccess", true)) {
			MaiDuiLeDownloads();
		}

	}

	// 脉兑了下载
	public void MaiDuiLeDownloads() {
		// 获得服务的路径
		SharedPreferences serverpre = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpre);
		// 获得设备的唯一识别号
		mUUId = Installation.id(getApplicationContext());
		// 获得渠道号
		channel = getApplicationMetaData();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				chuanshu2 = new Chuanshu();
				// Data is the installation id, the literal platform and the channel joined by
				// commas, e.g. "id1,android,ch1"; a null channel is concatenated as "null".
				chuanshu2.setData(mUUId + "," + "android" + "," + channel);
				chuanshu2.setMess("370");
				String json = gson.toJson(chuanshu2);
				serverResponse = connect.sendRequest(json, serverIp, "8003");
				return serverResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// serverResponse holds the same value as result here, because doInBackground returns serverResponse.
				if (serverResponse == null || "".equals(serverResponse)) {
					return;
				}
				try {
					JSONObject jn = new JSONObject(serverResponse);
					String mess = jn.getString("Mess");
					String data = jn.getString("Data");
					// Mess must echo "370" and Data must be "Success"; any other reply or a parse
					// failure leaves downSuccess true, so the report is sent again on the next
					// launch.
					if ("370".equals(mess) && "Success".equals(data)) {
						preferences = getSharedPreferences("phone",
								Context.MODE_PRIVATE);
						editor = preferences.edit();
						// 将下载标志位设置为false(false之后就不在下载脉兑了)
						editor.putBoolean("downSuccess", false);
						editor.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}.execute();

	}

	// 获得应用程序meta数据:渠道
	private String getApplicationMetaData() {
		ApplicationInfo appInfo;
		String metaData = "";
		try {
			appInfo = TApplication
					.getInstance()
					.getPackageManager()
					.getApplicationInfo(
							TApplication.getInstance().getPackageName(),
							PackageManager.GET_META_DATA);
			// Reads UMENG_CHANNEL from the manifest meta-data; if the application has no meta-data
			// bundle, the exception is caught and "" is returned.
			metaData = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return metaData;
	}

	/**
	 * 友盟统计
	 */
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
