/*
 * Shows the fixed about screen for the discount feed by inflating activity_about_cheap; it keeps
 * no state and handles no input.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.os.Bundle;

/**
 * 关于时惠
 *
 */
public class AboutCheapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_cheap);
	}
}
