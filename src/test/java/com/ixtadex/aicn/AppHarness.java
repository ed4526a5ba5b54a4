package com.ixtadex.aicn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStub;
import nl.recreatieapps.OasisPuntWest.R;

/**
 * Starts the app as a user would, from the launcher activity against the backend stand-in on a
 * free localhost port, and drives MainActivity.
 */
public class AppHarness {
	public final BackendStub backend;
	public ActivityController<WelcomeActivity> welcome;
	public MainActivity main;

	public AppHarness() throws Exception {
		backend = BackendStub.start(0);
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
		backend.stop();
		System.clearProperty("aicn.backend.url");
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
}
