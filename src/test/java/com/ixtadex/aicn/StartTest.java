/*
 * Robolectric tests of the app's start. They cover the online start (download, import, start
 * screen) and each drawer entry with back returning to start. They also cover a launch intent
 * without an action, recreating the main activity, and the offline start, which opens saved
 * content if there is any and otherwise alerts and closes. startOffline hides the network only
 * while the welcome activity is being set up.
 */
package com.ixtadex.aicn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.ixtadex.aicn.fragments.StartFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.recreatieapps.OasisPuntWest.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final AppHarness app = new AppHarness();

	/**
	 * The active network is saved and then cleared, so that the welcome activity's setup sees no
	 * connection. It is put back afterwards, so the rest of the test runs online again.
	 */
	private static WelcomeActivity startOffline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(manager).setActiveNetworkInfo(network);
		return welcome;
	}

	@Test
	public void onlineStartDownloadsImportsAndOpensStartScreen() {
		app.start();
		assertTrue(app.current() instanceof StartFragment);
		ListView list = (ListView) app.main.findViewById(R.id.drawer_list);
		// The start row, then the twelve sections of the data.
		assertEquals(13, list.getAdapter().getCount());
	}

	@Test
	public void eachDrawerEntryOpensItsScreenAndBackReturnsToStart() {
		// The camera screen is among the entries; granting these permissions up front keeps it
		// from stopping to ask for them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		app.start();
		ListView list = (ListView) app.main.findViewById(R.id.drawer_list);
		List<String> titles = new ArrayList<>();
		// The loop starts at 1 to skip the start row, since picking it would not leave the start
		// screen.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			titles.add(AppHarness.rowText(list, i, R.id.drawer_list_item_text));

		List<String> opened = new ArrayList<>();
		for (String title : titles) {
			app.pickDrawerItem(title);
			opened.add(app.current().getClass().getSimpleName());
			// Each entry is left with the back key before the next one is picked, so every pick
			// starts from the start screen.
			app.back();
			assertTrue(title, app.current() instanceof StartFragment);
		}
		// containsAll is used rather than equality, so the check holds whatever order the drawer
		// lists its entries in.
		assertTrue(opened.toString(), opened.containsAll(Arrays.asList("DestinationsFragment", "FacilitiesFragment",
				"ActivitiesFragment", "VideosFragment", "ChatFragment", "SelectShopFragment", "WelcomeFragment",
				"PlansFragment", "EventsListFragment", "ComplaintsFragment", "BulletinBoardFragment", "CameraFragment")));

		// One more back on the start screen finishes the activity.
		app.back();
		assertTrue(app.main.isFinishing());
	}

	@Test
	public void startByAnIntentWithoutActionOpensTheStartScreen() {
		// An empty intent has neither an action nor a category, yet the welcome activity still
		// moves on to the main activity.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup().get();
		AppHarness.idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theStartScreenIsRestoredWhenTheActivityIsRecreated() {
		app.start();
		// A second main activity is built after the start, and it is this one that is recreated;
		// the check is that the start screen comes back after recreation.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AppHarness.idle();
		app.main = main.recreate().get();
		AppHarness.idle();
		assertTrue(app.current() instanceof StartFragment);
	}

	@Test
	public void offlineStartOpensSavedContentOrAlertsAndCloses() {
		// With nothing saved yet, an offline start shows the alert, finishes, and starts nothing.
		WelcomeActivity first = startOffline();
		assertTrue(first.isFinishing());
		assertEquals("No network, no contents", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(shadowOf(first).peekNextStartedActivity() != null);

		// One online start saves the content. The offline start that follows then opens the main
		// activity from that saved content.
		app.start();
		app.main.finish();
		WelcomeActivity offline = startOffline();
		assertEquals(MainActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
	}
}
