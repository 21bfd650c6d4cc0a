package com.quanoro.Zxing.Demo.decoding;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.quanoro.Zxing.Demo.R;

/**
 * Runs on the scanner's decode thread: decodes one preview frame (NV21) with ZXing and answers
 * CaptureActivityHandler with decode_succeeded (the code text) or decode_failed.
 */
final class DecodeHandler extends Handler {

	private final Handler captureHandler;
	private final int width;
	private final int height;
	/**
	 * The reader is used only on the decode thread, one frame at a time.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	DecodeHandler(Looper looper, Handler captureHandler, Camera.Size previewSize) {
		super(looper);
		this.captureHandler = captureHandler;
		width = previewSize.width;
		height = previewSize.height;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode) {
			decode((byte[]) message.obj);
		} else if (message.what == R.id.quit) {
			// Quitting the looper ends the decode thread, which quitSynchronously waits for.
			Looper.myLooper().quit();
		}
	}

	private void decode(byte[] data) {
		// The screen is portrait and the camera's frame landscape: turn the luminance a quarter,
		// so a barcode level on the screen runs along the rows the 1D readers scan.
		byte[] rotated = new byte[width * height];
		// Pixel (x, y) lands at row x, column height-1-y. With 640×480, (0, 0) goes to index 479,
		// the top right of a 480-wide image.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotated[x * height + height - y - 1] = data[x + y * width];
			}
		}
		// Only the Y plane, the first width*height bytes, is read. After the turn it is height
		// wide and width tall, with no crop.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Message.obtain(captureHandler, R.id.decode_succeeded, result.getText()).sendToTarget();
		} catch (ReaderException e) {
			// Any ReaderException gives decode_failed, so the capture handler asks for another
			// frame.
			Message.obtain(captureHandler, R.id.decode_failed).sendToTarget();
		}
	}
}
