/*
 * Exercises the personal centre screen with a profile written straight into the userInfo
 * preferences, against the test backend. It covers the level shown for the points, phone-balance
 * recharge, password change, daily sign-in, phone binding and logging off. open writes id, account
 * and points before building the screen, so the screen reads them when it is set up. dialog taps a
 * button, types into the AlertDialog it opens and returns the toast its positive button raises.
 * type, toastAfter, userInfo and broadcasts come from AccountTest.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.AccountTest.broadcasts;
import static com.quanoro.Zxing.Demo.AccountTest.toastAfter;
import static com.quanoro.Zxing.Demo.AccountTest.type;
import static com.quanoro.Zxing.Demo.AccountTest.userInfo;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.screenText;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.text;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The personal centre of a logged-in user (prefs userInfo as LoginActivity writes them). */
@RunWith(RobolectricTestRunner.class)
public class IndividualCenterTest {
	@Rule
	public ExternalResource backend = AppTest.backend();

	@Before
	public void noRedPacketToday() {
		// a red-packet win would change the points these tests read
		RuntimeEnvironment.getApplication().getSharedPreferences("iscontinue", 0).edit().putInt("continue", 0).commit();
	}

	private static ActivityController<IndividualCenterActivity> open(String id, String account, String integral) {
		// commit writes synchronously, so the values are in place before setup() lets the screen
		// read them.
		userInfo().edit().putString("id", id).putString("account", account).putString("integral", integral).commit();
		return Robolectric.buildActivity(IndividualCenterActivity.class).setup();
	}

	/** Taps the button, fills the dialog it opens and confirms; returns the toast. */
	private static String dialog(IndividualCenterActivity c, int button, int[] fields, String... values) {
		c.findViewById(button).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// fields and values pair by index, so values must be at least as long as fields.
		for (int i = 0; i < fields.length; i++) {
			type(d.findViewById(fields[i]), values[i]);
		}
		// getLatestAlertDialog returns the newest dialog, so each call works on the one its own
		// tap opened.
		return toastAfter(d.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void levelFollowsThePointsUpTo5000Included() {
		ActivityController<IndividualCenterActivity> c = open("7", "alice", "100");
		assertEquals("用户名：alice", text(c.get(), R.id.useraccount));
		assertEquals("100", text(c.get(), R.id.myIntegral));
		// 100 points shows as LV2.
		assertEquals("等级：LV2", text(c.get(), R.id.dj));

		userInfo().edit().putString("integral", "5000").commit();
		// The same screen is paused and resumed after the points change, so the level is read
		// again on resume. 5000 gives LV7.
		c.pause().resume();
		assertEquals("等级：LV7", text(c.get(), R.id.dj));
	}

	@Test
	public void loggedOutItShowsNoPointsRefusesARechargeAndLogOffLeavesNoDialog() {
		// Empty id and account show 0 points and LV1.
		IndividualCenterActivity c = open("", "", "").get(); // no balance either: the backend answers 232
		assertEquals("0", text(c, R.id.myIntegral));
		assertEquals("等级：LV1", text(c, R.id.dj));
		int[] fields = { R.id.telephone, R.id.moneyamount1 };
		assertEquals("话费余额不足，请继续累积话费", dialog(c, R.id.add_money, fields, "13800138000", "20"));
		c.findViewById(R.id.exit).performClick();
		// Logging off while logged out must leave the newest dialog not showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rechargeSpendsTheBalanceWithinItsLimits() {
		IndividualCenterActivity c = open("7", "alice", "100").get();
		// The balance comes from the backend after the screen opens, so the test waits for 25.
		waitFor(() -> text(c, R.id.winn_money).equals("话费余额：25元"));
		int[] fields = { R.id.telephone, R.id.moneyamount1 };
		// The checks run in this order: a ten-digit number is refused, 19 is under the minimum of
		// 20, and 30 is over the 25 balance. Then 20 succeeds, leaving 25 − 20 = 5.
		assertEquals("输入的手机号码不正确", dialog(c, R.id.add_money, fields, "1380013800", "20"));
		assertEquals("低于最低充值金额20元", dialog(c, R.id.add_money, fields, "13800138000", "19"));
		assertEquals("话费余额不足，请继续累积话费", dialog(c, R.id.add_money, fields, "13800138000", "30"));
		assertEquals("充值成功：已为13800138000充值20元，话费余额5元",
				dialog(c, R.id.add_money, fields, "13800138000", "20"));
		waitFor(() -> text(c, R.id.winn_money).equals("话费余额：5元"));
	}

	@Test
	public void resetPasswordLogsOutAndTheOldPasswordNoLongerWorks() {
		IndividualCenterActivity c = open("7", "alice", "100").get();
		int[] fields = { R.id.moneyamount, R.id.password_again };
		assertEquals("两次密码输入不一致", dialog(c, R.id.change_password, fields, "newpw", "other"));
		assertEquals("修改成功", dialog(c, R.id.change_password, fields, "newpw", "newpw"));
		// The default "x" tells a removed key apart from the empty string that the reset stores.
		assertEquals("", userInfo().getString("account", "x"));
		// Exactly one broadcast with this action is sent.
		assertEquals(1, broadcasts("changeExitRadio"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login.findViewById(R.id.cell_phone), "alice");
		type(login.findViewById(R.id.pwd), "secret");
		// After the change, the old password no longer logs in.
		assertEquals("账号或密码错误", toastAfter(login.findViewById(R.id.login)));
	}

	@Test
	public void signInAddsPointsOnceADay() {
		IndividualCenterActivity c = open("8", "bob", "10").get();
		// Sign-in adds 5, taking 10 to 15. A second sign-in the same day is refused, and the
		// points stay at 15.
		assertEquals("签到成功，积分+5", toastAfter(c.findViewById(R.id.my_sign)));
		assertEquals("15", text(c, R.id.myIntegral));
		assertEquals("今天已经签到过了", toastAfter(c.findViewById(R.id.my_sign)));
		assertEquals("15", text(c, R.id.myIntegral));
	}

	@Test
	public void bindPhoneTakesAFreeNumberOnlyOnce() {
		IndividualCenterActivity c = open("7", "alice", "100").get();
		int[] fields = { R.id.telephoneNumber };
		// A number bound to another account is refused. A free one binds, and binding it again is
		// refused.
		assertEquals("该手机号已经被绑定", dialog(c, R.id.my_bund_pwd, fields, "13800138000"));
		assertEquals("恭喜您，绑定成功", dialog(c, R.id.my_bund_pwd, fields, "13911112222"));
		assertEquals("该手机号已经被绑定", dialog(c, R.id.my_bund_pwd, fields, "13911112222"));
	}

	@Test
	public void logOutPutsTheLoginScreenInTheTab() {
		// The profile must be stored before the group is built, so the centre tab shows this user.
		userInfo().edit().putString("id", "7").putString("account", "alice").putString("integral", "100").commit();
		TabActivityGroup tabs = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
		tabs.findViewById(R.id.radio_button2).performClick();
		IndividualCenterActivity c = (IndividualCenterActivity) tabs.getLocalActivityManager()
				.getActivity("contentActivity2");
		String screen = screenText(tabs.getWindow().getDecorView());
		assertTrue(screen, screen.contains("用户名：alice"));

		c.findViewById(R.id.exit).performClick();
		assertEquals("", userInfo().getString("account", "x"));
		// Logging off replaces the activity in the centre tab's slot with the login screen.
		waitFor(() -> tabs.getLocalActivityManager().getActivity("contentActivity2") instanceof LoginActivity);
	}
}
