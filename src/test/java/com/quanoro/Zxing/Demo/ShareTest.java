/*
 * Robolectric tests that open a share panel on three title-bar screens and on the scanner screen's
 * menu. Each test checks that exactly one new PNG screenshot appears in /sdcard, then checks what
 * the chosen target received. WeChat targets are read back from the IWXAPI object, which each
 * screen keeps in a private field reached through reflection. Other targets are read from the next
 * intent the activity started. setUp records which names /sdcard already holds, screenshot()
 * treats anything else as written by the app, and tearDown deletes only those new files.
 */
package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Sharing from the title bars: the screenshot goes to /sdcard (as the code writes it) and the share
 * goes to the WeChat stand-in or as an intent to Weibo or the market.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Starts a fresh backend server from its data file before each test and stops it after, so the
	 * screens can load their data.
	 */
	@Rule
	public ExternalResource backend = AppTest.backend();

	private final Application app = RuntimeEnvironment.getApplication();
	// The code writes its screenshots to the absolute path /sdcard; on this host that is made here.
	private static final File SDCARD = new File("/sdcard");
	/**
	 * True only when this setUp created /sdcard, so tearDown removes only a directory the test
	 * itself made.
	 */
	private boolean madeSdcard;
	/**
	 * Names present in /sdcard before the test; anything outside this set counts as the app's
	 * output.
	 */
	private Set<String> before;

	@Before
	public void setUp() {
		// mkdirs returns false when the directory already exists, which leaves madeSdcard false.
		madeSdcard = SDCARD.mkdirs();
		before = new HashSet<String>(Arrays.asList(SDCARD.list()));
	}

	@After
	public void tearDown() {
		// Only entries that were not there at setUp are deleted, so files already on the host
		// survive.
		for (File f : SDCARD.listFiles()) {
			if (!before.contains(f.getName())) {
				f.delete();
			}
		}
		// When the test created the directory, nothing was in it before, so it is empty again once
		// the new files are deleted.
		if (madeSdcard) {
			SDCARD.delete();
		}
	}

	/** The screenshot the tap wrote: one new, non-empty .png in /sdcard. */
	private File screenshot() {
		File shot = null;
		for (File f : SDCARD.listFiles()) {
			if (!before.contains(f.getName())) {
				// Each new file must be a PNG, and a second new file fails here because shot is
				// already set.
				assertTrue(f.getName(), f.getName().endsWith(".png") && shot == null);
				shot = f;
			}
		}
		assertNotNull("no screenshot", shot);
		// An empty file would mean the tap created the file but wrote no image into it.
		assertTrue(shot.length() > 0);
		return shot;
	}

	private static PopupWindow latestPopup() {
		// The most recent popup shown in the application, whether that is the share panel or a
		// second grid opened from it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the title bar's share button and returns the panel it shows. */
	private static View openPanel(Activity a) {
		// menu_Record is the share button on each of these title bars.
		a.findViewById(R.id.menu_Record).performClick();
		PopupWindow panel = latestPopup();
		assertTrue(panel.isShowing());
		return panel.getContentView();
	}

	/** The last request the screen's WeChat api object was given (the api sits in a private field). */
	private static SendMessageToWX.Req lastReq(Object screen, Class<?> declaring, String field) throws Exception {
		// getDeclaredField searches only the class passed in, not its superclasses. The caller
		// therefore names the class that declares the field, for example ClickTitleItemActivity
		// when the screen is a WinningOrAttActivity.
		Field f = declaring.getDeclaredField(field);
		f.setAccessible(true);
		return ((IWXAPI) f.get(screen)).getLastReq();
	}

	@Test
	public void titleItemSharesTheScreenshotToWeChatAndSendsWeiboToTheMarket() throws Exception {
		WinningOrAttActivity a = Robolectric.buildActivity(WinningOrAttActivity.class).setup().get();
		View panel = openPanel(a);
		File shot = screenshot();
		panel.findViewById(R.id.lin_share_weixin).performClick();
		// Picking a target dismisses the panel.
		assertFalse(latestPopup().isShowing());
		SendMessageToWX.Req req = lastReq(a, ClickTitleItemActivity.class, "wxApi");
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("好价购", req.message.title);
		// The image path equals the screenshot found right after opening the panel, so the
		// screenshot is taken when the panel opens, before a target is picked.
		assertEquals(shot.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
		assertNotNull(req.message.thumbImage);

		// The panel is opened again because the previous tap closed it.
		openPanel(a).findViewById(R.id.lin_share_pengyouquan).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastReq(a, ClickTitleItemActivity.class, "wxApi").scene);

		// No com.sina.weibo package is installed in this test, unlike the personal-menu test, and
		// the Weibo item opens that package's market page instead.
		openPanel(a).findViewById(R.id.lin_share_weibo).performClick();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.sina.weibo"), market.getData());
	}

	@Test
	public void mainScreenSharesTheScreenshotToMoments() throws Exception {
		TabActivityGroup tabs = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
		View panel = openPanel(tabs);
		File shot = screenshot();
		panel.findViewById(R.id.lin_share_pengyouquan).performClick();
		// On the tab host, the api object sits in a field named api rather than wxApi.
		SendMessageToWX.Req req = lastReq(tabs, TabActivityGroup.class, "api");
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("买对了", req.message.title);
		assertEquals(shot.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
		assertNotNull(req.message.thumbImage);
	}

	@Test
	public void dealPageSharesItsLinkToWeChat() throws Exception {
		Intent start = new Intent(app, ShowGoodsInfoActivity.class).putExtra("id", "107").putExtra("titlename",
				"示例蓝牙耳机 降噪款");
		ShowGoodsInfoActivity a = Robolectric.buildActivity(ShowGoodsInfoActivity.class, start).setup().get();
		// Opening the panel before strurl is set would share no link, so the test runs the main
		// looper until the deal data has loaded.
		waitFor(() -> a.strurl != null);
		View panel = openPanel(a);
		// Called only to assert that the screenshot was written, even though this target shares a
		// link.
		screenshot();
		panel.findViewById(R.id.lin_share_weixin).performClick();
		SendMessageToWX.Req req = lastReq(a, ShowGoodsInfoActivity.class, "wxApi");
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		// The link ends with the id extra, 107, passed in the starting intent.
		assertEquals("http://shop.example/item/107", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("好价宝", req.message.title);
		// The description places the titlename extra between 【 and 】.
		assertEquals("我刚刚在@好价宝 上发现了这款特价商品，一起捡便宜吧：【示例蓝牙耳机 降噪款】", req.message.description);
		assertNotNull(req.message.thumbImage);
	}

	@Test
	public void personalMenuSharesTheScreenshotToWeiboOrSendsWeChatToTheMarket() {
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		// Registering com.sina.weibo as installed makes the Weibo item send the screenshot
		// directly instead of opening the market.
		shadowOf(app.getPackageManager()).installPackage(weibo);
		ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class).setup();
		try {
			CaptureActivity a = c.get();
			// textview_fx opens a second popup that holds the grid of share targets.
			openPanel(a).findViewById(R.id.textview_fx).performClick();
			File shot = screenshot();
			GridView grid = (GridView) latestPopup().getContentView()
					.findViewById(R.id.selectShare);
			// Grid item 0 is Weibo and item 1 is WeChat.
			shadowOf(grid).performItemClick(0);
			Intent send = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("com.sina.weibo.EditActivity", send.getComponent().getClassName());
			// The screenshot goes out as a file Uri in EXTRA_STREAM.
			assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));

			openPanel(a).findViewById(R.id.textview_fx).performClick();
			grid = (GridView) latestPopup().getContentView()
					.findViewById(R.id.selectShare);
			// No com.tencent.mm package is installed, so the WeChat item opens its market page.
			shadowOf(grid).performItemClick(1);
			Intent market = shadowOf(a).getNextStartedActivity();
			assertEquals(Uri.parse("market://details?id=com.tencent.mm"), market.getData());
		} finally {
			c.pause(); // ends the decode thread
		}
	}
}
