package com.quanoro.Zxing.Demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Left menu layout that reports horizontal drags over it, also over its list.
 */
public class LayoutRelative extends RelativeLayout {

	public interface MyOnScrollListener {
		/**
		 * x and y have the meaning of GestureDetector.onScroll's distanceX and distanceY.
		 */
		void doOnScroll(MotionEvent e1, MotionEvent e2, float x, float y);

		void doOnRelease();
	}

	private MyOnScrollListener mListener;
	private GestureDetector mGestureDetector;
	private boolean bIsScrolling = false;

	public LayoutRelative(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// The first scroll step with more horizontal than vertical movement
						// latches for the rest of the gesture. For example, distanceX 6 against
						// distanceY 4 latches.
						if (!bIsScrolling && Math.abs(distanceX) > Math.abs(distanceY))
							bIsScrolling = true;
						if (bIsScrolling && mListener != null)
							mListener.doOnScroll(e1, e2, distanceX, distanceY);
						return bIsScrolling;
					}
				});
	}

	public void setOnScrollListener(MyOnScrollListener listener) {
		mListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Each gesture decides afresh.
		if (action == MotionEvent.ACTION_DOWN)
			bIsScrolling = false;
		// The detector sees every event before the children do, even events a child consumes.
		mGestureDetector.onTouchEvent(ev);
		// doOnRelease fires on every up or cancel, even for a tap with no drag.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mListener != null)
			mListener.doOnRelease();
		super.dispatchTouchEvent(ev);
		// Always true, so this layout receives the whole gesture even where no child took the
		// down.
		return true;
	}

	// Once a drag is horizontal the children get a cancel and the rest of the gesture stays here.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return bIsScrolling;
	}
}
