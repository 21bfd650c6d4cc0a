package com.quanoro.Zxing.Demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GoodsScoreEntity;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.ParaScore;
import com.quanoro.Zxing.Demo.general.Review;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品评分界面
 */
public class GoodsScoreActivity extends BaseActivity implements View.OnClickListener {

	Bundle bundle;

	/** 跳转到哪一个场景去 **/
	public static final int MOVE_TO_LEFT = 0x00;
	public static final int MOVE_TO_RIGHT = 0x01;
	public static final int MOVE_TO_UP = 0x02;
	public static final int MOVE_TO_DOWN = 0x03;

	private TextView goods_name_text;
	private TextView text_goods_rdpf;
	private TextView service_experience_score;
	private TextView use_experience_score;
	private TextView cost_performance_score;
	private TextView pay_number;
	ProgressDialog pd;
	private ProgressDialog progressDialog;
	private TextView goods_score;

	// 列表
	private ArrayList<HashMap<String, Object>> listItem;
	private SimpleAdapter listItemAdapter;
	private ListView list_Reviews;// 显示全部评论列表

	private LinearLayout seekBar_use_experience;
	private LinearLayout seekBar_service_experience;
	private LinearLayout seekBar_cost_performance;
	private LinearLayout menu_comment;

	Chuanshu chuanshu = new Chuanshu();
	Connect connect = new Connect();
	Gson gson = new Gson();
	Intent inte = new Intent();
	GsonToHelper gsonhelper = new GsonToHelper();
	GoodsScoreEntity goodsscore = new GoodsScoreEntity();
	ParaScore parascore = new ParaScore();
	Review review = new Review();
	private String serverIp = "";
	private String code;
	private String scorePort = "8004", reviewsPort = "8002";// 4为商品评分界面，2为获取全部评论的数据
	private String serverResponse = "";
	private int isSelect = 0;
	private int page = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_score);
		// umengPush
	    PushAgent.getInstance(this).onAppStart();
	    
		initView();
		setListener();
		GetRedPaper.getRedPaper(this);
		ExitApplication.getInstance().addActivity(GoodsScoreActivity.this);// 加入栈中方便关闭
	}


	/**
	 * 初始化
	 */
	private void initView() {

		progressDialog = new ProgressDialog(GoodsScoreActivity.this);
		progressDialog.setMessage("数据获取中。。。");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		SharedPreferences serverpreferences = getSharedPreferences("serverIp", Context.MODE_PRIVATE);
		serverIp = ConnectSelfTheServer.getTheServerIP(serverpreferences);
		
		code = getIntent().getStringExtra("code");

		goods_name_text = (TextView) findViewById(R.id.goods_name_text);
		goods_name_text.setFocusable(true);
		goods_name_text.setFocusableInTouchMode(true);
		goods_name_text.requestFocus();

		service_experience_score = (TextView) findViewById(R.id.service_experience_score);// 服务体验
		use_experience_score = (TextView) findViewById(R.id.use_experience_score);// 使用体验
		cost_performance_score = (TextView) findViewById(R.id.cost_performance_score);// 性价比

		seekBar_service_experience = (LinearLayout) findViewById(R.id.seekBar_service_experience);
		seekBar_service_experience.setEnabled(false);
		seekBar_use_experience = (LinearLayout) findViewById(R.id.seekBar_use_experience);
		seekBar_use_experience.setEnabled(false);
		seekBar_cost_performance = (LinearLayout) findViewById(R.id.seekBar_cost_performance);
		seekBar_cost_performance.setEnabled(false);

		list_Reviews = (ListView) findViewById(R.id.ListView02);
		listItem = new ArrayList<HashMap<String, Object>>();

		goods_score = (TextView) findViewById(R.id.goods_score);// 综合评分

		
		goods_score.setText(getIntent().getStringExtra("userrating"));
		String productName = getIntent().getStringExtra("productName");
		goods_name_text.setText(productName);
		pay_number = (TextView) findViewById(R.id.pay_number);

		
		//根据extras中的产品码获取当前支付人数
		new AsyncTask<Void, Void, String>() {

			Chuanshu chuanshu2;
			// 耗时操作放在后台执行
			@Override
			protected String doInBackground(Void... arg0) {
				String serverResponse = "";
				try {
					chuanshu2 = new Chuanshu();
					chuanshu2.setData(code);
					chuanshu2.setMess("100");
					String s = gson.toJson(chuanshu2);
					serverResponse = connect.sendRequest(s, serverIp, scorePort);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return serverResponse;

			}

			// 执行完成，返回主UI主线程以后执行（可与UI控件交互，不能执行耗时操作）
			@Override
			protected void onPostExecute(String result) {
				if (result == null || "".equals(result)) {
					flag = true;
					Toast.makeText(GoodsScoreActivity.this, "服务器连接失败", Toast.LENGTH_LONG).show();
					cancelDialog();
					return;
				}
				
				String message = result.replaceAll("\u0000", "");

				chuanshu2 = gson.fromJson(message, Chuanshu.class);
				if (chuanshu2.getMess().toString().equals("101")) {
					pay_number.setText(chuanshu2.getData().toString());
				} else if (chuanshu2.getMess().toString().equals("102")) {
					pay_number.setText("0");
				}

			}
		}.execute();
	}

	private boolean flag = false;

	/**
	 * 关闭弹出的对话框
	 */
	private void cancelDialog() {
		if (flag && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	// 展示商品评分和评论列表
	private void showScore() {
		page = 0;// 评论从第一页重新加载

		new AsyncTask<Void, Void, String>() {

			Chuanshu chuanshu1;

			// 耗时操作放在后台执行
			@Override
			protected String doInBackground(Void... params) {
				String serverResponse = "";
				chuanshu1 = new Chuanshu();

				try {
					chuanshu1.setData(code);

					chuanshu1.setMess("130");
					Gson gson = new Gson();
					String s = gson.toJson(chuanshu1);
					serverResponse = connect.sendRequest(s, serverIp, scorePort);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return serverResponse;
			}

			// 执行完成，返回主UI主线程以后执行（可与UI控件交互，不能执行耗时操作）
			@Override
			protected void onPostExecute(String result) {

				if (result == null || "".equals(result)) {
					flag = true;
					Toast.makeText(GoodsScoreActivity.this, "服务器连接失败", Toast.LENGTH_LONG).show();
					cancelDialog();
					return;
				}
				
				String message = result.replaceAll("\u0000", "");
				try {

					chuanshu1 = gson.fromJson(message, Chuanshu.class);
					if (chuanshu1.getMess().equals("131")) {

						String score[] = new String[3];
						List<ParaScore> paraScoreList = gsonhelper
								.fromJson_ParaScoreList(chuanshu1.getData());
						for (int i = 0; i < paraScoreList.size(); i++) {
							parascore = paraScoreList.get(i);
							score[i] = parascore.getAverage().toString();
						}
						service_experience_score
								.setText(score[0].toString());
						use_experience_score.setText(score[1].toString());
						cost_performance_score.setText(score[2].toString());
						
						float sum = Float.parseFloat(score[0])
								+ Float.parseFloat(score[1])
								+ Float.parseFloat(score[2]);
						// 除3得到平均分数
					
						float avg = (float) (sum / 3.00);
						avg = (float) Math.round(avg * 10) / 10;
						
						goods_score.setText(avg+"");
						
						
						double dou1 = Double.parseDouble(score[0])*80;
						double dou2 = Double.parseDouble(score[1])*80;
						double dou3 = Double.parseDouble(score[2])*80;
						
					
					
						int score1,score2,score3;
						score1 = (int)dou1;
						score2 = (int)dou2;
						score3 = (int)dou3;

						// 修改进度条长度
						seekBar_service_experience.setLayoutParams(new LinearLayout.LayoutParams(score1, LinearLayout.LayoutParams.MATCH_PARENT));// 修改长度
						seekBar_use_experience.setLayoutParams(new LinearLayout.LayoutParams(score2, LinearLayout.LayoutParams.MATCH_PARENT));// 修改长度
						seekBar_cost_performance.setLayoutParams(new LinearLayout.LayoutParams(score3, LinearLayout.LayoutParams.MATCH_PARENT));// 修改长度
					} else if (chuanshu1.getMess().equals("132")) {
						Toast.makeText(GoodsScoreActivity.this, "暂无该商品热点及评分", Toast.LENGTH_SHORT).show();
					}

				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				new AsyncTask<Void, Void, String>() {

					// 耗时操作放在后台执行
					@Override
					protected String doInBackground(Void... params) {
						String serverResponse = "";
						try {
							chuanshu.setData(code + "," + page);
							chuanshu.setMess("170");
							Gson gson = new Gson();
							String s = gson.toJson(chuanshu);
							serverResponse = connect.sendRequest(s, serverIp, reviewsPort);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return serverResponse;

					}

					// 执行完成，返回主UI主线程以后执行（可与UI控件交互，不能执行耗时操作）
					@Override
					protected void onPostExecute(String result) {
						if (result == null || "".equals(result)) {
							flag = true;
							Toast.makeText(GoodsScoreActivity.this, "服务器连接失败", Toast.LENGTH_LONG).show();
							cancelDialog();
							return;
						}
						try {
							JSONObject obj = new JSONObject(result);
							String mess = obj.getString("Mess");
							String data = obj.getString("Data");
							if ("171".equals(mess)) {

								JSONArray arr = new JSONArray(data);
								listItem.clear();
								for (int i = 0; i < arr.length(); i++) {

									JSONObject o = arr.getJSONObject(i);
									HashMap<String, Object> map = new HashMap<String, Object>();
									try {
										
										String telephone = o.getString("UserAccount");
										String telephoneNumber;
										if (telephone.equals("") || telephone ==null) {
											map.put("ItemTitle", "匿名用户");
										} else {
											if (telephone.length()==11) {
												telephoneNumber =  telephone.substring(0,3) +"xxxx"+telephone.substring(7);
											} else {
												telephoneNumber = telephone;
											}
											 
											map.put("ItemTitle", telephoneNumber);
										}

										map.put("ItemTitle1", o.getString("ReviewTime"));

										map.put("ItemText",o.getString("ContentReview"));
									} catch (Exception e) {
									}
									listItem.add(map);
								}
								listItemAdapter = new SimpleAdapter(
										GoodsScoreActivity.this, listItem,// 数据源
										R.layout.layout_review,// ListItem的XML实现
										// 动态数组中的键
										new String[] { "ItemTitle",
												"ItemTitle1", "ItemText" },
										// 布局中对应的TextView ID
										new int[] { R.id.ItemTitle,
												R.id.ItemTitle1, R.id.ItemText });
								// 添加并且显示
								list_Reviews.setAdapter(listItemAdapter);
								 
							} else {
								Toast.makeText(getApplicationContext(), "暂无评论", Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						flag = true;
						cancelDialog();
					}
				}.execute();
			}

		}.execute();
	}

	float x1 = 0;
	float x2 = 0;
	float y1 = 0;
	float y2 = 0;

	boolean isAll = true;
	
	/**
	 * listview滚动监听，加载更多评论
	 */
	public void setListener() {


		/**
		 * 滚动监听实现刷新功能
		 */
		list_Reviews.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 先判断是否滚动到底部
				int position = view.getFirstVisiblePosition();
				int count = view.getChildCount();

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listItemAdapter != null
						&& (position + count) >= listItemAdapter.getCount()) {
					loadMoreData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	private void loadMoreData() {

		new AsyncTask<Void, Void, String>() {

			// 耗时操作放在后台执行
			@Override
			protected String doInBackground(Void... params) {
				page += 1;
				chuanshu.setData(code + "," + page);
				chuanshu.setMess("170");
				Gson gson = new Gson();
				String s = gson.toJson(chuanshu);

				serverResponse = connect.sendRequest(s, serverIp, reviewsPort);
				return serverResponse; 

			}

			// 执行完成，返回主UI主线程以后执行（可与UI控件交互，不能执行耗时操作）
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (serverResponse == null || "".equals(serverResponse)) {
					Toast.makeText(getApplicationContext(), "服务器连接失败",
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject obj = new JSONObject(result);
					String mess = obj.getString("Mess");
					String data = obj.getString("Data");
					if ("171".equals(mess)) {

						JSONArray arr = new JSONArray(data);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject o = arr.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							try {
								
								String telephone = o.getString("UserAccount");
								String telephoneNumber;
								if (telephone.equals("") || telephone ==null) {
									map.put("ItemTitle", "匿名用户");
								} else {
									if (telephone.length()==11) {
										telephoneNumber =  telephone.substring(0,3) +"xxxx"+telephone.substring(7);
									} else {
										telephoneNumber = telephone;
									}
									 
									map.put("ItemTitle", telephoneNumber);
								}

								map.put("ItemTitle1", o.getString("ReviewTime"));

								map.put("ItemText",o.getString("ContentReview"));
							} catch (Exception e) {
							}
							listItem.add(map);
						}
						listItemAdapter.notifyDataSetChanged();
					} else {
						if (isAll) {
							Toast.makeText(getApplicationContext(), "已显示所有数据",
									Toast.LENGTH_SHORT).show();
							isAll = false;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// 写评论
		if (v == menu_comment) {
			if (isSelect == 1) {
				bundle = getIntent().getExtras();
				String code = bundle.getString("msg");
				Intent intent = new Intent(GoodsScoreActivity.this, CommentActivity.class);
				bundle.putString("msg", code);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Toast.makeText(GoodsScoreActivity.this, "无该商品信息，请重新查询", Toast.LENGTH_SHORT).show();
			}

		} else if (v == this.menu_back || v == this.menu_back_btn) {
			ExitApplication.getInstance().removeActivity(GoodsScoreActivity.this);// 从栈中移除这个activity
			GoodsScoreActivity.this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initMenuItem();
		showScore();
		MobclickAgent.onResume(this);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		//按下的如果是BACK
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
        	ExitApplication.getInstance().removeActivity(this);
        	finish();
        }
		return super.onKeyDown(keyCode, event);
	}
}
