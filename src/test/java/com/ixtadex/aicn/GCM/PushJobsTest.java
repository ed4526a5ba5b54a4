/*
 * Robolectric tests of push registration and push handling. locateDevice grants coarse location
 * and feeds the location shadow a network fix. registeredDevice waits until the backend holds a
 * device record with that latitude, then checks that this record is the only one. The tests check
 * several things: the stored registration id matches the one sent, an id that is already stored is
 * reused, and two threads asking for the uuid at the same moment get the same value. They also
 * check that a received push becomes a notification whose tap leads through the welcome activity
 * to the bulletin board, and that a push opened while another language is loading still receives
 * that language's translations.
 */
package com.ixtadex.aicn.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtadex.aicn.AppHarness;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.WelcomeActivity;
import com.ixtadex.aicn.fragments.BulletinBoardFragment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.recreatieapps.OasisPuntWest.R;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	@Rule
	public final AppHarness app = new AppHarness();
	private Application context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	/** The device knows where it is, and the app may ask. */
	private void locateDevice() {
		// Without this permission the app cannot read the fix, so the registration would carry no
		// coordinates.
		shadowOf(context).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(4.75);
		location.setTime(System.currentTimeMillis());
		// The provider has to be enabled before simulateLocation, or the location shadow does not
		// report the fix as the provider's latest.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}

	/** Waits for the registration that carries the device's coordinates. */
	private Map<String, Object> registeredDevice() {
		// The wait matches on the latitude and not on just any record, because a registration sent
		// before the fix arrived would lack the coordinates; the size check below then rules out a
		// second record.
		AppHarness.idleUntil(() -> app.backend.stored("devices").stream().anyMatch(device -> Double.valueOf(52.5).equals(device.get("latitude"))));
		List<Map<String, Object>> devices = app.backend.stored("devices");
		assertEquals(1, devices.size());
		assertEquals(4.75, devices.get(0).get("longitude"));
		return devices.get(0);
	}

	@Test
	public void knownLocationRegistersTheDeviceWithItsCoordinates() {
		locateDevice();
		app.start();
		Map<String, Object> device = registeredDevice();
		// The empty default makes a missing id fail the non-empty check instead of failing on
		// null.
		String stored = context.getSharedPreferences("aicn_global", Context.MODE_PRIVATE).getString("gcm_registration_id", "");
		assertTrue(!stored.isEmpty());
		assertEquals(stored, device.get("regid"));
	}

	/** On the first start, the registration's thread and the main thread ask for the device's uuid at once. */
	@Test
	public void bothThreadsOfTheFirstStartGetTheSameUuid() throws Exception {
		for (int i = 0; i < 20; i++) {
			// Clearing the prefs file makes each of the twenty rounds a first start again, with no
			// uuid stored yet.
			context.getSharedPreferences("aicn_gastgemakapp_layout_2_global", Context.MODE_PRIVATE).edit().clear().commit();
			// With two parties, both threads are released together, so the two getOrCreateUuid
			// calls overlap as closely as the test can arrange.
			CyclicBarrier together = new CyclicBarrier(2);
			FutureTask<String> registration = new FutureTask<>(() -> {
				together.await();
				return GlobalPreferences.getOrCreateUuid(context);
			});
			new Thread(registration).start();
			together.await();
			// get blocks until the other thread's call has returned, so the two values are
			// compared only once both exist.
			assertEquals(GlobalPreferences.getOrCreateUuid(context), registration.get());
		}
	}

	@Test
	public void storedRegistrationIdIsReused() {
		SharedPreferences prefs = context.getSharedPreferences("aicn_global", Context.MODE_PRIVATE);
		// An id is stored together with an app version before the start, and the registration has
		// to send that id unchanged and keep it.
		prefs.edit().putString("gcm_registration_id", "earlier-id").putInt("app_version", 1).commit();
		locateDevice();
		app.start();
		assertEquals("earlier-id", registeredDevice().get("regid"));
		assertEquals("earlier-id", prefs.getString("gcm_registration_id", ""));
	}

	@Test
	public void pushShowsNotificationAndTapOpensBulletinBoard() throws Exception {
		// The category is set to the app's package so the broadcast reaches the app's receiver for
		// this action.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
		push.putExtra("title", "Nieuws");
		push.putExtra("message", "Zwembad open");
		context.sendBroadcast(push);
		AppHarness.idle();
		// The receiver only queues a service start, so the test builds the service from that
		// queued intent and runs startCommand itself.
		Robolectric.buildService(GCMIntentService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		AppHarness.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());

		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		// The notification uses a custom content view; inflating it with apply lets the test read
		// the title and message views.
		View shown = notification.contentView.apply(context, null);
		assertEquals("Nieuws", ((TextView) shown.findViewById(R.id.notify_title)).getText().toString());
		assertEquals("Zwembad open", ((TextView) shown.findViewById(R.id.notify_message)).getText().toString());

		// the tap starts the app's launcher with the notification's intent
		notification.contentIntent.send();
		// The tap's pending intent starts the launcher, the welcome activity, which in turn starts
		// the main activity once it is ready; hence the wait for that second start.
		app.welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(context).getNextStartedActivity()).setup();
		AppHarness.idleUntil(() -> shadowOf(app.welcome.get()).peekNextStartedActivity() != null);
		app.main = Robolectric.buildActivity(MainActivity.class, shadowOf(app.welcome.get()).getNextStartedActivity()).setup().get();
		// Once the main activity is up, opening the push is reported to the backend exactly once;
		// after that, the content shows the bulletin board.
		AppHarness.idleUntil(() -> app.backend.stored("pushopened").size() == 1);
		AppHarness.idle();
		assertTrue(app.current() instanceof BulletinBoardFragment);
	}

	@Test
	public void aPushOpenedWhileAnotherLanguageLoadsLetsItsTranslationsArrive() {
		app.start();
		((ViewGroup) app.view(R.id.fragment_start_languages)).getChildAt(1).performClick();   // EN, loading
		// The intent's action opens the news directly, while the second language row, clicked just
		// above, is still loading.
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, new Intent("OPEN_NEWS")).setup().get();
		ListView drawer = (ListView) opened.findViewById(R.id.drawer_list);
		// Home in the drawer's first row shows that the English translations reached the newly
		// opened activity.
		AppHarness.idleUntil(() -> "Home".equals(AppHarness.rowText(drawer, 0, R.id.drawer_list_item_text)));
	}
}
