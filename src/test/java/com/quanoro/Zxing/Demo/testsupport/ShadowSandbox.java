package com.quanoro.Zxing.Demo.testsupport;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host shim: LocalActivityManager.startActivity asks the SDK-sandbox authority about each intent,
 * a package-manager call Robolectric's SDK 35 does not answer. No intent of this app is a sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandbox {
	/**
	 * Returning false sends every intent down the ordinary activity start, so no package-manager
	 * query is made for any test.
	 */
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
