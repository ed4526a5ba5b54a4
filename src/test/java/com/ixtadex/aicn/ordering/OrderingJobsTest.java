/*
 * Runs whole ordering flows in Robolectric through AppHarness, which starts the app and opens the
 * "Bestellen" drawer item before each test, and gives access to views, the current fragment, the
 * main activity and the backend. Helpers find views by the start of their text in a depth-first
 * walk of the view tree, tap them, answer the latest alert dialog, fill the customer form and pick
 * dates, times and spinner items, idling the main looper between steps. The tests cover shop
 * choice, postcode checks, offline and failing requests, articles with portions and options, the
 * cart summary, validation of details, the confirmation totals and the order the backend stores,
 * including a double tap on checkout.
 */
package com.ixtadex.aicn.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtadex.aicn.AppHarness;
import com.ixtadex.aicn.ImageActivity;
import com.ixtadex.aicn.SlideshowActivity;
import com.ixtadex.aicn.fragments.StartFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * The ordering jobs, each run from the app's start against the backend stand-in and the shops of
 * its data file, as a user taps through them.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderingJobsTest {
	/**
	 * A JUnit rule, so JUnit applies the harness around each test; start itself is called in
	 * setUp.
	 */
	@Rule
	public final AppHarness app = new AppHarness();

	@Before
	public void setUp() {
		// Each test begins on the ordering entry screen, the shop list.
		app.start();
		app.pickDrawerItem("Bestellen");
	}

	/**
	 * Collects texts depth-first in layout order, which the list assertions depend on; views that
	 * are neither text nor group add nothing.
	 */
	private static void texts(View view, List<String> out) {
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private List<String> texts(int id) {
		List<String> out = new ArrayList<>();
		texts(app.view(id), out);
		return out;
	}

	private static View withText(View view, String text) {
		// A prefix match, so "Mayonaise (+" finds the option label whatever price follows, and a
		// short text may hit an earlier, longer label.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		// Returns null when nothing in the tree matches.
		return null;
	}

	/** Taps the view in this screen (popups included) whose text starts with the given text. */
	private void tap(String text) {
		View found = withText(app.current().getView(), text);
		// Fails naming the missing text instead of a NullPointerException in click.
		assertNotNull("no " + text, found);
		AppHarness.click(found);
	}

	/** The list row or popup cell that shows this name. */
	private View cell(String name) {
		// Two steps up from the label reach the row, which relies on the label sitting exactly two
		// levels deep; a missing name throws NullPointerException.
		return (View) withText(app.current().getView(), name).getParent().getParent();
	}

	private static AlertDialog dialog() {
		// Whichever AlertDialog was shown last, so a check after a step assumes that step opened a
		// new one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void press(int button) {
		// Always presses a button of the latest alert dialog.
		AppHarness.click(dialog().getButton(button));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private int loadingOverlay() {
		// Visibility of the main activity's loading mask, compared with View.GONE after failures.
		return app.main.findViewById(R.id.activity_main_loading_mask).getVisibility();
	}

	/** Snackbar, declining the postcode question, so the order is picked up. */
	private void snackbarForPickup() {
		tap("Snackbar");
		AppHarness.click(app.view(R.id.fragment_order_start_next));
		press(AlertDialog.BUTTON_NEGATIVE);
		// The categories screen appears after the main looper has run, hence the wait.
		AppHarness.idleUntil(() -> app.current() instanceof OrderCategoriesFragment);
	}

	private void addOptions(String article, String... options) {
		// Opens the article's options popup, picks each option by its "name (+" prefix, then
		// closes the popup with Done.
		AppHarness.click(cell(article).findViewById(R.id.articles_list_cell_button_option));
		for (String option : options) {
			tap(option + " (+");
		}
		AppHarness.click(app.view(R.id.article_option_popup_button_done));
	}

	private void fillCustomer() {
		app.type(R.id.fragment_order_details_firstname_input, "Anna");
		app.type(R.id.fragment_order_details_lastname_input, "Jansen");
		app.type(R.id.fragment_order_details_phone_input, "0612345678");
		app.type(R.id.fragment_order_details_email_input, "anna@example.com");
		app.type(R.id.fragment_order_details_street_input, "Duinweg 1");
		// 1234AB lies in the 1000 to 1999 range of the default data, which the import test swaps
		// for another range.
		app.type(R.id.fragment_order_details_postalcode_input, "1234AB");
		app.type(R.id.fragment_order_details_city_input, "Zandvoort");
	}

	private void pickDate(Calendar date) {
		AppHarness.click(app.view(R.id.fragment_order_details_date_input));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are zero-based, as updateDate expects, so they pass through unchanged.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		AppHarness.click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private void pickTime(int hour) {
		AppHarness.click(app.view(R.id.fragment_order_details_time_input));
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Minutes are always zero here.
		picker.updateTime(hour, 0);
		AppHarness.click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private void deleteLine(String name) {
		// One step up from the name label reaches the summary row holding its delete button; the
		// first matching row is the one deleted.
		View row = (View) withText(app.view(R.id.fragment_order_summary_articles_table), name).getParent();
		AppHarness.click(row.findViewById(R.id.article_summary_row_deletebtn));
	}

	private static Calendar inDays(int days) {
		// Relative to the current clock; add rolls over month and year ends.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, days);
		return date;
	}

	private void choose(int spinnerId, String item) {
		Spinner spinner = (Spinner) app.view(spinnerId);
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Adapter items are compared with equals, so the item must be the exact String shown;
			// the idle lets the selection listener run. Throws when the item is absent.
			if (item.equals(spinner.getAdapter().getItem(i))) {
				spinner.setSelection(i);
				AppHarness.idle();
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

	/** From the details of a Snackbar order for tomorrow at 18:00 to the confirmation. */
	private void detailsForTomorrow(String method, String payment) {
		fillCustomer();
		Spinner times = (Spinner) app.view(R.id.fragment_order_details_time_spinner);
		// Waits for today's times, or for the toast saying none are left today, so that the date
		// change below shows up as a new adapter.
		AppHarness.idleUntil(() -> times.getAdapter() != null || "Er zijn geen tijden meer beschikbaar.".equals(toast()));   // today's
		Object today = times.getAdapter();
		pickDate(inDays(1));
		// An identity check: the spinner gets a new adapter once tomorrow's times are loaded.
		AppHarness.idleUntil(() -> times.getAdapter() != today);
		AppHarness.idle();
		choose(R.id.fragment_order_details_time_spinner, "18:00");
		choose(R.id.fragment_order_details_method_spinner, method);
		choose(R.id.fragment_order_details_payment_spinner, payment);
		AppHarness.click(app.view(R.id.fragment_order_details_next));
		AppHarness.idleUntil(() -> app.current() instanceof OrderConfirmFragment);
	}

	@Test
	public void chooseShopReadItsIntroAndOpenTheStartImage() {
		assertTrue(app.current() instanceof SelectShopFragment);
		// Order follows the depth-first walk of the shop list.
		assertEquals(List.of("Snackbar", "Bakker", "Strandtent"), texts(R.id.fragment_selectshop_list));

		tap("Snackbar");

		assertTrue(app.current() instanceof OrderStartFragment);
		// The intro is loaded into the WebView as data, so the last loaded data holds its HTML.
		String intro = shadowOf((WebView) app.view(R.id.fragment_order_start_text)).getLastLoadData().data;
		assertTrue(intro, intro.contains("Bestel uw maaltijd."));
		AppHarness.click(app.view(R.id.fragment_order_start_image));
		Intent image = shadowOf(app.main).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals("ssimage.png?id=71", ImageActivity.imageUrl);
		// Starts ImageActivity from the recorded intent to check that its image view exists.
		assertNotNull(Robolectric.buildActivity(ImageActivity.class, image).setup().get().findViewById(R.id.theimageview));
	}

	@Test
	public void aPhoneLinkInTheIntroOpensTheDialer() {
		tap("Snackbar");
		WebView intro = (WebView) app.view(R.id.fragment_order_start_text);
		// Calls the WebViewClient directly, as a tapped tel: link would, and expects a dial
		// intent.
		shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "tel:0201234567");
		Intent dial = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0201234567", dial.getDataString());
	}

	@Test
	public void deliveryAsksThePostcodeAndRefusesOneOutsideTheRanges() {
		tap("Snackbar");
		// Both an empty and an "AB12" postcode get the same toast; each round asks the postcode
		// question afresh.
		for (String wrong : new String[] {"", "AB12"}) {
			AppHarness.click(app.view(R.id.fragment_order_start_next));
			assertEquals("Wij controleren eerst uw postcode.", message(dialog()));
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals("Vul uw postcode in.", message(dialog()));
			((EditText) shadowOf(dialog()).getView()).setText(wrong);
			// The neutral button submits the typed postcode.
			press(AlertDialog.BUTTON_NEUTRAL);
			assertEquals("Deze postcode is ongeldig.", toast());
		}

		AppHarness.click(app.view(R.id.fragment_order_start_next));
		press(AlertDialog.BUTTON_POSITIVE);
		((EditText) shadowOf(dialog()).getView()).setText("5000");
		press(AlertDialog.BUTTON_NEUTRAL);
		// 5000 gets a dialog rather than the invalid-postcode toast, because it lies outside the
		// shop's ranges.
		assertEquals("Op deze postcode bezorgen wij niet.", message(dialog()));
		press(AlertDialog.BUTTON_POSITIVE);   // pick it up instead

		AppHarness.idleUntil(() -> app.current() instanceof OrderCategoriesFragment);
		assertFalse(OrderDetailStore.isDeliveryChosen(app.main));
		assertEquals(List.of("Snacks", "Dranken"), texts(R.id.fragment_categories_list));
	}

	@Test
	public void aNewImportReplacesTheShopsPostcodeRanges() throws Exception {
		// The running activity is finished first, so the fresh start imports the edited data with
		// only a 2000 to 2999 range.
		app.main.finish();
		app.useData("{\"start\": 1000, \"end\": 1999,", "{\"start\": 2000, \"end\": 2999,");
		app.start();
		app.pickDrawerItem("Bestellen");
		tap("Snackbar");
		AppHarness.click(app.view(R.id.fragment_order_start_next));
		press(AlertDialog.BUTTON_POSITIVE);
		((EditText) shadowOf(dialog()).getView()).setText("1234AB");
		press(AlertDialog.BUTTON_NEUTRAL);
		// 1234AB no longer falls in any range after the edit.
		assertEquals("Op deze postcode bezorgen wij niet.", message(dialog()));
	}

	@Test
	public void aShopWhoseRegisterIsOfflineSendsTheUserHome() {
		tap("Strandtent");
		AppHarness.click(app.view(R.id.fragment_order_start_next));

		// The register check answers on the main looper, so the test waits for its dialog.
		AppHarness.idleUntil(() -> dialog() != null);
		assertEquals("De kassa is offline; bestellen kan nu niet.", message(dialog()));
		press(AlertDialog.BUTTON_NEUTRAL);
		// Closing the dialog returns the user to StartFragment.
		assertTrue(app.current() instanceof StartFragment);
	}

	@Test
	public void aShopDownloadThatFailsHidesTheLoadingOverlay() {
		tap("Bakker");
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// Without an active network, the dialog is shown at once on the tap, with no request sent.
		shadowOf(manager).setActiveNetworkInfo(null);
		AppHarness.click(app.view(R.id.fragment_order_start_next));
		assertEquals("No network", message(dialog()));
		assertEquals(View.GONE, loadingOverlay());

		shadowOf(manager).setActiveNetworkInfo(network);
		// Network restored but the backend stopped, so this time the request itself fails.
		app.backend.stop();
		AppHarness.click(app.view(R.id.fragment_order_start_next));
		AppHarness.idleUntil(() -> "Webservice error".equals(message(dialog())));
		// Both failure paths must hide the overlay again.
		assertEquals(View.GONE, loadingOverlay());
	}

	@Test
	public void chooseArticlesPortionsAndOptionsAndReadTheirDescriptions() {
		snackbarForPickup();
		tap("Snacks");

		// Friet: the large portion, then its options.
		AppHarness.click(cell("Friet").findViewById(R.id.articles_list_cell_button_option));
		// Picks the large portion, whose options button opens the option list.
		AppHarness.click(cell("Groot").findViewById(R.id.article_option_popup_list_portions_cell_button_options));
		tap("Mayonaise (+");
		AppHarness.click(app.view(R.id.article_option_popup_button_done));
		// The list cell counts the portion line under Friet.
		assertEquals("1", ((TextView) cell("Friet").findViewById(R.id.articles_list_cell_count)).getText().toString());

		// Kroket: its description, whose image opens the slideshow.
		AppHarness.click(cell("Kroket").findViewById(R.id.articles_list_cell_more_button));
		assertEquals("Kroket", app.text(R.id.article_description_name));
		View images = app.view(R.id.article_description_image_slideshow);
		app.tapSlideshow(images);
		assertEquals(SlideshowActivity.ContentType.Article, SlideshowActivity.contentType);
		assertEquals(2, SlideshowActivity.contentId);

		// Drinks: the sale ribbon on the cola only; water with plus and minus.
		app.back();
		tap("Dranken");
		// Only an article on sale gets a ribbon child in its badge.
		assertEquals(1, ((ViewGroup) cell("Cola").findViewById(R.id.articles_list_badge)).getChildCount());
		assertEquals(0, ((ViewGroup) cell("Water").findViewById(R.id.articles_list_badge)).getChildCount());
		View water = cell("Water");
		AppHarness.click(water.findViewById(R.id.articles_list_cell_button_plus));
		AppHarness.click(water.findViewById(R.id.articles_list_cell_button_plus));
		AppHarness.click(water.findViewById(R.id.articles_list_cell_button_min));
		// Two pluses and one minus leave a count of 1.
		assertEquals("1", ((TextView) water.findViewById(R.id.articles_list_cell_count)).getText().toString());

		List<OrderItem> cart = OrderCart.getInstance().orders;
		assertEquals(2, cart.size());
		assertEquals(12, cart.get(0).articleId);
		// The large portion enters as article 12 with parent 1, while water enters as article 4
		// with count 1.
		assertEquals(1, cart.get(0).parentArticleId);
		assertEquals("Mayonaise", cart.get(0).options.get(0).name);
		assertEquals(4, cart.get(1).articleId);
		assertEquals(1, cart.get(1).count);
	}

	@Test
	public void choicesUndoneInThePopupsLeaveTheCartEmptyAndTheCountsAtZero() throws Exception {
		app.useData("\"unittype\": 3,\n              \"saleactive\": false, \"options\": [1, 2]", "\"unittype\": 3, \"saleactive\": false, \"options\": []");   // a small portion without options
		snackbarForPickup();
		tap("Snacks");
		AppHarness.click(cell("Kroket").findViewById(R.id.articles_list_cell_button_option));
		tap("Mayonaise (+");
		// A second tap toggles the option off, so Done adds no line.
		tap("Mayonaise (+");
		AppHarness.click(app.view(R.id.article_option_popup_button_done));
		assertTrue(OrderCart.getInstance().orders.isEmpty());

		// Plus and then minus on the small portion, each in its own popup session, should end back
		// at zero.
		for (int button : new int[] {R.id.article_option_popup_list_portions_cell_button_plus, R.id.article_option_popup_list_portions_cell_button_min}) {
			AppHarness.click(cell("Friet").findViewById(R.id.articles_list_cell_button_option));
			AppHarness.click(cell("Klein").findViewById(button));
			AppHarness.click(app.view(R.id.article_option_popup_button_done));
		}
		assertTrue(OrderCart.getInstance().orders.isEmpty());
		assertEquals("0", ((TextView) cell("Friet").findViewById(R.id.articles_list_cell_count)).getText().toString());
	}

	@Test
	public void theSaleRibbonDrawnAgainAtAnotherSizeShowsOnlyItsNewBand() {
		snackbarForPickup();
		tap("Dranken");
		RibbonView ribbon = (RibbonView) ((ViewGroup) cell("Cola").findViewById(R.id.articles_list_badge)).getChildAt(0);
		Canvas canvas = new Canvas();
		ribbon.layout(0, 0, 100, 100);
		// onDraw is called directly, first at 100x100 and then at 50x50, on the same recording
		// canvas.
		ribbon.onDraw(canvas);
		ribbon.layout(0, 0, 50, 50);
		ribbon.onDraw(canvas);
		RectF band = new RectF();
		((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnPath(1).computeBounds(band, true);
		assertEquals(50, band.right, 0.01);
		assertEquals(35, band.bottom, 0.01);
	}

	@Test
	public void theCartSummaryShowsLinesDiscountAndTotalAndLinesCanBeDeleted() {
		snackbarForPickup();
		AppHarness.click(app.view(R.id.fragment_order_categories_next));
		// Next with an empty cart is refused and the screen stays.
		assertEquals("Uw winkelwagen is leeg.", toast());
		tap("Snacks");
		addOptions("Kroket", "Mayonaise", "Uitjes");
		addOptions("Kroket", "Mayonaise");
		AppHarness.click(app.view(R.id.fragment_order_articles_back));

		assertTrue(app.current() instanceof OrderSummaryFragment);
		List<String> rows = texts(R.id.fragment_order_summary_articles_table);
		// A 6.00 subtotal with a 0.60 discount, 10% of it, gives the 5.40 total.
		assertTrue(rows.toString(), rows.containsAll(List.of("Kroket", "Mayonaise", "Uitjes", "€ 6.00", "Korting", "€ 0.60")));
		assertEquals("€ 5.40", app.text(R.id.fragment_order_summary_total));

		deleteLine("Kroket");
		// After the first Kroket line goes, 2.25 is the other line's 2.50 less 10%.
		assertEquals("€ 2.25", app.text(R.id.fragment_order_summary_total));
		deleteLine("Kroket");
		assertEquals("€ 0.00", app.text(R.id.fragment_order_summary_total));
		AppHarness.click(app.view(R.id.fragment_order_summary_next));
		assertEquals("Uw winkelwagen is leeg.", toast());
		// With every line deleted, next is refused again and the summary stays.
		assertTrue(app.current() instanceof OrderSummaryFragment);
	}

	@Test
	public void aCartLineWhoseArticleIsGoneLeavesTheOtherLinesAndTheTotal() {
		snackbarForPickup();
		tap("Dranken");
		AppHarness.click(cell("Water").findViewById(R.id.articles_list_cell_button_plus));
		// An article id this shop's data lacks, put at the front of the cart; the summary still
		// lists the water line and the discount.
		OrderCart.getInstance().orders.add(0, new OrderItem(22, 0.9, 1, 0, new ArrayList<>()));   // the bakery's croissant
		AppHarness.click(app.view(R.id.fragment_order_articles_back));

		List<String> rows = texts(R.id.fragment_order_summary_articles_table);
		assertTrue(rows.toString(), rows.containsAll(List.of("Water", "Korting")));
	}

	@Test
	public void detailsAreCheckedAndTheFreeTimePickerTakesOnlyOpeningHours() {
		tap("Bakker");
		AppHarness.click(app.view(R.id.fragment_order_start_next));
		AppHarness.idleUntil(() -> app.current() instanceof OrderArticlesFragment);   // its one category
		AppHarness.click(cell("Croissant").findViewById(R.id.articles_list_cell_button_plus));
		AppHarness.click(app.view(R.id.fragment_order_articles_back));
		AppHarness.click(app.view(R.id.fragment_order_summary_next));
		assertTrue(app.current() instanceof OrderDetailsFragment);

		AppHarness.click(app.view(R.id.fragment_order_details_next));
		// Next on an empty form gives this toast.
		assertEquals("Vul alle velden in.", toast());
		fillCustomer();
		// Yesterday is refused as soon as it is picked.
		pickDate(inDays(-1));
		assertEquals("Dit tijdstip ligt in het verleden.", toast());
		Calendar open = inDays(1);
		// Avoids a Sunday date for this shop, so the 9:00 pick below can succeed.
		if (open.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			open = inDays(2);
		}
		pickDate(open);
		pickTime(7);
		// 7:00 is refused with the app's own string and the time field stays empty.
		assertEquals(app.main.getString(R.string.order_details_time_notavailable), toast());
		assertEquals("", app.text(R.id.fragment_order_details_time_input));
		pickTime(9);
		assertEquals("09:00", app.text(R.id.fragment_order_details_time_input));
		// Pickup is preset, since delivery was never chosen for this shop.
		assertEquals("Afhalen", ((Spinner) app.view(R.id.fragment_order_details_method_spinner)).getSelectedItem());
		AppHarness.click(app.view(R.id.fragment_order_details_next));

		AppHarness.idleUntil(() -> app.current() instanceof OrderConfirmFragment);
		assertEquals("09:00", app.text(R.id.fragment_order_confirm_datetime_time_value));
		assertEquals("Afhalen", app.text(R.id.fragment_order_confirm_method_value));
		assertEquals("Contant", app.text(R.id.fragment_order_confirm_payment_value));
	}

	@Test
	public void aDetailsCheckThatFailsHidesTheLoadingOverlay() {
		tap("Bakker");
		AppHarness.click(app.view(R.id.fragment_order_start_next));
		AppHarness.idleUntil(() -> app.current() instanceof OrderArticlesFragment);
		AppHarness.click(cell("Croissant").findViewById(R.id.articles_list_cell_button_plus));
		AppHarness.click(app.view(R.id.fragment_order_articles_back));
		AppHarness.click(app.view(R.id.fragment_order_summary_next));
		fillCustomer();
		// The same rule as above, skipping a Sunday, written inline.
		pickDate(inDays(inDays(1).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 2 : 1));
		pickTime(9);
		// Stopped after the form is valid, so the details check request is the one that fails.
		app.backend.stop();
		AppHarness.click(app.view(R.id.fragment_order_details_next));

		AppHarness.idleUntil(() -> dialog() != null && "Webservice error".equals(message(dialog())));
		assertEquals(View.GONE, loadingOverlay());
	}

	@Test
	public void aPlacedOrderReachesTheStandInAsTheScreensShowedIt() {
		tap("Snackbar");
		AppHarness.click(app.view(R.id.fragment_order_start_next));
		// Answers yes to the postcode question; 1234AB is in range, so the order is delivered.
		press(AlertDialog.BUTTON_POSITIVE);
		((EditText) shadowOf(dialog()).getView()).setText("1234AB");
		press(AlertDialog.BUTTON_NEUTRAL);
		AppHarness.idleUntil(() -> app.current() instanceof OrderCategoriesFragment);
		tap("Dranken");
		AppHarness.click(cell("Cola").findViewById(R.id.articles_list_cell_button_plus));
		AppHarness.click(cell("Cola").findViewById(R.id.articles_list_cell_button_plus));
		AppHarness.click(app.view(R.id.fragment_order_articles_back));
		AppHarness.click(app.view(R.id.fragment_order_summary_next));
		// The postcode from the check is carried into the details form.
		assertEquals("1234AB", app.text(R.id.fragment_order_details_postalcode_input));   // from the postcode check

		detailsForTomorrow("Bezorgen", "Contant");

		// The cola's sale price reaches the confirm screen as a price change.
		assertEquals("Een of meer prijzen zijn gewijzigd.", toast());   // the cola is on sale
		assertEquals("€ 3.00", app.text(R.id.fragment_order_confirm_total_articles_value));
		assertEquals("€ 2.50", app.text(R.id.fragment_order_confirm_total_delivery_value));
		assertEquals("-€ 0.30", app.text(R.id.fragment_order_confirm_total_discount_value));
		// 2 x 1.50 = 3.00, plus 2.50 delivery, less a 0.30 discount (10% of 3.00), gives 5.20.
		assertEquals("Totaal - € 5.20", app.text(R.id.fragment_order_confirm_total_header));
		assertEquals("1234AB Zandvoort", app.text(R.id.fragment_order_confirm_details_postalcodecity_value));
		AppHarness.click(app.view(R.id.fragment_order_confirm_next));

		AppHarness.idleUntil(() -> app.current() instanceof OrderCompleteFragment);
		List<Map<String, Object>> orders = app.backend.stored("orders");
		assertEquals(1, orders.size());
		Map<String, Object> order = orders.get(0);
		// Delivery and cash are stored as codes 1 and 1; the payment code for the second payment
		// choice is 2 in a later test.
		assertEquals(1L, order.get("method"));
		assertEquals(1L, order.get("payment"));
		assertEquals(true, order.get("discounted"));
		assertEquals(3.0, order.get("subtotal"));
		assertEquals(2.5, order.get("deliverycosts"));
		assertEquals(0.3, order.get("discount"));
		assertEquals(5.2, order.get("total"));
		// The total computed on the device equals the total the backend stored.
		assertEquals(5.2, order.get("clienttotal"));
		Map<?, ?> line = (Map<?, ?>) ((List<?>) order.get("lines")).get(0);
		assertEquals(3L, line.get("articleid"));
		assertEquals(2L, line.get("count"));
		assertEquals(1.5, line.get("price"));
	}

	@Test
	public void aSecondTapOnCheckoutWhileTheOrderIsSentPlacesNoSecondOrder() throws Exception {
		snackbarForPickup();
		tap("Dranken");
		AppHarness.click(cell("Water").findViewById(R.id.articles_list_cell_button_plus));
		AppHarness.click(app.view(R.id.fragment_order_articles_back));
		AppHarness.click(app.view(R.id.fragment_order_summary_next));
		detailsForTomorrow("Afhalen", "Contant");
		View checkout = app.view(R.id.fragment_order_confirm_next);
		// Both clicks run before the main looper delivers any answer, as two quick taps would.
		checkout.performClick();
		checkout.performClick();

		AppHarness.idleUntil(() -> app.current() instanceof OrderCompleteFragment);
		// Waits and idles once more, so a second request, had one started, would be counted below.
		Thread.sleep(500);
		AppHarness.idle();
		assertEquals(1, app.backend.stored("orders").size());
	}

	@Test
	public void theCompletedOrderShowsItsNumberAndIdealAnswersUnpaid() {
		snackbarForPickup();
		tap("Dranken");
		AppHarness.click(cell("Water").findViewById(R.id.articles_list_cell_button_plus));
		AppHarness.click(app.view(R.id.fragment_order_articles_back));
		AppHarness.click(app.view(R.id.fragment_order_summary_next));
		detailsForTomorrow("Afhalen", "iDEAL");
		AppHarness.click(app.view(R.id.fragment_order_confirm_next));

		AppHarness.idleUntil(() -> app.current() instanceof OrderCompleteFragment);
		Map<String, Object> order = app.backend.stored("orders").get(0);
		assertEquals(2L, order.get("payment"));
		// Tomorrow's date in dd-MM-yyyy and the order number the backend stored make up the
		// expected text.
		String date = new java.text.SimpleDateFormat("dd-MM-yyyy").format(inDays(1).getTime());
		assertEquals("Bedankt! Bestelling " + order.get("ordernr") + " staat klaar op " + date + ", 18:00. Betaal nu met iDEAL.",
				app.text(R.id.fragment_order_complete_text));

		AppHarness.click(app.view(R.id.fragment_order_complete_ideal_button));
		// The backend answers that the payment is not done, and the user stays on the completed
		// order.
		AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "De betaling is niet voltooid.".equals(message(ShadowDialog.getLatestDialog())));
		assertTrue(app.current() instanceof OrderCompleteFragment);

		AppHarness.click(app.view(R.id.fragment_order_complete_button));
		// The final button returns to StartFragment.
		assertTrue(app.current() instanceof StartFragment);
	}
}
