// Stand-in for the Umeng social SDK: the share service, of which the app uses only its config.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;

public interface UMSocialService {

	SocializeConfig getConfig();
}
