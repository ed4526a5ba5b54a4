/*
 * Shows one activity's detail screen for the id held in its arguments. The screen has a header
 * image, a footer banner, a background image or colour, a title and subtitle, an image slideshow,
 * and intro and body HTML text. Content comes from ShopDatabase.getActivity, an Object array read
 * by position: [0] title, [1] subtitle, [2] intro HTML, [3] body HTML, [4] background image URL,
 * [5] hex colour. The slideshow images come from getActivityImages. Links in either text open the
 * dialer, open a mail chooser, or replace this fragment with a WebFragment that receives this
 * activity's id and parent id. A confirmed single tap on the slideshow opens the full slideshow
 * through TapListener.
 */
package com.ixtadex.aicn.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.SlideshowActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.adapters.ImagePagerAdapter;
import com.ixtadex.aicn.database.ShopDatabase;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.recreatieapps.OasisPuntWest.R;

public class ActivityFragment extends AnimatedFragment {
    private RelativeLayout rootView;
    private FragmentActivity activity;
    /**
     * Parent id read from the arguments in onCreateView and passed on to WebFragment when a link
     * opens a page.
     */
    private int parentActivityId;

    /**
     * Replaces this fragment with a WebFragment for the URL, handing it this fragment's tag, the
     * activity id, a 0 and the parent id in that order.
     */
    private void showPage(String url, int activityId, int parentActivityId) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        ft.remove(this);
        ft.replace(R.id.activity_main_content_frame, WebFragment.newInstance(url, MainActivity.activityFragmentTag,
                activityId, 0, parentActivityId), MainActivity.webFragmentTag);
        ft.commit();
    }

    /**
     * Both ids travel in the arguments Bundle, so they survive re-creation of the fragment; each
     * is read back by its key.
     */
    public static final ActivityFragment newInstance(int parentActivityID, int activityId) {
        ActivityFragment fragment = new ActivityFragment();

        Bundle bundle = new Bundle(1);
        bundle.putInt("activityid", activityId);
        bundle.putInt("parentactivityid", parentActivityID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_activity, container, false);

        // get activity ID
        final int activityID = getArguments().getInt("activityid");

        MainActivity.setupHeaderImage(activity, rootView);
        // Header and footer are set up before the database read, so they appear even when the
        // activity is not found.
        MainActivity.showFooterBanner(activity, rootView, 3, activityID);

        // get Parent ID (needed to go back to list)
        parentActivityId = getArguments().getInt("parentactivityid");

        int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

        // transparancy
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        float alpha = outValue.getFloat();

        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int textColor = GlobalPreferences.getTextColor(activity);

        // get the activity
        Object[] activityData = ShopDatabase.getActivity(activity, activityID);
        // An unknown id returns the layout with only the header and footer filled in.
        if (activityData == null) return rootView;

        // get the background image or set background color
        ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.fragment_activity_background_image);
        if (backgroundImage != null) {
            // activityData[4] is an image URL. Without it, activityData[5] holds a hex colour, and an
            // empty value means white.
            String mediaURI = (String) activityData[4];
            if (mediaURI != null && !mediaURI.isEmpty()) {
                AsyncImageLoader.loadImageInto(activity, backgroundImage, mediaURI);
            } else {
                mediaURI = (String) activityData[5];
                if (mediaURI.isEmpty()) mediaURI = "FFFFFF";
                // This branch only sets the view's background colour; the image itself stays
                // empty.
                backgroundImage.setBackgroundColor(AppUtils.parseHexColor(mediaURI));
            }
        }

        // get the category header
        TextView catHeaderText = (TextView) rootView.findViewById(R.id.fragment_activity_header_title);
        if (catHeaderText != null) {
            catHeaderText.setText((String) activityData[0]);
            ViewStyler.applyTopCornerText(catHeaderText, bgColor, textColor, cornerRadius, alpha);
        }

        TextView catHeaderSubText = (TextView) rootView.findViewById(R.id.fragment_activity_header_subtitle);
        if (catHeaderSubText != null) {
            String subtitle = (String) activityData[1];
            // A subtitle made only of whitespace hides the view, so no empty styled band is left
            // behind.
            if (subtitle.trim().isEmpty()) {
                catHeaderSubText.setVisibility(View.GONE);
            } else {
                catHeaderSubText.setText((String) activityData[1]);
                ViewStyler.applyTextStyle(catHeaderSubText, bgColor, textColor, alpha);
            }
        }

        // get slideshow
        String[] mediaObjects = ShopDatabase.getActivityImages(activity, activityID);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.fragment_activity_slideshow);
        CirclePageIndicator cpi = (CirclePageIndicator) rootView.findViewById(R.id.fragment_activity_slideshow_indicator);

        // no viewpager? No pictures? There must be no gallery to view
        if (mediaObjects.length <= 0) {
            pager.setVisibility(View.GONE);
            cpi.setVisibility(View.GONE);
        } else if (pager != null && cpi != null) {
            pager.setBackgroundColor(bgColor);
            // The pager gets the opaque background colour, while the indicator gets the same
            // colour with the shared alpha.
            cpi.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));
            // adapter for pager
            ImagePagerAdapter adapter = new ImagePagerAdapter(activity, mediaObjects);
            pager.setAdapter(adapter);

            // cpi inits
            cpi.setViewPager(pager);

            // slideshow
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new TapListener());
            pager.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch is fed to the gesture detector, and returning false lets the
                    // pager still handle swipes; only a confirmed single tap reaches TapListener.
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }

        // add container
        LinearLayout blockContainer = (LinearLayout) rootView.findViewById(R.id.fragment_activity_blocks);
        // Without the block container, neither the intro nor the body text is set up.
        if (blockContainer == null) return rootView; // weg hier

        // background of the text blocks
        blockContainer.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));

        // introtext
        WebView mIntrotextWebView = (WebView) rootView.findViewById(R.id.fragment_activity_introtext);
        if (mIntrotextWebView != null) {
            mIntrotextWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            mIntrotextWebView.setWebViewClient(new WebViewClient() {
                // Every link is handled here, and returning true stops the WebView from loading
                // it: tel: opens the dialer, mailto: offers a mail chooser with the address filled
                // in, and any other URL replaces this screen with a WebFragment.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // don't allow redirects
                    if (url.startsWith("tel:")) {
                        Intent i = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(url));
                        startActivity(i);
                    } else if (url.startsWith("mailto:")) {
                        String email = url.replace("mailto:", "");
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{email});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        intent.setType("vnd.android.cursor.item/email");
                        Intent mailer = Intent.createChooser(intent,
                                "E-Mail...");
                        startActivity(mailer);
                    } else {
                        showPage(url, activityID, parentActivityId);
                    }
                    return true;
                }
            });
            try {
                // Encoded as in the list cells: percent-encode for loadData, then turn the
                // encoder's plus signs back into spaces.
                String encodedHtml = URLEncoder.encode((String) activityData[2], "utf-8").replaceAll("\\+", " ");
                mIntrotextWebView.loadData(encodedHtml, "text/html; charset=utf-8", "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mIntrotextWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }

        // bodytext
        WebView mBodytextWebView = (WebView) rootView.findViewById(R.id.fragment_activity_body);
        if (mBodytextWebView != null) {
            mBodytextWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // Handles links in the same way as the intro text.
            mBodytextWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // don't allow redirects
                    if (url.startsWith("tel:")) {
                        Intent i = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(url));
                        startActivity(i);
                    } else if (url.startsWith("mailto:")) {
                        String email = url.replace("mailto:", "");
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{email});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        intent.setType("vnd.android.cursor.item/email");
                        Intent mailer = Intent.createChooser(intent,
                                "E-Mail...");
                        startActivity(mailer);
                    } else {
                        showPage(url, activityID, parentActivityId);
                    }
                    return true;
                }
            });
            try {
                // The body HTML is read from index 3 of the record.
                String encodedHtml = URLEncoder.encode((String) activityData[3], "utf-8").replaceAll("\\+", " ");
                mBodytextWebView.loadData(encodedHtml, "text/html; charset=utf-8", "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Almost fully transparent, so the block container's tinted background shows through.
            mBodytextWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }

        return rootView;
    }

    /**
     * Gesture listener for the slideshow pager; it reads the activity id again from the arguments
     * instead of using onCreateView's local variable.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * opens a slideshow when an activity image is tapped
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int activityId = getArguments().getInt("activityid");
            MainActivity.openSlideshow(activity, SlideshowActivity.ContentType.Activity, activityId);
            // The return value has no effect, because the pager's touch listener ignores the
            // detector's result.
            return false;
        }
    }
}
