package com.ixtadex.aicn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtadex.aicn.Classes.ImageCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * The slideshow and full-screen image activities, opened from the screens of the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
	@Rule
	public final AppHarness app = new AppHarness();

	@Before
	public void setUp() {
		app.start();
	}

	@Test
	public void slideshowAndImageShowTheImagesOfTheirItem() {
		// a destination's slideshow: its two images, in order
		app.pickDrawerItem("Vakantiehuizen");
		AppHarness.click(((LinearLayout) app.view(R.id.fragment_destinations_list)).getChildAt(0));
		View pager = app.view(R.id.fragment_destination_slideshow);
		AppHarness.tap(pager);
		SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class, shadowOf(app.main).getNextStartedActivity()).setup().get();
		LinearLayout cells = (LinearLayout) slideshow.findViewById(R.id.activity_slideshow_layout);
		assertEquals(2, cells.getChildCount());
		assertShows((ImageView) cells.getChildAt(0).findViewById(R.id.slideshow_cell_image), "simg.png?id=13");
		assertShows((ImageView) cells.getChildAt(1).findViewById(R.id.slideshow_cell_image), "simg.png?id=14");
		assertFalse(slideshow.isFinishing());

		// a news post's image full screen
		app.pickDrawerItem("Prikbord");
		AppHarness.click(((LinearLayout) app.view(R.id.fragment_bulletinboard_list)).getChildAt(0).findViewById(R.id.bulletinboard_list_cell_image));
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, shadowOf(app.main).getNextStartedActivity()).setup().get();
		assertShows((ImageView) image.findViewById(R.id.theimageview), "img.png?id=21");

		// an activity without images: the slideshow closes at once
		MainActivity.openSlideshow(app.main, SlideshowActivity.ContentType.Activity, 3);
		assertTrue(Robolectric.buildActivity(SlideshowActivity.class, shadowOf(app.main).getNextStartedActivity()).setup().get().isFinishing());
	}

	/** The view shows the image at this URL (the stand-in draws each URL in its own colour). */
	private void assertShows(ImageView view, String url) {
		AppHarness.idleUntil(() -> view.getDrawable() != null);
		int expected = ImageCache.loadBitmap(app.main, url).getPixel(0, 0);
		assertEquals(expected, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
	}
}
