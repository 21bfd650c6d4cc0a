// Stand-in for the Umeng social SDK: hands out the share service, with its config.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		final SocializeConfig config = new SocializeConfig();
		return new UMSocialService() {
			@Override
			public SocializeConfig getConfig() {
				return config;
			}
		};
	}
}
