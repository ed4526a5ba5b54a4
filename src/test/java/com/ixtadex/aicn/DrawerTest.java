package com.ixtadex.aicn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtadex.aicn.fragments.FacilitiesFragment;
import com.ixtadex.aicn.fragments.StartFragment;
import com.ixtadex.aicn.fragments.SubfacilitiesFragment;

import org.junit.After;
import org.junit.Before;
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
	private AppHarness app;
	private DrawerLayout drawer;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness();
		app.start();
		drawer = (DrawerLayout) app.main.findViewById(R.id.drawer_layout);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** Lets the drawer slide to its end, then tells whether it is open. */
	private boolean drawerOpen() {
		for (int i = 0; i < 10; i++) {
			AppHarness.idle();
			drawer.computeScroll();
		}
		return drawer.isDrawerOpen(app.main.findViewById(R.id.drawer_wrapper));
	}

	private void key(int code) {
		app.main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		AppHarness.idle();
	}

	@Test
	public void headerCloseIconAndMenuKeyToggleTheDrawerAndBackGoesUpThenCloses() {
		AppHarness.click(app.current().getView().findViewById(R.id.activity_main_header_image));
		assertTrue(drawerOpen());
		AppHarness.click(app.main.findViewById(R.id.drawer_close));
		assertFalse(drawerOpen());
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(drawerOpen());

		app.pickDrawerItem("Faciliteiten");
		assertFalse(drawerOpen());
		assertTrue(app.current() instanceof FacilitiesFragment);
		ListView list = (ListView) app.main.findViewById(R.id.drawer_list);
		assertEquals("Faciliteiten", ((TextView) list.getAdapter().getView(list.getCheckedItemPosition(), null, list)).getText().toString());
		AppHarness.click(((ViewGroup) app.current().getView().findViewById(R.id.fragment_facilities_list)).getChildAt(0));
		assertTrue(app.current() instanceof SubfacilitiesFragment);

		key(KeyEvent.KEYCODE_MENU);
		assertTrue(drawerOpen());
		AppHarness.click(app.main.findViewById(R.id.drawer_panel_back_button));
		assertFalse(drawerOpen());
		assertTrue(app.current() instanceof FacilitiesFragment);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(app.current() instanceof StartFragment);
		assertEquals(0, list.getCheckedItemPosition());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(app.main.isFinishing());
	}
}
