/*
 * Shows a paged list of discounted goods, fetched from a server as JSON by category or by search
 * keyword, and caches each item's image on local storage. onResume reads the chosen type from the
 * "cheapType" preferences and starts a fetch when the list is empty or the type has changed.
 * Scrolling to the bottom asks for the page after the last item's sid, and scrolling to the top
 * refreshes. Each fetch runs on a worker thread and posts a message to myHandler, which puts the
 * reply in tempGoodsList; showGoods then merges it into goodsList as getDataFlg directs. Integer
 * flags stop fetches from overlapping and hold load-more and refresh back for ten seconds.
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
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.function.AutoUpdate;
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

public class CheapActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, View.OnClickListener, View.OnKeyListener {
	/**
	 * Tells showGoods how to merge the next reply: 1 appends and attaches a new adapter, 2 appends
	 * older items, 3 replaces the list and reports it is up to date, 4 replaces it silently, and 0
	 * means no merge is pending.
	 */
	private int getDataFlg = 0;
	/**
	 * Set to 1 by a top refresh until updateWaitHandler clears it ten seconds later; a second
	 * refresh inside that window only shows a toast.
	 */
	int isUpdatingData = 0;
	/**
	 * Set to 1 when the server reports no more data while the list is not empty; it blocks
	 * load-more until getWaitHandler clears it.
	 */
	int isGetedAllData = 0;
	/**
	 * Set together with isGetedAllData and used up by the next bottom scroll, which starts the
	 * ten-second timer that lifts the block.
	 */
	private int isGeDataSleep = 0;
	/**
	 * 1 from the start of a fetch until showGoods runs for its reply, so getDataBylastId never
	 * starts a second fetch while one is in flight.
	 */
	private int isGetting = 0;
	private ListView cheap_goods_list;
	private CheapAdapter cheapAdapter;
	private String type = "";
	private String typeStr = "";
	/**
	 * Set to 1 on entry to getDataBylastId; each caller sets it back to 0 straight after the call
	 * returns.
	 */
	private int isDownLoading = 0;
	/**
	 * The type at the last onPause, which onResume compares with the stored type to see whether
	 * the category changed.
	 */
	private String lastType = "";
	private View footView;
	private View headView;
	private Button serch_type;
	private EditText type_serch;
	private TextView text_type;
	ArrayList<CheapGoods> goodsList;
	ArrayList<CheapGoods> tempGoodsList;
	/**
	 * Bounds of the widened window loaded by the previous showImg pass, kept so the next pass can
	 * drop bitmaps that fall outside the new window.
	 */
	private int lastFirstItem = 0;
	private int lastLastItem = 0;
	private String serverUrl = "";
	private ProgressDialog progressDialog;
	/**
	 * Images are cached here as "<sid>.png"; getAndSaveImg checks for the file and showImg reads
	 * it.
	 */
	private final String SAVEPATH = "data/data/com.quanoro.Zxing.Demo/mdl_cheap_img/";
	/**
	 * 1 when the stored type is a free-text keyword, which selects the search endpoint and the
	 * "nothing found" toast.
	 */
	private int isSerch = 0;
	/**
	 * Filled by onScroll: firstItem is the first visible list position, counting the header, and
	 * lastItem is first plus count minus two.
	 */
	private int firstItem, lastItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheap_goods);
		GetRedPaper.getRedPaper(CheapActivity.this);
		SharedPreferences isAppStarted = getSharedPreferences("isStarted",
				Context.MODE_PRIVATE);
		// Records in the "isStarted" preferences that the app has been started.
		SharedPreferences.Editor startedEditor = isAppStarted.edit();
		startedEditor.putString("started", "yes");
		startedEditor.commit();

		// umeng 消息推送
		PushAgent mPushAgent = PushAgent.getInstance(CheapActivity.this);
		mPushAgent.onAppStart();
		MobclickAgent.onEvent(CheapActivity.this, "mdl_CheapInfo");// 统计
		initView();
		// 版本升级
		AutoUpdate updateAuto = new AutoUpdate(CheapActivity.this);
		updateAuto.check();
		ExitApplication.getInstance().addActivity(TabActivityGroup.getInstance());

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
		// The footer is shown during load-more and the header during a refresh; the header takes
		// position 0, so list positions run one ahead of goodsList indices.
		footView = this.getLayoutInflater().inflate(R.layout.load, null);
		headView = this.getLayoutInflater().inflate(R.layout.list_head, null);
		cheap_goods_list.addFooterView(footView);
		cheap_goods_list.addHeaderView(headView);
		goodsList = new ArrayList<CheapGoods>();
		tempGoodsList = new ArrayList<CheapGoods>();

		SharedPreferences serverpreferences = getSharedPreferences("serverIp",
				Context.MODE_PRIVATE);
		// Only the host comes from preferences; getDataBylastId adds port 8732 and the path.
		serverUrl = "http://" + ConnectSelfTheServer.getTheServerIP(serverpreferences);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting the finger notifies the tab; every touch is passed to the shared gesture
		// detector, and its result is returned.
		if (MotionEvent.ACTION_UP == event.getAction()) {
			// 松开.
			TabFactory.tab.onRelease();
		}
		// 检测到用户的手势，就把触屏交给手势检测器去处理
		return TabActivityGroup.mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences cheapType = getSharedPreferences("cheapType",
				Context.MODE_PRIVATE);
		type = cheapType.getString("type", "");
		typeStr = cheapType.getString("typeStr", "");

		// On first run the type falls back to "all" with its label; the file is cleared before the
		// put, so every other key in "cheapType" is dropped.
		if (type == null || type.equals("")) {
			type = "all";
			typeStr = "全部分类";
			SharedPreferences.Editor typeEditor = cheapType.edit();
			typeEditor.clear();
			typeEditor.commit();
			typeEditor.putString("type", type);
			typeEditor.putString("typeStr", typeStr);
			typeEditor.commit();
		}
		// searchByEdit writes the same text to type and typeStr, so equal values mark a keyword
		// search, while differing ones, such as "all" and its label, mark a category.
		if (type != null && !type.equals("")) {
			if (typeStr != null && !typeStr.equals("")) {
				if (!type.equals(typeStr)) {
					isSerch = 0;
				} else {
					isSerch = 1;
				}
			}
		}
		// umeng统计
		MobclickAgent.onResume(CheapActivity.this);
		// Reload when nothing is listed, on the first resume while lastType is still empty, or
		// when the type changed since onPause; otherwise only reload images from disk.
		if (goodsList.size() == 0 || lastType == null || lastType.equals("")
				|| !type.equals(lastType)) {
			goodsList.clear();
			tempGoodsList.clear();
			getDataFlg = 1;
			if (isGetting == 0) {
				showDia();
			}
			// 判断数据是不是正在后台拼命的很下载，如果是就不用再下载了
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
		MobclickAgent.onPause(CheapActivity.this);
		// Drops any pending merge and the refresh block, and keeps the current type so the next
		// onResume can spot a category change.
		getDataFlg = 0;
		isUpdatingData = 0;
		lastType = type;
	}

	/**
	 * Runs on the main thread after every reply. myHandler clears tempGoodsList for replies 101
	 * and 102, so for those only the UI reset happens: header and footer hidden, isGetting cleared
	 * and the search box emptied.
	 */
	private void showGoods() {
		{
			footView.setVisibility(View.INVISIBLE);
			headView.setPadding(0, 0, 0, 0);
			headView.setVisibility(View.INVISIBLE);
			if (tempGoodsList.size() > 0) {
				if (getDataFlg == 1) {
					goodsList.addAll(tempGoodsList);
					if (goodsList != null || goodsList.size() > 0) {
						cheapAdapter = new CheapAdapter(CheapActivity.this,
								goodsList);
						cheap_goods_list.setAdapter(cheapAdapter);
					}
				} else if (getDataFlg == 2) {
					// Adds an item only if its sid is below that of the current last item, so
					// goodsList keeps falling sids and repeats are skipped. Example: last sid 50
					// and page [49, 48, 50] adds 49, then 48, and skips 50.
					for (int i = 0; i < tempGoodsList.size(); i++) {
						if (goodsList.size() > 0) {
							int sid = goodsList.get(goodsList.size() - 1)
									.getSid();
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
						synchronized (CheapActivity.this) {
							goodsList.clear();
							goodsList.addAll(tempGoodsList);
						}
					}
					Toast.makeText(CheapActivity.this, "已是最新数据",
							Toast.LENGTH_SHORT).show();
					if (cheapAdapter == null)
						cheapAdapter = new CheapAdapter(CheapActivity.this,
								goodsList);
					cheapAdapter.notifyDataSetChanged();
				} else if (getDataFlg == 4) {
					if (tempGoodsList != null && tempGoodsList.size() > 0) {
						synchronized (CheapActivity.this) {
							goodsList.clear();
							goodsList.addAll(tempGoodsList);
						}
					}
					if (cheapAdapter == null)
						cheapAdapter = new CheapAdapter(CheapActivity.this,
								goodsList);
					cheapAdapter.notifyDataSetChanged();
				}
				getDataFlg = 0;
			}
			isGetting = 0;
			type_serch.setText("");
		}
	}

	/**
	 * Handles fetch replies on the main thread: 100 carries the parsed goods, 101 a network
	 * failure text, and 102 an end-of-data or server message. The dialog is dismissed, and
	 * showGoods and getAndSaveImg run, even when handling throws.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Clearing first leaves tempGoodsList empty for 101 and 102. For 100 the field is then
			// replaced by the worker's list object.
			tempGoodsList.clear();
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (msg.what == 100 && msg.obj != null) {
					tempGoodsList = (ArrayList<CheapGoods>) msg.obj;
				} else if (msg.what == 101 && msg.obj != null) {
					loadAgain();
					String notice = (String) msg.obj;
					Toast.makeText(CheapActivity.this, notice,
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == 102) {
					// With nothing listed, a keyword search reports no match and a category asks
					// for a reload. With items already listed, the end of the pages has been
					// reached, so load-more is blocked and the sleep timer armed.
					if (goodsList.size() == 0) {
						if (isSerch == 1) {
							Toast.makeText(CheapActivity.this, "没搜到相关商品",
									Toast.LENGTH_SHORT).show();
						} else {
							loadAgain();
							Toast.makeText(CheapActivity.this, "暂无时惠商品信息",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						isGetedAllData = 1;
						isGeDataSleep = 1;
						Toast.makeText(CheapActivity.this, (String) msg.obj,
								Toast.LENGTH_SHORT).show();
					}
				}
				showGoods();
				getAndSaveImg();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CheapActivity.this, "获取数据失败", Toast.LENGTH_SHORT)
						.show();
				showGoods();
				getAndSaveImg();
			}
		}
	};

	/**
	 * Starts a fetch on a new thread unless one is in flight, re-reading the type from preferences
	 * first. The thread builds the URL, parses the JSON and posts the outcome to myHandler.
	 */
	private void getDataBylastId() {
		isDownLoading = 1;
		if (isGetting == 0) {
			isGetting = 1;
			SharedPreferences cheapType = getSharedPreferences("cheapType",
					Context.MODE_PRIVATE);
			type = cheapType.getString("type", "");
			new Thread() {
				public void run() {
					String type1 = "";
					String url = "";
					int lastId = 0;
					// lastId 0 asks for the newest page; only load-more (flag 2) sends the last
					// item's sid, so a last shown sid of 1234 ends the URL with "/1234" and the
					// server returns older items.
					if (goodsList.size() > 0 && getDataFlg == 2) {
						lastId = goodsList.get(goodsList.size() - 1).getSid();
					}
					final ArrayList<CheapGoods> tempList = new ArrayList<CheapGoods>();
					// The type is URL-encoded in UTF-8 into the path: a keyword with isSerch 1
					// uses NewSearch/sh, any other type uses NewGetListByType, and an empty type
					// or the all-categories label sends "all".
					if (type != null && !type.equals("")
							&& !type.equals("全部分类")) {
						if (isSerch == 1) {
							try {
								type1 = URLEncoder.encode(type, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							url = serverUrl
									+ ":8732/getzdmdata/NewSearch/sh/"
									+ type1
									+ "/" + lastId;
						} else {
							try {
								type1 = URLEncoder.encode(type, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							url = serverUrl
									+ ":8732/getzdmdata/NewGetListByType/"
									+ type1
									+ "/" + lastId;
						}
					} else {
						try {
							type1 = URLEncoder.encode("all", "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						url = serverUrl
								+ ":8732/getzdmdata/NewGetListByType/"
								+ type1
								+ "/" + lastId;
					}
					try {
						URL dataUrl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) dataUrl
								.openConnection();
						conn.setRequestMethod("GET");
						// Any failure, timeouts included, reaches the outer catch and posts 101.
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(10000);
						int code = conn.getResponseCode();
						if (code == 200) {
							// 请求成功
							// 获取服务器端返回的流
							InputStream is = conn.getInputStream();

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int len = -1;
							while ((len = is.read(buffer)) != -1) {
								baos.write(buffer, 0, len);

							}
							baos.close();
							is.close();

							byte[] bytes = baos.toByteArray();
							// Decodes the bytes with the platform default charset.
							String result = new String(bytes);
							if (result != null && !result.equals("")) {
								JSONObject object = new JSONObject(result);
								// Status 0 means success; any other status posts 102 with the
								// server's "message" text.
								int code1 = object.optInt("Status");
								if (code1 == 0) {
									JSONArray array = object
											.optJSONArray("data");
									if (array != null && array.length() > 0) {
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj = array
													.optJSONObject(i);
											CheapGoods bean = new CheapGoods();
											// Bitmaps are filled in later from disk by showImg;
											// imgpath keeps the remote image URL for the download.
											bean.setSimg(null);
											bean.setImgpath(obj.optString("simg"));
											bean.setDetail_url(obj
													.optString("detail_url"));
											bean.setDtime(obj.optString("dtime"));
											bean.setMeta(obj.optString("meta"));
											bean.setPrice(obj.optString("price"));
											bean.setTitle(obj
													.optString("titlel"));
											// parseInt throws on a missing or non-numeric sId, and
											// the outer catch then drops the whole page and posts
											// 101.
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
	 * Only when nothing is listed does it broadcast the "changeReloadRadio" action, so a
	 * registered receiver can react.
	 */
	private void loadAgain() {
		if (goodsList.size() == 0) {
			Intent intent = new Intent();
			intent.setAction("changeReloadRadio");
			sendBroadcast(intent);
		}
	}

	/**
	 * For each item in the latest reply with no cached file, starts one thread to download its
	 * image and posts success to imgHandler as 205. Path and name are copied into final locals
	 * first, so clearing tempGoodsList later does not affect running threads.
	 */
	private void getAndSaveImg() {
		for (int i = 0; i < tempGoodsList.size(); i++) {
			File mFile = new File(SAVEPATH + ""
					+ tempGoodsList.get(i).getSid() + ".png");
			if (!mFile.exists()) {
				final String path = tempGoodsList.get(i).getImgpath();
				final String imgName = tempGoodsList.get(i).getSid() + "";
				new Thread() {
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
	 * Saves each downloaded bitmap under its sid, reloads visible images from disk, then clears
	 * the reply list.
	 */
	Handler imgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 205) {
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				ImageUtil.saveImg(SAVEPATH, map.get("imgName").toString(),
						(Bitmap) map.get("bitmap"));
				showImg();
				tempGoodsList.clear();

			}
		};
	};

	/**
	 * Pass one loads cached bitmaps for indices five before firstItem to five past lastItem,
	 * skipping any outside the list: firstItem 10 and lastItem 16 give indices 5 to 21. Pass two
	 * always covers the first seven items. Pass three drops bitmaps in the previous window that
	 * fall outside the current one.
	 */
	private void showImg() {
		if (cheap_goods_list == null)
			return;
		for (int i = firstItem - 5; i <= lastItem + 5; i++) {
			if (i < 0 || i >= goodsList.size())
				continue;
			if (goodsList.get(i).getSimg() == null) {
				Bitmap simg = ImageUtil.getLocalImg(SAVEPATH, goodsList.get(i)
						.getSid()
						+ "");
				if (simg != null) {
					goodsList.get(i).setSimg(simg);
					cheapAdapter.notifyDataSetChanged();
				}
			}
		}

		for (int i = 0; i <= 6; i++) {
			if (i < 0 || i >= goodsList.size())
				continue;
			if (goodsList.get(i).getSimg() == null) {
				Bitmap simg = ImageUtil.getLocalImg(SAVEPATH, goodsList.get(i)
						.getSid()
						+ "");
				if (simg != null) {
					goodsList.get(i).setSimg(simg);
					cheapAdapter.notifyDataSetChanged();
				}
			}
		}
		// 释放已滑出可见范围的图片
		for (int i = lastFirstItem; i <= lastLastItem; i++) {
			if (i < 0 || i >= goodsList.size())
				continue;
			if (i >= firstItem - 5 && i <= lastItem + 5) {
				continue;
			}
			if (goodsList.get(i).getSimg() != null) {
				goodsList.get(i).setSimg(null);
			}
		}
		// These bounds can be negative; the range check in the release pass skips such indices.
		lastFirstItem = firstItem - 5;
		lastLastItem = lastItem + 5;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header and goodsList.size() + 1 is the footer; any other position maps
		// to goodsList[position - 1], whose sid and title open the detail screen.
		if (position == 0 || position == goodsList.size() + 1)
			return;
		else {
			CheapGoods bean = goodsList.get(position - 1);
			String sid = bean.getSid() + "";
			Intent intent = new Intent(CheapActivity.this,
					ShowGoodsInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", sid);
			bundle.putString("titlename", bean.getTitle());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With header and footer in place, lastItem equals goodsList.size() once the footer shows:
		// 20 goods give 22 rows, and first 15 with count 7 gives 20.
		lastItem = firstVisibleItem + visibleItemCount - 2;
		firstItem = firstVisibleItem;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部时加载更多，滑到最顶端时刷新一次数据
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& goodsList.size() > 0) {
			// Bottom reached. If the last load hit the end, start the ten-second timer that lets
			// load-more try again.
			if (lastItem == goodsList.size()) {
				if (isGeDataSleep == 1) {
					isGeDataSleep = 0;
					waitForGet();
				}

				if (isDownLoading == 0 && isGetedAllData == 0) {
					getDataFlg = 2;
					if (isGetting == 0) {
						// 要显示底部
						footView.setVisibility(View.VISIBLE);
						getDataBylastId();
						isDownLoading = 0;
					}
				}

			} else if (firstItem == 0) {
				// A refresh waits for a fetch in flight, whose reply would otherwise replace the list.
				if (isDownLoading == 0 && isGetting == 0) {
					if (isUpdatingData == 0) {
						isUpdatingData = 1;
						waitForUpdate();
						getDataFlg = 3;
						// The header padding makes it show as a refresh indicator; showGoods sets
						// the padding back to zero and hides it.
						headView.setPadding(0, 20, 0, 20);
						if (isGetting == 0) {
							headView.setVisibility(View.VISIBLE);
						}
						getDataBylastId();
						isDownLoading = 0;
					} else {
						// 如果刷新过于频繁
						Toast.makeText(CheapActivity.this, "已是最新数据，请稍后刷新",
								Toast.LENGTH_SHORT).show();
						showImg();
					}

				}
			} else {
				showImg();
			}
		}
	}

	/**
	 * After ten seconds posts 202 to getWaitHandler, which clears isGetedAllData so load-more can
	 * run again.
	 */
	private void waitForGet() {
		getWaitHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWaitHandler.sendEmptyMessage(202);
			}
		}, 10 * 1000);
	}

	Handler getWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 202) {
				isGetedAllData = 0;
			}
		}
	};

	/**
	 * After ten seconds posts 201 to updateWaitHandler, which clears isUpdatingData so a new
	 * refresh is allowed.
	 */
	private void waitForUpdate() {
		updateWaitHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateWaitHandler.sendEmptyMessage(201);
			}
		}, 10 * 1000);
	}

	Handler updateWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 201) {
				isUpdatingData = 0;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == serch_type) {
			searchByEdit();
		}
	}

	/**
	 * Checks the typed keyword and stores it as both type and typeStr, so a later onResume still
	 * treats it as a search. It then clears the list and starts a first load with getDataFlg 1.
	 */
	private void searchByEdit() {
		String str = type_serch.getText().toString().trim();
		if (str == null || str.equals("")) {
			Toast.makeText(getApplicationContext(), "请输入关键字",
					Toast.LENGTH_SHORT).show();
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(type_serch.getWindowToken(), 0);
			// Any of these characters rejects the whole keyword instead of being removed; trim
			// drops only outer spaces, so "usb c" is rejected.
			String[] regs = { "+", "-", "&", "|", "!", " ", "(", ")", "[", "]",
					"^", "~", "*", "?", ":", "#", "@" };
			for (int i = 0; i < regs.length; i++) {
				if (str.contains(regs[i])) {
					Toast.makeText(CheapActivity.this, "输入了非法字符",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// A fetch still in flight would fill the cleared list under this keyword, so the search
			// waits until it has arrived.
			if (isGetting == 1) {
				Toast.makeText(getApplicationContext(), "正在努力加载数据",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Set before fetching so getDataBylastId picks the search endpoint.
			isSerch = 1;
			SharedPreferences cheapType = getSharedPreferences("cheapType",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor typeEditor = cheapType.edit();
			typeEditor.putString("type", str);
			typeEditor.putString("typeStr", str);
			typeEditor.commit();

			goodsList.clear();
			tempGoodsList.clear();
			if(cheapAdapter!=null)
			cheapAdapter.notifyDataSetChanged();
			getDataFlg = 1;
			showDia();
			// 判断数据是不是正在后台拼命的很下载，如果是就不用再下载了
			if (isDownLoading == 0) {
				getDataBylastId();
				isDownLoading = 0;
			} else {
				Toast.makeText(getApplicationContext(), "正在努力加载数据",
						Toast.LENGTH_SHORT).show();
			}
			text_type.setText(str);
		}
	}

	/**
	 * Stores the given text in the "product" preferences as both yesHelp and productName, and
	 * records "cheap" as the source. It sets ccOrss to "group", then shows dlg while
	 * registLoginJoin runs.
	 */
	private void intoChatRoom(String yesHelp) {
		// 保存商品信息
		SharedPreferences productPrefs = getSharedPreferences("product",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor productEditor = productPrefs.edit();
		productEditor.putString("yesHelp", yesHelp);
		productEditor.putString("productName", yesHelp);
		productEditor.commit();
		// 记录进入讨论圈的来源
		SharedPreferences fromWherePrefs = getSharedPreferences("fromWhere",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor fromEditor = fromWherePrefs.edit();
		fromEditor.putString("from", "cheap");
		fromEditor.commit();
		GoodsMessageActivity.ccOrss = "group";

		dlg = new ProgressDialog(CheapActivity.this);
		dlg.setMessage("正在连接讨论圈");
		dlg.show();
		registLoginJoin();

	}

	/**
	 * Makes a new dialog only if none is showing; it cannot be cancelled, so it stays up until
	 * myHandler dismisses it on a reply.
	 */
	private void showDia() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("数据获取中。。。");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			searchByEdit();
			flag = true;
			break;
		}
		return flag;
	}
}
