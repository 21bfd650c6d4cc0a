/*
 * Shows the logged-in user's activity application records as a paged list. onResume loads page 1
 * when the list is empty, and an idle scroll that leaves the footer as the last visible row asks
 * for the next page. Each page is fetched on a worker thread that downloads the JSON and every
 * item's image, then posts a message to myHandler: 100 with the beans, 101 with an error text, or
 * 102 for no more data. The handler dismisses the dialog, takes over the rows and calls
 * showRecords, which appends them, advances nextPage and builds or refreshes the adapter. The
 * isGetting flag, set when a fetch starts and cleared in showRecords, keeps a single page request
 * in flight.
 */
package com.quanoro.Zxing.Demo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanoro.Zxing.Demo.adapter.MyIntegralAdapter;
import com.quanoro.Zxing.Demo.chatentity.MyIntegralBean;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的活动列表页面
 */
public class MyIntegralList extends ClickTitleItemActivity implements
        OnScrollListener, OnItemClickListener {

    /**
     * Shown by showDia for the first load and dismissed by the handler on the first message that
     * finds it showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to 1 by showDia and never reset, so the dialog appears at most once for each activity
     * instance.
     */
    private int diaCount = 0;
    private ListView my_interal_list;
    private MyIntegralAdapter adapter;
    /**
     * Index of the last visible row, updated by onScroll and read by onScrollStateChanged.
     */
    private int lastItem;
    private View footView;
    /**
     * Every row loaded so far; list positions index into it directly.
     */
    ArrayList<MyIntegralBean> recordList;
    /**
     * Rows of the latest page, filled by the handler and emptied by showRecords once they are
     * appended.
     */
    ArrayList<MyIntegralBean> tempRecordList;
    /**
     * Next page number to request, starting at 1. It only advances in showRecords after a page
     * actually added rows, so a failed or empty page is requested again next time.
     */
    private int nextPage = 1;
    /**
     * 1 for the first page, where showRecords sets a new adapter, and 2 for later pages, where it
     * only notifies; reset to 0 after rows are added.
     */
    private int getDataFlg;
    /**
     * Set to 1 by a 102 message once rows exist, after which scrolling to the footer shows a toast
     * instead of fetching; onResume resets it.
     */
    int isGetedAllData = 0;
    /**
     * Account read in onResume; the worker thread overwrites it with its URL-encoded form.
     */
    private String phone;
    /**
     * Guard so only one page request runs at a time. It is set in getDataByPage and cleared in
     * showRecords, which runs for every handler message.
     */
    private int isGetting = 0;
    private int isDownLoading = 0;
    private String serverUrl = "";

    /**
     * Sets up the list, its footer and the server address; loading is left to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_integral_list);
        my_interal_list = (ListView) findViewById(R.id.my_interal_list);
        my_interal_list.setOnScrollListener(this);
        my_interal_list.setOnItemClickListener(this);
        // The footer is added before any adapter is set. Its row sits at position
        // recordList.size(), which is what the scroll check compares lastItem against.
        footView = getLayoutInflater().inflate(R.layout.load, null);
        my_interal_list.addFooterView(footView);
        SharedPreferences serverpreferences = this
                .getSharedPreferences("serverIp", MODE_PRIVATE);
        serverUrl = "http://" + ConnectSelfTheServer.getTheServerIP(serverpreferences);

        GetRedPaper.getRedPaper(this);
        

    }

    /**
     * Runs on every return to the screen but fetches only while no rows are loaded, so rows from
     * before a pause are kept.
     */
    protected void onResume() {

        super.onResume();
        MobclickAgent.onResume(this);
        isGetedAllData = 0;
        this.initMenuItem();
        SharedPreferences user = getSharedPreferences("userInfo",
                MODE_PRIVATE);
        phone = user.getString("account", "");
        System.out.println("用户名：" + phone);

        // An empty account means no user is logged in. No request is made and recordList stays
        // unset.
        if (phone == null || phone.equals("")) {
            Toast.makeText(MyIntegralList.this, "请先登录", Toast.LENGTH_SHORT)
                    .show();
        } else if (recordList == null || recordList.size() == 0) {
            // Fresh lists and page 1; getDataFlg 1 makes showRecords attach a new adapter when the
            // rows arrive.
            recordList = new ArrayList<MyIntegralBean>();
            tempRecordList = new ArrayList<MyIntegralBean>();
            nextPage = 1;
            getDataFlg = 1;
            showDia();
            getDataByPage(nextPage);
            isDownLoading = 0;
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, unless one was shown before or is still visible.
     */
    private void showDia() {
        if (diaCount != 0
                || (progressDialog != null && progressDialog.isShowing())) {

        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("数据获取中。。。");
            progressDialog.setCancelable(false);

            progressDialog.show();
            diaCount = 1;
        }
    }

    /**
     * Returns at once while another request runs; otherwise it starts a thread for the given page.
     */
    private void getDataByPage(final int page) {
        isDownLoading = 1;
        if (isGetting == 0) {
            isGetting = 1;
        } else {
            return;
        }
        /**
         * 获取数据，有网络问题，服务器问题，服务器数据空或重复三种情况
         */
        new Thread() {
            public void run() {
                try {
                    phone = URLEncoder.encode(phone, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // For example, page 2 gives serverUrl +
                // ":8732/GetZdmData/GetApplyActivityList/<phone>/2".
                String url = serverUrl
                        + ":8732/GetZdmData/GetApplyActivityList/" + phone
                        + "/" + page;
                ArrayList<MyIntegralBean> tempList = new ArrayList<MyIntegralBean>();
                try {
                    URL dataUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) dataUrl
                            .openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000); // 连接超时
                    conn.setReadTimeout(10000); // 读取超时
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {// 判断响应码是否为200
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        while ((len = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        baos.close();
                        is.close();
                        byte[] lens = baos.toByteArray();
                        // Decoded with the platform's default charset.
                        String result = new String(lens);

                        if (result == null || result.equals("")) {// 服务器连接失败
                            Message msg = new Message();
                            msg.what = 101;
                            msg.obj = "网络连接失败，请检查网络";
                            myHandler.sendMessage(msg);
                        } else {// 继续走

                            // 解析数据
                            JSONArray array = new JSONArray(result);
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.optJSONObject(i);
                                    MyIntegralBean bean = new MyIntegralBean();

                                    String imgpath = obj.optString("img");
                                    // Images are fetched one after another on this thread, so a
                                    // page of n items makes n + 1 requests.
                                    Bitmap img = getImgFromUrl(imgpath);
                                    // One missing or undecodable image drops the whole page and
                                    // sends no 100 message. getImgFromUrl has already posted a 101
                                    // message for it.
                                    if (img == null) {// 测不通，直接return
                                        tempList.clear();
                                        return;
                                    }
                                    bean.setImg(img);
                                    // A missing field gives "" from optString, which makes
                                    // parseInt throw, and the whole page ends as a 102 message.
                                    bean.setActiveprocId(Integer.parseInt(obj
                                            .optString("activeprocId")));
                                    bean.setActiveprocName(obj
                                            .optString("activeprocName"));
                                    bean.setApplyRecordId(Integer.parseInt(obj
                                            .optString("applyRecordId")));
                                    bean.setAuditing(obj.optString("auditing"));
                                    bean.setCreateTime(obj
                                            .optString("createTime"));
                                    tempList.add(bean);
                                }

                                if (tempList.size() > 0) {

                                    Message msg = new Message();
                                    msg.what = 100;
                                    // Handed over as is; the worker has finished with it by the
                                    // time the handler reads it.
                                    msg.obj = tempList;
                                    myHandler.sendMessage(msg);
                                }
                            } else {// 数据空
                                Message msg = new Message();
                                msg.what = 102;
                                msg.obj = "没有更多数据了";
                                myHandler.sendMessage(msg);
                            }
                        }
                    } else {// 返回码不为200，服务器连接失败
                        Message msg = new Message();
                        msg.what = 101;
                        msg.obj = "网络连接失败，请检查网络";
                        myHandler.sendMessage(msg);
                    }
                } catch (Exception e) {// 网络连接失败
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 102;
                    msg.obj = "没有更多数据了";
                    myHandler.sendMessage(msg);
                }

            }
        }.start();
    }

    /**
     * 适配器更新数据
     */
    private void showRecords() {
        // Hidden on every message, failures included.
        footView.setVisibility(View.INVISIBLE);
        // An empty tempRecordList, after an error or an empty page, leaves the list and page number
        // unchanged.
        if (tempRecordList.size() > 0) {
            recordList.addAll(tempRecordList);
            // For example, page 1 returning rows moves nextPage from 1 to 2; a page that fails
            // keeps it at 1.
            nextPage++;
            if (getDataFlg == 1 ) {

                adapter = new MyIntegralAdapter(MyIntegralList.this, recordList);
                my_interal_list.setAdapter(adapter);
            } else if (getDataFlg == 2) {

                adapter.notifyDataSetChanged();
            }

            tempRecordList.clear();// 一定要清空
            getDataFlg = 0;
        }
        // Cleared whatever the outcome, so a later scroll can request again.
        isGetting = 0;
    }

    /**
     * Downloads and decodes one image on the worker thread. Any IOException, including a malformed
     * URL such as an empty "img" field, posts a 101 toast and returns null.
     */
    private Bitmap getImgFromUrl(String url) {

        try {

            URL imgUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imgUrl
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(1500); // 连接超时
            conn.setReadTimeout(5000); // 读取超时

            InputStream inputStream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.close();
            byte[] data = bos.toByteArray();
            
            Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (img == null) {
                throw new IOException("undecodable picture"); // reported below like a failed download
            }
            return img;
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 101;
            msg.obj = "网络连接失败,图片";
            myHandler.sendMessage(msg);
            return null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Asks for the next page when scrolling stops with the footer as the last visible row.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // lastItem equals recordList.size() only when the footer row is the last visible row and
        // the list is idle.
        if (lastItem == recordList.size()
                && scrollState == OnScrollListener.SCROLL_STATE_IDLE && isDownLoading==0) {

            if (isGetedAllData == 0) {// 未取得全部数据

                // A later page, so showRecords refreshes the existing adapter instead of replacing
                // it.
                getDataFlg = 2;
                footView.setVisibility(View.VISIBLE);// 加载更多框出现
                getDataByPage(nextPage);
                isDownLoading= 0;
            } else {
                Toast.makeText(this, "已获取全部数据", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // For example, firstVisibleItem 5 with 6 visible rows gives lastItem 10.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Built on the main thread, so handleMessage runs there and may touch views and both lists.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared first so that leftover rows are never appended twice.
            tempRecordList.clear();// 一定要清空
            try {
                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();

                }

                if (msg.what == 100 && msg.obj != null) {// 正常取得数据
                    // Takes over the worker's list, which showRecords then appends to recordList.
                    tempRecordList = (ArrayList<MyIntegralBean>) msg.obj;
                } else if (msg.what == 101 && msg.obj != null) {// 网络连接失败
                    String notice = (String) msg.obj;
                    Toast.makeText(MyIntegralList.this, notice,
                            Toast.LENGTH_SHORT).show();

                } else if (msg.what == 102) {// 数据重复，或数据空

                    // A 102 with no rows loaded means the user has no records, so isGetedAllData
                    // stays 0.
                    if (recordList.size() == 0) {// 为空直接提示暂无申请记录
                        Toast.makeText(MyIntegralList.this, "暂无申请记录", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        isGetedAllData = 1;
                        Toast.makeText(MyIntegralList.this, "没有更多记录了",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Called for every message type, which releases isGetting and hides the footer.
                showRecords();
            } catch (Exception e) {// 数据解析异常导致数据接收失败
                e.printStackTrace();
                Toast.makeText(MyIntegralList.this, "获取数据失败", Toast.LENGTH_SHORT)
                        .show();
                showRecords();
            }
        }

    };

    /**
     * Opens the detail screen for the tapped record and passes its activeprocId as a string extra.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position indexes recordList directly; the loading footer sits at recordList.size().
        if (position >= recordList.size()) {
            return;
        }
        MyIntegralBean bean = recordList.get(position);
        Intent intent = new Intent(this, MyIntegralInfoActivity.class);
        intent.putExtra("activeprocId", bean.getActiveprocId()+"");
        startActivity(intent);
    }

}
