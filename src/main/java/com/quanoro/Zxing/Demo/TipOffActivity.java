/*
 * Tip-off form: the user enters a title, product link, price, reason and optional extra text,
 * picks a category, and submits it to the server as JSON. getType builds the category spinner from
 * the menu JSON cached in the "menu" preferences. The click listener validates the fields in order
 * and stores them in fields that post() then reads, so post runs only after the listener has
 * filled them. Submitting needs a saved account; without one a login dialog opens instead. A reply
 * with state 200 returns to the tab group through back(), as do the back button and back key.
 */
package com.quanoro.Zxing.Demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quanoro.Zxing.Demo.adapter.SpinnerAdapter;
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.TypeEntry;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipOffActivity extends ClickTitleItemActivity {

	private EditText tip_title, tip_price, tip_link, tip_reason, tip_mete;
	private Button tip_comment, tip_cancle;
	private Spinner tip_type;
	/**
	 * Filled by the submit handler from the form and read by post(); phone is the saved account
	 * name.
	 */
	private String title_str, link_str, reason_str, phone, bidmeta, serverUrl;
	private double price;
	/**
	 * Category id sent as bidTypeId; it stays at the int default 0 until the spinner reports a
	 * selection, and becomes -1 when nothing is selected.
	 */
	private int type_id;
	private ArrayList<TypeEntry> list;
	private LinearLayout record;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip_off);
		initView();
		initMenuItem();
		SharedPreferences preferences = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		// serverUrl carries the scheme only. post() appends the port and the path.
		serverUrl = "http://"
				+ ConnectSelfTheServer.getTheServerIP(preferences);
	}

	private void initView() {
		tip_title = (EditText) findViewById(R.id.tip_title);
		tip_price = (EditText) findViewById(R.id.tip_price);
		tip_link = (EditText) findViewById(R.id.tip_link);
		tip_mete = (EditText) findViewById(R.id.tip_mete);
		tip_type = (Spinner) findViewById(R.id.tip_type);
		tip_reason = (EditText) findViewById(R.id.tip_reason);
		tip_comment = (Button) findViewById(R.id.tip_comment);
		tip_cancle = (Button) findViewById(R.id.tip_cancle);
		tip_mete = (EditText) findViewById(R.id.tip_mete);
		record = (LinearLayout) findViewById(R.id.menu_Record);
		record.setVisibility(View.GONE);
		tip_link.setOnClickListener(listener);
		tip_comment.setOnClickListener(listener);
		tip_cancle.setOnClickListener(listener);
		// getType always returns at least one entry, so the adapter is never empty and each
		// reported position indexes into list.
		list = getType();
		SpinnerAdapter adapter = new SpinnerAdapter(this, list);
		tip_type.setAdapter(adapter);
		tip_type.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the spinner position back to the category id kept in the same list that
				// feeds the adapter.
				type_id = list.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				type_id = -1;
				tip_comment.setClickable(false);
			}
		});
	}

	private ArrayList<TypeEntry> getType() {
		ArrayList<TypeEntry> list = new ArrayList<TypeEntry>();
		SharedPreferences sharedPreferences = getSharedPreferences("menu",
				Context.MODE_PRIVATE);
		// Expected shape: a JSON array of menu nodes, one of which is named "分类" and holds the
		// categories under "children".
		String jsonStr = sharedPreferences.getString("list", "");
		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					if (object.optString("name").equals("分类")) {
						JSONArray array = object.optJSONArray("children");
						if (array != null && array.length() > 0) {
							for (int j = 0; j < array.length(); j++) {
								JSONObject jsonObject = array
										.getJSONObject(j);
								// optString returns "" for a missing key, so a child needs both a
								// non-empty name and a non-empty name_en; e.g.
								// {id:3,name:"A",name_en:"a"} is kept while {id:4,name:"B"} is
								// skipped.
								if ((jsonObject.optString("name") != null && !jsonObject
										.optString("name").equals(""))
										&& jsonObject.optString("name_en") != null
										&& !jsonObject.optString("name_en")
												.equals("")) {
									TypeEntry typeEntry = new TypeEntry();
									typeEntry.setId(jsonObject.optInt("id"));
									typeEntry.setName(jsonObject
											.optString("name"));
									typeEntry.setName_en(jsonObject
											.optString("name_en"));
									list.add(typeEntry);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				// A malformed entry stops the scan, but categories added before it are kept.
				e.printStackTrace();
			}
		}
		// With no usable category, a single placeholder with id 0 is offered, so the tip-off is
		// then sent with bidTypeId "0".
		if (list.size() <= 0) {
			TypeEntry typeEntry = new TypeEntry();
			typeEntry.setId(0);
			typeEntry.setName("暂无分类");
			typeEntry.setName_en("no_type");
			list.add(typeEntry);
		}
		return list;
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view == tip_comment) {
				// Fields are checked in form order; the first empty one shows its own prompt and
				// stops the submit, leaving the later fields unread.
				title_str = tip_title.getText().toString().trim();
				if (title_str == null || title_str.equals("")) {
					Toast.makeText(TipOffActivity.this, "请输入爆料的标题!",
							Toast.LENGTH_SHORT).show();
					return;
				}
				link_str = tip_link.getText().toString().trim();
				if (link_str == null || link_str.equals("")) {
					Toast.makeText(TipOffActivity.this, "请输入爆料商品的链接!",
							Toast.LENGTH_SHORT).show();
					return;
				}
				String price_str = tip_price.getText().toString().trim();
				if (price_str == null || price_str.equals("")) {
					Toast.makeText(TipOffActivity.this, "请输入爆料商品的价格!",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Text that does not parse as a number, such as a lone decimal point, asks for the
				// price again.
				try {
					price = Double.parseDouble(price_str);
				} catch (NumberFormatException e) {
					Toast.makeText(TipOffActivity.this, "请输入正确的价格!",
							Toast.LENGTH_SHORT).show();
					return;
				}
				reason_str = tip_reason.getText().toString().trim();
				if (reason_str == null || reason_str.equals("")) {
					Toast.makeText(TipOffActivity.this, "请输入爆料的理由!",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The extra text is optional and sent as "" when blank.
				bidmeta = tip_mete.getText().toString().trim();
				if (bidmeta == null || bidmeta.equals("")) {
					bidmeta = "";
				}
				SharedPreferences sharedPreferences = getSharedPreferences(
						"userInfo", Context.MODE_PRIVATE);
				// An empty account counts as not logged in; the typed values stay in the form
				// while the login dialog is shown.
				phone = sharedPreferences.getString("account", "");
				if (phone == null || phone.equals("")) {
					showLoginAlert();
					return;
				} else {
					// 发表
					post();
				}
			} else if (view == tip_cancle) { // 取消
				finish();
			}
		}
	};

	private void showLoginAlert() {
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own layout when first shown and would overwrite an earlier setContentView.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.choose_login_dialog);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	

				// 设置登陆页面的标志位
				SharedPreferences userActivity = getSharedPreferences("loginforactivity",
						Context.MODE_PRIVATE);
				Editor activity = userActivity.edit();
				// This "loginfor" marker is the one StartPagerActivity clears on every launch; the
				// tab group is then opened with the isChoose extra set to "chooseLogin".
				activity.putString("loginfor", "activity");
				activity.commit();
				Intent mIntent = new Intent();
				mIntent.putExtra("isChoose", "chooseLogin");
				mIntent.setClass(getApplicationContext(), TabActivityGroup.class);
				startActivity(mIntent);
				dlg.dismiss();
			}
		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}

	// 提交爆料
	private void post() {
		String url = serverUrl+":8732/getzdmdata/BidCommodity";
		final HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json");
		final HashMap<String, String> map = new HashMap<String, String>();
		// Every value is sent as a string: type id 3 becomes "3" and a price of 12 becomes "12.0",
		// since a double is concatenated.
		map.put("bidTypeId", type_id + "");
		map.put("bidPrice", price + "");
		map.put("bidUser", phone);
		map.put("bidmeta", bidmeta);
		map.put("bidtitle", title_str);
		map.put("bidUrl", link_str);
		map.put("bidReason", reason_str);
		// The request runs off the UI thread and hands back the body of an HTTP 200 reply, or null.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				StringEntity stringEntity;
				try {
					Gson gson = new Gson();
					// Gson writes the map as a flat JSON object of string fields; key order
					// follows the HashMap.
					String vstr = gson.toJson(map);
					stringEntity = new StringEntity(vstr, HTTP.UTF_8);
					stringEntity.setContentType("application/json;charset=UTF-8");
					httpPost.setEntity(stringEntity);
					/* 得到httpClient对象 */
					HttpClient httpClient = new DefaultHttpClient();
					/* 执行请求 */
					HttpResponse httpResponse = httpClient.execute(httpPost);
					// Any status other than 200, or a network exception, yields null and so the
					// generic failure toast.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						return EntityUtils.toString(httpResponse.getEntity());
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					try {
						JSONObject object = new JSONObject(result);
						// optInt gives 0 when "state" is missing, so such a reply is shown as a
						// non-success message and the form stays open.
						int code = object.optInt("state");
						String message = object.optString("message");
						if (code == 200) {
							Toast.makeText(TipOffActivity.this, message, Toast.LENGTH_SHORT).show();
							back();
						} else {
							Toast.makeText(TipOffActivity.this, message, Toast.LENGTH_SHORT).show();
						}
						// Parsed replies return here; only null or unparsable bodies reach the
						// generic failure toast below.
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(TipOffActivity.this, "连接失败, 请稍后再试!", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// menu_back and menu_back_btn come from ClickTitleItemActivity, whose own handling runs
		// first through super.onClick.
		if (v == menu_back || v == menu_back_btn) {
			back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key opens the tab group through back() and still passes the event on to the
			// default handler.
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		Intent mintent = new Intent();
		mintent.setClass(this, TabActivityGroup.class);
		startActivity(mintent);
		// Unregisters this activity from ExitApplication before finish().
		ExitApplication.getInstance().removeActivity(this);
		finish();
	}
}
