/*
 * Opens every listed screen in Robolectric while the backend rule runs, and checks that each one
 * shows its layout. The opens helper builds the intent from key and value pairs, runs the activity
 * through setup, asserts that the content view has at least one child and, when an id is given,
 * that this view exists. It then tears the screen down so the next one starts clean. A second test
 * follows the about buttons from the login screen and the personal centre, and checks the version
 * text on the about page.
 */
package com.quanoro.Zxing.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatView.GroupeChatActivity;
import com.quanoro.Zxing.Demo.chatView.PrivateChatActivity;
import com.quanoro.Zxing.Demo.chatView.ShowImageActivity;
import com.quanoro.Zxing.Demo.display.ActiveFunction;
import com.quanoro.Zxing.Demo.display.ClassificationJoinRoomActivity;
import com.quanoro.Zxing.Demo.display.HotGoodsThepopularityList;
import com.quanoro.Zxing.Demo.display.MyWinningRecordActivity;
import com.quanoro.Zxing.Demo.display.NoManufacturer;
import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Every declared screen with a layout opens with it, given the extras its callers pass. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The backend is up for each test, so screens that load data at start get replies rather than
	 * failing while they open.
	 */
	@Rule
	public ExternalResource backend = AppTest.backend();

	/**
	 * The same barcode is passed under "msg" or "code" wherever a screen reads a scanned code.
	 */
	private static final String CODE = "6901234567892";

	/** Opens cls with the extras (key, value pairs) and checks its layout is shown: id 0 for a layout without ids. */
	private static void opens(Class<? extends Activity> cls, int id, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// The extras come in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < extras.length; i += 2) {
			// Integers go in as int extras, for example "integral", 30; every other value is cast
			// to String, so any other type throws ClassCastException.
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
			}
		}
		// setup runs create, start and resume, so loading started in any of them has begun before
		// the layout is checked.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		ViewGroup content = c.get().findViewById(android.R.id.content);
		// The class name is the assertion message, so a failure names the screen that showed
		// nothing.
		assertTrue(cls.getSimpleName(), content.getChildCount() > 0);
		if (id != 0) {
			assertNotNull(cls.getSimpleName(), c.get().findViewById(id));
		}
		// Running pause, stop and destroy finishes each screen's lifecycle before the next one
		// opens.
		c.pause().stop().destroy();
	}

	@Test
	public void everyScreenOpensWithItsLayout() {
		// Logged in, so the screens that ask to log in first show their own layout.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("id", "7")
				.putString("account", "alice").putString("integral", "120").commit();
		// This static is set once, before any screen opens, and keeps its value for every opens
		// call below.
		GoodsMessageActivity.ccOrss = "group";
		opens(StartPagerActivity.class, 0);
		opens(AndyViewpagerActivity.class, R.id.btn_ok);
		opens(TabActivityGroup.class, R.id.listMore);
		opens(CaptureActivity.class, R.id.preview_view);
		opens(HandImportActivity.class, R.id.hand_text);
		opens(CommercialScaleActivity.class, R.id.ListView01, "msg", CODE);
		opens(GoodsMessageActivity.class, R.id.goods_bar_code, "msg", CODE, "ms", "1");
		opens(GoodsScoreActivity.class, R.id.service_experience_score, "code", CODE, "productName", "示例牌矿泉水550ml",
				"userrating", "4.0", "msg", CODE);
		opens(CommentActivity.class, R.id.comment_edit, "msg", CODE);
		opens(LoversChoise.class, 0, "code", CODE);
		opens(WinnersActivity.class, R.id.jp_mess, "msg", "5");
		opens(NoWinnersActivity.class, R.id.get_guide);
		opens(GuideActivity.class, R.id.guide);
		opens(TipOffActivity.class, R.id.tip_title);
		opens(CheapActivity.class, R.id.cheap_goods_list);
		opens(RecommendActivity.class, R.id.cheap_goods_list);
		opens(RecommendGoodsActivity.class, R.id.to_see, "id", "206", "titlename", "示例保温杯 316不锈钢");
		opens(ShowGoodsInfoActivity.class, R.id.to_see, "id", "107", "titlename", "示例蓝牙耳机 降噪款");
		opens(ToSeeActivity.class, R.id.web_view1, "url", "http://shop.example/item/107");
		opens(ReloadLoadActivity.class, R.id.load_again);
		opens(RecomendReloadActivity.class, R.id.load_again);
		opens(LoginActivity.class, R.id.login);
		opens(RegisterActivity.class, R.id.register_mobile_phone);
		opens(IndividualCenterActivity.class, R.id.useraccount);
		opens(AboutCheapActivity.class, 0);
		opens(AboutRecommendActivity.class, 0);
		opens(AboutUsActivity.class, R.id.edition);
		opens(IntegralActivity.class, R.id.list_integral);
		// "integral" is the one int extra; "activeprocId" is still passed as a string.
		opens(IntegralInfoActivity.class, R.id.apply, "integral", 30, "activeprocId", "1");
		opens(MyIntegralList.class, R.id.my_interal_list);
		opens(MyIntegralInfoActivity.class, R.id.my_info_web_view, "activeprocId", "1");
		opens(MyAttActivity.class, R.id.diaplay_winning_att);
		opens(WinningOrAttActivity.class, R.id.diaplay_winning_att);
		opens(ClassificationActivity.class, R.id.classification_super);
		opens(DeatilClassificationActivity.class, R.id.diaplay_winning_att, "f_id", "1");
		opens(PushTalkActivity.class, R.id.msg_listView);
		opens(NoManufacturer.class, 0);
		opens(ActiveFunction.class, R.id.button_click);
		opens(ClassificationJoinRoomActivity.class, R.id.diaplay_winning_att, "f_id", "1");
		opens(HotGoodsThepopularityList.class, R.id.diaplay_winning_att);
		opens(MyWinningRecordActivity.class, R.id.diaplay_winning_att);
		// The group chat is given a room address in the conference form, room plus the code at
		// "conference." and the server name.
		opens(GroupeChatActivity.class, R.id.chat_text, "to", "room" + CODE + "@conference." + Const.SERVERNAME);
		// The private chat reads its peer under the upper-case key "TO".
		opens(PrivateChatActivity.class, R.id.tv_pchat_to, "TO", "bob@" + Const.SERVERNAME);
		opens(ShowImageActivity.class, R.id.show_siv, "img", "ol", "bitmap",
				"http://chat-server.example:8081/mdl/files/deal_red.png");
	}

	@Test
	public void aboutPagesOpenFromLoginAndPersonalCentre() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// On the login screen the two about buttons each start their page; the page is only
		// checked as the next started activity, not opened.
		login.findViewById(R.id.about_cheap).performClick();
		assertEquals(AboutCheapActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		login.findViewById(R.id.about_recommend).performClick();
		assertEquals(AboutRecommendActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The personal centre needs a logged-in user, so one is written before it is built.
		login.getSharedPreferences("userInfo", 0).edit().putString("id", "7").putString("account", "alice")
				.putString("integral", "100").commit();
		Activity centre = Robolectric.buildActivity(IndividualCenterActivity.class).setup().get();
		centre.findViewById(R.id.about_us).performClick();
		Intent about = shadowOf(centre).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
		// The about page is opened with the exact intent the centre sent, and its text must
		// include the version line.
		Activity us = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
		assertTrue(AppTest.screenText(us.getWindow().getDecorView()).contains("版本号：1.0"));
	}
}
