package com.quanoro.Zxing.Demo.imageUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//图片下载与本地缓存
public class ImageUtil {

	/**
	 * Returns null on any failure and never throws; its callers run it off the UI thread.
	 */
	public static Bitmap getImgFromUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			// Any status other than 200 gives null rather than decoding the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			// decodeStream gives null for data that is not an image, so null also means unreadable
			// content.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//保存为 dir + name + ".png"
	public static void saveImg(String dir, String name, Bitmap bmp) {
		try {
			new File(dir).mkdirs();
			// dir must end with a separator: "a/b" and "x" give "a/bx.png".
			FileOutputStream out = new FileOutputStream(dir + name + ".png");
			// PNG is lossless, so the quality argument has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//读取 dir + name + ".png"，不存在时为null
	public static Bitmap getLocalImg(String dir, String name) {
		return BitmapFactory.decodeFile(dir + name + ".png");
	}
}
