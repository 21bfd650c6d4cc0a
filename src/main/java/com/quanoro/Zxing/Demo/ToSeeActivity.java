/*
 * Opens, in a WebView with JavaScript turned on, the page whose address arrives in the starting
 * intent's "url" extra.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 去看看：打开商品的购买网址（Bundle中的url）
 *
 */
public class ToSeeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_to_see);
		WebView web_view1 = (WebView) findViewById(R.id.web_view1);
		web_view1.getSettings().setJavaScriptEnabled(true);
		// 链接在本页面中打开
		web_view1.setWebViewClient(new WebViewClient());
		// Callers must start this activity with a "url" string extra. With no extras at all,
		// getExtras() returns null here.
		web_view1.loadUrl(getIntent().getExtras().getString("url"));
	}
}
