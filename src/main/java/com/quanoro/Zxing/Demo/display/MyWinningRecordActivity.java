/*
 * Shows the logged-in user's prize records in a paged list loaded from a server. onCreate wires
 * the listeners, resets pageWinner to 0 and calls setData. setData reads the stored user id and
 * server address, then requests page 0 on a background task; the parsed reply builds the adapter
 * over WinnerList. Scrolling to the end while idle calls loadMoreWinningRecords, which requests
 * the next page and appends its records to WinnerList before refreshing the adapter. Both requests
 * share connect, id, serverIp and winnerPort, and both send "id,page" under message code "50".
 */
package com.quanoro.Zxing.Demo.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.ClickTitleItemActivity;
import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatadapter.ChengAdapter;
import com.quanoro.Zxing.Demo.connectNet.ConnectSelfTheServer;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Winner;

import java.util.ArrayList;
import java.util.List;

public class MyWinningRecordActivity extends ClickTitleItemActivity {
    // ===========================================================
    // Fields
    // ===========================================================

    private ListView mListView;
    Connect connect = new Connect();
    Gson gson = new Gson();
    Intent inte = new Intent();
    GsonToHelper gsonhelper = new GsonToHelper();
    Winner winner = new Winner();
    private String id;
    private String serverIp = "";
    private Chuanshu chuanshu;
    /**
     * Port used for both the first-page and the later-page requests.
     */
    private String winnerPort = "8003";
    private Chuanshu chuanshuWinner;
    private String serverResponse = "";
    ChengAdapter chengAdapter;
    /**
     * Page index sent to the server. It starts at 0 for the first load and is increased before
     * each later request, so successive loads ask for pages 1, 2, 3 and so on.
     */
    private int pageWinner;
    private List<Winner> winners;
    /**
     * Replaced by the first page's records in setData, then grown by each later page in
     * loadMoreWinningRecords.
     */
    List<Winner> WinnerList = new ArrayList<Winner>();
    boolean isAll = true;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_winning_att);
        PushAgent.getInstance(this).onAppStart();
        mListView = (ListView) findViewById(R.id.diaplay_winning_att);

        this.setListener();//设置监听
        // Must be 0 before setData runs, because its background task reads this value into the
        // request.
        pageWinner = 0;
        this.initMenuItem();//自动义顶部菜单栏
        this.setData();//获取用户数据
    }

    /**
     * 获取用户数据
     */
    public void setData() {
        //获取用户ID
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        // If the key is missing, the current field value is kept as the default. On the first call
        // that value is null, so the request data would read "null,0".
        id = sharedPreferences.getString("id", this.id);
        //获取IP地址
        SharedPreferences sharedPrefere = getSharedPreferences("serverIp",
                Context.MODE_PRIVATE);
        serverIp = ConnectSelfTheServer.getTheServerIP(sharedPrefere);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                chuanshuWinner = new Chuanshu();
                // For id "123" on the first load this gives "123,0".
                chuanshuWinner.setData(id + ","
                        + pageWinner);
                chuanshuWinner.setMess("50");//50为服务端解析的唯一标识
                Gson gson = new Gson();
                String data = gson.toJson(chuanshuWinner);//把传入的实体类转化为json字符串
                // Blocking network call on the worker thread. The reply is stored in the field as
                // well as returned, and onPostExecute below reads the field.
                serverResponse = connect.sendRequest(data, serverIp, winnerPort);//发送请求并接收服务端返回的数据
                return serverResponse;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A null or empty reply is reported as a connection failure.
                if (serverResponse!=null&&!"".equals(serverResponse)) {
                    try {
                        // Removes every NUL character from the reply before it is parsed as JSON.
                        String message = serverResponse.replaceAll("\0", "");
                        //把接收的字符串转化为实体类
                        chuanshuWinner = gson.fromJson(message, Chuanshu.class);
                        // Only a reply whose mess is "51" is treated as carrying a winner list in
                        // its data. Any other code shows the no-records toast.
                        if ("51".equals(chuanshuWinner.getMess())) {
                            //把接收的字符串转化为实体类集合
                            WinnerList = gsonhelper.fromJson_WinnerList(chuanshuWinner
                                    .getData());
                            //中奖记录 适配器
                            chengAdapter =new ChengAdapter(getApplicationContext(), WinnerList);
                            // The scroll listener calls chengAdapter.getCount, so it relies on
                            // this assignment having happened.
                            mListView.setAdapter(chengAdapter);
                        } else {
                            Toast.makeText(MyWinningRecordActivity.this.getApplicationContext(), "暂无中奖纪录", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JsonSyntaxException e) {
                        // Parse errors are only logged, and the list and adapter are left as they
                        // were.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(MyWinningRecordActivity.this.getApplicationContext (), "服务器连接失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * 设置监听事件
     *
     */
    private void setListener() {
        //获取列表item的点击时间
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                showPrizeDialog();
            }
        });

        //获取列表的滑动监听
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Position just past the last visible row. For example, if the first visible row
                // is 5 and 10 rows are shown, the result is 15; with 15 items in the adapter, the
                // end has been reached.
                int lastItemPosition = view.getFirstVisiblePosition()
                        + view.getChildCount();

                // Checked only when scrolling stops, so one fling to the bottom triggers a single
                // request.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemPosition >= chengAdapter.getCount()) {
                    loadMoreWinningRecords();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }


    /**
     * 访问网络数据加载列表 更多
     */
    public void loadMoreWinningRecords() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Increased on the worker thread before the request is built, whatever the outcome
                // of that request.
                ++pageWinner;
                chuanshu = new Chuanshu();
                chuanshu.setData(id + ","
                        + pageWinner);
                chuanshu.setMess("50");//50为服务端解析的唯一标识
                Gson gson = new Gson();
                String data = gson.toJson(chuanshu);//把传入的实体类转化为json字符串
                serverResponse = connect.sendRequest(data, serverIp, winnerPort);//发送请求并接收服务端返回的数据
                return serverResponse;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Unlike setData, this checks the result parameter rather than the shared field.
                if (result != null&&!"".equals(result)) {
                    try {
                        result = result.replaceAll("\0", "");
                        //把接收的字符串转化为实体类
                        chuanshu = gson.fromJson(result, Chuanshu.class);
                        // If mess is null, equals throws; the catch below only logs it.
                        if (chuanshu.getMess().equals("51")) {
                            //把接收的字符串转化为实体类集合
                            winners = gsonhelper.fromJson_WinnerList(chuanshu.getData());
                            // New records are appended in the order the server sent them, after
                            // those already shown.
                            for (Winner w : winners) {
                                WinnerList.add(w);
                            }
                            //数据改变刷新列表
                            chengAdapter.notifyDataSetChanged();
                        } else {
                            // The end-of-data toast appears only while isAll is true.
                            if (isAll)
                                Toast.makeText(MyWinningRecordActivity.this, "已无更多数据", Toast.LENGTH_LONG)
                                        .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(MyWinningRecordActivity.this, "服务器连接失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * 弹出对话框 显示奖品信息，提示到个人中心充值
     */
    public void showPrizeDialog() {
        // The dialog text is fixed and does not depend on which row was tapped.
        new AlertDialog.Builder(this).setTitle("奖品信息")
                .setMessage("该奖品由示例商家提供，请到个人中心进行充值")
                .setPositiveButton("确定", null).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session hooks, kept paired with onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
