package com.quanoro.Zxing.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The scanner, fed preview frames through the camera Robolectric provides. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private ActivityController<CaptureActivity> controller;
	private CaptureActivity activity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause(); // ends the decode thread
	}

	/** A preview frame (NV21) of white paper, with the code printed level on the portrait screen. */
	private byte[] frame(String code) {
		Camera.Size size = activity.camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// NV21 holds w*h luminance bytes followed by w*h/2 chroma bytes. A 640×480 frame takes
		// 460,800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// A chroma value of 128 is neutral, so the page is plain white.
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		if (code != null) {
			// The bars are h-80 long, leaving 40 pixels at each end of the frame's short side, and
			// 120 deep.
			BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, h - 80, 120);
			// The screen shows the landscape frame turned a quarter: its (col, row) is the frame's (row, h - 1 - col).
			for (int col = 0; col < bars.getWidth(); col++) {
				for (int row = 0; row < bars.getHeight(); row++) {
					if (bars.get(col, row)) {
						// Bar column col maps to frame row h-41-col, and bar row to frame column
						// w/2-60+row. With h 480, col 0 lands on row 439, and the 120-deep band is
						// centred on the frame's width.
						frame[(h - 1 - 40 - col) * w + w / 2 - 60 + row] = 0;
					}
				}
			}
		}
		return frame;
	}

	/** Shows the camera one frame and returns what the scanner starts within about a second. */
	private Intent scan(byte[] frame) throws InterruptedException {
		shadowOf(activity.camera).invokePreviewCallback(frame);
		// There are up to 50 polls 20 ms apart, about a second, because decoding runs on its own
		// thread.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			// Idling the main looper delivers decode_succeeded to the scanner.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void scannedBarcodeOpensItsProductPage() throws Exception {
		Intent intent = scan(frame("6901234567892"));
		assertEquals(GoodsMessageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("6901234567892", intent.getStringExtra("msg"));
		assertEquals("1", intent.getStringExtra("ms"));
		assertTrue(intent.getBooleanExtra("istop", false));
		// A successful scan finishes the scanner.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void frameWithoutBarcodeStartsNothing() throws Exception {
		// Null means nothing was started within that second.
		assertNull(scan(frame(null)));
	}

	@Test
	public void logOffAfterTheAccountWasClearedElsewhereClosesItsDialog() {
		SharedPreferences user = activity.getSharedPreferences("userInfo", 0);
		user.edit().putString("account", "alice").commit();
		// The test relies on the resume picking up the stored account.
		controller.pause().resume();
		activity.findViewById(R.id.menu_Record).performClick(); // the menu offers 注销
		user.edit().putString("account", "").commit(); // logged off on another screen, then back
		controller.pause().resume();
		PopupWindow menu = ReflectionHelpers.getField(activity, "popupWindow");
		// Tapping 注销 after the account was cleared must still close the progress dialog.
		menu.getContentView().findViewById(R.id.textview_zx).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // 正在注销...
	}

	@Test
	public void handButtonOpensManualEntry() {
		activity.findViewById(R.id.hand).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HandImportActivity.class.getName(), intent.getComponent().getClassName());
	}
}
