package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.screenText;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * Not a test: starts the program as a phone would (mvn -q test -Dtest=ProgramStart). It runs the
 * backend replacement and the chat's XMPP server (xmpp/prosody.sh), opens the launcher activity twice (a first start, then a later one), follows
 * each to the screen it opens, prints each screen's text and saves it as screens/*.png in the build
 * directory (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ProgramStart {
	private int shots;
	private File screens;

	@Test
	public void start() throws Exception {
		// The build directory: the one holding the resource table Robolectric was given.
		Properties config = new Properties();
		// Robolectric's test_config.properties names the resource table it was given; its parent
		// directory is the build directory.
		config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
		// The screens directory sits beside the resource table, and both launches write into it.
		screens = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "screens");
		screens.mkdirs();
		BackendServer backend = BackendServer.start();
		// The XMPP server's data directory is a sibling of screens in the build directory, so the
		// start and stop calls must pass the same path.
		String xmpp = new File(screens.getParentFile(), "xmpp").getPath();
		// The start script has exited before the first launch, but its exit code is not checked.
		new ProcessBuilder("bash", "xmpp/prosody.sh", "start", xmpp).inheritIO().start().waitFor();
		// The XMPP server and backend are stopped even when a launch throws.
		try {
			launch();
			// The second launch reuses the preferences the first one left behind, so it starts the
			// app as a later start rather than a first one.
			launch();
		} finally {
			new ProcessBuilder("bash", "xmpp/prosody.sh", "stop", xmpp).inheritIO().start().waitFor();
			backend.stop();
		}
	}

	/** Opens the launcher activity as the launcher would, and the screen its splash leads to. */
	private void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo;
		// The activity is resolved from the manifest's launcher entry, so a different splash class
		// still works here.
		Activity splash = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), main).setup().get();
		show(splash);
		// The splash finishes once it has started the next screen, and that screen's intent is
		// what gets built next.
		waitFor(splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		// This is a fixed wait, not a condition, so slower feeds may not appear in the screenshot.
		long end = System.currentTimeMillis() + 2000; // the app runs two seconds: the feeds arrive
		waitFor(() -> System.currentTimeMillis() > end);
		show(screen);
	}

	private void show(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		// These are the same numbers as the w480dp-h800dp qualifier on the class.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// shots counts across both launches, so file names keep launch order (1 and 2 for the
		// first launch, 3 and 4 for the second) and a repeated screen is not overwritten.
		File png = new File(screens, ++shots + "-" + a.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + a.getClass().getSimpleName() + " (" + png + ")\n" + screenText(root));
	}
}
