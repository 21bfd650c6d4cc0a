package com.quanoro.Zxing.Demo;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.decoding.CaptureActivityHandler;

import java.io.IOException;

/**
 * 扫一扫：相机预览，识别出条码后打开商品页。
 * Tab 1 of TabActivityGroup, or on its own; on its own its title opens the personal-centre menu of
 * ClickTitlePopupWindowActivity.
 */
public class CaptureActivity extends ClickTitlePopupWindowActivity implements SurfaceHolder.Callback {

	/** Open from onResume to onPause. */
	Camera camera;
	private CaptureActivityHandler handler;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface;
	private LinearLayout menu_Record;
	private LinearLayout lights;
	private TextView lights_text;
	private Button hand;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing);
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // 2.x 的相机预览需要
		menu_Record = (LinearLayout) findViewById(R.id.menu_Record);
		menu_Record.setOnClickListener(this);
		// In the tab the title bar is TabActivityGroup's.
		if (getParent() != null) {
			menu_Record.setVisibility(View.GONE);
		}
		lights = (LinearLayout) findViewById(R.id.lights);
		lights.setOnClickListener(this);
		lights_text = (TextView) findViewById(R.id.lights_text);
		hand = (Button) findViewById(R.id.hand);
		hand.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume opens a new camera with the torch off, so the label is reset to match.
		lights_text.setText("开灯");
		// Opened here and released in onPause, so other apps can use the camera while this one is
		// paused.
		camera = Camera.open();
		camera.setDisplayOrientation(90);
		// Without a surface yet, the preview starts now and gets its display in surfaceCreated.
		if (hasSurface) {
			setPreviewDisplay();
		}
		// The handler is given the open camera directly, so it must be created after Camera.open.
		handler = new CaptureActivityHandler(this, camera);
	}

	@Override
	protected void onPause() {
		// The decode handler is stopped before the camera it uses is released.
		handler.quitSynchronously();
		handler = null;
		camera.release();
		camera = null;
		super.onPause();
	}

	private void setPreviewDisplay() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface can arrive before or after onResume opens the camera; whichever comes second
		// attaches the preview.
		hasSurface = true;
		if (camera != null) {
			setPreviewDisplay();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A later onResume must wait for surfaceCreated before it can attach the preview again.
		hasSurface = false;
	}

	/** 识别成功：响一声，打开商品页 */
	public void handleDecode(String code) {
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		// create returns null when the sound cannot be prepared; the scan goes on without it.
		if (beep != null) {
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Each beep has its own player and frees it when done, so repeated scans do
					// not pile up players.
					mp.release();
				}
			});
			beep.start();
		}
		Intent intent = new Intent(this, GoodsMessageActivity.class);
		intent.putExtra("msg", code);
		intent.putExtra("ms", "1");
		// On its own, BACK from the product page starts the scanner again.
		if (getParent() == null) {
			intent.putExtra("istop", true);
			startActivity(intent);
			finish();
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == menu_Record) { // 个人中心菜单
			initPopupWindow(this, v);
			showPopupWindow(menu_Record);
		} else if (v == lights) { // 闪光灯开关
			Camera.Parameters parameters = camera.getParameters();
			// The toggle follows the camera's current flash mode, not the label text.
			boolean on = !Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
			lights_text.setText(on ? "关灯" : "开灯");
		} else if (v == hand) { // 手动输入条码
			startActivity(new Intent(this, HandImportActivity.class));
		} else { // the items of the personal-centre menu
			super.onClick(v);
		}
	}
}
