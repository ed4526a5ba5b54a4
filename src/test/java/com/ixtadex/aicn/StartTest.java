package com.ixtadex.aicn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ixtadex.aicn.fragments.StartFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.recreatieapps.OasisPuntWest.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void onlineStartDownloadsImportsAndOpensStartScreen() {
		app.start();
		assertTrue(app.current() instanceof StartFragment);
		ListView list = (ListView) app.main.findViewById(R.id.drawer_list);
		assertEquals(13, list.getAdapter().getCount());
	}
}
