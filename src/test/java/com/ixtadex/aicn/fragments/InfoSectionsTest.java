/*
 * Walks the start screen and the destinations, facilities and activities sections, with setUp
 * starting every test on the start screen. rows reads the texts a list shows, and clickRow taps a
 * list row. loaded reads the HTML given to a web view. tapSlideshow checks which item a slideshow
 * tap opens through the static contentType and contentId. Back navigation is checked step by step,
 * including that a screen reached again keeps state such as the persons filter. Two tests switch
 * list styles through shared preferences before opening a section.
 */
package com.ixtadex.aicn.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtadex.aicn.AppHarness;
import com.ixtadex.aicn.SlideshowActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * The information sections from the app's start, against the backend stand-in: the start screen
 * with its language choice, destinations, facilities and activities.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoSectionsTest {
	@Rule
	public final AppHarness app = new AppHarness();

	@Before
	public void setUp() {
		app.start();
	}

	/** The texts of the views with this id in each row of the list. */
	private List<String> rows(int listId, int textId) {
		ViewGroup list = (ViewGroup) app.view(listId);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) (textId == 0 ? list.getChildAt(i) : list.getChildAt(i).findViewById(textId))).getText().toString());
		return texts;
	}

	private void clickRow(int listId, int row) {
		AppHarness.click(((ViewGroup) app.view(listId)).getChildAt(row));
	}

	/** The HTML loaded into the web view, as the screen encoded it for loadData. */
	private String loaded(int id) throws Exception {
		// The data was URL-encoded for loadData, so it is decoded as UTF-8 before callers search
		// it.
		return URLDecoder.decode(shadowOf((WebView) app.view(id)).getLastLoadData().data, "utf-8");
	}

	/** Taps the slideshow and checks that it opens on this item's images. */
	private void tapSlideshow(int pagerId, int images, SlideshowActivity.ContentType type, int id) {
		ViewPager pager = (ViewPager) app.view(pagerId);
		// The adapter's count is the number of images the item has.
		assertEquals(images, pager.getAdapter().getCount());
		app.tapSlideshow(pager);
		assertEquals(type, SlideshowActivity.contentType);
		assertEquals(id, SlideshowActivity.contentId);
	}

	@Test
	public void startButtonsOpenTheirSectionsAndTheLanguageChoiceReloadsAll() {
		// One button per section shown in the main menu, in the data's order.
		List<String> opened = new ArrayList<>();
		// Six start buttons, with back after each so that every click is made on the start screen
		// again.
		for (int i = 0; i < 6; i++) {
			AppHarness.click(((ViewGroup) app.view(R.id.fragment_start_buttons)).getChildAt(i));
			opened.add(app.current().getClass().getSimpleName());
			app.back();
		}
		assertEquals(Arrays.asList("WelcomeFragment", "DestinationsFragment", "FacilitiesFragment", "ActivitiesFragment", "EventsListFragment",
				"SelectShopFragment"), opened);

		ViewGroup languages = (ViewGroup) app.view(R.id.fragment_start_languages);
		// The second language button is the English one.
		assertEquals("EN", ((TextView) languages.getChildAt(1)).getText().toString());
		AppHarness.click(languages.getChildAt(1));
		ListView drawer = (ListView) app.main.findViewById(R.id.drawer_list);
		// The drawer's first row turns into the English text once the reload is done, and the
		// extra idle lets the remaining queued work finish before the back button is read.
		AppHarness.idleUntil(() -> "Home".equals(AppHarness.rowText(drawer, 0, R.id.drawer_list_item_text)));
		AppHarness.idle();
		assertEquals("Back", ((TextView) app.main.findViewById(R.id.drawer_panel_back_button)).getText().toString());
		assertTrue(app.current() instanceof StartFragment);
		// The destinations have a title of their own in the data, the other sections take the translation.
		assertEquals(Arrays.asList("Welcome", "Holiday homes", "Facilities", "Activities", "Events", "Order"), rows(R.id.fragment_start_buttons, 0));
		app.pickDrawerItem("Holiday homes");
		// The destination titles also come in English after the switch.
		assertEquals(Arrays.asList("Beach cabin", "Forest lodge"), rows(R.id.fragment_destinations_list, R.id.destination_list_cell_title));
	}

	@Test
	public void destinationsFilterByPersonsAndBackFromALinkKeepsTheDestinationAndFilter() throws Exception {
		app.pickDrawerItem("Vakantiehuizen");
		assertEquals("Vakantiehuizen", app.text(R.id.fragment_destinations_list_header_text));
		assertEquals(Arrays.asList("Strandhuisje", "Boslodge"), rows(R.id.fragment_destinations_list, R.id.destination_list_cell_title));
		// A block without a link shows no link button.
		clickRow(R.id.fragment_destinations_list, 0);
		// The first destination's block has no link, so the link button is gone.
		assertEquals(View.GONE, app.view(R.id.block_cell_link).getVisibility());
		app.back();

		Spinner persons = (Spinner) app.view(R.id.fragment_destinations_nops_spinner);
		// Item 2 of the persons spinner is the six-persons choice, which leaves only the second
		// destination.
		assertEquals("6 personen", persons.getAdapter().getItem(2));
		persons.setSelection(2);
		AppHarness.idle();
		assertEquals(Arrays.asList("Boslodge"), rows(R.id.fragment_destinations_list, R.id.destination_list_cell_title));
		clickRow(R.id.fragment_destinations_list, 0);
		assertTrue(app.current() instanceof DestinationFragment);
		// Header title, subtitle and first block title are joined into one string for a single
		// assertion.
		assertEquals("Boslodge In het bos Indeling", app.text(R.id.fragment_destination_header_title) + " " + app.text(R.id.fragment_destination_header_subtitle)
				+ " " + app.text(R.id.block_cell_title));
		assertTrue(loaded(R.id.fragment_destination_introtext).contains("Ruime lodge"));
		WebView intro = (WebView) app.view(R.id.fragment_destination_introtext);
		// A tel: link in the intro starts a dial intent with the same data.
		shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "tel:0201234567");
		Intent dial = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:0201234567", dial.getAction() + " " + dial.getData());
		// One image; the tap opens the slideshow for destination 2.
		tapSlideshow(R.id.fragment_destination_slideshow, 1, SlideshowActivity.ContentType.Destination, 2);

		AppHarness.click(app.view(R.id.block_cell_link));
		assertTrue(app.current() instanceof WebFragment);
		assertEquals("https://www.example.com/lodge", shadowOf((WebView) app.view(R.id.fragment_web_webview)).getLastLoadedUrl());
		app.back();
		// Back from the web screen returns to the same destination.
		assertEquals("Boslodge", app.text(R.id.fragment_destination_header_title));
		app.back();
		// The next back returns to the list with the filter still on item 2 and the list still
		// filtered.
		assertEquals(2, ((Spinner) app.view(R.id.fragment_destinations_nops_spinner)).getSelectedItemPosition());
		assertEquals(Arrays.asList("Boslodge"), rows(R.id.fragment_destinations_list, R.id.destination_list_cell_title));
		app.back();
		assertTrue(app.current() instanceof StartFragment);
	}

	@Test
	public void facilitiesOpenSubListsAndDetailsAndBackGoesUpOneLevel() {
		app.pickDrawerItem("Faciliteiten");
		// The default style shows icon cells with these titles.
		assertEquals(Arrays.asList("Sport", "Wasserette"), rows(R.id.fragment_facilities_list, R.id.facilities_list_icon_cell_title));
		clickRow(R.id.fragment_facilities_list, 0);
		assertTrue(app.current() instanceof SubfacilitiesFragment);
		assertEquals("Sport", app.text(R.id.fragment_subfacilities_list_header_text));
		assertEquals(Arrays.asList("Tennisbaan", "Zwembad"), rows(R.id.fragment_subfacilities_list, R.id.subfacilities_list_icon_cell_title));
		// The second sub-facility opens its detail screen.
		clickRow(R.id.fragment_subfacilities_list, 1);
		assertTrue(app.current() instanceof FacilityFragment);
		// No blocks and no subtitle: only the intro text is in the block list.
		assertEquals("Zwembad", app.text(R.id.fragment_facility_header_title));
		assertEquals(View.GONE, app.view(R.id.fragment_facility_header_subtitle).getVisibility());
		// With no blocks the block list holds only the intro text.
		assertEquals(1, ((ViewGroup) app.view(R.id.fragment_facility_blocks)).getChildCount());
		// Two images; the tap opens the slideshow for facility 3.
		tapSlideshow(R.id.fragment_facility_slideshow, 2, SlideshowActivity.ContentType.Facility, 3);
		app.back();
		assertTrue(app.current() instanceof SubfacilitiesFragment);
		app.back();
		assertTrue(app.current() instanceof FacilitiesFragment);

		clickRow(R.id.fragment_facilities_list, 1);
		// The second facility has no sub-list and opens its details at once, and its block shows a
		// title and a link text.
		assertEquals("Wasserette Prijs Tarieven", app.text(R.id.fragment_facility_header_title) + " " + app.text(R.id.block_cell_title) + " " + app.text(R.id.block_cell_link));
		AppHarness.click(app.view(R.id.block_cell_link));
		assertEquals("https://www.example.com/laundry", shadowOf((WebView) app.view(R.id.fragment_web_webview)).getLastLoadedUrl());
		app.back();
		assertEquals("Wasserette", app.text(R.id.fragment_facility_header_title));
		app.back();
		assertTrue(app.current() instanceof FacilitiesFragment);
		app.back();
		assertTrue(app.current() instanceof StartFragment);

		// Any list type but 5 lists plain buttons.
		app.main.getSharedPreferences("aicn_gastgemakapp_layout_2_global", 0).edit().putInt("facilities_list_type", 1).commit();
		app.pickDrawerItem("Faciliteiten");
		assertEquals(Arrays.asList("Sport", "Wasserette"), rows(R.id.fragment_facilities_list, R.id.facility_button));
		// app.view returns the first facility button, which opens the first facility's sub-list.
		AppHarness.click(app.view(R.id.facility_button));
		assertTrue(app.current() instanceof SubfacilitiesFragment);
	}

	@Test
	public void activitiesOpenCategoriesAndActivitiesWhoseLinksAct() throws Exception {
		app.pickDrawerItem("Activiteiten");
		// Activities use image cells in this style, read through their header text.
		assertEquals(Arrays.asList("Fietsen", "Midgetgolf"), rows(R.id.fragment_activities_list, R.id.activities_list_image_cell_header));
		clickRow(R.id.fragment_activities_list, 0);
		assertTrue(app.current() instanceof SubActivitiesFragment);
		assertEquals("Fietsen", app.text(R.id.fragment_subactivities_list_header_text));
		assertEquals(Arrays.asList("Duinroute", "Polderroute"), rows(R.id.fragment_subactivities_list, R.id.activities_list_image_cell_header));
		// An activity without images hides its slideshow.
		clickRow(R.id.fragment_subactivities_list, 1);
		assertEquals("Polderroute", app.text(R.id.fragment_activity_header_title));
		// The second route has no images, so its slideshow is hidden.
		assertEquals(View.GONE, app.view(R.id.fragment_activity_slideshow).getVisibility());
		app.back();
		clickRow(R.id.fragment_subactivities_list, 0);
		// Title and subtitle are joined for one assertion.
		assertEquals("Duinroute 20 km", app.text(R.id.fragment_activity_header_title) + " " + app.text(R.id.fragment_activity_header_subtitle));
		// One image; the tap opens the slideshow for activity 2.
		tapSlideshow(R.id.fragment_activity_slideshow, 1, SlideshowActivity.ContentType.Activity, 2);

		WebView intro = (WebView) app.view(R.id.fragment_activity_introtext);
		assertTrue(loaded(R.id.fragment_activity_introtext).contains("tel://0201234567"));
		shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "tel://0201234567");
		Intent dial = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel://0201234567", dial.getAction() + " " + dial.getData());
		shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "mailto:receptie@example.com");
		// The mail intent is wrapped, so the address is read from the inner intent under
		// EXTRA_INTENT.
		Intent mail = shadowOf(app.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("receptie@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The phone scheme written without slashes dials too, from either text.
		WebView body = (WebView) app.view(R.id.fragment_activity_body);
		// Both the intro and the body web view dial on the form without slashes.
		for (WebView text : new WebView[] {intro, body}) {
			shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "tel:0201234567");
			dial = shadowOf(app.main).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL + " tel:0201234567", dial.getAction() + " " + dial.getData());
		}

		assertTrue(loaded(R.id.fragment_activity_body).contains("https://www.example.com/duinroute"));
		// A web link in the body opens the web screen.
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://www.example.com/duinroute");
		AppHarness.idle();
		assertTrue(app.current() instanceof WebFragment);
		// Each back goes up one level: activity, category, section list, start screen.
		app.back();
		assertEquals("Duinroute", app.text(R.id.fragment_activity_header_title));
		app.back();
		assertTrue(app.current() instanceof SubActivitiesFragment);
		app.back();
		assertTrue(app.current() instanceof ActivitiesFragment);
		app.back();
		assertTrue(app.current() instanceof StartFragment);
	}

	@Test
	public void scrollingTheListTextOfImageOrIconCellsOpensNothingButATapDoes() {
		// Style 2 uses image cells and style 3 icon cells, each with its own id for the list text.
		for (int style : new int[] {2, 3}) {
			app.main.getSharedPreferences("aicn_gastgemakapp_layout_2_global", 0).edit().putInt("activities_list_type", style).commit();
			app.pickDrawerItem("Activiteiten");
			int textId = style == 2 ? R.id.activities_list_image_cell_listtext : R.id.activities_list_icon_cell_listtext;
			View text = ((ViewGroup) app.view(R.id.fragment_activities_list)).getChildAt(0).findViewById(textId);
			// A scroll over the list text must leave the list in place, while a plain tap on the
			// same text opens the category.
			scroll(text);
			assertTrue(app.current() instanceof ActivitiesFragment);
			AppHarness.tap(text);
			assertTrue(app.current() instanceof SubActivitiesFragment);
			// The sub-list of the same style must ignore a scroll as well.
			scroll(((ViewGroup) app.view(R.id.fragment_subactivities_list)).getChildAt(0).findViewById(textId));
			assertTrue(app.current() instanceof SubActivitiesFragment);
		}
	}

	/** A finger put down on the view, moved 100 px up and lifted. */
	private static void scroll(View view) {
		long now = SystemClock.uptimeMillis();
		// All three events share the down time now, with event times 0, 30 and 60 ms later, the
		// way a single gesture is reported.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 110, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, 10, 60, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 10, 10, 0));
		// Idling lets any click the view posted run before the caller checks the screen.
		AppHarness.idle();
	}
}
