/*
 * Lets the user type a barcode or keyword and, when the field is not empty and a network is
 * active, opens CommercialScaleActivity with that text under the extra "msg". The confirm button
 * and the Enter key both lead to the same search. Leaving by the title-bar back controls or the
 * hardware back key first starts TabActivityGroup with "to" set to "cap" if ExitApplication does
 * not hold its instance. It then removes this activity from ExitApplication and finishes. One
 * centred long toast is kept in a static field and reused by showToast.
 */
package com.quanoro.Zxing.Demo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatmodel.ExitApplication;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

/**
 * @Description 录入条码 搜索商品
 */
public class HandImportActivity extends ClickTitleItemActivity implements View.OnClickListener,View.OnKeyListener {

	private Button confirm;
	private EditText hand_text;
	/**
	 * Set to the application context in onCreate; getInstance builds the shared toast from it, so
	 * getInstance must not run before onCreate has set it.
	 */
	private static Context mContext;
	/**
	 * Created once by getInstance and then reused, so repeated showToast calls replace the text of
	 * one toast rather than queueing new ones.
	 */
	private static Toast mToast;
	String account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		setContentView(R.layout.activity_handimport);
		initView();
		PushAgent.getInstance(this).onAppStart();
		GetRedPaper.getRedPaper(this);
		ExitApplication.getInstance().addActivity(this);//向ExitActivity中添加一个Activity，以便于在TabActivityGroup中点返回后可退出客户端
	}

	private void initView() {
		confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		hand_text = (EditText) findViewById(R.id.hand_text);
		hand_text.setOnKeyListener(this);
		// Empty string when no "account" value has been saved under "userInfo".
		account=getSharedPreferences("userInfo", MODE_PRIVATE).getString("account", "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		initMenuItem(); //初始化ActionBar
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public String getResource(int r) {
		return getResources().getString(r);
	}
	
	/**
	 * Later calls return the same object whatever activity calls them, because the toast lives in
	 * a static field.
	 */
	public static Toast getInstance() {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}
		return mToast;
	}

	public void showToast(String s) {
		Toast toast  = getInstance();
		toast.setText(s);
		toast.show();
	}

	public void onClick(View v) {
		// The base class sees every click first; menu_back and menu_back_btn are not declared
		// here, and the views are matched by identity.
		super.onClick(v);
		if(v == confirm){ //确认按钮
			searchGoods();
		}else if(v == menu_back || v == menu_back_btn){ //返回键
			if(!ExitApplication.getInstance().contains(TabActivityGroup.getInstance())){//如果ExitActivity中无TabActivityGroup，需向其中添加TabActivityGroup的新建
				Intent intent=new Intent();
				intent.setClass(getApplicationContext(), TabActivityGroup.class);
				intent.putExtra("to", "cap");
				startActivity(intent);
			}
			// The activity is taken out of ExitApplication before finishing, so that list does not
			// keep a finished screen.
			ExitApplication.getInstance().removeActivity(this);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key leaves the screen the same way as the title-bar back button, and
		// the event is still passed on to super afterwards.
		if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) { //物理键返回
			if(!ExitApplication.getInstance().contains(TabActivityGroup.getInstance())){//如果ExitActivity中无TabActivityGroup，需向其中添加TabActivityGroup的新建
				Intent intent=new Intent();
				intent.setClass(getApplicationContext(), TabActivityGroup.class);
				intent.putExtra("to", "cap");
				startActivity(intent);
			}
			ExitApplication.getInstance().removeActivity(this);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 搜索商品信息
	 */
	private void searchGoods() {
		// Empty input only shows a prompt; no network check or navigation happens.
		if(hand_text.getText().toString().equals("") || hand_text.getText().toString().equals(null)){
			Toast.makeText(this, "请输入商品条码或关键字", Toast.LENGTH_LONG).show();
		}else{
			// Only checks that some network is active; no request is made here, and the text is
			// passed on untrimmed, so "  " is searched as typed.
			ConnectivityManager cManager = (ConnectivityManager) TApplication
					.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info == null) {
				Toast.makeText(this, "请检查当前网络", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, CommercialScaleActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("msg", hand_text.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onPause() {
		// Hides the keyboard opened for hand_text before the screen is covered, so it does not
		// stay up over the next activity.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(hand_text.getWindowToken(), 0);
		MobclickAgent.onPause(this);
		super.onPause();
	}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the Enter key is consumed, and only its key down starts a search; every other key
			// is returned as unused so the EditText still handles it.
			boolean isUsed = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					searchGoods();
				}
				isUsed = true;
				break;
			}
			return isUsed;
		}

}
