/*
 * Builds the screen for one activity category: the category's title and background on top, then
 * one tappable view per activity of that category. onCreateView reads the category id from the
 * arguments that newInstance stores. It loads the category row and its activity rows from
 * ShopDatabase and the colours and list style from GlobalPreferences. Each entry's view routes its
 * taps to showActivity, which swaps this fragment for an ActivityFragment of the chosen activity.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Lists the activities of one activity category, under the category's title and background. A tap
 * opens the activity.
 */
public class SubActivitiesFragment extends AnimatedFragment {
	private RelativeLayout rootView;
	private FragmentActivity activity;
	/**
	 * Set from the arguments in onCreateView; showActivity reads it when opening an activity.
	 */
	private int parentActivityId;

	/**
	 * The category id is stored under "parentactivityid", as ActivityFragment stores it.
	 */
	public static final SubActivitiesFragment newInstance(int parentActivityId) {
		SubActivitiesFragment f = new SubActivitiesFragment();
		// Sized for the single key it carries.
		Bundle bundle = new Bundle(1);
		bundle.putInt("parentactivityid", parentActivityId);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Opens one activity of this category. Its "parentactivityid" brings back here.
	 */
	private void showActivity(int activityID) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
		// Removing this fragment and replacing the content frame happen in the same transaction,
		// so both changes are committed together.
		ft.remove(this);
		// Passing the category id lets the opened activity lead back to this list; the tag is
		// MainActivity's tag for activity screens.
		ft.replace(R.id.activity_main_content_frame, ActivityFragment.newInstance(parentActivityId, activityID), MainActivity.activityFragmentTag);
		ft.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();

		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_subactivities, container, false);
		MainActivity.setupHeaderImage(activity, rootView);

		// The fragment must be created through newInstance, because this reads an int from the
		// arguments bundle.
		parentActivityId = getArguments().getInt("parentactivityid");

		// The configured corner radius is in dp and is converted to pixels for the styler.
		int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
		TypedValue outValue = new TypedValue();
		// The alpha is stored as a float dimension resource, so it is read through a TypedValue
		// rather than getDimension.
		getResources().getValue(R.dimen.global_alpha, outValue, true);
		float alpha = outValue.getFloat();

		int bgColor = GlobalPreferences.getBackgroundColor(activity);
		int textColor = GlobalPreferences.getTextColor(activity);
		int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
		int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

		// the category: [0] title, [4] background image URL, [5] background colour
		Object[] category = ShopDatabase.getActivity(activity, parentActivityId);
		// Without a category row, the screen keeps only its header image and shows no title or
		// list.
		if (category == null)
			return rootView;

		ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.fragment_subactivities_background_image);
		if (backgroundImage != null) {
			String imageUrl = (String) category[4];
			if (imageUrl != null && !imageUrl.isEmpty()) {
				AsyncImageLoader.loadImageInto(activity, backgroundImage, imageUrl);
			} else {
				String colorStr = (String) category[5];
				// An empty colour falls back to white, so parseHexColor always gets digits.
				if (colorStr.isEmpty()) colorStr = "FFFFFF";
				backgroundImage.setBackgroundColor(AppUtils.parseHexColor(colorStr));
			}
		}

		TextView headerText = (TextView) rootView.findViewById(R.id.fragment_subactivities_list_header_text);
		if (headerText != null) {
			headerText.setText((String) category[0]);
			ViewStyler.applyTopCornerBackground(headerText, bgColor, textColor, cornerRadius, alpha);
		}

		LinearLayout list = (LinearLayout) rootView.findViewById(R.id.fragment_subactivities_list);
		// If the layout has no list container, the screen shows only the title and background.
		if (list == null)
			return rootView;

		LayoutInflater inflater2 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// list style as in ActivitiesFragment: 2 = image cells, 3 = icon cells, otherwise buttons
		int listStyle = GlobalPreferences.getActivitiesListType(activity);
		// Each entry is an Object[]: [0] Integer id, [1] title, [2] HTML list text, [3] image URL,
		// [4] icon URL.
		Object[] activities = ShopDatabase.getSubActivities(activity, parentActivityId);
		for (int a = 0; a < activities.length; a++) {
			Object[] curItem = (Object[]) activities[a];
			// A final copy, because the click and touch listeners below capture it.
			final int activityId = (Integer) curItem[0];

			View.OnClickListener openListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showActivity(activityId);
				}
			};

			View view;
			if (listStyle == 2 || listStyle == 3) {
				// Style 2 inflates the image layout, uses curItem[3] and colours the header with
				// buttonTextColor; style 3 inflates the icon layout, uses curItem[4] and uses
				// textColor.
				boolean imageCell = listStyle == 2;
				view = inflater2.inflate(imageCell ? R.layout.activity_list_image_cell : R.layout.activity_list_icon_cell, list, false);
				ViewStyler.applyBackground(view, buttonBgColor, alpha);

				// image cells show the image, icon cells the icon
				ImageView imageView = (ImageView) view.findViewById(imageCell ? R.id.activities_list_image_cell_image : R.id.activities_list_icon_cell_image);
				String imageUrl = (String) curItem[imageCell ? 3 : 4];
				if (imageUrl != null && !imageUrl.isEmpty())
					AsyncImageLoader.loadImageInto(activity, imageView, imageUrl);

				TextView header = (TextView) view.findViewById(imageCell ? R.id.activities_list_image_cell_header : R.id.activities_list_icon_cell_header);
				header.setText((String) curItem[1]);
				header.setTextColor(imageCell ? buttonTextColor : textColor);

				WebView webView = (WebView) view.findViewById(imageCell ? R.id.activities_list_image_cell_listtext : R.id.activities_list_icon_cell_listtext);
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
						// URLEncoder writes spaces as "+", which loadData would show literally, so
						// they are turned back into spaces. For example, "a&b c" becomes "a%26b+c"
						// and then "a%26b c".
						String encodedHtml = URLEncoder.encode((String) curItem[2], "utf-8").replaceAll("\\+", " ");
						webView.loadData(encodedHtml, "text/html; charset=utf-8", "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// An alpha of 1 out of 255 keeps the WebView almost fully transparent, so the
					// cell's background shows through.
					webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

					// a tap on the list text opens the activity too; the WebView keeps its scrolling,
					// and a lift after a scroll (beyond the touch slop) opens nothing
					webView.setOnTouchListener(new View.OnTouchListener() {
						private float downX, downY;

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// The touch slop is the distance in pixels that a finger may move
							// before Android treats the gesture as a scroll.
							int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								// The down position is kept per WebView so it can be compared with
								// the matching lift.
								downX = event.getX();
								downY = event.getY();
							} else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop)
								showActivity(activityId);
							// Returning false lets the WebView still handle every event, so
							// scrolling keeps working. With a slop of 8, a down at (10,10) and a
							// lift at (14,12) opens the activity, while a lift at (10,40) does
							// not.
							return false;
						}
					});
				}
				// A tap on the cell outside the WebView opens the activity too.
				view.setOnClickListener(openListener);
			} else {
				view = inflater2.inflate(R.layout.activity_list_cell, list, false);
				Button btn = (Button) view.findViewById(R.id.activity_button);
				// If the layout has no button, the cell is added with no text and no click
				// listener.
				if (btn != null) {
					ViewStyler.styleButton(btn, buttonBgColor, buttonTextColor, alpha);
					btn.setText((String) curItem[1]);
					btn.setOnClickListener(openListener);
				}
			}
			// Each cell fills the list's width and is as tall as its content.
			view.setLayoutParams(params);

			// Cells are appended in the order that getSubActivities returns them.
			list.addView(view);
		}
		return rootView;
	}
}
