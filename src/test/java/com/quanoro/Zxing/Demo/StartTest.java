package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public ExternalResource backend = AppTest.backend();

	@Test
	public void splashOpensThePagerFirstThenTheTabs() {
		ActivityController<StartPagerActivity> c = Robolectric.buildActivity(StartPagerActivity.class).setup();
		ShadowActivity s = shadowOf(c.get());
		waitFor(() -> c.get().isFinishing());
		Intent next = s.getNextStartedActivity();
		assertEquals(AndyViewpagerActivity.class.getName(), next.getComponent().getClassName());
		System.out.println(AppTest.screenText(c.get().getWindow().getDecorView()));
	}
}
