/*
 * Checks the information screens reached from the drawer: welcome, videos, plans, bulletin board,
 * the social buttons and the footer banner. Each test starts the app itself, because
 * emptyItemsAreLeftOut has to change the served data with useData before the start. Content is
 * judged by what the screens hand to their widgets and to the system. That covers the HTML given
 * to loadData, loaded URLs, started intents, bitmap pixels and the banner's animation. pinch
 * builds the multi-finger touch events for the zoom test.
 */
package com.ixtadex.aicn.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtadex.aicn.AppHarness;
import com.ixtadex.aicn.SlideshowActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * The information screens from the app's start against the backend stand-in: welcome, videos,
 * plans, bulletin board, the drawer's social links and the footer banner.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
	@Rule
	public final AppHarness app = new AppHarness();

	@Test
	public void welcomeShowsTextAndImagesTapOpensSlideshowAndLinksAct() throws Exception {
		app.start();
		app.pickDrawerItem("Welkom");
		assertTrue(app.current() instanceof WelcomeFragment);
		WebView text = (WebView) app.view(R.id.fragment_welcome_text);
		// The HTML is URL-encoded as passed to loadData, so it is decoded before its start is
		// compared.
		String html = URLDecoder.decode(shadowOf(text).getLastLoadData().data, "utf-8");
		assertTrue(html, html.startsWith("<p>Fijn dat u er bent."));

		ViewPager pager = (ViewPager) app.view(R.id.fragment_welcome_slideshow);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, app.view(R.id.fragment_welcome_slideshow_indicator).getVisibility());
		// The first page's image loads asynchronously, so the tap waits until it has a drawable.
		AppHarness.idleUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		app.tapSlideshow(pager);
		// contentType is static and is set by the slideshow tap, which here marks the welcome
		// images.
		assertEquals(SlideshowActivity.ContentType.Welcome, SlideshowActivity.contentType);

		// the text's links: a page inside the app, phone and mail
		List<String> links = new ArrayList<>();
		// The pattern captures each href value in document order.
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		while (href.find())
			links.add(href.group(1));
		assertEquals(Arrays.asList("https://www.example.com/park", "tel://0101234567", "mailto:info@example.com"), links);
		// The phone scheme written without slashes dials too.
		shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "tel:0101234567");
		assertEquals("tel:0101234567", shadowOf(app.main).getNextStartedActivity().getDataString());
		// The page link is fired last because it replaces the welcome screen with the web screen
		// that the final assertions check.
		for (String link : new String[] {links.get(1), links.get(2), links.get(0)})
			shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, link);
		AppHarness.idle();
		// the most recent first
		Intent mail = shadowOf(app.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent dial = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent keeps the link as written, slashes included.
		assertEquals("tel://0101234567", dial.getDataString());
		assertTrue(app.current() instanceof WebFragment);
		assertEquals("https://www.example.com/park", shadowOf((WebView) app.view(R.id.fragment_web_webview)).getLastLoadedUrl());
	}

	@Test
	public void videoOpensFromTheListAndBackReturnsToIt() {
		app.start();
		app.pickDrawerItem("Video's");
		LinearLayout list = (LinearLayout) app.view(R.id.fragment_videos_list);
		// The data holds two videos; the second button is the one opened.
		assertEquals(2, list.getChildCount());
		TextView second = (TextView) list.getChildAt(1).findViewById(R.id.video_button);
		assertEquals("Het strand", second.getText().toString());

		AppHarness.click(second);
		assertTrue(app.current() instanceof VideoFragment);
		assertEquals("https://www.example.com/video/beach", shadowOf((WebView) app.view(R.id.fragment_video_webview)).getLastLoadedUrl());
		// Back returns to the list, which shows both videos again.
		app.back();
		assertTrue(app.current() instanceof VideosFragment);
		assertEquals(2, ((LinearLayout) app.view(R.id.fragment_videos_list)).getChildCount());
	}

	@Test
	public void planShowsZoomsAndSwitches() {
		app.start();
		app.pickDrawerItem("Plattegrond");
		LinearLayout buttons = (LinearLayout) app.view(R.id.fragment_plans_buttons);
		// One button per plan, two in the data.
		assertEquals(2, buttons.getChildCount());
		ImageView plan = (ImageView) app.view(R.id.fragment_plans_image);
		AppHarness.idleUntil(() -> plan.getDrawable() != null);
		// The pixel at 0,0 of the first plan is kept so that the switch to the other plan can be
		// seen as a changed pixel.
		int first = ((BitmapDrawable) plan.getDrawable()).getBitmap().getPixel(0, 0);

		// two fingers 20 px apart move to 100 px apart: five times the size
		long now = SystemClock.uptimeMillis();
		plan.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_DOWN, 1, 100, 120));
		// The second finger's index, 1, is shifted into the action bits, which is how Android
		// tells which pointer went down or up.
		plan.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 100, 120));
		plan.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_MOVE, 2, 60, 160));
		plan.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 60, 160));
		// baseScale is read by reflection from the plan view, with a tolerance of 0.01.
		assertEquals(5f, (float) ReflectionHelpers.getField(plan, "baseScale"), 0.01f);

		AppHarness.click(buttons.getChildAt(1));
		// The other plan loads asynchronously, so the test waits until the corner pixel differs
		// from the first plan's.
		AppHarness.idleUntil(() -> ((BitmapDrawable) plan.getDrawable()).getBitmap().getPixel(0, 0) != first);
	}

	@Test
	public void bulletinBoardShowsTheNewsPostsInTheDataOrder() {
		app.start();
		app.pickDrawerItem("Prikbord");
		LinearLayout list = (LinearLayout) app.view(R.id.fragment_bulletinboard_list);
		// Two posts, kept in the order of the data.
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("Zwembad open", AppHarness.text(first, R.id.bulletinboard_list_cell_title));
		assertEquals("Het zwembad is vanaf vandaag open.", AppHarness.text(first, R.id.bulletinboard_list_cell_message));
		ImageView image = (ImageView) first.findViewById(R.id.bulletinboard_list_cell_image);
		AppHarness.idleUntil(() -> image.getDrawable() != null);
		// The second post's title shows it follows the first.
		assertEquals("Markt", AppHarness.text(second, R.id.bulletinboard_list_cell_title));
		// a post without an image hides the image view
		assertEquals(View.GONE, second.findViewById(R.id.bulletinboard_list_cell_image).getVisibility());
	}

	@Test
	public void socialLinksOpenTheirPagesInTheWebScreen() {
		app.start();
		int[] buttons = {R.id.drawer_social_fbbtn, R.id.drawer_social_twbtn, R.id.drawer_social_igbtn};
		String[] pages = {"facebook", "twitter", "instagram"};
		// Each social button opens the web screen with that page's address.
		for (int i = 0; i < buttons.length; i++) {
			AppHarness.click(app.main.findViewById(buttons[i]));
			assertTrue(app.current() instanceof WebFragment);
			assertEquals("https://www.example.com/" + pages[i], shadowOf((WebView) app.view(R.id.fragment_web_webview)).getLastLoadedUrl());
		}
		// One back after three opens lands on the start screen, so the social pages do not pile up
		// on the back stack.
		app.back();
		assertTrue(app.current() instanceof StartFragment);
	}

	@Test
	public void footerShowsAndScrollsTheWelcomeBanner() {
		app.start();
		app.pickDrawerItem("Welkom");
		assertEquals(View.VISIBLE, app.view(R.id.footer_layout).getVisibility());
		TextView banner = (TextView) app.view(R.id.activity_main_banner_text);
		assertEquals("Welkom op het park!", banner.getText().toString());
		Animation scroll = banner.getAnimation();
		// The banner scrolls over 10000 ms and repeats without end.
		assertEquals(10000, scroll.getDuration());
		assertEquals(Animation.INFINITE, scroll.getRepeatCount());
	}

	@Test
	public void emptyItemsAreLeftOut() throws Exception {
		// Each odd argument is replaced by the one after it in the served data, all before start
		// so that the app loads the changed data: no welcome images, an empty banner, an empty
		// Twitter link and a single plan.
		app.useData(
				"\"welcomeimages\": [ {\"url\": \"simg.png?id=81\"}, {\"url\": \"simg.png?id=82\"} ]", "\"welcomeimages\": []",
				"\"welcomebanner\": {\"nl\": \"Welkom op het park!\", \"en\": \"Welcome to the park!\"}", "\"welcomebanner\": \"\"",
				"\"socialtwitterurl\": \"https://www.example.com/twitter\"", "\"socialtwitterurl\": \"\"",
				"\"numberofplans\": 2", "\"numberofplans\": 1");
		app.start();
		// an empty social link hides only its own button
		assertEquals(View.INVISIBLE, app.main.findViewById(R.id.drawer_social_twbtn).getVisibility());
		assertEquals(View.VISIBLE, app.main.findViewById(R.id.drawer_social_fbbtn).getVisibility());

		app.pickDrawerItem("Welkom");
		// Without welcome images the slideshow and its indicator are gone, and the empty banner
		// hides the footer.
		assertEquals(View.GONE, app.view(R.id.fragment_welcome_slideshow).getVisibility());
		assertEquals(View.GONE, app.view(R.id.fragment_welcome_slideshow_indicator).getVisibility());
		assertEquals(View.GONE, app.view(R.id.footer_layout).getVisibility());

		app.pickDrawerItem("Plattegrond");
		// With one plan the switch buttons are hidden, yet that plan still loads into the image.
		assertEquals(View.GONE, app.view(R.id.fragment_plans_buttons).getVisibility());
		ImageView plan = (ImageView) app.view(R.id.fragment_plans_image);
		AppHarness.idleUntil(() -> plan.getDrawable() != null);
	}

	/** A touch event with the given number of fingers at these x positions, all at y 100. */
	private static MotionEvent pinch(long time, int action, int fingers, float x0, float x1) {
		// One property and one coordinate entry per finger, with pointer ids 0 to fingers minus 1.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// The first finger is at x0 and any later finger at x1; pinch is only called with one
			// or two.
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 100;
		}
		// Down time and event time are both time; after the coordinates come meta state 0, button
		// state 0, x and y precision 1, device 0, edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
