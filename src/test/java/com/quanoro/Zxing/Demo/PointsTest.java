/*
 * Covers the shake draw, prizes, points-for-trial activities and followed goods. Each test gets
 * its own BackendServer built with an Odds random, so a draw's outcome is chosen by setting
 * odds.next before the shake. restartWith swaps in a server built from edited data and keeps the
 * same Odds. Screens are reached as a user would reach them: each is built from the intent the
 * previous screen started, using helpers shared with ProductTest.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.ProductTest.TEA;
import static com.quanoro.Zxing.Demo.ProductTest.WATER;
import static com.quanoro.Zxing.Demo.ProductTest.app;
import static com.quanoro.Zxing.Demo.ProductTest.commentScreen;
import static com.quanoro.Zxing.Demo.ProductTest.loggedInAsAlice;
import static com.quanoro.Zxing.Demo.ProductTest.next;
import static com.quanoro.Zxing.Demo.ProductTest.productPage;
import static com.quanoro.Zxing.Demo.ProductTest.rate;
import static com.quanoro.Zxing.Demo.ProductTest.scorePage;
import static com.quanoro.Zxing.Demo.ProductTest.scrolledToEnd;
import static com.quanoro.Zxing.Demo.ProductTest.start;
import static com.quanoro.Zxing.Demo.ProductTest.toast;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.screen;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.text;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quanoro.Zxing.Demo.display.MyWinningRecordActivity;
import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** Draws, prizes, points-for-trial and followed goods, with the backend's odds fixed. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
	/** Every roll of the backend (draws, red packets) comes out as {@code next}. */
	static class Odds extends Random {
		/**
		 * 0.99 is the default, under which the shake loses, while 0.1 wins. volatile makes a value
		 * set on the test thread visible on whatever thread the server rolls on.
		 */
		volatile double next = 0.99;

		@Override
		public double nextDouble() {
			// Only nextDouble is overridden, so other Random methods keep their usual behaviour.
			return next;
		}
	}

	private final Odds odds = new Odds();
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test keeps votes, applications and follows from carrying over between
		// tests.
		server = BackendServer.start(new File("stubs/backend/data.json"), odds);
		// Every sound the screens play lasts half a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the backend afresh from data.json as the edit changes it. */
	private void restartWith(Consumer<JsonObject> edit) throws IOException {
		// The old server stops before the new one starts from the edited data. odds is passed
		// again, so a roll already set still holds.
		server.stop();
		server = BackendServer.start(AppTest.editedData(edit), odds);
	}

	/** The shake screen as a logged-in review of the water opens it, its accelerometer present. */
	private LoversChoise shakeScreen() {
		loggedInAsAlice();
		CommentActivity c = commentScreen(WATER);
		rate(c, 80, 80, 80, "不错");
		// A logged-in review leads the review screen to start the shake screen, so the test waits
		// for that intent.
		waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
		Intent intent = shadowOf(c).getNextStartedActivity();
		// Only create runs here, so the accelerometer exists before start and resume. shake
		// asserts that the screen has registered a listener on it by then.
		ActivityController<LoversChoise> shake = Robolectric.buildActivity(LoversChoise.class, intent).create();
		SensorManager sensors = (SensorManager) shake.get().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return shake.start().resume().visible().get();
	}

	/** Shakes the phone, then lets the sound play out until the draw's result screen is asked for. */
	private static Intent shake(LoversChoise screen) {
		SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		assertTrue(shadowOf(sensors).hasListener(screen, accelerometer));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 18f, 3f, 9.8f }).setTimestamp(1).build());
		waitFor(() -> {
			// Each poll advances the main looper by 100 ms, letting the sound finish and the
			// screen start the result screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(screen).peekNextStartedActivity() != null;
		});
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void shakeWinsAPrizeThatTheBalanceAndMyPrizesShow() {
		LoversChoise shake = shakeScreen();
		// 0.1 makes this draw a win. It is set back to 0.99 right after, so later rolls lose.
		odds.next = 0.1;
		Intent result = shake(shake);
		odds.next = 0.99;
		AtomicReference<ShadowMediaPlayer> sound = new AtomicReference<ShadowMediaPlayer>();
		// The listener is set before the win screen starts, so that screen's player is the one
		// captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound.set(shadow));
		WinnersActivity win = start(WinnersActivity.class, result);
		// The prize amount reaches the result screen as the "msg" extra.
		assertEquals("5", result.getStringExtra("msg"));
		assertEquals("恭喜您抽中由示例集团提供的话费5元", text(win, R.id.jp_mess));
		waitFor(() -> { // the fanfare plays out and its player is released
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return sound.get() != null && sound.get().getState() == ShadowMediaPlayer.State.END;
		});

		win.findViewById(R.id.menu_back).performClick();
		CommentActivity review = next(win, CommentActivity.class);
		assertEquals(WATER, review.getIntent().getStringExtra("msg"));

		IndividualCenterActivity me = Robolectric.buildActivity(IndividualCenterActivity.class).setup().get();
		waitFor(() -> screen(me).contains("话费余额：30元")); // 25 + the prize taken by Mess 40
		me.findViewById(R.id.my_winning_record).performClick();
		MyWinningRecordActivity prizes = next(me, MyWinningRecordActivity.class);
		ListView rows = prizes.findViewById(R.id.diaplay_winning_att);
		waitFor(() -> rows.getAdapter() != null);
		// The prize list holds two rows.
		assertEquals(2, rows.getAdapter().getCount());
		String s = screen(prizes);
		assertTrue(s, s.contains("5元话费") && s.contains("2024-06-05 20:00:00"));
		// Scrolling to the end finds no more prizes.
		scrolledToEnd(rows);
		waitFor(() -> "已无更多数据".equals(toast()));
	}

	@Test
	public void shakeLosesThenTheReadingAndNoSecondDrawToday() {
		LoversChoise shake = shakeScreen();
		Intent result = shake(shake);
		NoWinnersActivity lose = start(NoWinnersActivity.class, result);
		assertTrue(screen(lose).contains("很遗憾，这次没有中奖"));
		// Back on the losing screen returns to the review screen for the same product.
		lose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		CommentActivity review = next(lose, CommentActivity.class);
		rate(review, 40, 40, 40, "再来一次");
		// A second review of the same product on the same day gets no draw.
		waitFor(() -> "今天该商品1次抽奖机会用完，请明天再来".equals(toast()));

		NoWinnersActivity again = start(NoWinnersActivity.class, result); // the same result, read on this time
		again.findViewById(R.id.get_guide).performClick();
		GuideActivity guide = next(again, GuideActivity.class);
		waitFor(() -> text(guide, R.id.biaoti).length() > 0);
		String s = screen(guide);
		// The guide shows one of two kinds of reading, and the assertion accepts either.
		assertTrue(s, s.contains("今日笑话") && s.contains("比您的耐心还长") || s.contains("生活小常识") && s.contains("69开头"));
	}

	@Test
	public void readingClosedBeforeItsLoadEndsTakesItsProgressDialogAlong() {
		// The executor drops every task, so the reading's load never finishes.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
		}); // the reading's request never ends
		ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Destroying the screen must dismiss the loading dialog.
		guide.pause().stop().destroy();
		assertFalse(loading.isShowing());
	}

	@Test
	public void pointsForTrialListDetailApplyAndMyApplications() {
		TabActivityGroup tabs = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
		tabs.findViewById(R.id.integral).performClick();
		// The tab group's integral button starts the activities list.
		IntegralActivity list = next(tabs, IntegralActivity.class);
		ListView rows = list.findViewById(R.id.list_integral);
		waitFor(() -> rows.getAdapter() != null);
		assertEquals(5, rows.getAdapter().getCount()); // head, three activities newest first, foot
		String s = screen(list);
		assertTrue(s, s.contains("示例保温杯 免费试用") && s.contains("50积分") && s.contains("12人申请"));
		scrolledToEnd(rows);
		waitFor(() -> "没有更多数据了".equals(toast()));

		// Row 1 is the first activity after the head.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		IntegralInfoActivity info = next(list, IntegralInfoActivity.class);
		assertEquals("50", text(info, R.id.info_integral));
		WebView page = info.findViewById(R.id.info_web_view);
		waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("50积分即可申请"));
		info.findViewById(R.id.apply).performClick();
		// Applying while logged out opens a dialog that says so.
		assertTrue(AppTest.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您还没有登录"));

		loggedInAsAlice();
		info.findViewById(R.id.apply).performClick();
		// The first application succeeds and a second one is refused.
		waitFor(() -> "申请成功，我们的工作人员将在活动时间结束后联系您".equals(toast()));
		info.findViewById(R.id.apply).performClick();
		waitFor(() -> "您已经申请过该活动".equals(toast()));

		IndividualCenterActivity me = Robolectric.buildActivity(IndividualCenterActivity.class).setup().get();
		me.findViewById(R.id.my_integral).performClick();
		MyIntegralList mine = next(me, MyIntegralList.class);
		ListView applied = mine.findViewById(R.id.my_interal_list);
		waitFor(() -> applied.getAdapter() != null);
		s = screen(mine);
		assertTrue(s, s.contains("示例保温杯 免费试用") && s.contains("审核中"));
		scrolledToEnd(applied);
		waitFor(() -> "没有更多记录了".equals(toast()));
		applied.performItemClick(applied.getChildAt(1), 1, 0); // the foot row opens nothing
		applied.performItemClick(applied.getChildAt(0), 0, 0);
		MyIntegralInfoActivity detail = next(mine, MyIntegralInfoActivity.class);
		WebView html = detail.findViewById(R.id.my_info_web_view);
		waitFor(() -> shadowOf(html).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("示例保温杯 免费试用"));
	}

	@Test
	public void pullingDownTakesInNewerActivitiesOnceAndTheHeadAndFootOpenNothing() throws IOException {
		IntegralActivity list = Robolectric.buildActivity(IntegralActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.list_integral);
		waitFor(() -> rows.getAdapter() != null);
		rows.performItemClick(rows.getChildAt(0), 0, 0); // the head
		rows.performItemClick(rows.getChildAt(4), 4, 0); // the foot
		// Tapping the head or the foot starts no screen.
		assertNull(shadowOf(list).getNextStartedActivity());

		restartWith(d -> { // a month on: each activity is newer than the first row shown
			for (JsonElement a : d.getAsJsonArray("activities")) {
				JsonObject o = a.getAsJsonObject();
				// 2592000 seconds is 30 × 86400, which moves each activity 30 days later.
				o.addProperty("datetimeUnix", o.get("datetimeUnix").getAsLong() + 2592000);
			}
		});
		// The list does not expose its scroll listener, so reflection reads the one the screen
		// registered.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(rows, "mOnScrollListener");
		l.onScroll(rows, 0, 3, 5); // at the top, the head and two rows shown
		l.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> "已是最新数据".equals(toast()));
		// 8 is the head, the three shifted activities taken in once, the three rows already shown
		// and the foot.
		assertEquals(8, rows.getAdapter().getCount());
	}

	@Test
	public void aPictureThatDoesNotDecodeEndsTheLoadingWithANotice() throws IOException {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device
		restartWith(d -> {
			// Three bytes are not an image, so decoding them fails.
			d.getAsJsonObject("files").addProperty("broken.png",
					Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 }));
			// The first activity's picture points at the undecodable file.
			d.getAsJsonArray("activities").get(0).getAsJsonObject().addProperty("img",
					"http://chat-server.example:8081/mdl/files/broken.png");
		});
		Robolectric.buildActivity(IntegralActivity.class).setup();
		// A picture that fails to decode ends the list's load with the network-failure toast and
		// closes its loading dialog.
		waitFor(() -> "网络连接失败".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		loggedInAsAlice();
		// Applying here gives the user an entry in their applications list. Loading that list then
		// fails on a picture with its own toast.
		Intent three = new Intent(app(), IntegralInfoActivity.class).putExtra("integral", 50).putExtra("activeprocId", "3");
		IntegralInfoActivity info = Robolectric.buildActivity(IntegralInfoActivity.class, three).setup().get();
		info.findViewById(R.id.apply).performClick();
		waitFor(() -> "申请成功，我们的工作人员将在活动时间结束后联系您".equals(toast()));
		Robolectric.buildActivity(MyIntegralList.class).setup();
		waitFor(() -> "网络连接失败,图片".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unfollowingByLongPressRemovesThatRowsProduct() {
		loggedInAsAlice();
		productPage(TEA, "0"); // the last product seen is not the followed one
		IndividualCenterActivity me = Robolectric.buildActivity(IndividualCenterActivity.class).setup().get();
		me.findViewById(R.id.my_att).performClick();
		MyAttActivity followed = next(me, MyAttActivity.class);
		ListView rows = followed.findViewById(R.id.diaplay_winning_att);
		waitFor(() -> rows.getAdapter() != null);
		String s = screen(followed);
		assertTrue(s, s.contains("示例牌矿泉水550ml") && s.contains("关注时间：2024-06-01 09:30:00"));

		// A long press opens a menu dialog whose first item removes the follow.
		rows.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除
		waitFor(() -> "取消关注成功".equals(toast()));
		// After unfollowing, the list adapter is empty.
		assertEquals(0, rows.getAdapter().getCount());

		me.findViewById(R.id.my_att).performClick();
		next(me, MyAttActivity.class);
		waitFor(() -> "你还没有关注商品".equals(toast()));
		GoodsScoreActivity score = scorePage(WATER);
		waitFor(() -> text(score, R.id.pay_number).equals("1")); // bob still follows it
	}
}
