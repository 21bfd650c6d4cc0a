/*
 * Tests the start page and red packet points against a backend that each test starts itself,
 * because it needs a Random whose draws are fixed. The first test checks the categories the start
 * page saves to shared preferences, and checks that a second start sends no install report. The
 * other two check the red packet dialog, logged out on the tab host and logged in on the personal
 * centre. They also check the points total stored under myIntegral.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.screenText;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/** The start page's category download and install report; red packet points on opening a screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRedPacketTest {
	/**
	 * Set by startBackend, and set to null by a test that stops it early, so stopBackend does not
	 * stop it twice.
	 */
	private BackendServer server;
	private Application app;

	@Before
	public void startBackend() throws Exception {
		// Every red packet is won, worth min + 4 = 5 points.
		Random fixedRandom = new Random() {
			@Override
			public double nextDouble() {
				return 0;
			}

			@Override
			public int nextInt(int bound) {
				return 4;
			}
		};
		// Uses the shared data file, the same one AppTest.backend reads, but with the fixed
		// Random.
		server = BackendServer.start(new File("stubs/backend/data.json"), fixedRandom);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopBackend() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void startSavesTheCategoriesAndReportsTheInstallOnce() throws Exception {
		SharedPreferences status = app.getSharedPreferences("statuslist", 0);
		SharedPreferences groups = app.getSharedPreferences("groupkeylist", 0);
		SharedPreferences phone = app.getSharedPreferences("phone", 0);
		ActivityController<StartPagerActivity> first = Robolectric.buildActivity(StartPagerActivity.class).setup();
		// All three must hold: the splash is finishing, at least one group key is stored, and
		// downSuccess is stored as false (an absent key reads as true here).
		waitFor(() -> first.get().isFinishing() && groups.getInt("Groupkey_size", 0) > 0
				&& !phone.getBoolean("downSuccess", true));
		// join reads Status_size and then Status_0 to Status_n-1, so this lists every category in
		// stored order, subcategories included.
		assertEquals("食品饮料,饮料,零食,数码家电,手机,电脑,日用百货,洗护,厨具", join(status, "Status_"));
		// Only the three top-level categories are kept as group keys.
		assertEquals("食品饮料,数码家电,日用百货", join(groups, "Groupkey_"));

		// The next start sends no install report: nothing connects to the TCP port 8003.
		server.stop();
		// Nulled so stopBackend skips the server already stopped here.
		server = null;
		try (ServerSocket port8003 = new ServerSocket()) {
			// setReuseAddress lets this socket bind port 8003 while the stopped server's
			// connections are still closing.
			port8003.setReuseAddress(true); // the stopped backend's closed connections may linger
			port8003.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8003));
			ActivityController<StartPagerActivity> next = Robolectric.buildActivity(StartPagerActivity.class).setup();
			waitFor(() -> next.get().isFinishing());
			// The timeout starts after the second splash has finished, so the report has one more
			// second in which to arrive.
			port8003.setSoTimeout(1000);
			// accept returning means something connected, which counts as a repeated report; a
			// timeout jumps to the empty catch and passes.
			port8003.accept().close();
			fail("the install report was sent again");
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void loggedOutRedPacketShowsItsPointsAndOffersLogin() {
		// A device token is stored but no login, so the packet is offered to a logged-out user.
		app.getSharedPreferences("token", 0).edit().putString("device_token", "packet-token").commit();
		TabActivityGroup tabs = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
		AlertDialog dlg = packetDialog(R.id.btn_ok_log);
		assertTrue(screenText(dlg.getWindow().getDecorView()),
				screenText(dlg.getWindow().getDecorView()).contains("恭喜您获得红包积分\n5\n登录后即可领取"));
		// Logged out, the 5 points are still stored locally, starting from 0.
		assertEquals(5, app.getSharedPreferences("myIntegral", 0).getInt("Integral", 0));

		// Drains every activity started so far, so the next one read is the one started by the
		// login button.
		while (shadowOf(tabs).getNextStartedActivity() != null) {
		}
		dlg.getWindow().findViewById(R.id.btn_ok_log).performClick();
		Intent login = shadowOf(tabs).getNextStartedActivity();
		assertEquals(TabActivityGroup.class.getName(), login.getComponent().getClassName());
		// Login is the tab host itself, reopened with isChoose set to chooseLogin.
		assertEquals("chooseLogin", login.getStringExtra("isChoose"));
		assertFalse(dlg.isShowing());
	}

	@Test
	public void loggedInRedPacketAddsToThePoints() {
		ProductTest.loggedInAsAlice();
		// Logged in, the 我的 tab opens the personal centre, which checks for a red packet.
		Robolectric.buildActivity(IndividualCenterActivity.class).setup();
		AlertDialog dlg = packetDialog(R.id.btn_ok_has_paper);
		assertTrue(screenText(dlg.getWindow().getDecorView()),
				screenText(dlg.getWindow().getDecorView()).contains("恭喜您获得积分红包\n5\n积分"));
		// 105 is the logged-in account's stored points plus the packet's 5.
		assertEquals(105, app.getSharedPreferences("myIntegral", 0).getInt("Integral", 0));
		dlg.getWindow().findViewById(R.id.btn_ok_has_paper).performClick();
		assertFalse(dlg.isShowing());
	}

	/** The showing dialog whose window holds this button. */
	private static AlertDialog packetDialog(int button) {
		// The dialog can exist before it is shown or before its layout holds the button, so all
		// three conditions are polled together.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(button) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Lists are stored as a count plus indexed keys. For key Groupkey_, the count is read from
	 * Groupkey_size and the items from Groupkey_0, Groupkey_1 and so on. A missing item is
	 * appended as "null".
	 */
	private static String join(SharedPreferences prefs, String key) {
		StringBuilder sb = new StringBuilder();
		int n = prefs.getInt(key.replace("_", "") + "_size", 0);
		for (int i = 0; i < n; i++) {
			sb.append(i > 0 ? "," : "").append(prefs.getString(key + i, null));
		}
		return sb.toString();
	}
}
