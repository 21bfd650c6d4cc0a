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

	/**
	 * True only between onResume and onPause. It separates a repeat tap by the user from calls
	 * made during setup.
	 */
	private boolean resumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initTabBarButton uses findViewById, so the subclass must set its layout before calling
		// super.onCreate or inside initTabBarButtons.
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
		// The id must name a CompoundButton in the layout. Another view type throws
		// ClassCastException, and a missing id throws NullPointerException.
		CompoundButton button = (CompoundButton) findViewById(id);
		button.setOnCheckedChangeListener(this);
	}

	/**
	 * Starts cls under id and shows its window in the container. startActivity destroys another
	 * class held under id. The screen shown now (this group resumed, cls in the current slot), asked
	 * for again, is started afresh (FLAG_ACTIVITY_CLEAR_TOP: destroyed and created again), so it is
	 * as its onCreate leaves it. Asked for twice in this group's onCreate, it is created once.
	 */
	protected void setContainerView(String id, Class<?> cls) {
		LocalActivityManager manager = getLocalActivityManager();
		Intent intent = new Intent(this, cls);
		if (resumed && id.equals(manager.getCurrentId()) && manager.getActivity(id).getClass() == cls) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		Window window = manager.startActivity(id, intent);
		ViewGroup container = getContainer();
		// Only one child window is attached at a time. The previous one is detached here, not
		// destroyed.
		container.removeAllViews();
		container.addView(window.getDecorView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
