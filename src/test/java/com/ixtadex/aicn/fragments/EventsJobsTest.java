/*
 * Exercises the events section: setUp starts the app and opens the events drawer row, and the
 * tests move between the event list, the weekly dates screen and the sign-up popup. Dates screens
 * load asynchronously, so awaitDates and openNextWeekDates wait for the period label to change
 * before any slot is read. slot finds a time cell by its integer tag, and popup searches the
 * window manager's views from the last one back, which lets fill and send drive the reservation
 * popup. send remembers the alert dialog present before the click and returns only the message of
 * a newer one. Stored reservations are read back from app.backend.
 */
package com.ixtadex.aicn.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.widget.WebDialog;
import com.ixtadex.aicn.AppHarness;
import com.ixtadex.aicn.SlideshowActivity;
import com.ixtadex.aicn.database.DatabaseHelper;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * The events jobs from the app's start against the backend stand-in: the event list, the event
 * dates, signing up and sharing the sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {
	@Rule
	public final AppHarness app = new AppHarness();

	@Before
	public void setUp() {
		app.start();
		app.pickDrawerItem("Evenementen");
	}

	@Test
	public void eventListShowsPopupWithSlideshowVideosAndLinks() throws Exception {
		assertTrue(app.current() instanceof EventsListFragment);
		LinearLayout list = (LinearLayout) app.view(R.id.fragment_eventslist_list);
		// The data holds two events, one row each.
		assertEquals(2, list.getChildCount());
		View cell = list.getChildAt(0);
		assertEquals("Kinderclub", AppHarness.text(cell, R.id.eventlist_cell_title));
		ImageView thumbnail = (ImageView) cell.findViewById(R.id.eventlist_cell_image);
		// The thumbnail is loaded after the list is built, so the test waits for a drawable; the
		// later tap on the image relies on it being there.
		AppHarness.idleUntil(() -> thumbnail.getDrawable() != null);

		AppHarness.click(cell.findViewById(R.id.eventlist_cell_info));
		assertEquals("Kinderclub", ((TextView) popup(R.id.event_popup_title)).getText().toString());
		WebView page = (WebView) popup(R.id.event_popup_webview);
		// getLastLoadData gives the string exactly as passed to loadData, which is URL-encoded, so
		// it is decoded as UTF-8 before the text is compared.
		String html = URLDecoder.decode(shadowOf(page).getLastLoadData().data, "utf-8");
		assertTrue(html, html.startsWith("<html><body><p>Knutselen en spelen"));
		// The description paragraph is followed by a rule and then a video section with the event
		// title and an iframe for the video.
		assertTrue(html, html.contains("</p><br /><hr") && html.contains("Kinderclub<br/><iframe width=\"95%\" height=\"auto\" src=\"https://www.example.com/video/kidsclub\""));
		AppHarness.click(popup(R.id.event_popup_closebtn));
		// popup searches every window, so null means no window holds the title any more.
		assertNull(popup(R.id.event_popup_title));

		// A tap on the images opens the slideshow; a link in the text opens inside the app.
		AppHarness.click(thumbnail);
		View slideshow = popup(R.id.event_popup_slideshow);
		// contentId is a static field that the slideshow tap sets, so its value shows what the
		// last tap opened.
		app.tapSlideshow(slideshow);
		assertEquals(1, SlideshowActivity.contentId);
		page = (WebView) popup(R.id.event_popup_webview);
		// Calling the web view client directly stands for a tap on a link in the loaded text.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.example.com/kinderclub");
		AppHarness.idle();
		assertTrue(app.current() instanceof WebFragment);
		// Opening a link moves to the web screen and closes the popup as well.
		assertNull(popup(R.id.event_popup_title));
	}

	@Test
	public void eventDatesBrowseWeeksAndShowSlotInfo() {
		// Tapping the first event's row opens the dates of that event only.
		AppHarness.click(((LinearLayout) app.view(R.id.fragment_eventslist_list)).getChildAt(0));
		// Passing an empty string waits for the first non-empty period, which is the first week
		// shown.
		String week = awaitDates("");
		// Slot 103 belongs to another event, so it is missing here and only appears once all
		// events are shown.
		assertNull(slot(103));
		View slot = slot(101);
		// In a single event's dates the time cells hide their image, unlike the all-events view
		// checked further down.
		assertEquals(View.GONE, slot.findViewById(R.id.event_date_list_time_cell_image).getVisibility());
		assertEquals("10:00 - 11:30", AppHarness.text(slot, R.id.event_date_list_time_cell_time));

		AppHarness.click(app.view(R.id.fragment_events_next));
		String next = awaitDates(week);
		AppHarness.click(app.view(R.id.fragment_events_prev));
		// Each step is awaited against the label before it, so next followed by prev must give
		// back the very same period string.
		assertEquals(week, awaitDates(next));

		AppHarness.click(slot(102).findViewById(R.id.event_date_list_time_cell_info));
		// The slot's info link opens an alert dialog titled with the slot's name and carrying its
		// description.
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Speurtocht", shadowOf(info).getTitle().toString());
		assertEquals("Verzamelen bij de receptie.", shadowOf(info).getMessage().toString());
		AppHarness.click(info.getButton(AlertDialog.BUTTON_POSITIVE));

		// The dates button shows every event with images; the activities button goes back to the list.
		AppHarness.click(app.view(R.id.fragment_events_showdates));
		// Waiting for slot 103 waits for the all-events list to be rebuilt.
		AppHarness.idleUntil(() -> slot(103) != null);
		assertEquals(View.VISIBLE, slot(101).findViewById(R.id.event_date_list_time_cell_image).getVisibility());
		AppHarness.click(app.view(R.id.fragment_events_showacts));
		assertTrue(app.current() instanceof EventsListFragment);
	}

	@Test
	public void signUpSendsAllPersonsAndRefusesWhatDoesNotFit() {
		// The park's settings here also show the e-mail field.
		SQLiteDatabase database = new DatabaseHelper(app.main).getWritableDatabase();
		// The local settings table gets a row with field id 5, which is written before the dates
		// are opened so that the sign-up popup built later can read it.
		ContentValues email = new ContentValues();
		email.put("fieldid", 5);
		database.insert("showneventfields", null, email);
		database.close();
		// In the week after this one every time is still to come, so every slot can be signed up
		// for, and week is kept so that the test can return to this period later.
		String week = openNextWeekDates();

		// The treasure hunt has two places.
		AppHarness.click(slot(102).findViewById(R.id.event_date_list_time_cell_info));
		// The info dialog's neutral button opens the sign-up popup for that slot.
		AppHarness.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		// No phone row was added to the settings, so the phone input is hidden.
		assertEquals(View.GONE, popup(R.id.popup_reserv_phone_input).getVisibility());
		fill("Anna", "Jansen", "9", "A12", "");
		AppHarness.click(popup(R.id.popup_reserv_button_next));
		// The e-mail field is shown, so an empty e-mail fails the all-fields check when next is
		// pressed.
		assertEquals("Vul alle velden in.", ShadowToast.getTextOfLatestToast());
		fill("Anna", "Jansen", "9", "A12", "anna@example");
		AppHarness.click(popup(R.id.popup_reserv_button_add));
		// Add checks the e-mail before it keeps a person, so an address the app does not accept is
		// refused here.
		assertEquals("Vul een geldig e-mailadres in.", ShadowToast.getTextOfLatestToast());
		fill("Anna", "Jansen", "9", "A12", "anna@example.com");
		// A valid add keeps the first person, and send then sends that person together with the
		// second one who has been filled in.
		AppHarness.click(popup(R.id.popup_reserv_button_add));
		fill("Bram", "Jansen", "7", "A12", "bram@example.com");
		String message = send();
		// The confirmation names the last person entered and the activity.
		assertEquals("Bram Jansen, u bent aangemeld voor Speurtocht.\r\nDelen op Facebook", message);
		assertNull(popup(R.id.popup_reserv_button_next));
		List<Map<String, Object>> stored = app.backend.stored("reservations");
		// Two records, stored in the order the persons were entered.
		assertEquals(2, stored.size());
		assertEquals("Anna", stored.get(0).get("firstname"));
		assertEquals("bram@example.com", stored.get(1).get("email"));

		// Shown again, the slot is full.
		AppHarness.click(app.view(R.id.fragment_events_prev));
		// Going back a week and forward again reloads the dates so the slot shows its new state,
		// and each label change is awaited so that the reload has finished.
		String thisWeek = awaitDates(week);
		AppHarness.click(app.view(R.id.fragment_events_next));
		awaitDates(thisWeek);
		TextView full = (TextView) slot(102).findViewById(R.id.event_date_list_time_cell_subscribe);
		assertEquals("Vol", full.getText().toString());
		// With both places taken the subscribe text reads as full and is disabled.
		assertFalse(full.isEnabled());

		// Three persons for the next treasure hunt do not fit: nothing is stored.
		View other = null;
		LinearLayout days = (LinearLayout) app.view(R.id.fragment_events_list);
		// The loop walks the days from the last one back and stops at the first day holding a cell
		// tagged 102, so it finds a later treasure hunt than slot(102), which searches from the
		// top, whenever the week has more than one.
		for (int d = days.getChildCount() - 1; other == null; d--) {
			other = days.getChildAt(d).findViewWithTag(102);
		}
		AppHarness.click(other.findViewById(R.id.event_date_list_time_cell_subscribe));
		// Two persons are added and a third is left filled in, so send asks for three places where
		// two exist.
		for (String name : new String[] {"Cees", "Dirk"}) {
			fill(name, "Bos", "8", "B3", "bos@example.com");
			AppHarness.click(popup(R.id.popup_reserv_button_add));
		}
		fill("Eva", "Bos", "6", "B3", "bos@example.com");
		assertEquals("Er zijn geen plaatsen meer vrij.", send());
		// The count is still the two from the earlier sign-up, so none of the three was stored.
		assertEquals(2, app.backend.stored("reservations").size());
	}

	@Test
	public void nextAgainAfterNoNetworkSendsEachPersonOnce() {
		openNextWeekDates();
		AppHarness.click(slot(102).findViewById(R.id.event_date_list_time_cell_subscribe));
		fill("Anna", "Jansen", "9", "A12", "");
		AppHarness.click(popup(R.id.popup_reserv_button_add));
		fill("Bram", "Jansen", "7", "A12", "");
		// The shadow of ConnectivityManager lets the test drop the active network; the original
		// NetworkInfo is kept so that it can be put back.
		ConnectivityManager manager = (ConnectivityManager) app.main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		// Next is pressed while the network is gone, so this send fails and the popup keeps both
		// persons for the retry.
		AppHarness.click(popup(R.id.popup_reserv_button_next));
		shadowOf(manager).setActiveNetworkInfo(network);
		// The treasure hunt has two places: Anna and Bram.
		assertEquals("Bram Jansen, u bent aangemeld voor Speurtocht.\r\nDelen op Facebook", send());
		// Exactly two records means the failed attempt and the retry together sent each person
		// once.
		assertEquals(2, app.backend.stored("reservations").size());
	}

	@Test
	public void signUpIsSharedThroughTheFeedDialog() {
		openNextWeekDates();
		AppHarness.click(slot(101).findViewById(R.id.event_date_list_time_cell_subscribe));
		fill("Anna", "Jansen", "9", "A12", "");
		send();
		// The day's date text sits two parents above the slot's cell and is read here because it
		// appears in the shared description.
		String date = ((TextView) ((View) slot(101).getParent().getParent()).findViewById(R.id.event_date_list_cell_datetext)).getText().toString();

		// The success dialog's positive button opens the Facebook feed dialog.
		AppHarness.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// WebDialog's parameters hold the fields of the post to be shared.
		Bundle post = ((WebDialog) dialog).getParameters();
		assertEquals("Aangemeld", post.getString("name"));
		// The description is built from a heading, the event title, the day text and the time
		// span; the first break is \r\n and the rest are \n.
		assertEquals("Ik heb me aangemeld voor\r\nKnutselen\n" + date + "\n10:00 - 11:30", post.getString("description"));
		assertEquals("https://www.example.com/park", post.getString("link"));
		assertEquals("https://www.example.com/park.png", post.getString("picture"));
		// android.R.id.button1 is the positive button's id, and pressing it closes the feed
		// dialog.
		AppHarness.click(dialog.findViewById(android.R.id.button1));
		assertFalse(dialog.isShowing());
	}

	/** A view of the topmost popup window that has it, or null. */
	private View popup(int id) {
		// The shadow's list holds the root view of each window that has been added, and walking it
		// from the end looks at the latest window first.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.main.getWindowManager())).getViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View found = windows.get(i).findViewById(id);
			if (found != null) {
				return found;
			}
		}
		// Tests use null to check that a popup has closed.
		return null;
	}

	/** Waits until the dates screen shows a period other than the given one, and returns it. */
	private String awaitDates(String before) {
		AppHarness.idleUntil(() -> {
			String period = app.text(R.id.fragment_events_list_period);
			// An empty label means the dates have not loaded yet, and a label equal to before
			// means the old period is still showing.
			return !period.isEmpty() && !period.equals(before);
		});
		return app.text(R.id.fragment_events_list_period);
	}

	/** The dates of all events one week ahead, where every time is still to come; gives the period. */
	private String openNextWeekDates() {
		AppHarness.click(app.view(R.id.fragment_eventslist_showdates));
		String week = awaitDates("");
		AppHarness.click(app.view(R.id.fragment_events_next));
		return awaitDates(week);
	}

	/** The first time cell of this slot id. */
	private View slot(int id) {
		// findViewWithTag searches depth-first and returns the first match; the int is boxed to an
		// Integer to match the tags the cells carry.
		return app.view(R.id.fragment_events_list).findViewWithTag(id);
	}

	/**
	 * popup finds an input even while it is hidden, so fill always sets the e-mail, whether or not
	 * that field is shown.
	 */
	private void fill(String firstName, String lastName, String age, String place, String email) {
		((TextView) popup(R.id.popup_reserv_firstname_input)).setText(firstName);
		((TextView) popup(R.id.popup_reserv_lastname_input)).setText(lastName);
		((TextView) popup(R.id.popup_reserv_age_input)).setText(age);
		((TextView) popup(R.id.popup_reserv_location_input)).setText(place);
		((TextView) popup(R.id.popup_reserv_email_input)).setText(email);
	}

	/** Sends the form, waits for the answer and gives the message of its dialog. */
	private String send() {
		// Keeping the dialog present before the click, which may be null, makes idleUntil wait for
		// a new dialog instead of returning on an old one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppHarness.click(popup(R.id.popup_reserv_button_next));
		AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
