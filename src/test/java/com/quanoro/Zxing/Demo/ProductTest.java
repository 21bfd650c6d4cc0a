/*
 * Covers the product screens against the test backend: manual entry of a code or keyword, the
 * search result list, the product page opened by scan or search, the score page with averages and
 * paged reviews, the review screen that leads to the shake, and tip-offs. It also holds static
 * helpers that PointsTest imports. next and start build the screen an activity asked for from its
 * started intent. logIn goes through the login screen, while loggedInAsAlice writes the stored
 * profile directly. productPage, scorePage and commentScreen open those screens with the extras
 * their callers pass. WATER and TEA are the two product codes the tests load.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.screen;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.text;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.quanoro.Zxing.Demo.display.NoManufacturer;
import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;
import com.umeng.message.PushAgent;

import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The product pages: manual entry, search, the product page, scores, reviews and tip-offs. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
	static final String WATER = "6901234567892", TEA = "6901234567885";

	@Rule
	public ExternalResource backend = AppTest.backend();

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Starts, as the system would, the screen the activity asked for. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so each call uses up one started
		// screen.
		return start(cls, shadowOf(from).getNextStartedActivity());
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// The class is checked first, so a wrong screen fails on the assertion instead of being
		// built.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Logs in through the login screen and waits for the points it stores. */
	static void logIn(String account, String password, String points) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.cell_phone)).setText(account);
		((EditText) login.findViewById(R.id.pwd)).setText(password);
		login.findViewById(R.id.login).performClick();
		SharedPreferences user = app().getSharedPreferences("userInfo", 0);
		// Login stores the points and the account once the backend answers, so the test waits for
		// both. Passing the expected points lets a caller see a changed balance.
		waitFor(() -> points.equals(user.getString("integral", "")) && account.equals(user.getString("account", "")));
	}

	/** The stored profile LoginActivity writes for alice. */
	static void loggedInAsAlice() {
		// commit stores the profile synchronously, before the next screen reads it.
		app().getSharedPreferences("userInfo", 0).edit().putString("id", "7").putString("account", "alice")
				.putString("integral", "100").commit();
	}

	/** The product page as the scanner (ms "1") or the search list (ms "0") opens it, once loaded. */
	static GoodsMessageActivity productPage(String code, String ms) {
		Intent intent = new Intent(app(), GoodsMessageActivity.class).putExtra("msg", code).putExtra("ms", ms);
		GoodsMessageActivity page = Robolectric.buildActivity(GoodsMessageActivity.class, intent).setup().get();
		// The page is ready only when both the code and the follower count are filled in.
		waitFor(() -> text(page, R.id.goods_bar_code).length() > 0 && text(page, R.id.pay_number).length() > 0);
		return page;
	}

	/** The user scrolls the list to its last row and lets go. */
	static void scrolledToEnd(ListView list) {
		// The last adapter position is the footer row.
		list.setSelection(list.getAdapter().getCount() - 1);
		// Idling lets layout follow the selection before the idle scroll state is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void manualEntrySearchesAndOpensTheProductPage() {
		HandImportActivity hand = Robolectric.buildActivity(HandImportActivity.class).setup().get();
		hand.findViewById(R.id.confirm).performClick();
		// Empty input only raises a toast and starts no screen.
		assertEquals("请输入商品条码或关键字", toast());
		assertNull(shadowOf(hand).getNextStartedActivity());

		((EditText) hand.findViewById(R.id.hand_text)).setText("示例");
		hand.findViewById(R.id.confirm).performClick();
		CommercialScaleActivity results = next(hand, CommercialScaleActivity.class);
		ListView rows = results.findViewById(R.id.ListView01);
		waitFor(() -> rows.getAdapter() != null);
		String s = screen(results);
		assertTrue(s, s.contains("示例牌矿泉水550ml") && s.contains("示例牌绿茶500ml") && s.contains("示例牌苏打饼干400g"));
		// The result rows show each product's average user score.
		assertTrue(s, s.contains("用户平均评分：4.0"));
		scrolledToEnd(rows);
		// All results fit on one page, so reaching the end reports that everything is loaded.
		waitFor(() -> "已加载所有数据".equals(toast()));

		EditText field = hand.findViewById(R.id.hand_text); // Enter searches too, once a press
		// Key down and key up together start one search, not two.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(CommercialScaleActivity.class.getName(), shadowOf(hand).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(hand).getNextStartedActivity());

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		GoodsMessageActivity page = next(results, GoodsMessageActivity.class);
		assertEquals("0", page.getIntent().getStringExtra("ms"));
		waitFor(() -> text(page, R.id.goods_name_text1).equals("示例牌矿泉水550ml"));
		assertEquals("6901234", text(page, R.id.goods_bar_code));
		assertEquals("¥1.50", text(page, R.id.product_price));
		// Opening the product page stores its name under "yesHelp" in the "product" preferences.
		assertEquals("示例牌矿泉水550ml", app().getSharedPreferences("product", 0).getString("yesHelp", ""));
	}

	@Test
	public void scanWhileLoggedInGivesTwoPointsAndCallsTheMaker() {
		logIn("alice", "secret", "100");
		// What the scanner sends (CaptureActivityTest)
		Intent scan = new Intent(app(), GoodsMessageActivity.class).putExtra("msg", WATER).putExtra("ms", "1")
				.putExtra("istop", true);
		GoodsMessageActivity page = Robolectric.buildActivity(GoodsMessageActivity.class, scan).setup().get();
		waitFor(() -> text(page, R.id.goods_name_text1).equals("示例牌矿泉水550ml"));
		waitFor(() -> text(page, R.id.pay_number).equals("2")); // all follows (8710)

		page.findViewById(R.id.attention_users).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.push_lists) != null); // after the login's
		ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.push_lists);
		assertEquals(1, devices.getCount()); // this device's own look-up (303)
		String token = PushAgent.getInstance(app()).getRegistrationId();
		// The row shows the device token followed by the platform name.
		assertEquals(token + "  Android", AppTest.screenText(devices.getAdapter().getView(0, null, devices)).trim());

		page.findViewById(R.id.company_chat).performClick();
		Intent call = shadowOf(page).getNextStartedActivity();
		// The maker button places a call to the maker's number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());

		logIn("alice", "secret", "102"); // the next login shows the scan's 2 points (190)
	}

	@Test
	public void lookupFallsBackTo304AndUnknownCodesAreNotListed() {
		GoodsMessageActivity page = productPage("6907654321014", "0"); // 303 has no data for it
		assertEquals("外采牌酸奶200g", text(page, R.id.goods_name_text1));
		assertEquals("¥4.50", text(page, R.id.product_price));
		page.findViewById(R.id.review).performClick();
		// The review button opens the score page for a fallback product too.
		assertEquals(GoodsScoreActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		GoodsMessageActivity unknown = productPage("6900000000001", "0");
		// An unknown code gets placeholder name and price text. Its maker button only toasts, and
		// its lottery button starts nothing.
		assertEquals("未收录", text(unknown, R.id.goods_name_text1));
		assertEquals("暂无", text(unknown, R.id.product_price));
		unknown.findViewById(R.id.company_chat).performClick();
		assertEquals("无该商品信息，请重新查询", toast());
		unknown.findViewById(R.id.lottery).performClick();
		assertNull(shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void productPageListensForLocationOnlyWhileResumed() {
		LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Intent intent = new Intent(app(), GoodsMessageActivity.class).putExtra("msg", TEA).putExtra("ms", "0");
		ActivityController<GoodsMessageActivity> page = Robolectric.buildActivity(GoodsMessageActivity.class, intent).setup();
		waitFor(() -> text(page.get(), R.id.goods_name_text1).equals("示例牌绿茶500ml"));
		assertEquals(2, shadowOf(location).getLocationUpdateListeners().size()); // network and GPS
		page.pause();
		// Pausing removes both location listeners.
		assertEquals(0, shadowOf(location).getLocationUpdateListeners().size());
	}

	@Test
	public void productWithoutPhoneOpensNoManufacturerAndWithoutTokensHasNoWatchers() {
		PushAgent push = PushAgent.getInstance(app());
		String token = push.getRegistrationId();
		// The registration id is emptied for this test and put back in finally. getInstance hands
		// out the same instance the rest of the run uses.
		push.setRegistrationId("");
		try {
			GoodsMessageActivity page = productPage(TEA, "0");
			assertEquals("示例牌绿茶500ml", text(page, R.id.goods_name_text1));
			// A product with no phone number sends the button to NoManufacturer.
			page.findViewById(R.id.chatCompass).performClick();
			next(page, NoManufacturer.class);
			page.findViewById(R.id.attention_users).performClick();
			// With no tokens, the followers button only reports that nobody follows the product.
			waitFor(() -> "暂无用户关注该商品".equals(toast()));
		} finally {
			push.setRegistrationId(token);
		}
	}

	/** The score page of a product, as its review button opens it. */
	static GoodsScoreActivity scorePage(String code) {
		Intent intent = new Intent(app(), GoodsScoreActivity.class).putExtra("code", code);
		return Robolectric.buildActivity(GoodsScoreActivity.class, intent).setup().get();
	}

	static Map<?, ?> review(ListView reviews, int i) {
		// Each adapter item is a map read by its ItemTitle and ItemText keys.
		return (Map<?, ?>) reviews.getAdapter().getItem(i);
	}

	@Test
	public void scorePageShowsFollowersAveragesAndPagedReviews() {
		GoodsMessageActivity page = productPage(WATER, "0");
		page.findViewById(R.id.review).performClick();
		ActivityController<GoodsScoreActivity> scoreScreen = Robolectric
				.buildActivity(GoodsScoreActivity.class, shadowOf(page).getNextStartedActivity()).setup();
		GoodsScoreActivity score = scoreScreen.get();
		ListView reviews = score.findViewById(R.id.ListView02);
		// The test waits for both the reviews and a follower count of 2 before recording the first
		// adapter.
		waitFor(() -> reviews.getAdapter() != null && text(score, R.id.pay_number).equals("2"));
		Adapter shown = reviews.getAdapter();
		int count = shown.getCount();
		// Coming back rebuilds the review list. A new adapter with the same count shows the first
		// page was loaded again.
		scoreScreen.pause().stop().restart().start().resume(); // back from another screen
		waitFor(() -> reviews.getAdapter() != shown);
		assertEquals(count, reviews.getAdapter().getCount());
		assertEquals("示例牌矿泉水550ml", text(score, R.id.goods_name_text));
		assertEquals("4.0", text(score, R.id.service_experience_score));
		assertEquals("4.5", text(score, R.id.use_experience_score));
		assertEquals("3.5", text(score, R.id.cost_performance_score));
		assertEquals("4.0", text(score, R.id.goods_score));
		assertEquals("bob", review(reviews, 0).get("ItemTitle"));
		assertEquals("常备的水，推荐", review(reviews, 0).get("ItemText"));
		// The second review's title is a masked phone number.
		assertEquals("139xxxx5678", review(reviews, 1).get("ItemTitle"));
		scrolledToEnd(reviews);
		waitFor(() -> "已显示所有数据".equals(toast()));
		Adapter paged = reviews.getAdapter();
		scoreScreen.pause().stop().restart().start().resume(); // back again after paging on: the first page again
		waitFor(() -> reviews.getAdapter() != paged);
		assertEquals(count, reviews.getAdapter().getCount());
	}

	@Test
	public void scrollingAScorePageWithoutReviewsLoadsNothing() {
		GoodsScoreActivity score = scorePage(TEA);
		// A product with no reviews shows the no-reviews toast.
		waitFor(() -> "暂无评论".equals(toast()));
		ListView reviews = score.findViewById(R.id.ListView02);
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(reviews, "mOnScrollListener");
		l.onScrollStateChanged(reviews, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// An idle scroll on an empty review list loads nothing and leaves no adapter set.
		assertNull(reviews.getAdapter());
	}

	/** The review screen as the product page's lottery button opens it. */
	static CommentActivity commentScreen(String code) {
		// The page is opened as the search list opens it ("ms" "0").
		GoodsMessageActivity page = productPage(code, "0");
		page.findViewById(R.id.lottery).performClick();
		return next(page, CommentActivity.class);
	}

	/**
	 * Each bar runs to 100. TEA's first review of 100, 80 and 60 shows as 5.0, 4.0 and 3.0, so the
	 * shown score is progress / 20.
	 */
	static void rate(CommentActivity c, int service, int use, int value, String comment) {
		((SeekBar) c.findViewById(R.id.seekBar_service_experience)).setProgress(service);
		((SeekBar) c.findViewById(R.id.seekBar_use_experience)).setProgress(use);
		((SeekBar) c.findViewById(R.id.seekBar_cost_performance)).setProgress(value);
		((EditText) c.findViewById(R.id.comment_edit)).setText(comment);
		c.findViewById(R.id.submit).performClick();
	}

	@Test
	public void rateAndCommentLoggedOutOffersLoginAndIsSaved() {
		CommentActivity c = commentScreen(TEA);
		rate(c, 100, 80, 60, "清爽，不太甜");
		// A logged-out review is saved, then a dialog offers to log in.
		waitFor(() -> "点评成功,登录后可以摇奖".equals(toast()));
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(AppTest.screenText(login.getWindow().getDecorView()).contains("您还没有登录，是否现在登录？"));
		// Its OK button opens the tab group with isChoose set to "chooseLogin".
		login.findViewById(R.id.btn_ok).performClick();
		Intent tabs = shadowOf(c).getNextStartedActivity();
		assertEquals(TabActivityGroup.class.getName(), tabs.getComponent().getClassName());
		assertEquals("chooseLogin", tabs.getStringExtra("isChoose"));

		GoodsScoreActivity score = scorePage(TEA);
		ListView reviews = score.findViewById(R.id.ListView02);
		waitFor(() -> reviews.getAdapter() != null);
		assertEquals("5.0", text(score, R.id.service_experience_score));
		assertEquals("4.0", text(score, R.id.use_experience_score));
		assertEquals("3.0", text(score, R.id.cost_performance_score));
		// A review posted while logged out is titled as anonymous.
		assertEquals("匿名用户", review(reviews, 0).get("ItemTitle"));
		assertEquals("清爽，不太甜", review(reviews, 0).get("ItemText"));
	}

	@Test
	public void rateLoggedInWithoutCommentChecksTheDrawThenOpensTheShake() {
		loggedInAsAlice();
		CommentActivity c = commentScreen(WATER);
		rate(c, 60, 60, 60, ""); // the comment is optional
		waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
		// Once the shake intent is there, the success toast has shown.
		assertEquals("点评成功", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // 正在保存数据。。。
		GoodsScoreActivity score = scorePage(WATER);
		waitFor(() -> text(score, R.id.service_experience_score).equals("3.5")
				&& text(score, R.id.use_experience_score).equals("3.8")
				&& text(score, R.id.cost_performance_score).equals("3.3"));
		Intent shake = shadowOf(c).getNextStartedActivity();
		assertEquals(LoversChoise.class.getName(), shake.getComponent().getClassName());
		// The shake screen gets the product code as the "code" extra.
		assertEquals(WATER, shake.getStringExtra("code"));
	}

	@Test
	public void tipOffWithAPriceThatIsNoNumberAsksForItAgain() {
		TipOffActivity tip = Robolectric.buildActivity(TipOffActivity.class).setup().get();
		((EditText) tip.findViewById(R.id.tip_title)).setText("示例收纳盒");
		((EditText) tip.findViewById(R.id.tip_link)).setText("http://shop.example/item/301");
		((EditText) tip.findViewById(R.id.tip_price)).setText(".");
		((EditText) tip.findViewById(R.id.tip_reason)).setText("史低价");
		tip.findViewById(R.id.tip_comment).performClick();
		// "." is no number, so the screen toasts and stays open.
		assertEquals("请输入正确的价格!", toast());
		assertFalse(tip.isFinishing());
	}

	@Test
	public void tipOffFromTheSideMenuNeedsATitleThenPosts() {
		loggedInAsAlice();
		TabActivityGroup tabs = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
		// The tip-off type spinner is filled from the side-menu categories stored in preferences,
		// so the test waits for them.
		waitFor(() -> app().getSharedPreferences("menu", 0).getString("list", "").contains("分类"));
		tabs.findViewById(R.id.tip_off).performClick();
		TipOffActivity tip = next(tabs, TipOffActivity.class);
		Spinner types = tip.findViewById(R.id.tip_type);
		assertEquals(3, types.getCount()); // the children of 分类
		types.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle(); // the spinner reports the choice
		((EditText) tip.findViewById(R.id.tip_link)).setText("http://shop.example/item/301");
		((EditText) tip.findViewById(R.id.tip_price)).setText("39");
		((EditText) tip.findViewById(R.id.tip_reason)).setText("史低价");
		tip.findViewById(R.id.tip_comment).performClick();
		// A missing title is refused, and nothing is posted.
		assertEquals("请输入爆料的标题!", toast());
		assertNull(shadowOf(tip).getNextStartedActivity());

		((EditText) tip.findViewById(R.id.tip_title)).setText("示例收纳盒 三件套");
		tip.findViewById(R.id.tip_comment).performClick();
		assertEquals("请输入爆料的标题!", toast()); // the tap returns at once: the post runs off the UI thread
		waitFor(() -> "爆料成功，感谢您的分享！".equals(toast()));
		// A successful post returns to the tab group and finishes the tip-off screen.
		assertEquals(TabActivityGroup.class.getName(), shadowOf(tip).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tip.isFinishing());
	}
}
