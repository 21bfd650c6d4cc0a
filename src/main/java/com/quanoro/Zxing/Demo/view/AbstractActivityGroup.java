package com.quanoro.Zxing.Demo.view;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;

/**
 * Base of the tab host: each tab is a child Activity shown in getContainer().
 */
public abstract class AbstractActivityGroup extends ActivityGroup implements
		CompoundButton.OnCheckedChangeListener {

	private boolean resumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTabBarButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	protected abstract ViewGroup getContainer();

	protected abstract void initTabBarButtons();

	protected void initTabBarButton(int id) {
		CompoundButton button = (CompoundButton) findViewById(id);
		button.setOnCheckedChangeListener(this);
	}

	/**
	 * Starts cls under id and shows its window in the container. startActivity destroys another
	 * class held under id. The same class shown again while this group is resumed goes through
	 * onPause/onResume, where the feeds reload when their category changed.
	 */
	protected void setContainerView(String id, Class<?> cls) {
		LocalActivityManager manager = getLocalActivityManager();
		boolean same = manager.getActivity(id) != null
				&& manager.getActivity(id).getClass() == cls;
		Window window = manager.startActivity(id, new Intent(this, cls));
		if (same && resumed) {
			manager.dispatchPause(false);
			manager.dispatchResume();
		}
		ViewGroup container = getContainer();
		container.removeAllViews();
		container.addView(window.getDecorView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
