/*
 * Decodes chat pictures at a reduced size and copies picture files byte for byte.
 */
package com.quanoro.Zxing.Demo.chatUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//聊天图片的读取与复制
public class UploadPhoto {

	//按缩小的采样率解码，失败时为null
	public Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the image size into options; no pixels are loaded.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample size doubles while halving again still leaves both sides at 480 pixels or
		// more. For a 2000x1500 image, sample 1 passes (1000x750) and the sample becomes 2. Sample
		// 2 fails, since 1500/4 is 375, so decoding uses 2 and gives about 1000x750.
		while (options.outWidth / (sample * 2) >= 480 && options.outHeight / (sample * 2) >= 480) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	//把srcPath的图片写入dest；没有路径(null)时不写
	public void copyPhoto(String srcPath, File dest) {
		if (srcPath == null) {
			return;
		}
		try {
			InputStream in = new FileInputStream(srcPath);
			OutputStream out = new FileOutputStream(dest);
			// Copies in 8 KB chunks, so a large file is never held in memory all at once.
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
