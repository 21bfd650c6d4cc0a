/*
 * Sends usage reports to a server on port 8003. Each call runs its own AsyncTask with its own
 * Connect and Gson. upAcc reports a login under code "8703", and upData reports entry into a
 * module under code "380" with an installation id. getApplicationMetaData reads a channel value
 * from the application's meta-data.
 */
package com.quanoro.Zxing.Demo.function;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;

/**
 * 用户活跃度统计
 */
public class Statisticaluseractive {

	/**
	 * 上传登陆账号
	 * 
	 * @param account
	 *            账号
	 * @param pwd
	 *            密码
	 * @param ip
	 *            ip
	 * @param token
	 *            令牌
	 */
	public void upAcc(final String account, final String pwd, final String ip,
			final String token) {
		new AsyncTask<Void, Void, String>() {
			/*连接服务器*/
			Connect connect = new Connect();

			Gson gson = new Gson();

			/*传出数据对象*/
			private Chuanshu chuanshu2;

			private String serverResponse = "";

			@Override
			protected String doInBackground(Void... params) {
				chuanshu2 = new Chuanshu();

				// Fields are comma-joined. For account "a", pwd "p" and token "t" the data is
				// "a,p,t,Android".
				chuanshu2.setData(account + "," + pwd + "," + token + ","+ "Android");
				chuanshu2.setMess("8703");

				String data = gson.toJson(chuanshu2);
				// The reply is returned, but this task has no onPostExecute, so nothing uses it.
				serverResponse = connect.sendRequest(data, ip,"8003");

				return serverResponse;
			}
		}.execute();
	}

	/**
	 上传进入模块
	 * 
	 * @param activityFlag
	 *            模块标识
	 * @param ip
	 *            ip
	 */
	public void upData(final String activityFlag, final String ip){
		new AsyncTask<Void, Void, String>() {
			/*连接服务器*/
			Connect connect = new Connect();

			Gson gson = new Gson();

			/*传出数据对象*/
			private Chuanshu chuanshu2;

			private String serverResponse = "";

			@Override
			protected String doInBackground(Void... params) {
				// Looked up on the worker thread from the application instance each time upData
				// runs.
				String Id = Installation.id(TApplication.getInstance());

				chuanshu2 = new Chuanshu();
				chuanshu2.setData(Id + "," + activityFlag+ "," + "Android");
				chuanshu2.setMess("380");

				String data = gson.toJson(chuanshu2);
				serverResponse = connect.sendRequest(data, ip,"8003");

				return serverResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				// Only calls super, so the server reply is discarded.
				super.onPostExecute(result);
			}
		}.execute();
	}


	private String getApplicationMetaData() {
		String msg = "";
		try {
			ApplicationInfo appInfo = TApplication.getInstance().getPackageManager().getApplicationInfo(TApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle or any other exception is caught below and yields an
			// empty string.
			msg = appInfo.metaData.getString("UMENG_CHANNEL");
			System.out.println("tel:" + msg);
		} catch (Exception e) {
			e.printStackTrace();
			msg = "";
		}
		return msg;
	}
}
