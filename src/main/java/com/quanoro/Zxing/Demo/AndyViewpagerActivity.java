/*
 * Runs a first-launch guide made of a ViewFlipper of pages and a row of dot images that marks the
 * current page. Touch events go to a GestureDetector. A fling to the left moves to the next page,
 * or opens TabActivityGroup from the last page. A fling to the right steps back, and every fling
 * redraws the dots. The OK button opens TabActivityGroup from any page. startMain finishes this
 * activity, so BACK does not return to the guide.
 */
package com.quanoro.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.quanoro.Zxing.Demo.view.TabActivityGroup;

/**
 * 首次启动的引导页，滑过最后一页或点击按钮进入主界面
 *
 */
public class AndyViewpagerActivity extends Activity {

	private ViewFlipper viewpager;
	private LinearLayout guidelayout;
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewpager);
		viewpager = (ViewFlipper) findViewById(R.id.viewpager);
		guidelayout = (LinearLayout) findViewById(R.id.guidelayout);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMain();
			}
		});
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A fling can arrive without its starting down event. With no start point
						// there is no distance to measure, so the fling is left unhandled.
						if (e1 == null)
							return false;
						float dx = e2.getX() - e1.getX();
						// The horizontal distance alone picks the action, with an 80-pixel dead
						// zone each way. A finger moving from x=300 to x=150 gives dx=-150 and
						// advances. A dx of +40 changes nothing but still redraws the dots.
						// Vertical distance and velocity are ignored.
						if (dx < -80) {
							// 向左滑：下一页，最后一页进入主界面
							if (viewpager.getDisplayedChild() == viewpager.getChildCount() - 1)
								startMain();
							else
								viewpager.showNext();
						} else if (dx > 80 && viewpager.getDisplayedChild() > 0) {
							viewpager.showPrevious();
						}
						// The dots are redrawn after every fling, including one that did not move
						// the page.
						showDots();
						return true;
					}
				});
		// Draws the first selection, the first page, before any fling happens.
		showDots();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch the activity receives is passed to the detector, and its result is returned
		// as the consumed flag.
		return mGestureDetector.onTouchEvent(event);
	}

	private void showDots() {
		// Dots are matched to pages by index, so guidelayout must hold only ImageViews, one per
		// page. Child i is drawn selected when i equals the displayed page.
		for (int i = 0; i < guidelayout.getChildCount(); i++) {
			((ImageView) guidelayout.getChildAt(i)).setImageResource(
					i == viewpager.getDisplayedChild() ? R.drawable.dot_selected
							: R.drawable.dot_unselected);
		}
	}

	private void startMain() {
		startActivity(new Intent(this, TabActivityGroup.class));
		finish();
	}
}
