package com.quanoro.Zxing.Demo.decoding;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quanoro.Zxing.Demo.CaptureActivity;
import com.quanoro.Zxing.Demo.R;

/**
 * The scanner's Handler on the main thread: it starts the preview, passes each requested preview
 * frame to the decode thread, hands a decoded code to CaptureActivity and asks for the next frame
 * when a frame holds none.
 */
public final class CaptureActivityHandler extends Handler implements Camera.PreviewCallback,
		Camera.AutoFocusCallback {

	private final CaptureActivity activity;
	private final Camera camera;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;

	public CaptureActivityHandler(CaptureActivity activity, Camera camera) {
		this.activity = activity;
		this.camera = camera;
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// DecodeHandler reads the preview size only here, so every frame must keep that size while
		// this handler lives.
		decodeHandler = new DecodeHandler(decodeThread.getLooper(), this, camera.getParameters().getPreviewSize());
		camera.startPreview();
		// A one-shot callback delivers a single frame. A new frame is requested only on
		// decode_failed, so at most one frame is being decoded at a time.
		camera.setOneShotPreviewCallback(this);
		camera.autoFocus(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		decodeHandler.obtainMessage(R.id.decode, data).sendToTarget();
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Focus runs again 1500 ms later whether or not this pass succeeded. The loop lasts until
		// quitSynchronously removes the pending auto_focus.
		sendEmptyMessageDelayed(R.id.auto_focus, 1500);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.auto_focus:
			camera.autoFocus(this);
			break;
		case R.id.decode_succeeded:
			activity.handleDecode((String) message.obj);
			break;
		case R.id.decode_failed:
			camera.setOneShotPreviewCallback(this);
			break;
		}
	}

	/** Stops the preview and the decode thread, and returns once that thread has ended. */
	public void quitSynchronously() {
		camera.stopPreview();
		decodeHandler.sendEmptyMessage(R.id.quit);
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
		}
		// These are cleared only after the join, because the decode thread can post a result until
		// it ends.
		removeMessages(R.id.auto_focus);
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}
}
