/*
 * Checks that the 时惠 and 推荐 feed tabs, when they cannot load, switch their slot in the tab group
 * to a reload screen with a network-failure toast, and that tapping retry brings the feed back
 * with its first deal shown. No backend runs while the group is built, so both feeds fail. reloads
 * starts a server only for the retry and stops it in a finally block, so a failed wait still frees
 * it.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.screenText;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.LocalActivityManager;
import android.view.View;

import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** A feed that cannot load shows the reload page; its retry brings the feed back. */
@RunWith(RobolectricTestRunner.class)
public class FeedReloadTest {

	private static void reloads(TabActivityGroup g, String slot, Class<?> feed, Class<?> reload, String deal)
			throws Exception {
		LocalActivityManager m = g.getLocalActivityManager();
		// The slot id stays the same while the activity held under it changes, so the test polls
		// until that activity is the reload screen.
		waitFor(() -> reload.isInstance(m.getActivity(slot)));
		assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
		BackendServer server = BackendServer.start();
		try {
			View retry = m.getActivity(slot).findViewById(R.id.load_again);
			retry.performClick();
			// Both conditions are needed, because the feed class can be back before its rows are.
			waitFor(() -> feed.isInstance(m.getActivity(slot))
					&& screenText(m.getActivity(slot).getWindow().getDecorView()).contains(deal));
		} finally {
			server.stop();
		}
	}

	@Test
	public void bothFeedsShowTheReloadPageUntilTheServerAnswers() throws Exception {
		TabActivityGroup g = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
		reloads(g, "contentActivity3", CheapActivity.class, ReloadLoadActivity.class, "示例蓝牙耳机 降噪款");
		// The 推荐 feed sits behind the first tab button. After the tap it is checked the same way,
		// in its own slot.
		g.findViewById(R.id.radio_button0).performClick();
		reloads(g, "contentActivity0", RecommendActivity.class, RecomendReloadActivity.class, "示例保温杯 316不锈钢");
	}
}
