package com.ixtadex.aicn.fragments;

import android.content.Context;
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
import android.widget.Button;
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

/**
 * Shows one facility: background, title, subtitle, image slideshow, intro HTML and its blocks,
 * with the facility's footer banner. Links dial, start a mail, or open in a WebFragment.
 */
public class FacilityFragment extends AnimatedFragment {
    private RelativeLayout rootView;
    private FragmentActivity activity;
    private int facilityId;

    /**
     * MainActivity.navigateBack reads "parentfacilityid" back to return to the sub facility list.
     */
    public static final FacilityFragment newInstance(int parentFacilityId, int facilityId) {
        FacilityFragment f = new FacilityFragment();

        Bundle bundle = new Bundle(2);
        bundle.putInt("parentfacilityid", parentFacilityId);
        bundle.putInt("facilityid", facilityId);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Back from the page rebuilds this facility from "parentid".
     */
    private void showPage(String url) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        ft.remove(this);
        ft.replace(R.id.activity_main_content_frame, WebFragment.newInstance(url, MainActivity.facilityFragmentTag,
                facilityId, 0, 0), MainActivity.webFragmentTag);
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_facility, container, false);

        facilityId = getArguments().getInt("facilityid");

        MainActivity.setupHeaderImage(activity, rootView);
        MainActivity.showFooterBanner(activity, rootView, 2, facilityId);

        int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        float alpha = outValue.getFloat();

        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int textColor = GlobalPreferences.getTextColor(activity);
        int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        // [0] title, [1] subtitle, [2] intro HTML, [3] background image, [5] background colour
        Object[] facility = ShopDatabase.getFacility(activity, facilityId);
        if (facility == null) return rootView;

        ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.fragment_facility_background_image);
        String imageUrl = (String) facility[3];
        if (imageUrl != null && !imageUrl.isEmpty()) {
            AsyncImageLoader.loadImageInto(activity, backgroundImage, imageUrl);
        } else {
            String color = (String) facility[5];
            if (color == null || color.isEmpty()) color = "FFFFFF";
            backgroundImage.setBackgroundColor(AppUtils.parseHexColor(color));
        }

        TextView title = (TextView) rootView.findViewById(R.id.fragment_facility_header_title);
        title.setText((String) facility[0]);
        ViewStyler.applyTopCornerText(title, bgColor, textColor, cornerRadius, alpha);

        TextView subtitle = (TextView) rootView.findViewById(R.id.fragment_facility_header_subtitle);
        String subtitleText = (String) facility[1];
        if (subtitleText == null || subtitleText.trim().isEmpty()) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setText(subtitleText);
            ViewStyler.applyTextStyle(subtitle, bgColor, textColor, alpha);
        }

        String[] images = ShopDatabase.getFacilityImages(activity, facilityId);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.fragment_facility_slideshow);
        CirclePageIndicator cpi = (CirclePageIndicator) rootView.findViewById(R.id.fragment_facility_slideshow_indicator);
        if (images.length <= 0) {
            pager.setVisibility(View.GONE);
            cpi.setVisibility(View.GONE);
        } else {
            pager.setBackgroundColor(bgColor);
            cpi.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));
            pager.setAdapter(new ImagePagerAdapter(activity, images));
            cpi.setViewPager(pager);

            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new TapListener());
            // Returning false keeps swiping between pictures working.
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }

        LinearLayout blockContainer = (LinearLayout) rootView.findViewById(R.id.fragment_facility_blocks);
        blockContainer.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));

        loadHtml((WebView) rootView.findViewById(R.id.fragment_facility_introtext), (String) facility[2]);

        // Each block is an Object[]: [0] title, [1] body HTML, [2] link title, [3] link.
        LayoutInflater blockInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Object[] blocks = ShopDatabase.getFacilityBlocks(activity, facilityId);
        for (int i = 0; i < blocks.length; i++) {
            Object[] block = (Object[]) blocks[i];
            View blockView = blockInflater.inflate(R.layout.block_cell, blockContainer, false);

            TextView blockTitle = (TextView) blockView.findViewById(R.id.block_cell_title);
            String blockTitleText = (String) block[0];
            if (blockTitleText == null || blockTitleText.isEmpty())
                blockTitle.setVisibility(View.GONE);
            else {
                blockTitle.setText(blockTitleText);
                blockTitle.setTextColor(textColor);
            }

            loadHtml((WebView) blockView.findViewById(R.id.block_cell_body), (String) block[1]);

            Button linkButton = (Button) blockView.findViewById(R.id.block_cell_link);
            final String link = (String) block[3];
            if (link == null || link.isEmpty()) {
                linkButton.setVisibility(View.GONE);
            } else {
                String linkTitle = (String) block[2];
                linkButton.setText(linkTitle == null || linkTitle.isEmpty() ? link : linkTitle);
                ViewStyler.styleButton(linkButton, buttonBgColor, buttonTextColor, alpha);
                linkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(link);
                    }
                });
            }

            blockContainer.addView(blockView);
        }

        return rootView;
    }

    /**
     * The HTML is percent-encoded for loadData, with URLEncoder's '+' turned back into a space.
     */
    private void loadHtml(WebView webView, String html) {
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLink(url);
                return true;
            }
        });
        try {
            String encoded = URLEncoder.encode(html == null ? "" : html, "utf-8").replaceAll("\\+", " ");
            webView.loadData(encoded, "text/html; charset=utf-8", "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Nearly transparent, so the semi-transparent block background shows through.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
    }

    private void openLink(String url) {
        if (url.startsWith("tel://")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        } else if (url.startsWith("mailto:")) {
            String email = url.replace("mailto:", "");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent.setType("vnd.android.cursor.item/email");
            startActivity(Intent.createChooser(intent, "E-Mail..."));
        } else {
            showPage(url);
        }
    }

    /**
     * A confirmed single tap opens the facility's images; swipes page through the slideshow.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            MainActivity.openSlideshow(activity, SlideshowActivity.ContentType.Facility, facilityId);
            return false;
        }
    }
}
