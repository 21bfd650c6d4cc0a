package com.quanoro.Zxing.Demo.chatUtil;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

//聊天文件上传
public class ChatUpLoadPhoto {

	/**
	 * POSTs the file as multipart/form-data, one part "file" named file.getName(); the server
	 * then serves it from /mdl/files/ under that name. Returns the HTTP status (200 on success),
	 * or -1 on an IO failure. Blocks.
	 */
	public static int uploadFile(File file, String url, Context ctx) {
		// The boundary must not occur inside the file bytes; a random UUID makes a clash
		// practically impossible.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection timeout is 10 s; the timeout for each read of the response is 15 s.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// The part header needs CRLF line ends and a blank line before the file bytes.
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// The closing delimiter ends with "--" and marks the end of the last part.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();
			// This sends the request and blocks until the status line arrives.
			int code = conn.getResponseCode();
			conn.disconnect();
			return code;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
