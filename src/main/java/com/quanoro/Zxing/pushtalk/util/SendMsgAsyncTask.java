package com.quanoro.Zxing.pushtalk.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;

public class SendMsgAsyncTask {
	private String mMessage;// 发送信息
	private String mUserId;// 用户id
	Connect connect=new Connect();
	Chuanshu chuanshu = new Chuanshu();
	Gson mGson = new Gson();
    private MyAsyncTask mTask;     
    private Handler mHandler;
    
    
    /**
	 * 发送消息失败时,重新发送
	 */
	Runnable reSend=new Runnable() {
		
		@Override
		public void run() {
			Log.i("resend msg...", "resend msg...");
			send();
		}
	};
    
    
	public SendMsgAsyncTask(String msg,String UserId){
		this.mMessage=msg;
		this.mUserId=UserId;
		mHandler=new Handler();
	}
	
	public interface OnSendSuccessListener {
		void sendSuccess();
	}
	
	private OnSendSuccessListener mListener;

	public void setOnSendSuccessListener(OnSendSuccessListener l) {
		this.mListener = l;
	}
	
	public void send() {
		mTask = new MyAsyncTask();
		mTask.execute();
    }

	public void stop() {
		if (mTask != null) {
			mTask.cancel(true);
		}
	}
	class MyAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... message) {
			return connect.sendRequest(mMessage, "203.0.113.10", "8013");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			//返回包处理的时候，把\0去掉
			String msgs = result.replaceAll("\u0000", "");
			chuanshu = mGson.fromJson(msgs, Chuanshu.class);

			if (chuanshu == null) {
				Toast.makeText(TApplication.getInstance(), "服务器连接失败", Toast.LENGTH_SHORT).show();
			} else 
				if (chuanshu.getData().equals("Fail")) {
				mHandler.postDelayed(reSend, 100);
			} else if (chuanshu.getData().equals("Error")) {
				Toast.makeText(TApplication.getInstance(), "服务器连接失败", Toast.LENGTH_SHORT).show();
			} else {
				if (mListener != null) {
					mListener.sendSuccess();
				}
				
			}
		}

	}

}
