/*
 * Downloads a file over HTTP into a given local file and reports whether that worked.
 * downloadAudio stores the target in newFile and then runs the task body directly on the caller's
 * thread, so the call blocks until the transfer ends. doInBackground reads newFile, opens the
 * connection and hands the response stream to save. Every failure comes back as false rather than
 * an exception: no active network, a status other than 200, a bad URL or an I/O error.
 */
package com.quanoro.Zxing.Demo.chatUtil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * 下载文件工具类
 * 
 * */
public class DownloadFile {
	/**
	 * Target file set by downloadAudio before doInBackground runs; the task has no other way to
	 * learn it.
	 */
	private File newFile;
	private InputStream mInputStream;
	private boolean isdownload = true;
	
	public boolean downloadAudio(String url, File file) {
		Log.i("uri", url);
		newFile = file;
		// Calling doInBackground directly skips AsyncTask scheduling, so onPostExecute is not
		// called on this path and isdownload takes this return value instead.
		isdownload = new downloadAudioAsync().doInBackground(url);// 下载完成后才返回，调用者在后台线程
		return isdownload;
	}

	class downloadAudioAsync extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			Log.i("mInputStream", "获取流");
			if(result){
				Log.i("result", "result=true" );
			}else{
				Log.i("result", "result=false" );
			}
			isdownload = result;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// 判断是否有网络
			Boolean result = null;
			ConnectivityManager cm = (ConnectivityManager) TApplication
					.getInstance().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is connected.
			if (info == null) {// 没有网络
				result = false;
			} else {//有网络
				Log.i("params[0]", params[0]);
				try {
					URL url = new URL(params[0]);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					Log.i("conn.getResponseCode()",conn.getResponseCode()+"");
					// Only status 200 counts as success; any other code gives false without
					// reading the body.
					if (conn.getResponseCode() == 200) {// 建立连接成功
						InputStream is = conn.getInputStream();
						result =  save(is, newFile);// 保存文件到本地
					} else {
						result = false;
						Log.i("URL else", "return false" );
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					result = false;
					Log.i("MalformedURLException", "return false" );
				} catch (IOException e) {
					e.printStackTrace();
					result =  false;
					Log.i("URL MalformedURLException", "return false" );
				}
			}
			return result;
		}
	}
	
	/*
	 * 保存文件
	 */
	public boolean save(InputStream _is, File saveFile) {	
		boolean result = false;
		Log.i("NetworkInfo", "有网络" );
		try {
			if (_is != null && saveFile != null) {
				// Creates missing parent directories; the FileOutputStream below creates the file
				// itself when absent, so createNewFile is only reached when the parent already
				// existed.
				if (!saveFile.getParentFile().exists()) {
					saveFile.getParentFile().mkdirs();
				} else {
					if (!saveFile.exists()) {
						saveFile.createNewFile();
					}
				}
				FileOutputStream fos = new FileOutputStream(saveFile);
				BufferedInputStream bis = new BufferedInputStream(_is);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				byte[] tmp = new byte[1024];
				int len = 0;
				// Copies up to 1024 bytes per read until read returns -1 at end of stream,
				// flushing after each chunk.
				while ((len = bis.read(tmp)) != -1) {
					bos.write(tmp, 0, len);
					bos.flush();
				}
				fos.close();
				_is.close();
				bos.close();
				bis.close();
				// result becomes true only after every stream has closed without an exception.
				result = true;
				Log.i("Stream", "return true" );
			}else{
				Log.i("Stream else", "return false" );
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
			Log.i("FileNotFoundException", "return false" );
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
			Log.i("Stream IOException", "return false" );
		} 
		return result;
	}
	
}
