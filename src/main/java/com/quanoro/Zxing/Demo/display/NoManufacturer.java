/*
 * Activity with no behaviour of its own: onCreate only sets the activity_no_manu layout.
 */
package com.quanoro.Zxing.Demo.display;

import android.app.Activity;
import android.os.Bundle;

import com.quanoro.Zxing.Demo.R;

/**
 * 厂家暂无联系方式
 *
 */
public class NoManufacturer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_manu);
	}
}
