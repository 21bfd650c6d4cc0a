package com.quanoro.Zxing.Demo.testsupport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;

import backend.BackendServer;

/** What the screen tests share: the backend replacement per test, waiting, and reading the screen. */
public final class AppTest {
	private AppTest() {
	}

	/** A @Rule that runs the backend replacement, fresh from its data file, for each test. */
	public static ExternalResource backend() {
		// Each use of the rule makes its own server; ExternalResource calls after() even when the
		// test fails.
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

	/** A copy of the backend replacement's data file, as the edit changes it, to start a server from. */
	public static File editedData(Consumer<JsonObject> edit) throws IOException {
		// Always read from the original data file, so edits never build on one another.
		JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/backend/data.json").toPath()), UTF_8))
				.getAsJsonObject();
		edit.accept(d);
		File changed = File.createTempFile("data", ".json");
		// Removed only when the JVM exits, not after each test.
		changed.deleteOnExit();
		Files.write(changed.toPath(), d.toString().getBytes(UTF_8));
		return changed;
	}

	/** The body a URL answers with, e.g. a file or a reply of the backend replacement. */
	public static byte[] fetch(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs the main looper until the condition holds; the app's own worker threads run meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		// One 15 s limit covers the whole wait, however many rounds it takes.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs the tasks worker threads have posted to the main thread, so the check sees
			// their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The pause gives worker threads time to progress between rounds.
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
		// A view that is invisible or gone is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add no line, so blank labels do not appear in the text.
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
