/*
 * Builds the top-level activities list. It inflates the layout and styles the header from stored
 * colours and an alpha resource. It then adds one row per record from
 * ShopDatabase.getTopLevelActivities into the list container. The stored list type picks the row
 * layout: image cell, icon cell or plain button. Each record is an Object array read by position:
 * [0] id, [1] label, [2] HTML text, [3] image URL, [4] icon URL, [5] a flag. When the flag is -1 a
 * tap opens the sub-activities list; any other value opens that one activity. Both navigation
 * helpers swap this fragment out of the main content frame, so a tap ends this screen.
 */
package com.ixtadex.aicn.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * fragment to display a list with the activities
 */
public class ActivitiesFragment extends AnimatedFragment {
    /**
     * Root of the inflated layout, looked up for children during onCreateView and returned from
     * it.
     */
    private RelativeLayout rootView;
    /**
     * Host activity captured at the start of onCreateView; it is the Context for preferences,
     * database reads and image loading, and the row listeners rely on it later.
     */
    private FragmentActivity activity;

    /**
     * Creates a new instance of the fragment
     *
     * @return new ActivitiesFragment
     */
    public static final ActivitiesFragment newInstance() {
        // No arguments Bundle is set, because onCreateView always reads the top level of the
        // activity tree and needs no parameters.
        return new ActivitiesFragment();
    }

    /**
     * Called from the row listeners when the record's flag is -1; the transaction fades between
     * fragments and puts the sub-activities list for this parent id in place of this screen.
     */
    private void showSubActivities(int parentActivityID) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        ft.remove(this);
        ft.replace(R.id.activity_main_content_frame, SubActivitiesFragment.newInstance(parentActivityID), MainActivity.subActivitiesFragmentTag);
        ft.commit();
    }

    /**
     * Opens one activity's detail fragment and passes 0 as its parent id, since these entries come
     * from the top-level list.
     */
    private void showActivity(int activityID) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        ft.remove(this);
        ft.replace(R.id.activity_main_content_frame, ActivityFragment.newInstance(0, activityID), MainActivity.activityFragmentTag);
        ft.commit();
    }

    /**
     * Builds the whole list synchronously while the view is created; images are only requested
     * here through AsyncImageLoader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context
        activity = super.getActivity();

        // view inflaten
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_activities, container, false);

        // Header image and background are set up before any early return, so a layout without a
        // list container still gets them.
        MainActivity.setupHeaderImage(activity, rootView);
        MainActivity.setupBackground(activity, rootView, Section.Activities);

        // select the list item
        MainActivity.setDrawerSelection(activity, getResources().getString(R.string.start_button_activities));

        // The rounded corner radius is stored in dp as an integer resource and converted to pixels
        // through AppUtils.dpToPx.
        int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

        // transparancy
        TypedValue outValue = new TypedValue();
        // A float stored as a dimen resource can only be read through TypedValue; passing true
        // resolves any resource reference to its final value.
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        float alpha = outValue.getFloat();

        // define colors
        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int textColor = GlobalPreferences.getTextColor(activity);
        // Button colours are used for the backgrounds of all three row styles and for the text of
        // image cells and buttons; icon-cell titles use the plain text colour instead.
        int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        // add header, if defined
        TextView headerText = (TextView) rootView.findViewById(R.id.fragment_activities_list_header_text);
        if (headerText != null) {
            // A null or empty stored title leaves the layout's own header text in place, but the
            // header is styled either way.
            String headerTextSet = ShopDatabase.getShowCategoryTitle(activity, Section.Activities);
            if (!(headerTextSet == null || headerTextSet.isEmpty())) {
                headerText.setText(headerTextSet);
            }
            ViewStyler.applyTopCornerBackground(headerText, bgColor, textColor, cornerRadius, alpha);
        }
        // check if container present
        LinearLayout container2 = (LinearLayout) rootView.findViewById(R.id.fragment_activities_list);
        // Layouts without this container still return a working view; only the rows are skipped.
        if (container2 == null)
            return rootView;    // geen container gevonden, view is alsnog OK

        // get a layout inflater
        LayoutInflater inflater2 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // full width, wrapped height
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // determine list style: 2 = image cells, 3 = icon cells, otherwise buttons
        int listStyle = GlobalPreferences.getActivitiesListType(activity);
        // get database items
        Object[] activitiesList = ShopDatabase.getTopLevelActivities(activity);
        // Rows are added in the order the database returns them; an empty array leaves the
        // container empty.
        for (int a = 0; a < activitiesList.length; a++) {
            final Object[] curItem = (Object[]) activitiesList[a];

            View view;
            if (listStyle == 2) {
                // inflate the IMAGE layout
                view = inflater2.inflate(R.layout.activity_list_image_cell, container2, false);
            } else if (listStyle == 3) {
                // inflate the ICON layout
                view = inflater2.inflate(R.layout.activity_list_icon_cell, container2, false);
            } else {
                // inflate the BUTTON layout
                view = inflater2.inflate(R.layout.activity_list_cell, container2, false);
            }
            // The same params instance is shared by every row: full width, with the height taken
            // from the content.
            view.setLayoutParams(params);

            // Image and icon cell click listeners read the id and flag back from the clicked view
            // through this tag; buttons use the captured record instead.
            Integer tag[] = {(Integer) curItem[0], (Integer) curItem[5]};
            view.setTag(tag);

            if (listStyle == 2) {
                // add item, apply menu styling
                ViewStyler.applyBackground(view, buttonBgColor, alpha);

                // load the image
                ImageView imageView = (ImageView) view.findViewById(R.id.activities_list_image_cell_image);
                // Image cells use the picture at index 3; a null or empty URL leaves the image
                // view as the layout defines it.
                String imageUrl = ((String) curItem[3]);
                if (imageUrl != null && !imageUrl.isEmpty())
                    AsyncImageLoader.loadImageInto(activity, imageView, imageUrl);

                // header
                TextView header = (TextView) view.findViewById(R.id.activities_list_image_cell_header);
                String labelString = (String) curItem[1];
                header.setText(labelString);
                header.setTextColor(buttonTextColor);

                // text
                WebView webView = (WebView) view.findViewById(R.id.activities_list_image_cell_listtext);
                if (webView != null) {
                    // Overlay scrollbars are drawn on top of the content, so they take no width
                    // from the narrow cell.
                    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                    // Returning true for every URL stops links in the row text from loading
                    // anything inside the cell.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // don't allow redirects
                            return true;
                        }
                    });
                    try {
                        // This tag holds only the record id, unlike the row tag, which holds the
                        // id and flag array.
                        webView.setTag(curItem[0]);
                        // loadData expects URL-encoded data, so the HTML is percent-encoded first
                        // and the encoder's plus signs are turned back into spaces; for example "a
                        // b%" becomes "a+b%25" and then "a b%25".
                        String encodedHtml = URLEncoder.encode((String) curItem[2], "utf-8").replaceAll("\\+", " ");
                        webView.loadData(encodedHtml, "text/html; charset=utf-8", "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java platform must support, so this catch is
                        // not reached in practice; if it were, the cell would show no text.
                        e.printStackTrace();
                    }
                    // An alpha of 1 out of 255 makes the WebView almost fully transparent, so the
                    // cell's styled background shows through.
                    webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

                    // make the webview auto-click if the user taps it
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        // Touch-down position, kept between the events of one gesture so that
                        // ACTION_UP can tell a tap from a scroll.
                        private float downX, downY;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The WebView takes the touches on the text itself, so the tap is
                            // turned into navigation here. Only an ACTION_UP within the touch slop
                            // of its ACTION_DOWN navigates; a lift after a scroll does not.
                            // Returning false leaves every event to the WebView, so it still
                            // scrolls.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    downX = event.getX();
                                    downY = event.getY();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                                    // With a slop of 16 px, a lift 10 px from the down point on
                                    // both axes counts as a tap, while 20 px on either axis does
                                    // not.
                                    if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)
                                        break;
                                    // special case: if "showsub" is true, don't open the activity. Instead
                                    // open the subactivities view
                                    Integer activityId = (Integer) curItem[0];
                                    Integer showsSub = (Integer) curItem[5];
                                    // Reads from the captured record rather than a tag, because v
                                    // here is the WebView, whose tag holds only the id.
                                    if (showsSub == -1)
                                        showSubActivities(activityId.intValue());
                                    else
                                        showActivity(activityId.intValue());

                                    break;

                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                }
                // open the item on click
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Integer tag[] = (Integer[]) v.getTag();
                        Integer activityId = tag[0];
                        Integer showsSub = tag[1];
                        // A flag of -1 opens the sub-activities list; any other value opens the
                        // activity itself.
                        if (showsSub == -1)
                            showSubActivities(activityId.intValue());
                        else
                            showActivity(activityId.intValue());
                    }
                });
            } else if (listStyle == 3) {
                // add item, apply menu styling
                ViewStyler.applyBackground(view, buttonBgColor, alpha);

                // load the image
                ImageView imageView = (ImageView) view.findViewById(R.id.activities_list_icon_cell_image);
                // Icon cells use the URL at index 4 instead of the image at index 3.
                String imageUrl = ((String) curItem[4]);
                if (imageUrl != null && !imageUrl.isEmpty())
                    AsyncImageLoader.loadImageInto(activity, imageView, imageUrl);

                // header
                TextView header = (TextView) view.findViewById(R.id.activities_list_icon_cell_header);
                String labelString = (String) curItem[1];
                header.setText(labelString);
                // Unlike image cells, the title here uses the plain text colour rather than the
                // button text colour.
                header.setTextColor(textColor);

                // text
                WebView webView = (WebView) view.findViewById(R.id.activities_list_icon_cell_listtext);
                if (webView != null) {
                    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // don't allow redirects
                            return true;
                        }
                    });
                    try {
                        webView.setTag(curItem[0]);
                        // Encoded exactly as for image cells: percent-encode for loadData, then
                        // turn plus signs back into spaces.
                        String encodedHtml = URLEncoder.encode((String) curItem[2], "utf-8").replaceAll("\\+", " ");
                        webView.loadData(encodedHtml, "text/html; charset=utf-8", "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

                    // make the webview auto-click if the user taps it
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        // Gesture start for this icon cell's WebView, compared with the lift
                        // position below.
                        private float downX, downY;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Same as for image cells: a lift after a scroll does not navigate.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    downX = event.getX();
                                    downY = event.getY();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                                    if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)
                                        break;
                                    // special case: if "showsub" is true, don't open the activity. Instead
                                    // open the subactivities view
                                    Integer activityId = (Integer) curItem[0];
                                    // The WebView's tag holds only the id, so the flag comes from
                                    // the captured record.
                                    Integer showsSub = (Integer) curItem[5];
                                    if (showsSub == -1)
                                        showSubActivities(activityId.intValue());
                                    else
                                        showActivity(activityId.intValue());
                                    break;

                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                }
                // open the item on click
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Integer tag[] = (Integer[]) v.getTag();
                        Integer activityId = tag[0];
                        Integer showsSub = tag[1];
                        // The same -1 rule as the image cells: -1 opens the sub-list, any other
                        // value opens the activity.
                        if (showsSub == -1)
                            showSubActivities(activityId.intValue());
                        else
                            showActivity(activityId.intValue());
                    }
                });
            } else {
                // set up the button

                Button btn = (Button) view.findViewById(R.id.activity_button);
                // A layout without the button is still added to the list, as an empty row.
                if (btn != null) {
                    ViewStyler.styleButton(btn, buttonBgColor, buttonTextColor, alpha);
                    String labelString = (String) curItem[1];
                    btn.setText(labelString);

                    // The button reads the captured record directly; the row tag set earlier is
                    // not used for this style.
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // special case: if showsub is true, don't open the activity. Instead
                            // open the subactivities view
                            Integer showsSub = (Integer) curItem[5];
                            Integer activityId = (Integer) curItem[0];
                            if (showsSub == -1)
                                showSubActivities(activityId.intValue());
                            else
                                showActivity(activityId.intValue());
                        }
                    });

                }
            }

            // add to list
            container2.addView(view);
        }
        return rootView;
    }
}
