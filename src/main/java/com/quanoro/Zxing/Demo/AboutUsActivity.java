/*
 * Shows the about-us screen and fills the edition text with the app's own version name, which it
 * reads from the package manager when the screen is created.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于我们
 *
 */
public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		TextView edition = (TextView) findViewById(R.id.edition);
		try {
			// The package manager is asked about this app by its own package name. If
			// NameNotFoundException is thrown, the text stays as the layout set it.
			edition.setText("版本号：" + getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
