/*
 * Exercises WebServiceClient against a BackendStub server started anew for each test, whose URL is
 * handed over through the aicn.backend.url system property before any client is built. Each test
 * installs a Recorder listener that logs every callback as a line in calls and every result object
 * in results. awaitCalls then pumps the Robolectric main looper until the expected number of
 * callbacks has arrived, so assertions read the log in delivery order. The tests cover chained
 * content and translation imports, server refusals and the language they come in, an unreachable
 * server, and reservations against a time with limited places.
 */
package com.ixtadex.aicn.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixtadex.aicn.Classes.ComplaintForm;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.Reservation;
import com.ixtadex.aicn.database.ShopDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

/**
 * The web service client against the backend stand-in on a free localhost port.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
	/**
	 * Replaced in every setUp and stopped in tearDown, so each test starts with its own server.
	 */
	private BackendStub backend;
	private Context context;
	/**
	 * Callback log shared by every Recorder, one entry per callback in delivery order; awaitCalls
	 * counts its size and assertions compare its toString, such as "[result GetAppContents, result
	 * GetTranslations]".
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Only onResult appends here, so an index matches the n-th "result" entry of calls, not
	 * entries for refusals or errors.
	 */
	private final List<JSONObject> results = new ArrayList<>();

	/** Records every callback. */
	private class Recorder implements WebServiceClient.WebServiceListener {
		@Override
		public void onResult(String action, JSONObject result) {
			// Recorder is a non-static inner class, so every instance, including the anonymous
			// subclasses, writes into this test's own lists.
			calls.add("result " + action);
			results.add(result);
		}

		@Override
		public void onServerError(String action, String message) {
			// The message is passed on as given, so a test can tell whether it arrived as a lookup
			// key or as readable text.
			calls.add("refused " + action + " " + message);
		}

		@Override
		public void onWebServiceError() {
			calls.add("error");
		}
	}

	@Before
	public void setUp() throws Exception {
		backend = BackendStub.start(0);
		// Every test builds its client after this, so the client is pointed at this test's server;
		// tearDown clears the property again.
		System.setProperty("aicn.backend.url", backend.url());
		context = RuntimeEnvironment.getApplication();
		// appId is static and shared between tests, so it is fixed to a known value before each
		// one.
		WebServiceClient.appId = 441;
	}

	@After
	public void tearDown() {
		backend.stop();
		System.clearProperty("aicn.backend.url");
	}

	/** Runs the main looper until the background requests have delivered this many callbacks. */
	private void awaitCalls(int count) throws InterruptedException {
		// Ten-second deadline; each pass sleeps 10 ms and then runs whatever the background
		// requests posted to the main looper, on this thread.
		long end = System.currentTimeMillis() + 10000;
		while (calls.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails on a timeout and also on too many callbacks, with the log itself as the failure
		// message.
		assertEquals(calls.toString(), count, calls.size());
	}

	@Test
	public void appContentsAndTranslationsAreImportedInTheLanguageAsked() throws Exception {
		// As MainActivity loads the app data: the contents, then on the same client the
		// translations, each imported into the database.
		final WebServiceClient client = new WebServiceClient(context);
		client.setListener(new Recorder() {
			@Override
			public void onResult(String action, JSONObject result) {
				// The callback is logged before the import, so calls keeps arrival order even if
				// the import throws.
				super.onResult(action, result);
				if (action.equals(WebServiceClient.getAppContentsAction)) {
					GlobalPreferences.saveSettings(context, result);
					ShopDatabase.importAll(context, result);
					// Translations are asked for only once the contents have arrived, which is
					// what fixes the order checked below.
					client.requestTranslations(2);
				} else {
					ShopDatabase.importTranslations(context, result);
				}
			}
		});
		client.requestAppContents(2);
		awaitCalls(2);

		assertEquals("[result GetAppContents, result GetTranslations]", calls.toString());
		assertArrayEquals(new int[] {1, 2}, ShopDatabase.getLanguageIds(context));
		assertArrayEquals(new int[] {7, 1, 2, 3, 9, 6, 4, 11, 5, 10, 8, 13}, ShopDatabase.getShowCategoryOrder(context));
		assertEquals("Beach cabin", ShopDatabase.getDestinations(context)[0].title);
		assertEquals("Yes", ShopDatabase.getTranslation(context, "global_yes"));
		assertEquals(3, ShopDatabase.getLastTranslationUpdate(context));
		assertEquals("https://www.example.com/facebook", WebServiceClient.socialFacebookUrl);

		// Switching the language brings the other texts.
		client.requestTranslations(1);
		// calls is never cleared, so the counts add up over the test: the third callback is the
		// new translations.
		awaitCalls(3);
		assertEquals("Ja", ShopDatabase.getTranslation(context, "global_yes"));
	}

	@Test
	public void refusalComesAsItsKeyWhereLookedUpElseAsTextInTheDevicesLanguage() throws Exception {
		WebServiceClient client = new WebServiceClient(context);
		client.setListener(new Recorder());
		// Expected to be refused through onServerError with a message key, while the backend still
		// records the login.
		client.loginUser("ABCDE0064FGHIJ", 8, "jan");
		awaitCalls(1);

		assertEquals("[refused LicenseLogin login_alert_license]", calls.toString());
		// The backend's stored maps hold JSON integers as Long, hence 8L.
		assertEquals(8L, backend.stored("logins").get(0).get("appid"));

		// A complaint names no language: its refusal comes in the one this device last asked for.
		client.requestTranslations(2);
		// Language 2 gave the English "Yes" in the import test; this sets it as the device's last
		// asked language.
		awaitCalls(2);
		ComplaintForm form = new ComplaintForm();
		form.appId = WebServiceClient.appId;
		form.uuid = GlobalPreferences.getOrCreateUuid(context);
		client.sendComplaint(form);
		awaitCalls(3);
		// The third callback; the refusal text is English because language 2 was the last one
		// requested.
		assertEquals("refused CreateComplaint Please fill in all fields.", calls.get(2));
	}

	@Test
	public void noServerReachesOnWebServiceError() throws Exception {
		// Stopped before any request, so the connection fails and only onWebServiceError is
		// expected; tearDown calls stop once more.
		backend.stop();
		WebServiceClient client = new WebServiceClient(context);
		client.setListener(new Recorder());
		client.requestAppContents(1);
		awaitCalls(1);

		assertEquals("[error]", calls.toString());
	}

	@Test
	public void reservationsAreTakenWholeWithOneResultEach() throws Exception {
		WebServiceClient client = new WebServiceClient(context);
		client.setListener(new Recorder());
		// Only the result object is used; the loops below search its dates for one time.
		client.requestEvents(1, 7, 2, false);
		awaitCalls(1);

		// A time of next week's treasure hunt, which has two places.
		JSONObject time = null;
		JSONArray dates = results.get(0).getJSONArray("recreationdates");
		// The outer loop ends after the date that held the wanted time; the inner loop scans every
		// time of that date.
		for (int d = 0; d < dates.length() && time == null; d++) {
			JSONArray times = dates.getJSONObject(d).getJSONArray("RecreationDateTimes");
			for (int t = 0; t < times.length(); t++) {
				if (times.getJSONObject(t).getInt("id") == 102) {
					time = times.getJSONObject(t);
				}
			}
		}
		// Two reservations fill the two places; each one gets its own callback, so the count rises
		// from 1 to 3.
		Reservation[] two = {reservation(time, "Anna"), reservation(time, "Bram")};
		client.createReservations(two, 2);
		awaitCalls(3);
		assertEquals("[result GetAppEvents, result MakeReservation, result MakeReservation]", calls.toString());
		assertEquals(2, backend.stored("reservations").size());

		// A third reservation on the now full time is refused with a key, and the stored count
		// stays at two.
		client.createReservations(new Reservation[] {reservation(time, "Cees")}, 2);
		awaitCalls(4);
		assertEquals("refused MakeReservation events_alert_body_nospotsleft", calls.get(3));
		assertEquals(2, backend.stored("reservations").size());
	}

	private Reservation reservation(JSONObject time, String firstName) throws Exception {
		// Copies the chosen time's id, start and end so the backend matches the slot; the other
		// fields are fixed values.
		Reservation reservation = new Reservation(context);
		reservation.eventId = time.getInt("id");
		reservation.uStart = time.getInt("uStart");
		reservation.uEnd = time.getInt("uEnd");
		reservation.firstName = firstName;
		reservation.lastName = "Jansen";
		reservation.age = 9;
		reservation.location = "A12";
		return reservation;
	}
}
