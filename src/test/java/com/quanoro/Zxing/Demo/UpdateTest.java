/*
 * Checks that the tab host's version check offers an update only when the server reports a newer
 * version, and that accepting the offer saves the downloaded package. The first phase runs the
 * default data, polls for 1.5 seconds and expects no upgrade dialog. The second phase starts a
 * server from an edited copy with version 2.0 and a small package. It accepts the offer and
 * compares the saved file with that package byte for byte. dialog() searches the shown dialogs by
 * title, and dialogTitled() polls it until it finds one.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.editedData;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** The version check the 时惠 feed runs: a newer version on the server is offered and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/** The dialog shown with that title, or null. */
	private static AlertDialog dialog(String title) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// Titles are compared through String.valueOf, so a dialog with no title reads as
			// "null" rather than throwing.
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static AlertDialog dialogTitled(String title) {
		waitFor(() -> dialog(title) != null);
		return dialog(title);
	}

	@Test
	public void onlyANewerVersionIsOfferedAndItsDownloadIsKept() throws Exception {
		// Any bytes will do; the test only checks that they arrive unchanged.
		byte[] apk = "the 2.0 package".getBytes(StandardCharsets.UTF_8);

		// The installed version: nothing is offered.
		BackendServer server = BackendServer.start();
		try {
			Robolectric.buildActivity(TabActivityGroup.class).setup();
			// No event marks the absence of an offer, so the test keeps running the main looper
			// for 1.5 seconds and then checks.
			long end = System.currentTimeMillis() + 1500;
			waitFor(() -> System.currentTimeMillis() > end);
			assertNull(dialog("版本升级"));
		} finally {
			server.stop();
		}

		File newer = editedData(data -> {
			// The package is stored base64-encoded under files, at the key app.apk.
			data.getAsJsonObject("files").addProperty("app.apk", Base64.getEncoder().encodeToString(apk));
			// versionCode 2 is what makes the server's version newer; versionName only feeds the
			// message text.
			data.getAsJsonObject("appVersion").addProperty("versionCode", 2);
			data.getAsJsonObject("appVersion").addProperty("versionName", "2.0");
		});
		// null is passed where the other tests pass a Random.
		server = BackendServer.start(newer, null);
		try {
			Robolectric.buildActivity(TabActivityGroup.class).setup();
			AlertDialog offer = dialogTitled("版本升级");
			assertEquals("发现新版本 2.0，是否下载更新？",
					((TextView) offer.findViewById(android.R.id.message)).getText().toString());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AlertDialog progress = dialogTitled("正在更新");
			File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.apk");
			// The progress dialog closing marks the end of the download, after which the file is
			// complete.
			waitFor(() -> !progress.isShowing());
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		} finally {
			server.stop();
		}
	}
}
