/*
 * Drives the complaints screen through AppHarness. setUp starts the app, opens the complaints
 * drawer row and checks that the complaints screen is showing. A test then picks a category on the
 * spinner and a type cell in the icon popup that the spinner opens. pickCategory must come first,
 * because the type grid exists only inside that popup. fillAndSend types the same five fields on
 * every call, so only the e-mail and comment change between sends. Results are read from the
 * latest toast, the latest alert dialog and the records the backend kept under "complaints".
 */
package com.ixtadex.aicn.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.ixtadex.aicn.AppHarness;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import nl.recreatieapps.OasisPuntWest.R;

/**
 * Reporting a complaint from the app's start, through the complaints drawer row, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplaintsJobTest {
	/**
	 * JUnit builds a new test object for each test method, so each test gets its own AppHarness,
	 * and the rule runs the harness's setup and teardown around the test.
	 */
	@Rule
	public final AppHarness app = new AppHarness();

	/**
	 * Asserting the fragment here means every test begins on the complaints screen, and a failure
	 * points at the drawer label rather than at the test body.
	 */
	@Before
	public void setUp() {
		app.start();
		app.pickDrawerItem("Meldingen");
		assertTrue(app.current() instanceof ComplaintsFragment);
	}

	/** Chooses the category row; the icon popup of its types opens. */
	private PopupWindow pickCategory(int category) {
		((Spinner) app.view(R.id.fragment_complaints_about_spinner)).setSelection(category);
		// The spinner's selection callback runs on the main looper, so it has to run before the
		// popup is looked up, or getLatestPopupWindow could give an older window or none.
		AppHarness.idle();
		// Robolectric's latest popup is the type popup only because the selection just above
		// opened it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	/** Chooses the category row, then the type cell in the icon popup that opens. */
	private void pickType(int category, int cell) {
		PopupWindow popup = pickCategory(category);
		// The grid is searched inside the popup's own content view, since it is not part of the
		// fragment's layout.
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.report_popup_gridview);
		// performItemClick needs a cell view, so the adapter builds a fresh one, and the same
		// number serves as position and id: cell 1 reaches the listener as position 1, id 1.
		grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
		AppHarness.idle();
		// A closed popup shows that the pick was taken.
		assertFalse(popup.isShowing());
	}

	/** Fills the shown fields (first name, last name, e-mail, place) and the comment, then sends. */
	private void fillAndSend(String email, String comment) {
		// ids and values are parallel arrays, so index i of each belongs together, and a new field
		// needs an entry in both at the same index.
		int[] ids = {R.id.fragment_complaints_firstname_input, R.id.fragment_complaints_lastname_input, R.id.fragment_complaints_email_input,
				R.id.fragment_complaints_location_input, R.id.fragment_complaints_complaint_input};
		String[] values = {"Anna", "Jansen", email, "B12", comment};
		for (int i = 0; i < ids.length; i++) {
			app.type(ids[i], values[i]);
		}
		// Validation refusals show their toast during the click, so callers read them at once; a
		// successful send needs idling afterwards.
		AppHarness.click(app.view(R.id.fragment_complaints_submit));
	}

	@Test
	public void complaintFromStartIsStoredWithWhatWasEntered() {
		// The intro label confirms the complaints texts are loaded before anything is picked.
		assertEquals("Ziet u iets dat niet in orde is? Meld het hier.", app.text(R.id.fragment_complaints_introtext_label));
		pickType(1, 1);
		ImageView type = (ImageView) app.view(R.id.fragment_complaints_type_imageview);
		// getCreatedFromResId gives the drawable resource the type image was built from, which
		// ties the picked cell to the icon on the form.
		assertEquals(R.drawable.centrale_verwarming, shadowOf(type.getDrawable()).getCreatedFromResId());
		assertEquals("Gekozen soort", app.text(R.id.fragment_complaints_type_label));

		fillAndSend("anna@example.nl", "De verwarming doet het niet");
		// The app goes back to the start screen only after a successful send, so waiting for it
		// also waits for the server's answer before the toast is read.
		AppHarness.idleUntil(() -> app.current() instanceof StartFragment);
		assertEquals("Uw melding is verzonden.", ShadowToast.getTextOfLatestToast());
		Map<String, Object> stored = app.backend.stored("complaints").get(0);
		// Joining the stored fields with spaces puts typeid, catid and then the five typed values
		// in form order into one string, so a failure shows every field at once.
		assertEquals("1009 1 Anna Jansen anna@example.nl B12 De verwarming doet het niet", stored.get("typeid") + " " + stored.get("catid") + " "
				+ stored.get("firstname") + " " + stored.get("lastname") + " " + stored.get("email") + " " + stored.get("location") + " " + stored.get("comment"));
	}

	@Test
	public void aTypeCellReusedForAnotherTypeShowsThatType() {
		// Category 1's popup supplies the grid whose adapter is tested directly, without picking a
		// cell.
		GridView grid = (GridView) pickCategory(1).getContentView().findViewById(R.id.report_popup_gridview);
		// A cell built for position 0 is kept so that it can be passed back as the convertView for
		// position 1.
		View reused = grid.getAdapter().getView(0, null, grid);
		// A fresh cell for position 1 and the reused position-0 cell asked for position 1 must
		// carry the same label, so reuse has to rebind the text.
		assertEquals(AppHarness.text(grid.getAdapter().getView(1, null, grid), R.id.report_popup_cell_label),
				AppHarness.text(grid.getAdapter().getView(1, reused, grid), R.id.report_popup_cell_label));
		ImageView icon = (ImageView) reused.findViewById(R.id.report_popup_cell_image);
		// The reused cell's icon must also be rebound to the drawable that type 1 shows on the
		// form.
		assertEquals(R.drawable.centrale_verwarming, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void mistakesAreRefusedWithTheirMessageAndNothingIsStored() throws Exception {
		// With no type chosen, sending is refused before any field is checked.
		fillAndSend("anna@example.nl", "Lekkage");
		assertEquals("Kies eerst een soort melding.", ShadowToast.getTextOfLatestToast());
		// A type picked for another category no longer counts.
		pickType(1, 1);
		((Spinner) app.view(R.id.fragment_complaints_about_spinner)).setSelection(0);
		// Idling lets the category change run, which drops the type picked for category 1 before
		// the next send.
		AppHarness.idle();
		// The earlier refusal left the same text as the latest toast, so resetting keeps the next
		// assertion from passing on the old one.
		ShadowToast.reset();
		fillAndSend("anna@example.nl", "Lekkage");
		assertEquals("Kies eerst een soort melding.", ShadowToast.getTextOfLatestToast());

		// From here a valid type is chosen, so the following refusals come from the fields: first
		// a comment of a single space, then an e-mail the app does not accept.
		pickType(2, 0);
		fillAndSend("anna@example.nl", " ");
		assertEquals("Vul alle velden in.", ShadowToast.getTextOfLatestToast());
		fillAndSend("anna@example", "Lekkage");
		assertEquals("Vul een geldig e-mailadres in.", ShadowToast.getTextOfLatestToast());
		// None of the refused sends reached the backend.
		assertTrue(app.backend.stored("complaints").isEmpty());

		// The server has since made the name field required, which this app does not show.
		BackendStub changed = app.useData("\"complaintfields\": [1, 2, 5, 6]", "\"complaintfields\": [1, 2, 5, 6, 10]");
		fillAndSend("anna@example.nl", "Lekkage");
		// The local checks pass this time, so the refusal only arrives after the round trip, as an
		// alert dialog the test has to wait for.
		AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Vul alle velden in.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Uw melding kon niet worden verzonden.", ShadowToast.getTextOfLatestToast());
		assertTrue(changed.stored("complaints").isEmpty());
		// After a failed send the app stays on the complaints screen, unlike a success, which
		// returns to the start screen.
		assertTrue(app.current() instanceof ComplaintsFragment);
	}
}
