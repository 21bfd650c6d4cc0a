/*
 * Places the ProgressBar as a child view of the WebView itself and drives it from the
 * WebChromeClient installed in the constructor.
 */
package com.quanoro.Zxing.Demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * WebView with a thin progress bar along its top while a page loads.
 */
public class ProgressWebView extends WebView {

	private ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		// Full width and 5 pixels tall at the top-left corner, placed with AbsoluteLayout
		// parameters.
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, 5, 0, 0));
		addView(progressbar);
		// Installing another WebChromeClient on this view later replaces this one and the bar
		// stops updating.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it again, so the next load
				// brings it back.
				if (newProgress == 100) {
					progressbar.setVisibility(GONE);
				} else {
					progressbar.setVisibility(VISIBLE);
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}
}
