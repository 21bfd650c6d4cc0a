package com.quanoro.Zxing.Demo.general;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

//与服务器的TCP通信
public class Connect {

	/**
	 * Sends the request as UTF-8, shuts the output to mark its end, and reads the reply until the
	 * server closes. Blocks; returns "" on any failure, never null.
	 */
	public String sendRequest(String json, String host, String port) {
		Socket socket = new Socket();
		try {
			// A non-numeric port throws from parseInt and is caught like any other failure, giving
			// "".
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
			socket.setSoTimeout(15000);
			OutputStream out = socket.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.flush();
			// Closing the output is the only end-of-request mark. If the server does not close,
			// the read times out after 15 s and "" is returned.
			socket.shutdownOutput();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				reply.write(buf, 0, len);
			}
			return new String(reply.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	//验证手机号
	public boolean CheckPhone(String tel) {
		// Matches 11 digits starting with 1, optionally after +86 or 86, e.g. "+8613800138000". A
		// null tel throws.
		return tel.matches("^((\\+86)|(86))?(1)\\d{10}$");
	}
}
