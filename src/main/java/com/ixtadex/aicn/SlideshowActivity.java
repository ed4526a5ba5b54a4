/*
 * Shows the images of one content item as a column of slideshow cells. Callers set the static
 * contentType and contentId before launching. onCreate picks the matching ShopDatabase query for
 * that type, inflates one cell per returned URL, and loads each image asynchronously. The activity
 * closes itself when the layout is missing, when the type is null, or when no images come back.
 */
package com.ixtadex.aicn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.SlideshowImageView;
import com.ixtadex.aicn.database.ShopDatabase;

import nl.recreatieapps.OasisPuntWest.R;

public class SlideshowActivity extends Activity {
    public enum ContentType {
        Welcome, Destination, Facility, Activity, Article, Event;
    }

    /**
     * Static so the launching code can set it before starting the activity; it is read only once,
     * in onCreate.
     */
    public static ContentType contentType;
    /**
     * Row id passed to every query except Welcome, which ignores it.
     */
    public static int contentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_slideshow);

        LinearLayout slideshowLayout = (LinearLayout) findViewById(R.id.activity_slideshow_layout);
        if (slideshowLayout == null)
        {
            finish();
        }
        else
        {

            String[] imageUrls;
            // Each type maps to one query; for example, Article with contentId 7 calls
            // getShopArticleImages(this, 7). A null contentType matches no branch and reaches the
            // final else.
            if (contentType == ContentType.Welcome)
            {
                imageUrls = ShopDatabase.getWelcomeImages(this);
            }
            else if (contentType == ContentType.Destination)
            {
                imageUrls = ShopDatabase.getDestinationImages(this, contentId);
            }
            else if (contentType == ContentType.Facility)
            {
                imageUrls = ShopDatabase.getFacilityImages(this, contentId);
            }
            else if (contentType == ContentType.Activity)
            {
                imageUrls = ShopDatabase.getActivityImages(this, contentId);
            }
            else if (contentType == ContentType.Article)
            {
                imageUrls = ShopDatabase.getShopArticleImages(this, contentId);
            }
            else if (contentType == ContentType.Event)
            {
                imageUrls = ShopDatabase.getEventImageUrls(this, contentId);
            }
            else
            {
                finish();
                // finish() only schedules the close, so the return stops the rest of onCreate from
                // running.
                return;
            }

            // Are there any?
            if (imageUrls == null || imageUrls.length == 0)
            {
                // An empty or null result leaves nothing to show, so the activity closes instead
                // of showing an empty layout.
                finish();
                return;
            }

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Add a cell for each URL
            for (int i = 0; i < imageUrls.length; i++){
                // Create the view
                View view = inflater.inflate(R.layout.slideshow_cell, slideshowLayout, false);
                // Load the associated image into the image view
                AsyncImageLoader.loadImageInto(this, (SlideshowImageView) view.findViewById(R.id.slideshow_cell_image), imageUrls[i]);
                // Add the view
                slideshowLayout.addView(view);
            }
        }
    }
}
