/*
 * Drives the two deal feeds inside the tab group against the test backend. It covers paging from a
 * five-deal first page to the full list, pulling back to the first page, keyword search and an
 * empty search, then the detail pages with their single vote and their shop button. Each feed list
 * holds a header and a footer row besides the deals, so every expected count is the number of
 * deals plus 2. scrollTo and openDeal stand in for a fling and a row tap: they drive the feed
 * activity's own scroll listener, and they start a detail page from the intent the feed starts.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.screenText;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.text;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

/** The two deal feeds on the main screen's tabs (时惠, 推荐) and a deal's detail page. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	/**
	 * An ExternalResource rule wraps every test and provides the backend the feeds load from.
	 */
	@Rule
	public ExternalResource backend = AppTest.backend();

	private TabActivityGroup tabs;

	@Before
	public void openMainScreen() {
		// The device token the start page stores from the push SDK; votes are counted per token.
		RuntimeEnvironment.getApplication().getSharedPreferences("token", 0).edit()
				.putString("device_token", "feeds-token").commit();
		// setup() takes the group through create, start and resume, so its child activities exist
		// before a test reads them by slot id.
		tabs = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
	}

	@Test
	public void cheapFeedLoadsMoreRefreshesAndSearches() {
		// firstRow is the whole text of the first deal row, from its title to its vote counts, as
		// screenText renders it. 7 is the cheap feed's deal count once every page is in.
		feedLoadsMoreRefreshesAndSearches("contentActivity3", "示例蓝牙耳机 降噪款\n京东\n199元\n2024-06-07 10:00\n顶(13)\n踩(1)",
				"示例移动电源 10000mAh", 7, "咖啡", "示例咖啡豆 500g");
	}

	@Test
	public void recommendFeedLoadsMoreRefreshesAndSearches() {
		// No tap is needed for the cheap feed's slot, but the recommend feed is reached through
		// the first tab button.
		tabs.findViewById(R.id.radio_button0).performClick();
		feedLoadsMoreRefreshesAndSearches("contentActivity0", "示例保温杯 316不锈钢\n好物推荐\n99元\n2024-06-07 10:00\n顶(16)\n踩(3)",
				"新手咖啡入门", 6, "咖啡", "新手咖啡入门");
	}

	/** Header + rows + footer: the feed shows one page (5), then the next on reaching the end. */
	private void feedLoadsMoreRefreshesAndSearches(String tab, String firstRow, String lastDeal, int all,
			String word, String found) {
		Activity feed = tabs.getLocalActivityManager().getActivity(tab);
		ListView list = (ListView) feed.findViewById(R.id.cheap_goods_list);
		// 5 + 2 is the first page of five deals plus the header and footer rows.
		waitFor(() -> list.getCount() == 5 + 2);
		assertTrue(screenText(list), screenText(list).startsWith(firstRow));
		assertEquals("全部分类", ((TextView) feed.findViewById(R.id.text_type)).getText().toString());
		feed.findViewById(R.id.serch_type).performClick(); // no keyword: the feed stays in its category
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());

		// Bringing the last row, the footer, into view and coming to rest asks for the next page.
		scrollTo(feed, list, list.getCount() - 1);
		// While the next page is on its way, the user goes back to the top and searches: neither
		// takes the place of the page.
		AbsListView.OnScrollListener atTop = (AbsListView.OnScrollListener) feed;
		// A first visible position of 0 tells the feed it is at the top. Followed by the idle
		// state, this is the gesture that would refresh it, yet the pending page must still
		// arrive.
		atTop.onScroll(list, 0, 3, list.getCount());
		atTop.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		((EditText) feed.findViewById(R.id.type_serch)).setText(word);
		feed.findViewById(R.id.serch_type).performClick();
		// The search is turned away with the loading toast while the page is pending, so the
		// category label below is unchanged.
		assertEquals("正在努力加载数据", ShadowToast.getTextOfLatestToast());
		// all + 2 holds every deal of the feed plus header and footer, which shows that the
		// asked-for page was appended and not replaced.
		waitFor(() -> list.getCount() == all + 2);
		assertEquals("全部分类", ((TextView) feed.findViewById(R.id.text_type)).getText().toString());
		scrollTo(feed, list, list.getCount() - 1);
		assertTrue(screenText(list), screenText(list).contains(lastDeal));
		// A further scroll to the end finds no more pages, and the count stays where it was.
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(all + 2, list.getCount());

		scrollTo(feed, list, 0);
		// At the top, the refresh reloads only the first page, so the list shrinks back to 5 + 2
		// rows.
		waitFor(() -> "已是最新数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5 + 2, list.getCount());
		assertTrue(screenText(list).startsWith(firstRow));

		((EditText) feed.findViewById(R.id.type_serch)).setText(word);
		feed.findViewById(R.id.serch_type).performClick();
		// One match plus header and footer. The category label then shows the search word.
		waitFor(() -> list.getCount() == 1 + 2);
		// The trailing newline makes the title match whole, so a longer title with the same start
		// would fail.
		assertTrue(screenText(list), screenText(list).startsWith(found + "\n"));
		assertEquals(word, ((TextView) feed.findViewById(R.id.text_type)).getText().toString());

		((EditText) feed.findViewById(R.id.type_serch)).setText("火星");
		feed.findViewById(R.id.serch_type).performClick();
		waitFor(() -> "没搜到相关商品".equals(ShadowToast.getTextOfLatestToast()));
		// A word with no match leaves only the header and footer rows.
		assertEquals(2, list.getCount());
	}

	@Test
	public void cheapDealDetailShowsVotesAndGoesToTheShop() {
		Activity feed = tabs.getLocalActivityManager().getActivity("contentActivity3");
		Activity detail = openDeal(feed, "示例蓝牙耳机 降噪款", ShowGoodsInfoActivity.class);
		// The vote counts arrive from the backend after the page opens, so the test waits for
		// them.
		waitFor(() -> "顶(13)".equals(text(detail, R.id.ding)));
		assertEquals("踩(1)", text(detail, R.id.cai));

		detail.findViewById(R.id.ding).performClick();
		// The first vote raises 顶 from 13 to 14. The opposite vote that follows is refused, and 踩
		// stays at 1.
		waitFor(() -> "顶(14)".equals(text(detail, R.id.ding)));
		assertEquals("打分成功，谢谢您的评价!", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.cai).performClick();
		waitFor(() -> "您已经打过分了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("踩(1)", text(detail, R.id.cai));

		detail.findViewById(R.id.to_see).performClick();
		// The shop button only starts ToSeeActivity. The test builds that screen from the intent
		// to read the address its WebView loaded.
		Intent see = shadowOf(detail).getNextStartedActivity();
		assertEquals(ToSeeActivity.class.getName(), see.getComponent().getClassName());
		Activity shop = Robolectric.buildActivity(ToSeeActivity.class, see).setup().get();
		assertEquals("http://shop.example/item/107",
				shadowOf((WebView) shop.findViewById(R.id.web_view1)).getLastLoadedUrl());
	}

	@Test
	public void recommendArticleDetailCountsOneVoteAndHasNoShop() {
		tabs.findViewById(R.id.radio_button0).performClick();
		Activity feed = tabs.getLocalActivityManager().getActivity("contentActivity0");
		Activity detail = openDeal(feed, "选购空气净化器的五个要点", RecommendGoodsActivity.class);
		waitFor(() -> "顶(9)".equals(text(detail, R.id.ding)));
		assertEquals("踩(0)", text(detail, R.id.cai));

		detail.findViewById(R.id.cai).performClick();
		waitFor(() -> "踩(1)".equals(text(detail, R.id.cai)));
		assertEquals("打分成功，谢谢您的评价!", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.ding).performClick();
		waitFor(() -> "您已经打过分了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("顶(9)", text(detail, R.id.ding));

		// An article has no shop address.
		detail.findViewById(R.id.to_see).performClick();
		// Without a shop address the button shows a failure toast and starts nothing.
		assertEquals("访问失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	/** Taps the feed row with this title and opens the page it starts; waits for the page's HTML. */
	private Activity openDeal(Activity feed, String title, Class<? extends Activity> page) {
		ListView list = (ListView) feed.findViewById(R.id.cheap_goods_list);
		waitFor(() -> screenText(list).contains(title));
		// Row 0 is the header, so the search starts at 1. The loop has no bound, so the title must
		// be among the visible children, which the wait above ensures.
		int row = 1;
		while (!title.equals(((TextView) list.getChildAt(row).findViewById(R.id.titlel)).getText().toString())) {
			row++;
		}
		// Drains intents started earlier, so the one read after the click is the click's own.
		while (shadowOf(feed).getNextStartedActivity() != null) {
		}
		list.performItemClick(list.getChildAt(row), row, row);
		Intent open = shadowOf(feed).getNextStartedActivity();
		assertEquals(page.getName(), open.getComponent().getClassName());
		// The detail page gets the tapped row's title as the "titlename" extra.
		assertEquals(title, open.getStringExtra("titlename"));
		Activity detail = Robolectric.buildActivity(page, open).setup().get();
		WebView web = (WebView) detail.findViewById(R.id.web_view);
		// The page's HTML comes later through loadDataWithBaseURL, so the test waits for it before
		// looking for the title heading.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>" + title + "</h3>"));
		assertFalse(detail.isFinishing());
		return detail;
	}

	/** The user flings the list until this row shows; the list reports when it comes to rest. */
	private static void scrollTo(Activity feed, ListView list, int position) {
		// setSelection only jumps. The wait lets layout bring the row among the visible ones
		// before the idle state is reported, which is when the feed acts on the position.
		list.setSelection(position);
		waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		((AbsListView.OnScrollListener) feed).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
