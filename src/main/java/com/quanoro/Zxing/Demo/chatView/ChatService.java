/*
 * On each start, reads the view type, file path and URL extras and broadcasts ACTION_IS_DOWNLOAD
 * with isdownload true, the type and the URL, whether or not the file exists; a missing file is
 * only logged. START_REDELIVER_INTENT makes the system restart the service with the same intent if
 * it is killed, so the broadcast can repeat. onBind returns null, so the service cannot be bound.
 */
package com.quanoro.Zxing.Demo.chatView;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quanoro.Zxing.Demo.chatUtil.Const;

import java.io.File;

public class ChatService extends Service {

	boolean isdownload;
	String filename;
	String urls;
	String viewType;
	File file;
	@Override
	public void onCreate() {}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
		
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		viewType=intent.getStringExtra("VIEWTYPE");
		filename=intent.getStringExtra("FILENAME");
		urls=intent.getStringExtra("URl");
		Log.i("intentservice", filename+","+urls);
		file=new File(filename);
		if (!file.exists()) {
			Log.i("file", "file==null");
		}
		Intent intent1=new Intent();
		intent1.setAction(Const.ACTION_IS_DOWNLOAD);
		intent1.putExtra("isdownload", true);
		intent1.putExtra("types", viewType);
		intent1.putExtra("urlb", urls);
		sendBroadcast(intent1);
		return Service.START_REDELIVER_INTENT;
	}
}
