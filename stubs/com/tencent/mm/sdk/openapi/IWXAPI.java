// Stand-in for the WeChat SDK: keeps the app id it was registered with and the last request sent
// (no WeChat, no network); sendReq always reports success.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class IWXAPI {
	private String appId;
	private SendMessageToWX.Req lastReq;

	IWXAPI() {
	}

	public boolean registerApp(String appId) {
		this.appId = appId;
		return true;
	}

	public String getAppId() {
		return appId;
	}

	public boolean sendReq(SendMessageToWX.Req req) {
		lastReq = req;
		return true;
	}

	public SendMessageToWX.Req getLastReq() {
		return lastReq;
	}
}
