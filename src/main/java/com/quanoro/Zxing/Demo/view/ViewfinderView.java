/*
 * Derives the whole overlay from the view's current size on each draw, so it follows any resize.
 * The frame is three quarters of the width wide and half the width tall, centred: for 720 by 1280,
 * left 90, right 630, top 460, bottom 820. The mask covers the four bands around the frame; the
 * laser and outline follow.
 */
package com.quanoro.Zxing.Demo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quanoro.Zxing.Demo.R;

/**
 * The scanner's viewfinder over the camera preview: a frame in the middle, the rest masked, and a
 * laser line across the frame.
 */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int left = width / 8;
		int right = width - left;
		int top = height / 2 - width / 4;
		int bottom = height / 2 + width / 4;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, bottom, paint);
		canvas.drawRect(right, top, width, bottom, paint);
		canvas.drawRect(0, bottom, width, height, paint);
		paint.setColor(getResources().getColor(R.color.viewfinder_laser));
		// Two pixels high at the vertical centre, inset 4 from each side so it does not run under
		// the outline.
		canvas.drawRect(left + 4, height / 2 - 1, right - 4, height / 2 + 1, paint);
		// The outline is drawn last so it sits over the mask and the laser; its 4-pixel stroke is
		// centred on the frame edge.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(getResources().getColor(R.color.viewfinder_frame));
		canvas.drawRect(left, top, right, bottom, paint);
	}
}
