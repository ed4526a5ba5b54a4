/*
 * Shows one image full screen, taking its URL from the static imageUrl, which the caller sets
 * before launching. The marker value "NoImage" shows a placeholder drawable and loads nothing.
 */
package com.ixtadex.aicn;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.ixtadex.aicn.Classes.AsyncImageLoader;

import nl.recreatieapps.OasisPuntWest.R;

public class ImageActivity extends Activity {
    public static String imageUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar must be removed before setContentView, or the window feature request
        // fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image);

        ImageView theImageView = (ImageView)findViewById(R.id.theimageview);

        if (imageUrl.equals("NoImage")) {
            // Ensure that the placeholder is shown in case of NoImage URL
            theImageView.setImageDrawable(getResources().getDrawable(R.drawable.empty));
        } else {
            // Load the image into the imageview
            AsyncImageLoader.loadImageInto(this, theImageView, imageUrl);
        }
    }
}
