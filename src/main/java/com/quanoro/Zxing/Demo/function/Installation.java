/*
 * Gives a per-installation identifier: the first call writes a random UUID to the INSTALLATION
 * file in the app's files directory, and every later call reads that same text back.
 */
package com.quanoro.Zxing.Demo.function;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

//设备唯一标识：首次调用时生成并保存，之后读回同一个
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * Synchronized on the class, so two threads cannot both find the file missing and write
	 * different UUIDs.
	 */
	public static synchronized String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				FileOutputStream out = new FileOutputStream(installation);
				out.write(UUID.randomUUID().toString().getBytes());
				out.close();
			}
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return new String(bytes);
		} catch (IOException e) {
			// I/O failure surfaces as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
