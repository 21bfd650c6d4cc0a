/*
 * Shows a scrolling list of goods fetched page by page from a server, either for a category or for
 * a typed keyword, and caches each item's image in local storage. onResume and searchByEdit take
 * the query from the "recomendType" preferences and call getDataBylastId. That method fetches JSON
 * on a worker thread and posts exactly one message to myHandler. The handler runs showGoods to
 * merge the batch into goodsList according to getDataFlg, then getAndSaveImg to download missing
 * images. Stopping at the footer asks for the next page, stopping at the header refreshes, and
 * showImg keeps bitmaps loaded only around the visible rows, with int flags such as isGetting,
 * getDataFlg, isGetedAllData and isUpdatingData carrying state between these steps.
 */
package com.quanoro.Zxing.Demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.adapter.CheapAdapter;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.CheapGoods;
import com.quanoro.Zxing.Demo.general.TabFactory;
import com.quanoro.Zxing.Demo.imageUtil.ImageUtil;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐页面
 */
public class RecommendActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, View.OnClickListener, View.OnKeyListener {
	/** 便宜货表 */
	private ListView cheap_goods_list;
	/** 适配器 */
	private CheapAdapter cheapAdapter;
	/** 获取数据的方式 */
	private int getDataFlg = 0;
	/** 是否正在更新表 **/
	int isUpdatingData = 0;
	/** 是否已全部获取数据 */
	int isGetedAllData = 0;
	/** 是否首次进入该界面 */
	private int isfirstLoad = 0;
	/** 如向服务器数据为空，休眠10秒 */
	private int isGeDataSleep = 0;
	/** 是否正在获取数据 */
	private int isGetting = 0;
	/** 搜索类型 */
	private String type = "";
	/** 搜索显示框 */
	private String typeStr = "";

	/**
	 * Set to 1 at the start of getDataBylastId, and each caller puts it back to 0 right after the
	 * call returns while the worker may still run, so isGetting is the flag that stays 1 until the
	 * reply has been shown.
	 */
	private int isDownLoading = 0;

	/**
	 * Type in effect when the page was last paused; onResume refetches when the stored type
	 * differs from it.
	 */
	private String lastType = "";

	/**
	 * Bounds of the row window whose images showImg loaded last time (visible range widened by 5
	 * on each side); the next call releases images inside this range but outside the new one.
	 */
	private int lastFirstItem = 0;

	private int lastLastItem = 0;

	/**
	 * Loading footer, shown only when a next-page request really starts and hidden again by
	 * showGoods.
	 */
	private View footView;

	/**
	 * Header shown with 20 px top and bottom padding during a refresh at the top; showGoods
	 * removes the padding and hides it.
	 */
	private View headView;

	private String serverUrl = "";

	/** 第一个可视item */
	private int firstItem;

	/** 最后一个可视item */
	private int lastItem;

	// 商品集合
	ArrayList<CheapGoods> goodsList;

	/**
	 * Batch from the latest reply before it is merged into goodsList; it also drives
	 * getAndSaveImg, and imgHandler empties it after saving an image.
	 */
	ArrayList<CheapGoods> tempGoodsList;

	/**
	 * Non-cancelable dialog from showDia, dismissed by myHandler when any reply arrives.
	 */
	private ProgressDialog progressDialog;

	private TextView text_type;

	private Button serch_type;
	/** 搜索栏 */
	private EditText type_serch;

	/**
	 * 1 for a keyword search, 0 for a category list; it selects the request path and the
	 * empty-result toast.
	 */
	private int isSerch = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheap_goods);

		// 获取红包信息
		GetRedPaper.getRedPaper(this);

		// 统计应用启动数据
		PushAgent.getInstance(this).onAppStart();

		// Must follow setContentView, because initView looks up its views by id.
		initView();
	}

	private void initView() {
		cheap_goods_list = (ListView) findViewById(R.id.cheap_goods_list);
		cheap_goods_list.setOnItemClickListener(this);
		cheap_goods_list.setOnScrollListener(this);

		serch_type = (Button) findViewById(R.id.serch_type);
		type_serch = (EditText) findViewById(R.id.type_serch);
		type_serch.setOnKeyListener(this);
		serch_type.setOnClickListener(this);

		text_type = (TextView) findViewById(R.id.text_type);

		// footView添加listView
		footView = getLayoutInflater().inflate(R.layout.load, null);
		// headView添加listView
		headView = getLayoutInflater().inflate(R.layout.list_head, null);
		// Header and footer sit at list positions 0 and goodsList.size() + 1, which onItemClick
		// and the lastItem arithmetic in onScroll rely on.
		cheap_goods_list.addFooterView(footView);
		cheap_goods_list.addHeaderView(headView);
		goodsList = new ArrayList<CheapGoods>();
		tempGoodsList = new ArrayList<CheapGoods>();

		SharedPreferences server = getSharedPreferences("serverIp", Context.MODE_PRIVATE);
		String theServerIP = ConnectSelfTheServer.getTheServerIP(server);
		serverUrl = "http://" + theServerIP;
	}

	/**
	 * On finger lift calls onRelease on TabFactory.tab, then hands every event to the gesture
	 * detector shared through TabActivityGroup and returns its result as whether the event was
	 * consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 屏蔽滑动冲突
		if (MotionEvent.ACTION_UP == event.getAction()) {
			TabFactory.tab.onRelease();
		}
		return TabActivityGroup.mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// searchByEdit writes the keyword under both keys, so equal values below mark a keyword
		// search.
		SharedPreferences recomendType = getSharedPreferences("recomendType", Context.MODE_PRIVATE);
		type = recomendType.getString("type", "");
		typeStr = recomendType.getString("typeStr", "");

		// With nothing stored yet, falls back to the "all" category and writes it back, so
		// getDataBylastId, which rereads the preference, requests the same type.
		if (type == null || type.equals("")) {
			type = "all";
			typeStr = "全部分类";
			SharedPreferences.Editor typeEditor = recomendType.edit();
			typeEditor.clear();
			typeEditor.commit();
			typeEditor.putString("type", type);
			typeEditor.putString("typeStr", typeStr);
			typeEditor.commit();
		}

		// 判断是正常搜索还是热门搜索
		if (type != null && !type.equals("") && typeStr != null && !typeStr.equals("")) {
			if (type.equals(typeStr)) {
				isSerch = 1;
			} else {
				isSerch = 0;
			}
		}

		// 友盟页面传值
		MobclickAgent.onResume(this);
		// Refetches from the first page when the list is empty, nothing was recorded in onPause,
		// or the type changed since then; otherwise the list stays and only images near the
		// visible rows are reloaded.
		if (goodsList.size() == 0 || lastType == null || lastType.equals("") || !type.equals(lastType)) {
			// 先清除旧数据
			goodsList.clear();
			tempGoodsList.clear();
			getDataFlg = 1;
			// Skipped while a fetch is running; getDataBylastId then does nothing either, and the
			// running fetch's reply is merged under getDataFlg 1 into the cleared list.
			if (isGetting == 0) {
				// 显示加载动画框
				showDia();
			}
			if (isDownLoading == 0) {
				getDataBylastId();
				isDownLoading = 0;
			}
		} else {
			showImg();
		}

		text_type.setText(typeStr);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟页面传值
		MobclickAgent.onPause(this);

		// With getDataFlg at 0, a reply arriving while paused matches no branch in showGoods and
		// is not added to goodsList; isUpdatingData is cleared so a refresh is allowed again on
		// return.
		getDataFlg = 0;
		isfirstLoad = 1;
		isUpdatingData = 0;

		lastType = type;
	}

	/**
	 * Created on the main thread, so worker replies are handled on the UI thread: what 100 carries
	 * the parsed batch, 101 a network-failure notice, 102 an end-of-data or server message.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Emptied first so that for 101 and 102 showGoods finds no batch and merges nothing.
			tempGoodsList.clear();
			try {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				if (msg.what == 100 && msg.obj != null) {
					tempGoodsList = (ArrayList<CheapGoods>) msg.obj;
				} else if (msg.what == 101 && msg.obj != null) {
					// 重新加载
					loadAgain();
					String notice = (String) msg.obj;
					Toast.makeText(RecommendActivity.this, notice, Toast.LENGTH_SHORT).show();
				} else if (msg.what == 102) {
					// An empty reply over an empty list is only reported; with goods already shown
					// it marks the end of data, blocking next-page fetches until waitForGet clears
					// the flag.
					if (goodsList.size() == 0) {
						if (isSerch == 1) {
							Toast.makeText(RecommendActivity.this, "没搜到相关商品", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(RecommendActivity.this, "暂无商品信息", Toast.LENGTH_SHORT).show();
						}
					} else {
						isGetedAllData = 1;
						isGeDataSleep = 1;
						Toast.makeText(RecommendActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
					}
				}
				// Runs on every reply, so isGetting returns to 0 and header and footer are hidden
				// again.
				showGoods();
				// 异步显示图片
				getAndSaveImg();
			} catch (Exception e) {
				// Even when handling fails, the list is still shown and isGetting reset, so later
				// fetches are not blocked.
				e.printStackTrace();
				Toast.makeText(RecommendActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				showGoods();
				getAndSaveImg();
			}
		};

	};

	// 显示便宜货列表
	private void showGoods() {
		footView.setVisibility(View.INVISIBLE);
		headView.setPadding(0, 0, 0, 0);
		headView.setVisibility(View.INVISIBLE);
		// 更新界面列表
		if (tempGoodsList.size() > 0) {
			// Reached only with a non-empty batch: 1 adds it to the list the caller just cleared
			// and installs a new adapter, 2 appends, 3 replaces the list and reports it is up to
			// date, 4 replaces silently.
			if (getDataFlg == 1) {
				goodsList.addAll(tempGoodsList);

				if (goodsList != null || goodsList.size() > 0) {
					cheapAdapter = new CheapAdapter(RecommendActivity.this, goodsList);
					cheap_goods_list.setAdapter(cheapAdapter);
				}
			} else if (getDataFlg == 2) {
				// 如果获取下一页也要判断sid
				for (int i = 0; i < tempGoodsList.size(); i++) {
					if (goodsList.size() > 0) {
						// Keeps only goods whose sid is below the current last one, rereading the
						// last sid after each add: last sid 500 and batch 510, 499, 498 drops 510,
						// adds 499, then compares 498 with 499 and adds it.
						int sid = goodsList.get(goodsList.size() - 1).getSid();
						if (sid > tempGoodsList.get(i).getSid()) {
							goodsList.add(tempGoodsList.get(i));
						}
					} else {
						goodsList.add(tempGoodsList.get(i));
					}
				}
				cheapAdapter.notifyDataSetChanged();
			} else if (getDataFlg == 3) {
				if (tempGoodsList != null && tempGoodsList.size() > 0) {
					synchronized (this) {
						goodsList.clear();
						goodsList.addAll(tempGoodsList);
					}
				}
				Toast.makeText(RecommendActivity.this, "已是最新数据", Toast.LENGTH_SHORT).show();
				if (cheapAdapter == null) {
					cheapAdapter = new CheapAdapter(RecommendActivity.this, goodsList);
				}
				cheapAdapter.notifyDataSetChanged();
			} else if (getDataFlg == 4) {
				if (tempGoodsList != null && tempGoodsList.size() > 0) {
					synchronized (this) {
						goodsList.clear();
						goodsList.addAll(tempGoodsList);
					}
				}
				if (cheapAdapter == null) {
					cheapAdapter = new CheapAdapter(RecommendActivity.this, goodsList);
				}
				cheapAdapter.notifyDataSetChanged();
			}
			// Reset only after a merge; an empty reply leaves the mode as it was.
			getDataFlg = 0;
		}
		isGetting = 0;
		// 清空关键字
		type_serch.setText("");
	}

	/**
	 * A new dialog is made only when none is showing, so repeated calls do not stack dialogs.
	 */
	private void showDia() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("数据获取中。。。");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Does nothing while another fetch runs; otherwise rereads the type from preferences on the
	 * calling thread and starts a worker that builds the URL, downloads and parses the reply, and
	 * posts one message to myHandler.
	 */
	private void getDataBylastId() {
		isDownLoading = 1;
		if (isGetting == 0) {
			isGetting = 1;
			SharedPreferences recomendType = getSharedPreferences("recomendType", Context.MODE_PRIVATE);
			type = recomendType.getString("type", "");
			new Thread() {
				@Override
				public void run() {
					String type1 = "";
					int lastId = 0;
					// lastId stays 0 for a first page or a refresh; only next-page mode sends the
					// sid of the last item, e.g. a list ending at sid 532 in category "all"
					// requests .../RecommendList/all/532.
					if (goodsList.size() > 0 && getDataFlg == 2) {
						lastId = goodsList.get(goodsList.size() - 1).getSid();
					}
					ArrayList<CheapGoods> tempList = new ArrayList<CheapGoods>();
					String url = null;
					// 正常搜索
					if (isSerch == 1) {
						try {
							// URL-encoded so keywords with non-ASCII characters or reserved
							// symbols form a valid path segment.
							type1 = URLEncoder.encode(type, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						url = serverUrl + ":8732/getzdmdata/NewSearch/tj/" + type1 + "/" + lastId;
					} else {
						try {
							type1 = URLEncoder.encode(type, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						url = serverUrl + ":8732/getzdmdata/RecommendList/" + type1 + "/" + lastId;
					}

					System.out.println(url);
					try {
						URL ul = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) ul.openConnection();
						conn.setRequestMethod("GET");
						// Connecting must finish within 5 s and each read within 10 s; otherwise
						// the exception is reported as what 101.
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(10000);
						int code = conn.getResponseCode();
						if (code == 200) {
							InputStream is = conn.getInputStream();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							int len = 0;
							byte[] buffer = new byte[1024];
							// Reads the whole body into memory before decoding it as text.
							while ((len = is.read(buffer)) != -1) {
								bos.write(buffer, 0, len);
							}
							bos.close();
							is.close();
							byte[] lens = bos.toByteArray();
							String result = new String(lens);
							if (result != null && !result.equals("")) {
								JSONObject object = new JSONObject(result);
								// Status 0 means success; any other status forwards the server's
								// message field as a 102 notice.
								int reState = object.optInt("Status");
								if (reState == 0) {
									JSONArray array = object.optJSONArray("data");
									if (array != null && array.length() > 0) {
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj = array.optJSONObject(i);
											CheapGoods bean = new CheapGoods();
											// The bitmap stays null until showImg loads it from
											// the local cache.
											bean.setSimg(null);
											bean.setImgpath(obj.optString("simg"));
											bean.setDetail_url(obj.optString("detail_url"));
											bean.setDtime(obj.optString("dtime"));
											bean.setMeta(obj.optString("meta"));
											bean.setPrice(obj.optString("price"));
											bean.setTitle(obj.optString("titlel"));
											// sId arrives as a string; a missing or non-numeric
											// value makes parseInt throw, so the whole reply ends
											// in the catch as a 101 failure.
											bean.setSid(Integer.parseInt(obj.optString("sId")));
											bean.setDtimeUnix(obj.optString("dtimeUnix"));
											bean.setYesCount(obj.optInt("yesCount"));
											bean.setNoCount(obj.optInt("noCount"));
											tempList.add(bean);
										}
										if (tempList.size() > 0) {
											Message msg = new Message();
											msg.what = 100;
											msg.obj = tempList;
											myHandler.sendMessage(msg);
										}
									} else {
										Message msg = new Message();
										msg.what = 102;
										msg.obj = "没有更多数据了";
										myHandler.sendMessage(msg);
									}
								} else {
									Message msg = new Message();
									msg.what = 102;
									msg.obj = object.optString("message");
									myHandler.sendMessage(msg);
								}
							} else {
								Message msg = new Message();
								msg.what = 102;
								msg.obj = "没有更多数据了";
								myHandler.sendMessage(msg);
							}
						} else {
							Message msg = new Message();
							msg.what = 101;
							msg.obj = "网络连接失败，请检查网络";
							myHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 101;
						msg.obj = "网络连接失败，请检查网络";
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		}
	}

	/**
	 * 重新加载
	 */
	private void loadAgain() {
		// Broadcasts only when nothing is listed yet, so a failed next page or refresh over
		// existing goods just shows the toast.
		if (goodsList.size() == 0) {
			Intent intent = new Intent();
			intent.setAction("changeReloadRadioRecomend");
			sendBroadcast(intent);// 发送通知
		}
	}

	/**
	 * For each batch item with no file named sid + ".png" under SAVEPATH, downloads the image on
	 * its own thread and posts it to imgHandler as what 205 named by sid; showImg runs once per
	 * item so cached images appear at once.
	 */
	private void getAndSaveImg() {
		for (int i = 0; i < tempGoodsList.size(); i++) {
			File mFile = new File(SAVEPATH + tempGoodsList.get(i).getSid() + ".png");
			if (!mFile.exists()) {
				final String path = tempGoodsList.get(i).getImgpath();
				final String imgName = tempGoodsList.get(i).getSid() + "";
				new Thread() {
					@Override
					public void run() {
						Bitmap bitmap = ImageUtil.getImgFromUrl(path);
						if (bitmap != null) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("imgName", imgName);
							map.put("bitmap", bitmap);
							Message message = new Message();
							message.what = 205;
							message.obj = map;
							imgHandler.sendMessage(message);
						}
					};
				}.start();
			}
			showImg();
		}
	}

	/**
	 * Runs on the main thread: saves the downloaded bitmap under SAVEPATH, reloads images around
	 * the visible rows, then empties tempGoodsList.
	 */
	Handler imgHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			HashMap<String, Object> map = null;
			if (msg.what == 205) {
				map = (HashMap<String, Object>) msg.obj;
				ImageUtil.saveImg(SAVEPATH, map.get("imgName").toString(), (Bitmap) map.get("bitmap"));
				showImg();
				tempGoodsList.clear();
			}
		};
	};

	/**
	 * App-private folder holding item images, named by sid.
	 */
	private final String SAVEPATH = "data/data/com.quanoro.Zxing.Demo/mdl_cheap_img/";

	/**
	 * Loads cached bitmaps into goods lacking one within the visible range plus 5 each side and
	 * for the first seven rows, notifying the adapter per image, then drops bitmaps of the
	 * previous window outside the new one; e.g. rows 20..27 visible loads indices 15..32, and a
	 * previous window 5..17 loses 5..14.
	 */
	private void showImg() {
		if (cheap_goods_list != null) {
			// 显示当前一页的图
			// 多显示5个
			for (int i = firstItem - 5; i <= lastItem + 5; i++) {
				// The bounds check covers a negative start near the top and a window running past
				// the end of the list.
				if (i >= 0 && i < goodsList.size() && goodsList.get(i).getSimg() == null) {

					Bitmap simg = ImageUtil.getLocalImg(SAVEPATH, goodsList.get(i).getSid() + "");
					if (simg != null) {
						goodsList.get(i).setSimg(simg);
						cheapAdapter.notifyDataSetChanged();
					}
				}
			}

			// 先显示前几个数据的图
			for (int i = 0; i <= 6; i++) {
				if (i >= 0 && i < goodsList.size() && goodsList.get(i).getSimg() == null) {
					Bitmap simg = ImageUtil.getLocalImg(SAVEPATH, goodsList.get(i).getSid() + "");
					if (simg != null) {
						goodsList.get(i).setSimg(simg);
						cheapAdapter.notifyDataSetChanged();
					}
				}
			}

			// 删除不用的图片
			for (int i = lastFirstItem; i <= lastLastItem; i++) {
				if (i >= 0 && i < goodsList.size()) {
					if (i < firstItem - 5 || i > lastItem + 5) {
						if (goodsList.get(i).getSimg() != null) {
							goodsList.get(i).setSimg(null);
						}
					}
				}
			}

			// Stored so the next call knows which range may still hold bitmaps to release.
			lastFirstItem = firstItem - 5;
			lastLastItem = lastItem + 5;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Goods sit at positions 1..size between header and footer, hence the minus one below.
		if (position == 0 || position == goodsList.size() + 1) {// 如果是头布局 或者脚布局 抛弃路线
			return;
		}

		CheapGoods bean = goodsList.get(position - 1);
		String sid = bean.getSid() + "";
		Intent intent = new Intent(this, RecommendGoodsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", sid);
		bundle.putString("titlename", bean.getTitle());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The minus 2 leaves out the header, so with the footer on screen lastItem equals
		// goodsList.size(): 10 goods, header at 0, footer at 11, rows 4..11 visible give 4 + 8 - 2
		// = 10.
		lastItem = firstVisibleItem + visibleItemCount - 2;
		firstItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only when scrolling stops: at the footer it may fetch the next page, at the top it
		// refreshes, elsewhere it reloads images for the new window.
		if (scrollState == SCROLL_STATE_IDLE && goodsList.size() > 0) {
			if (lastItem == goodsList.size()) {
				// The first stop at the bottom after the end of data starts the 10 s timer that
				// clears isGetedAllData, allowing another next-page request afterwards.
				if (isGeDataSleep == 1) {
					isGeDataSleep = 0;
					waitForGet();
				}
				if (isDownLoading == 0 && isGetedAllData == 0) {// 加载到最底部
					getDataFlg = 2;// 获取下一页
					if (isGetting == 0) {
						footView.setVisibility(View.VISIBLE);
						getDataBylastId();
						isDownLoading = 0;
					}
				}
			} else if (firstItem == 0) {// 滑动到最顶部
				// A refresh waits for a fetch in flight, whose reply would otherwise replace the list.
				if (isDownLoading == 0 && isGetting == 0) {
					if (isUpdatingData == 0) {
						// Limits refreshes to one per 10 s: waitForUpdate clears the flag after
						// the delay, and a stop at the top before then only shows a toast.
						isUpdatingData = 1;
						waitForUpdate();
						getDataFlg = 3;
						headView.setPadding(0, 20, 0, 20);
						if (isGetting == 0) {
							headView.setVisibility(View.VISIBLE);
						}
						getDataBylastId();

						isDownLoading = 0;
					} else {
						Toast.makeText(RecommendActivity.this, "已是最新数据，请稍后刷新", Toast.LENGTH_SHORT).show();
						showImg();
					}
				}
			} else {
				showImg();
			}
		}
	}

	/**
	 * Clears isGetedAllData when waitForGet's delayed message arrives.
	 */
	Handler getWaitHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 202) {
				isGetedAllData = 0;
			}
		};
	};

	/**
	 * Posts to the main thread after 10000 ms; the runnable then sends what 202 through the same
	 * handler.
	 */
	private void waitForGet() {
		getWaitHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				getWaitHandler.sendEmptyMessage(202);
			}
		}, 10000);
	}

	/**
	 * Clears isUpdatingData when waitForUpdate's delayed message arrives, allowing the next
	 * refresh.
	 */
	Handler updateWaitHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 201) {
				isUpdatingData = 0;
			}
		};
	};

	private void waitForUpdate() {
		updateWaitHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateWaitHandler.sendEmptyMessage(201);
			}
		}, 10000);
	}

	@Override
	public void onClick(View v) {
		// Only the search button is registered with this listener in initView.
		if (v == serch_type) {
			searchByEdit();
		}
	}

	/**
	 * 搜索
	 */
	private void searchByEdit() {
		// Trimmed, so a keyword of only spaces counts as empty.
		String str = type_serch.getText().toString().trim();
		if (str == null || str.equals("")) {
			Toast.makeText(getApplicationContext(), "请输入关键字", Toast.LENGTH_SHORT).show();
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(type_serch.getWindowToken(), 0);
			// 不允许输入的特殊字符
			String[] regs = { "+", "-", "&", "|", "!", " ", "(", ")", "[", "]", "^", "~", "*", "?", ":", "#", "@" };
			// Plain substring checks, not patterns; any one of these characters, including a space
			// inside the keyword, cancels the search.
			for (int i = 0; i < regs.length; i++) {
				if (str.contains(regs[i])) {
					Toast.makeText(this, "输入了非法字符", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// A fetch still in flight would fill the cleared list under this keyword, so the search
			// waits until it has arrived.
			if (isGetting == 1) {
				Toast.makeText(getApplicationContext(), "正在努力加载数据", Toast.LENGTH_SHORT).show();
				return;
			}
			isSerch = 1;
			// 页面搜索
			SharedPreferences recomendType = getSharedPreferences("recomendType", Context.MODE_PRIVATE);
			SharedPreferences.Editor typeEditor = recomendType.edit();
			typeEditor.putString("type", str);
			typeEditor.putString("typeStr", str);
			// Committed before the fetch because getDataBylastId rereads "type" from these
			// preferences; the same string under both keys also makes onResume treat it as a
			// search.
			typeEditor.commit();
			isfirstLoad = 1;
			goodsList.clear();
			tempGoodsList.clear();
			// 刷新
			if (cheapAdapter != null) {
				cheapAdapter.notifyDataSetChanged();
			}
			// Together with the cleared lists, mode 1 makes the reply fill the list afresh with a
			// new adapter.
			getDataFlg = 1;
			// 显示加载动画框
			showDia();
			if (isDownLoading == 0) {
				getDataBylastId();
				isDownLoading = 0;
			} else {
				Toast.makeText(getApplicationContext(), "正在努力加载数据", Toast.LENGTH_SHORT).show();
			}

			text_type.setText(str);
		}
	}

	/**
	 * Stores yesHelp under both yesHelp and productName in the "product" preferences and "cheap"
	 * as the origin, sets GoodsMessageActivity.ccOrss to "group", then shows a progress dialog
	 * while registLoginJoin runs.
	 */
	private void intoChatRoom(String yesHelp) {
		SharedPreferences productSpace = getSharedPreferences("product", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = productSpace.edit();
		edit.putString("yesHelp", yesHelp);
		edit.putString("productName", yesHelp);
		edit.commit();
		SharedPreferences fromWhere = getSharedPreferences("fromWhere", Context.MODE_PRIVATE);
		SharedPreferences.Editor fromEditor = fromWhere.edit();
		fromEditor.putString("from", "cheap");
		fromEditor.commit();
		GoodsMessageActivity.ccOrss = "group";
		dlg = new ProgressDialog(this);
		dlg.setMessage("正在连接讨论圈");
		dlg.show();
		registLoginJoin();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning true consumes Enter so it is not passed on to the edit box, and the search
		// runs instead.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {// 点击回车
			searchByEdit();
			return true;
		}
		return false;
	}
}
