/*
 * Drives screens that nothing in the app starts, plus the push receivers, through Robolectric
 * while the backend rule runs. Each test either writes a logged-in user straight into preferences
 * or logs in through the screens, builds the screen, and waits with waitFor for background replies
 * before checking the rows, toasts and intents it produced. The three category screens share one
 * join sequence, checked by assertJoins: preferences and BaseActivity's statics are written, the
 * chat service is started, and a simulated join reply opens the group chat. The receiver tests
 * look up the manifest-registered instance and read its private fields by reflection.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.screenText;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatView.GroupeChatActivity;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.display.ActiveFunction;
import com.quanoro.Zxing.Demo.display.ClassificationJoinRoomActivity;
import com.quanoro.Zxing.Demo.function.MyMessageReceiver;
import com.quanoro.Zxing.Demo.myReservers.MyReceiver;
import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Screens nothing in the app starts (run by intent with the extras they read), the remote log-off
 * push and the Xiaomi/Huawei push receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class RemainingJobsTest {
	/**
	 * JUnit runs this ExternalResource's before and after steps around every test method, so each
	 * test gets its own backend run.
	 */
	@Rule
	public ExternalResource backend = AppTest.backend();

	/**
	 * Robolectric sets up a new application for each test, so preferences written by logIn do not
	 * leak from one test into the next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Puts the user straight into the "userInfo" preferences that the screens read as the
	 * logged-in user; commit writes at once, so a screen built on the next line already sees them.
	 */
	private void logIn(String id, String account) {
		app.getSharedPreferences("userInfo", 0).edit().putString("id", id).putString("account", account).commit();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.diaplay_winning_att);
	}

	/**
	 * The screen has asked to join the room: stored it as product/yesHelp and productName, started
	 * the XMPP service's register step for the user, and on the service's join reply opens the
	 * group chat of that room.
	 */
	private void assertJoins(Activity a, String account, String room) {
		// The room name must land under both keys and in the static BaseActivity.roomName; a
		// screen that sets only one of them fails here.
		SharedPreferences product = a.getSharedPreferences("product", 0);
		assertEquals(room, product.getString("yesHelp", null));
		assertEquals(room, product.getString("productName", null));
		assertEquals(room, BaseActivity.roomName);
		// Only the next started service is read, so this expects the join to be the first service
		// start that has not been consumed yet.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NetService.class.getName(), service.getComponent().getClassName());
		// The default of 0 makes a missing EXTRA_WHAT fail instead of matching by accident.
		assertEquals(10, service.getIntExtra(Const.EXTRA_WHAT, 0));
		assertEquals(account, service.getStringExtra("NAME"));
		// Stands in for the service's reply, so no real room join is needed; idling the main
		// looper delivers the broadcast to the screen's receiver before the started activity is
		// checked.
		app.sendBroadcast(new Intent(Const.ACTION_JOIN).putExtra(Const.KEY_IS_SUCCESS, true));
		shadowOf(Looper.getMainLooper()).idle();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(GroupeChatActivity.class.getName(), chat.getComponent().getClassName());
		// The target is the room's conference address, for example 零食 gives "零食@conference."
		// followed by Const.SERVERNAME.
		assertEquals(room + "@conference." + Const.SERVERNAME, chat.getStringExtra("to"));
		assertEquals(room, chat.getStringExtra("roomName"));
	}

	@Test
	public void categoriesStoredAtStartJoinTheTappedCircle() {
		// The splash runs first because it stores the category list under "statuslist"; the wait
		// ends only once it has finished and Status_size is above zero.
		StartPagerActivity splash = Robolectric.buildActivity(StartPagerActivity.class).setup().get();
		waitFor(() -> splash.isFinishing() && app.getSharedPreferences("statuslist", 0).getInt("Status_size", 0) > 0);
		// Drops the screen the splash started, so the next started activity read in assertJoins is
		// the group chat.
		shadowOf(app).clearNextStartedActivities();
		logIn("7", "alice");
		ClassificationActivity a = Robolectric.buildActivity(ClassificationActivity.class).setup().get();
		// Only the six entries appear in the text; the disabled row at index 0 is a header and
		// cannot be tapped.
		assertEquals("饮料\n零食\n手机\n电脑\n洗护\n厨具\n", screenText(a.mListView));
		assertFalse(a.mListView.getAdapter().isEnabled(0)); // the 食品饮料 header
		shadowOf(a.mListView).clickFirstItemContainingText("零食");
		// The connecting dialog is checked with no wait, so on this screen it must be showing as
		// soon as the click returns.
		assertTrue(screenText(BaseActivity.dlg.getWindow().getDecorView()).contains("正在连接讨论圈"));
		assertJoins(a, "alice", "零食");
	}

	@Test
	public void detailCategoryJoinsALeafAndOpensTheRoomsOfABranch() {
		logIn("7", "alice");
		Intent start = new Intent(app, DeatilClassificationActivity.class).putExtra("f_id", "2");
		DeatilClassificationActivity a = Robolectric.buildActivity(DeatilClassificationActivity.class, start).setup().get();
		// The children of f_id "2" arrive asynchronously, so the list is read only after both rows
		// are in.
		waitFor(() -> a.mListView.getCount() == 2);
		assertEquals("手机\n电脑\n", screenText(a.mListView));
		shadowOf(a.mListView).clickFirstItemContainingText("手机");
		// Unlike the category screen, this one shows the dialog later, so the test waits for the
		// static dialog to be set and showing.
		waitFor(() -> BaseActivity.dlg != null && BaseActivity.dlg.isShowing());
		assertJoins(a, "alice", "手机");

		// 电脑 has children of its own, so tapping it opens the room list instead of joining.
		shadowOf(a.mListView).clickFirstItemContainingText("电脑");
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent rooms = shadowOf(a).getNextStartedActivity();
		assertEquals(ClassificationJoinRoomActivity.class.getName(), rooms.getComponent().getClassName());
		// The branch passes its own id, "22", which the next test opens directly.
		assertEquals("22", rooms.getStringExtra("f_id"));
	}

	@Test
	public void roomListJoinsTheTappedChildNotTheDefaultRoom() {
		logIn("7", "alice");
		Intent start = new Intent(app, ClassificationJoinRoomActivity.class).putExtra("f_id", "22");
		ClassificationJoinRoomActivity a = Robolectric.buildActivity(ClassificationJoinRoomActivity.class, start).setup()
				.get();
		// Waits for the two child rooms of "22" to load before reading the rows.
		waitFor(() -> a.mListView.getCount() == 2);
		assertEquals("笔记本\n台式机\n", screenText(a.mListView));
		shadowOf(a.mListView).clickFirstItemContainingText("台式机");
		assertTrue(screenText(BaseActivity.dlg.getWindow().getDecorView()).contains("正在进入聊天室"));
		assertJoins(a, "alice", "台式机");
	}

	@Test
	public void categoryScreensTellALeafAndAnUnknownId() {
		// Toast counts add up within a test, so the first screen's message is awaited at count 1
		// and the second screen's at count 2.
		Robolectric.buildActivity(ClassificationJoinRoomActivity.class,
				new Intent(app, ClassificationJoinRoomActivity.class).putExtra("f_id", "21")).setup();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("无商品分类", ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(DeatilClassificationActivity.class,
				new Intent(app, DeatilClassificationActivity.class).putExtra("f_id", "99")).setup();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("请求错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void donationIsTakenOnceAndAskedToLogInFirst() {
		// With no user in the preferences, the first click only asks the user to log in;
		// confirming opens the main tab screen with isChoose set to "chooseLogin".
		ActiveFunction a = Robolectric.buildActivity(ActiveFunction.class).setup().get();
		View donate = a.findViewById(R.id.button_click);
		donate.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.findViewById(R.id.btn_ok).performClick();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(TabActivityGroup.class.getName(), login.getComponent().getClassName());
		assertEquals("chooseLogin", login.getStringExtra("isChoose"));

		logIn("7", "alice");
		donate.performClick();
		// The button is read as disabled while the donation request runs, so waiting for it to be
		// enabled again waits for the reply and its toast.
		waitFor(() -> donate.isEnabled());
		assertEquals("捐赠成功，捐赠金额为0.01元", ShadowToast.getTextOfLatestToast());
		// A second donation by the same user is refused by the server, which returns a different
		// message.
		donate.performClick();
		waitFor(() -> donate.isEnabled());
		assertEquals("当前用户已捐赠，捐赠金额为0.01元", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void winnersListShowsTheLatestWins() {
		WinningOrAttActivity a = Robolectric.buildActivity(WinningOrAttActivity.class).setup().get();
		ListView lv = list(a);
		// One win gives one row, which shows two lines: the text and the time.
		waitFor(() -> lv.getCount() == 1);
		assertEquals("alice用户抽中5元话费\n2024-06-05 20:00:00\n", screenText(lv));
	}

	@Test
	public void logoffPushLogsOutAndTurnsTheMainScreenToLogin() {
		// Logs in through the real login form inside the tab screen, so the tab's content activity
		// changes as it would for a user.
		TabActivityGroup tabs = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
		tabs.findViewById(R.id.radio_button2).performClick();
		LoginActivity login = (LoginActivity) tabs.getLocalActivityManager().getActivity("contentActivity2");
		((EditText) login.findViewById(R.id.cell_phone)).setText("alice");
		((EditText) login.findViewById(R.id.pwd)).setText("secret");
		login.findViewById(R.id.login).performClick();
		// The login tells the main screen twice: once logged in, once its points are merged.
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().filter(i -> "changeLoginRadio".equals(i.getAction())).count() == 2);
		// Idling runs the receivers of those two broadcasts, which swap tab 2's content to the
		// personal centre.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.getLocalActivityManager().getActivity("contentActivity2") instanceof IndividualCenterActivity);

		UMessage msg = new UMessage();
		msg.custom = "logoff";
		// Calls the push agent's arrival callback directly with custom "logoff", as a server push
		// would.
		PushAgent.getInstance(app).onMessageArrived(app, msg);
		waitFor(() -> tabs.getLocalActivityManager().getActivity("contentActivity2") instanceof LoginActivity);
		assertEquals("账号已在其他地方登录！", ShadowToast.getTextOfLatestToast());
		SharedPreferences user = app.getSharedPreferences("userInfo", 0);
		// The default "x" tells a missing key apart from the empty string that the log-off writes.
		assertEquals("", user.getString("account", "x"));
		assertEquals("", user.getString("id", "x"));
		assertTrue(((RadioButton) tabs.findViewById(R.id.radio_button2)).isChecked());

		// A log-off the server refuses (an account it does not know) keeps the profile.
		logIn("99", "carol");
		// The same push now runs for account "carol" with id "99".
		PushAgent.getInstance(app).onMessageArrived(app, msg);
		waitFor(() -> ShadowToast.shownToastCount() == 2); // the log-off request is on its way
		FutureTask<Void> queued = new FutureTask<Void>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task finishes only
		// after the log-off request queued before it; idling then delivers that request's result
		// on the main thread.
		AsyncTask.SERIAL_EXECUTOR.execute(queued); // runs once that request has its reply
		waitFor(queued::isDone);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("carol", user.getString("account", "x"));
	}

	@Test
	public void xiaomiPushReachesItsReceiver() throws Exception {
		MyMessageReceiver r = receiver(MyMessageReceiver.class);
		// Both broadcasts go to the manifest-registered receiver; the error action carries the
		// register command's arguments and a long result code of 0.
		app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("content", "特价提醒")
				.putExtra("topic", "deals"));
		app.sendBroadcast(new Intent("com.xiaomi.mipush.ERROR").putExtra("command", "register")
				.putExtra("commandArguments", new String[] { "reg-1" }).putExtra("resultCode", 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("特价提醒", field(r, "mMessage"));
		assertEquals("deals", field(r, "mTopic"));
		assertEquals("reg-1", field(r, "mRegId"));
	}

	@Test
	public void huaweiPushReachesItsReceiver() throws Exception {
		MyReceiver r = receiver(MyReceiver.class);
		app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "hw-1"));
		// The message arrives as UTF-8 bytes, which the receiver must decode to get the text back.
		app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("msg_data",
				"特价提醒".getBytes(StandardCharsets.UTF_8)));
		app.sendBroadcast(new Intent("com.huawei.intent.action.PUSH_STATE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hw-1", field(r, "token"));
		assertEquals("收到一条Push消息： 特价提醒", field(r, "content"));
		assertEquals("0", field(r, "id"));
	}

	/** The instance the manifest registered. */
	private <T extends BroadcastReceiver> T receiver(Class<T> type) {
		// Returns the first registered receiver of the type; if none is registered, the
		// AssertionError names the missing type.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (type.isInstance(w.getBroadcastReceiver())) {
				return type.cast(w.getBroadcastReceiver());
			}
		}
		throw new AssertionError(type + " is not registered");
	}

	/** The callbacks keep what they got only in the receiver's own fields. */
	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the receiver's own class, not inherited
		// ones; an unknown name throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
