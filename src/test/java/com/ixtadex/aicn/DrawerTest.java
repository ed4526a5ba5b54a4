/*
 * Robolectric tests of the navigation drawer on the started main activity. setUp starts the app
 * through the harness rule and keeps the drawer layout, so that drawerOpen can let the slide
 * animation settle before it reads the state. The one test is a single sequence in which each step
 * relies on the screen and drawer state the step before it left. It ends with the back key
 * finishing the activity.
 */
package com.ixtadex.aicn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixtadex.aicn.fragments.FacilitiesFragment;
import com.ixtadex.aicn.fragments.StartFragment;
import com.ixtadex.aicn.fragments.SubfacilitiesFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * The drawer from the app's start: the ways it opens and closes, and going back by its back
 * button and by the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	@Rule
	public final AppHarness app = new AppHarness();
	/**
	 * Looked up once per test, after the start, because the drawer view only exists once the main
	 * activity has been created.
	 */
	private DrawerLayout drawer;

	@Before
	public void setUp() {
		app.start();
		drawer = (DrawerLayout) app.main.findViewById(R.id.drawer_layout);
	}

	/** Lets the drawer slide to its end, then tells whether it is open. */
	private boolean drawerOpen() {
		// Each pass runs the queued main-looper work and then advances the drawer's scroller by
		// one step. The assertions rely on ten passes being enough for the slide to finish; with
		// fewer, a check made right after a click could see the drawer part-way through its
		// animation.
		for (int i = 0; i < 10; i++) {
			AppHarness.idle();
			drawer.computeScroll();
		}
		// isDrawerOpen is asked about the sliding child view, the wrapper, and not about the
		// layout itself.
		return drawer.isDrawerOpen(app.main.findViewById(R.id.drawer_wrapper));
	}

	@Test
	public void headerCloseIconAndMenuKeyToggleTheDrawerAndBackGoesUpThenCloses() {
		// The header image on the start screen opens the drawer; the drawer's close icon and the
		// menu key then toggle it.
		AppHarness.click(app.current().getView().findViewById(R.id.activity_main_header_image));
		assertTrue(drawerOpen());
		AppHarness.click(app.main.findViewById(R.id.drawer_close));
		assertFalse(drawerOpen());
		app.key(KeyEvent.KEYCODE_MENU);
		assertTrue(drawerOpen());

		// Picking an entry both closes the drawer and replaces the content with that entry's
		// screen.
		app.pickDrawerItem("Faciliteiten");
		assertFalse(drawerOpen());
		assertTrue(app.current() instanceof FacilitiesFragment);
		ListView list = (ListView) app.main.findViewById(R.id.drawer_list);
		// The drawer's checked row follows the picked entry, so the row at the checked position
		// shows the same title.
		assertEquals("Faciliteiten", AppHarness.rowText(list, list.getCheckedItemPosition(), R.id.drawer_list_item_text));
		// Clicking the first row of the facilities list goes one level deeper, into its
		// sub-screen.
		AppHarness.click(((ViewGroup) app.current().getView().findViewById(R.id.fragment_facilities_list)).getChildAt(0));
		assertTrue(app.current() instanceof SubfacilitiesFragment);

		app.key(KeyEvent.KEYCODE_MENU);
		assertTrue(drawerOpen());
		// The panel's back button does two things at once: it closes the drawer and goes up one
		// screen, from the sub-screen back to facilities.
		AppHarness.click(app.main.findViewById(R.id.drawer_panel_back_button));
		assertFalse(drawerOpen());
		assertTrue(app.current() instanceof FacilitiesFragment);
		app.back();
		assertTrue(app.current() instanceof StartFragment);
		// Back on the start screen, the checked row returns to position 0, the start row.
		assertEquals(0, list.getCheckedItemPosition());
		app.back();
		// The back key on the start screen has no screen left to return to, so the activity
		// finishes.
		assertTrue(app.main.isFinishing());
	}
}
