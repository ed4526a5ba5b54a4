package com.ixtadex.aicn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStub;
import nl.recreatieapps.OasisPuntWest.R;

/**
 * Starts the app as a user would, from the launcher activity against the backend stand-in on a
 * free localhost port, and drives MainActivity. As a test's rule, it is stopped after each test.
 */
public class AppHarness extends ExternalResource {
	public final BackendStub backend;
	public ActivityController<WelcomeActivity> welcome;
	public MainActivity main;
	private BackendStub edited;

	public AppHarness() {
		try {
			backend = BackendStub.start(0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("aicn.backend.url", backend.url());
	}

	/** Runs the launcher until it opens MainActivity, then starts that. */
	public MainActivity start() {
		welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		idleUntil(() -> shadowOf(welcome.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(welcome.get()).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle();
		return main;
	}

	public void stop() {
		if (edited != null)
			edited.stop();
		backend.stop();
		System.clearProperty("aicn.backend.url");
	}

	@Override
	protected void after() {
		stop();
	}

	/** Points the app at a second stand-in whose data has these replacements (old, new, ...). */
	public BackendStub useData(String... replacements) throws IOException {
		String data = Files.readString(Paths.get("stubs/backend/data/app.json"));
		for (int i = 0; i < replacements.length; i += 2) {
			assertTrue(replacements[i], data.contains(replacements[i]));
			data = data.replace(replacements[i], replacements[i + 1]);
		}
		Path file = Files.createTempFile("app", ".json");
		file.toFile().deleteOnExit();
		Files.writeString(file, data);
		edited = BackendStub.start(0, file);
		System.setProperty("aicn.backend.url", edited.url());
		return edited;
	}

	/** Runs the main looper, with background work going on, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets posted work and animations run out. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The screen in MainActivity's content frame. */
	public Fragment current() {
		return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_frame);
	}

	/** Picks the drawer row with this title. */
	public void pickDrawerItem(String title) {
		ListView list = (ListView) main.findViewById(R.id.drawer_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.drawer_list_item_text)).getText().toString())) {
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer row " + title);
	}

	/** Clicks a view and lets the screen settle. */
	public static void click(View view) {
		assertTrue(view.performClick());
		idle();
	}

	/** Touches a view, down and up, and lets the screen settle. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idle();
	}

	/** Taps a slideshow and checks that it opens SlideshowActivity. */
	public void tapSlideshow(View slideshow) {
		tap(slideshow);
		assertEquals(SlideshowActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Presses a key and lets the screen settle. */
	public void key(int code) {
		main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle();
	}

	public void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	/** A view of the current screen. */
	public View view(int id) {
		return current().getView().findViewById(id);
	}

	public String text(int id) {
		return text(current().getView(), id);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of the view with this id in a list's row. */
	public static String rowText(ListView list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	public void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}
}
