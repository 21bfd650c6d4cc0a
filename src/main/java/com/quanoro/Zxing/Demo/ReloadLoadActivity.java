/*
 * Shows a load-failure screen whose retry button sends a broadcast naming the feed to reload.
 * Subclasses change only the action string, by overriding reloadAction.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 时惠加载失败页，重新加载时切回CheapActivity
 *
 */
public class ReloadLoadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheap_load_fail);
		findViewById(R.id.load_again).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reloadAction is called on each click, so a subclass override takes effect here.
				// The broadcast carries no extras.
				sendBroadcast(new Intent(reloadAction()));
			}
		});
	}

	/** The broadcast that makes TabActivityGroup show the feed again. */
	protected String reloadAction() {
		return "changeReload1Radio";
	}
}
