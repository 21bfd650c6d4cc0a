package com.quanoro.Zxing.Demo.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import backend.BackendServer;

/** What the screen tests share: the backend replacement per test, waiting, and reading the screen. */
public final class AppTest {
	private AppTest() {
	}

	/** A @Rule that runs the backend replacement, fresh from its data file, for each test. */
	public static ExternalResource backend() {
		return new ExternalResource() {
			private BackendServer server;

			@Override
			protected void before() throws Throwable {
				server = BackendServer.start();
			}

			@Override
			protected void after() {
				server.stop();
			}
		};
	}

	/** Runs the main looper until the condition holds; the app's own worker threads run meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text the activity's window shows, one TextView per line. */
	public static String screen(Activity a) {
		return screenText(a.getWindow().getDecorView());
	}

	/** The text of the TextView with that id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of every shown TextView (buttons included) under the view, one per line. */
	public static String screenText(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
