/*
 * Robolectric tests of the launch path and the tab host, each run against a fresh backend.
 * splash() starts the start page, waits for it to finish and returns the intent it started. Within
 * one test the first run opens the pager and a later run opens the tabs, so state left by the
 * first run carries over. The tab host keeps each tab's screen as a child activity under a slot
 * name, and tab() reads it back. The container holds only the chosen child's window, the side menu
 * slides the main layout and reloads the deals screen, and the no-disturb toggle sets push quiet
 * hours.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.screenText;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;
import com.umeng.message.PushAgent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public ExternalResource backend = AppTest.backend();

	/** Starts the splash as the launcher does and returns the intent it opens once it is done. */
	private static Intent splash() {
		ActivityController<StartPagerActivity> c = Robolectric.buildActivity(StartPagerActivity.class).setup();
		// The splash text is checked at once, before the wait, while the splash is still on
		// screen.
		assertTrue(screenText(c.get().getWindow().getDecorView()).contains("扫扫看"));
		waitFor(() -> c.get().isFinishing());
		return shadowOf(c.get()).getNextStartedActivity();
	}

	private static Activity tab(TabActivityGroup g, String slot) {
		// Returns the child activity the LocalActivityManager holds under that slot name, for
		// example contentActivity3 for the deals screen.
		return g.getLocalActivityManager().getActivity(slot);
	}

	private static TabActivityGroup tabs() {
		return Robolectric.buildActivity(TabActivityGroup.class).setup().get();
	}

	@Test
	public void splashOpensThePagerFirstThenTheTabs() {
		Intent next = splash();
		assertEquals(AndyViewpagerActivity.class.getName(), next.getComponent().getClassName());
		AndyViewpagerActivity pager = Robolectric.buildActivity(AndyViewpagerActivity.class, next).setup().get();
		// btn_ok ends the pager and opens the tab host.
		pager.findViewById(R.id.btn_ok).performClick();
		assertEquals(TabActivityGroup.class.getName(),
				shadowOf(pager).getNextStartedActivity().getComponent().getClassName());

		// A second start in the same test skips the pager, so the first run left a record that it
		// was seen.
		next = splash();
		assertEquals(TabActivityGroup.class.getName(), next.getComponent().getClassName());
		TabActivityGroup g = Robolectric.buildActivity(TabActivityGroup.class, next).setup().get();
		// The deals screen in slot contentActivity3 is already started when the tabs first open.
		assertTrue(tab(g, "contentActivity3") instanceof CheapActivity);
		waitFor(() -> screenText(g.findViewById(R.id.container)).contains("示例蓝牙耳机 降噪款"));
	}

	@Test
	public void eachTabShowsItsScreen() {
		TabActivityGroup g = tabs();
		ViewGroup container = g.findViewById(R.id.container);
		// The four arrays are parallel: index i gives a radio button, its slot, its screen class
		// and a text that screen shows once loaded.
		int[] radios = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3 };
		String[] slots = { "contentActivity0", "contentActivity1", "contentActivity2", "contentActivity3" };
		Class<?>[] screens = { RecommendActivity.class, CaptureActivity.class, LoginActivity.class, CheapActivity.class };
		String[] texts = { "示例保温杯 316不锈钢", "手动输入", "忘记密码", "示例蓝牙耳机 降噪款" };
		for (int i = 0; i < radios.length; i++) {
			g.findViewById(radios[i]).performClick();
			Activity child = tab(g, slots[i]);
			assertEquals(screens[i], child.getClass());
			assertEquals(1, container.getChildCount());
			// The container holds exactly one view, the chosen child's decor view, so each switch
			// replaces the previous screen rather than stacking it.
			assertSame(child.getWindow().getDecorView(), container.getChildAt(0));
			// Copied to a local because the lambda needs an effectively final value.
			String text = texts[i];
			waitFor(() -> screenText(container).contains(text));
		}
	}

	@Test
	public void sideMenuCategoryReloadsTheFeed() {
		TabActivityGroup g = tabs();
		ExpandableListView list = g.findViewById(R.id.listMore);
		// The category list gets its adapter only after the categories arrive from the backend.
		waitFor(() -> list.getExpandableListAdapter() != null);
		g.findViewById(R.id.menu_back_btn).performClick();
		RelativeLayout.LayoutParams main = (RelativeLayout.LayoutParams) g.findViewById(R.id.mainLayout).getLayoutParams();
		// The side menu opens by giving the main layout a positive left margin, and closes when
		// the margin returns to 0.
		waitFor(() -> main.leftMargin > 0);
		waitFor(() -> screenText(list).contains("数码"));
		// 品牌 is followed directly by 分类 because it has no children to show.
		assertTrue(screenText(list).contains("品牌\n分类\n数码\n家居")); // 品牌 has no children
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// The row whose only text is 数码, without its children, is the one clicked.
			if (screenText(list.getChildAt(i)).equals("数码\n")) {
				row = list.getChildAt(i);
			}
		}
		int pos = list.getPositionForView(row);
		Activity cheap = tab(g, "contentActivity3");
		// The old deals screen must first show its default feed, so that the absence check at the
		// end proves the feed was replaced.
		waitFor(() -> screenText(cheap.getWindow().getDecorView()).contains("示例乳胶枕 两只装"));
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		waitFor(() -> main.leftMargin == 0);
		ViewGroup container = g.findViewById(R.id.container);
		waitFor(() -> screenText(container).contains("示例机械键盘 87键"));
		// Picking a category starts a new activity in the same slot, so the slot now returns a
		// different object.
		Activity fresh = tab(g, "contentActivity3"); // the shown screen, asked for again, starts afresh
		assertNotSame(cheap, fresh);
		assertEquals("数码", ((TextView) fresh.findViewById(R.id.text_type)).getText().toString());
		assertFalse(screenText(container).contains("示例乳胶枕"));
	}

	@Test
	public void noDisturbToggleSetsThePushQuietHoursAndIsRemembered() {
		TabActivityGroup g = tabs();
		View toggle = g.findViewById(R.id.open_umeng);
		// The toggle starts in its off state, shown by the close_umeng background.
		assertEquals(R.drawable.close_umeng, shadowOf(toggle.getBackground()).getCreatedFromResId());
		toggle.performClick();
		// Turning it on sets quiet hours from 0:00 to 23:59.
		assertArrayEquals(new int[] { 0, 0, 23, 59 }, PushAgent.getInstance(g).getNoDisturbMode());
		assertEquals(R.drawable.open_umeng, shadowOf(toggle.getBackground()).getCreatedFromResId());
		// A new tab host shows the on state, so the choice is stored and read back at creation.
		View again = tabs().findViewById(R.id.open_umeng);
		assertEquals(R.drawable.open_umeng, shadowOf(again.getBackground()).getCreatedFromResId());
		again.performClick();
		// Turning it off sets quiet hours to 3:00–3:01 rather than clearing them.
		assertArrayEquals(new int[] { 3, 0, 3, 1 }, PushAgent.getInstance(g).getNoDisturbMode());
		assertEquals(R.drawable.close_umeng, shadowOf(again.getBackground()).getCreatedFromResId());
	}
}
