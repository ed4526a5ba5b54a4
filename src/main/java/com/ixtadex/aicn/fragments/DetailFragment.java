/*
 * Base class for the detail screens. A subclass sets activity, then calls showDetail with its own
 * layout's view ids and the content to show. showDetail styles the background, title and subtitle,
 * and fills a ViewPager slideshow with its page indicator. It also loads the intro and every block
 * body into WebViews through loadHtml, and adds one cell per block. Every link, whether from a
 * block's button or clicked inside one of the WebViews, goes through openLink. openLink dials tel:
 * links, sends mailto: links to a mail chooser, and otherwise replaces this fragment with the
 * subclass's webPage.
 */
package com.ixtadex.aicn.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.SlideshowActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.adapters.ImagePagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * What DestinationFragment and FacilityFragment share: background, title, subtitle, image slideshow,
 * intro HTML and blocks. Links dial, start a mail, or open in a WebFragment (webPage).
 */
abstract class DetailFragment extends AnimatedFragment {
    /**
     * Must be set by the subclass before showDetail runs; every resource, preference and inflater
     * lookup below goes through it.
     */
    protected FragmentActivity activity;

    /**
     * The WebFragment for a link; its arguments bring back to this screen.
     */
    abstract WebFragment webPage(String url);

    /**
     * ids are the layout's background image, title, subtitle, slideshow, slideshow indicator, blocks
     * and intro text. A tap on the slideshow opens the images of contentType and id.
     */
    void showDetail(View rootView, int[] ids, String titleText, String subtitleText, String introText,
            String imageUrl, String color, String[] images, Object[] blocks,
            final SlideshowActivity.ContentType contentType, final int id) {
        // The dp value from resources is converted to pixels for the title's rounded top corners.
        int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        float alpha = outValue.getFloat();

        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int textColor = GlobalPreferences.getTextColor(activity);
        int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        // ids are read by fixed position, so the array needs at least seven entries in the order
        // given in the doc comment above.
        ImageView backgroundImage = (ImageView) rootView.findViewById(ids[0]);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            AsyncImageLoader.loadImageInto(activity, backgroundImage, imageUrl);
        } else {
            // When there is no background image and no color, the hex string "FFFFFF" is passed to
            // AppUtils.parseHexColor.
            if (color == null || color.isEmpty()) color = "FFFFFF";
            backgroundImage.setBackgroundColor(AppUtils.parseHexColor(color));
        }

        TextView title = (TextView) rootView.findViewById(ids[1]);
        title.setText(titleText);
        ViewStyler.applyTopCornerText(title, bgColor, textColor, cornerRadius, alpha);

        TextView subtitle = (TextView) rootView.findViewById(ids[2]);
        // A subtitle that is null or only whitespace is hidden rather than shown as an empty
        // styled box.
        if (subtitleText == null || subtitleText.trim().isEmpty()) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setText(subtitleText);
            ViewStyler.applyTextStyle(subtitle, bgColor, textColor, alpha);
        }

        ViewPager pager = (ViewPager) rootView.findViewById(ids[3]);
        CirclePageIndicator cpi = (CirclePageIndicator) rootView.findViewById(ids[4]);
        // images must not be null; an empty array hides both the pager and its indicator.
        if (images.length <= 0) {
            pager.setVisibility(View.GONE);
            cpi.setVisibility(View.GONE);
        } else {
            pager.setBackgroundColor(bgColor);
            // The indicator strip gets the translucent form of the background color, while the
            // pager gets the opaque one.
            cpi.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));
            pager.setAdapter(new ImagePagerAdapter(activity, images));
            cpi.setViewPager(pager);

            // A confirmed single tap opens the images; swipes page through the slideshow.
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Only a tap that is confirmed as single, not the start of a double tap, opens
                    // the full slideshow.
                    MainActivity.openSlideshow(activity, contentType, id);
                    return false;
                }
            });
            // Returning false keeps swiping between pictures working.
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector sees every touch event, while the pager still receives each one
                    // because the listener returns false.
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }

        LinearLayout blockContainer = (LinearLayout) rootView.findViewById(ids[5]);
        // One translucent background covers all block cells together.
        blockContainer.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));

        loadHtml((WebView) rootView.findViewById(ids[6]), introText);

        // Each block is an Object[]: [0] title, [1] body HTML, [2] link title, [3] link.
        LayoutInflater blockInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < blocks.length; i++) {
            // Each entry must be an Object[] of at least four items with Strings at [0] to [3];
            // otherwise the cast or the indexing throws.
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
            // Final so the button's click listener can capture it; a null or empty link hides the
            // button.
            final String link = (String) block[3];
            if (link == null || link.isEmpty()) {
                linkButton.setVisibility(View.GONE);
            } else {
                String linkTitle = (String) block[2];
                // Without a link title the raw link becomes the button text.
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
    }

    /**
     * The HTML is percent-encoded for loadData, with URLEncoder's '+' turned back into a space.
     */
    private void loadHtml(WebView webView, String html) {
        // The scrollbars are drawn over the content, so they take no width from the HTML.
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating itself, so every clicked URL is
                // routed through openLink.
                openLink(url);
                return true;
            }
        });
        try {
            // For example, "a b" is encoded by URLEncoder as "a+b" and turned back into "a b". A
            // literal '+' in the HTML was encoded as %2B, so it is not affected. Null HTML loads
            // as an empty page.
            String encoded = URLEncoder.encode(html == null ? "" : html, "utf-8").replaceAll("\\+", " ");
            webView.loadData(encoded, "text/html; charset=utf-8", "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only logs.
            e.printStackTrace();
        }
        // Nearly transparent, so the semi-transparent block background shows through.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
    }

    private void openLink(String url) {
        // url must not be null. Only the prefix decides the action, and tel: URLs are dialed as
        // they are.
        if (url.startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        } else if (url.startsWith("mailto:")) {
            // replace removes every occurrence of "mailto:", not just the leading one, before the
            // rest is used as the recipient.
            String email = url.replace("mailto:", "");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // This MIME type together with the chooser offers apps that can compose mail, with an
            // empty subject and body.
            intent.setType("vnd.android.cursor.item/email");
            startActivity(Intent.createChooser(intent, "E-Mail..."));
        } else {
            // Any other URL replaces this screen with the subclass's WebFragment under
            // webFragmentTag; no addToBackStack call is made.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
            ft.remove(this);
            ft.replace(R.id.activity_main_content_frame, webPage(url), MainActivity.webFragmentTag);
            ft.commit();
        }
    }
}
