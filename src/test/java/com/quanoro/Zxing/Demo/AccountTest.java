/*
 * Robolectric tests that drive the account screens against the backend set up by
 * AppTest.backend(), waiting on toasts, dialogs and broadcasts because each result arrives
 * asynchronously. The tests tap real views, then check the userInfo preferences the screens write
 * and how many changeLoginRadio broadcasts they send. The last test skips the screens and talks to
 * the backend directly through fetch and Statisticaluseractive.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.fetch;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.screenText;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.function.Statisticaluseractive;
import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The login screen (login, one-key register, lost password) and the register screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * As a JUnit rule, its before and after steps run around each test.
	 */
	@Rule
	public ExternalResource backend = AppTest.backend();

	/** Taps the view and returns the text of the toast that follows. */
	static String toastAfter(View view) {
		// The count is taken before the tap, so a toast left from an earlier step is not mistaken
		// for this one.
		int before = ShadowToast.shownToastCount();
		view.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The view must be an EditText, or the cast throws.
	 */
	static void type(View field, String text) {
		((EditText) field).setText(text);
	}

	static long broadcasts(String action) {
		// Counts every broadcast with this action sent so far in the test, not only the latest.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).count();
	}

	static SharedPreferences userInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
	}

	@Test
	public void loginRefusesAWrongPasswordThenOpensThePersonalCentre() {
		// The chooseLogin extra makes the tab group show the login screen, which the next lines
		// find in the contentActivity2 slot.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), TabActivityGroup.class).putExtra("isChoose",
				"chooseLogin");
		TabActivityGroup tabs = Robolectric.buildActivity(TabActivityGroup.class, start).setup().get();
		LoginActivity login = (LoginActivity) tabs.getLocalActivityManager().getActivity("contentActivity2");
		type(login.findViewById(R.id.cell_phone), "alice");
		type(login.findViewById(R.id.pwd), "wrong");
		// A wrong password gives this toast and saves no account: the default empty string comes
		// back.
		assertEquals("账号或密码错误", toastAfter(login.findViewById(R.id.login)));
		assertEquals("", userInfo().getString("account", ""));

		type(login.findViewById(R.id.pwd), "secret");
		login.findViewById(R.id.login).performClick();
		// once after Mess 8703, once more after HTTP MergerIntegration
		waitFor(() -> broadcasts("changeLoginRadio") == 2);
		// These values come from the backend's record for the account.
		assertEquals("7", userInfo().getString("id", ""));
		assertEquals("alice", userInfo().getString("account", ""));
		assertEquals("100", userInfo().getString("integral", ""));
		// After login the same slot holds the personal centre instead of the login screen.
		assertTrue(tabs.getLocalActivityManager().getActivity("contentActivity2") instanceof IndividualCenterActivity);
		// The balance arrives in a later reply, hence the wait before reading the screen.
		waitFor(() -> screenText(tabs.getWindow().getDecorView()).contains("话费余额：25元"));
		String screen = screenText(tabs.getWindow().getDecorView());
		// The screen text is the failure message, so a mismatch shows what was displayed.
		assertTrue(screen, screen.contains("用户名：alice") && screen.contains("等级：LV2"));
	}

	@Test
	public void oneKeyRegisterShowsTheNewAccountAndLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.easy_register).performClick();
		// The first dialog only asks for confirmation; the one waited for next shows the new
		// credentials.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		String account = ((TextView) shown.findViewById(R.id.dlg_account)).getText().toString();
		String password = ((TextView) shown.findViewById(R.id.dlg_pwd)).getText().toString();
		assertTrue(account + "/" + password, account.length() > 0 && password.length() > 0);

		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two broadcasts, as in the login test, mean both login steps finished.
		waitFor(() -> broadcasts("changeLoginRadio") == 2);
		assertEquals(account, userInfo().getString("account", ""));
		// A freshly made account starts with no points.
		assertEquals("0", userInfo().getString("integral", ""));
	}

	@Test
	public void lostPasswordGoesToBobsPhoneOnceAMinuteAndNotToAnUnknownPhone() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View lost = login.findViewById(R.id.lost_password);
		lost.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// A number the backend knows, so the password is sent.
		type(ask.findViewById(R.id.telephoneNumber), "13800138000");
		assertTrue(toastAfter(ask.getButton(DialogInterface.BUTTON_POSITIVE)).startsWith("密码已发送至当前手机"));
		// A second request within the minute is refused with a toast and opens no dialog.
		assertEquals("请在一分钟后，再次找回密码", toastAfter(lost));

		// Advances the main looper's clock past the minute so the block expires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		lost.performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog shows the request was allowed again.
		assertNotSame(ask, again);
		type(again.findViewById(R.id.telephoneNumber), "13700000000");
		// A number with no account is refused.
		assertEquals("没有当前用户", toastAfter(again.getButton(DialogInterface.BUTTON_POSITIVE)));
	}

	@Test
	public void registerLogsTheNewAccountInAndRefusesATakenOne() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register.findViewById(R.id.register_mobile_phone), "alice");
		type(register.findViewById(R.id.register_password), "pw1234");
		type(register.findViewById(R.id.register_repassword), "pw1234");
		// The account already exists, so registering it again is refused.
		assertEquals("该账号已经注册", toastAfter(register.findViewById(R.id.register)));

		type(register.findViewById(R.id.register_mobile_phone), "carol");
		assertEquals("注册成功，一元话费已充到你的账户", toastAfter(register.findViewById(R.id.register)));
		assertEquals("carol", userInfo().getString("account", ""));
		assertEquals("0", userInfo().getString("integral", ""));
		// Exactly one broadcast after registering, where a full login sends two.
		assertEquals(1, broadcasts("changeLoginRadio"));
	}

	@Test
	public void registerReportsAServerLostBeforeTheLoginThatFollows() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register.findViewById(R.id.register_mobile_phone), "carol");
		type(register.findViewById(R.id.register_password), "pw1234");
		type(register.findViewById(R.id.register_repassword), "pw1234");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each request is answered at once, in order
		register.findViewById(R.id.register).performClick(); // registered; the reply waits on the main looper
		ReflectionHelpers.setField(register, "serverIp", "gone.invalid"); // the server is gone before the login
		shadowOf(Looper.getMainLooper()).idle();
		// The login that follows the registration fails against the unreachable host and reports
		// it.
		assertEquals("服务器连接失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upAccLogsInWithTheDeviceTokenSoThePointsItWonMerge() {
		String points = "http://chat-server.example:8732/GetZdmData/";
		String won; // red packets drawn on this device while logged out
		// Draws again while a draw fails but the server still allows more; it stops on a success
		// or when no further draw is allowed.
		do {
			won = new String(fetch(points + "StochasticIntegral/device-1"), UTF_8);
		} while (won.contains("\"seccuss\":0") && won.contains("\"iscontinue\":1"));
		// The loop can also end without a win; then the test fails here, showing the reply.
		assertTrue(won, won.contains("\"seccuss\":1"));
		// Logs in with the same device token used for the draws, so the backend can merge what
		// that device won.
		new Statisticaluseractive().upAcc("alice", "secret", "chat-server.example", "device-1");
		// The merge happens asynchronously, so the test polls until the backend reports it added.
		waitFor(() -> new String(fetch(points + "MergerIntegration/alice"), UTF_8).contains("\"added\":1"));
	}
}
