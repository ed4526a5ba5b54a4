/*
 * Builds the bulletin board screen once per onCreateView. MainActivity supplies the header image,
 * the section background and the drawer selection. Then one styled cell per post from
 * ShopDatabase.getBulletinPosts is added to a vertical LinearLayout, in array order. Text and
 * background colors come from GlobalPreferences, and one alpha is read from the global_alpha dimen
 * for every background. A post with an image URL loads the image asynchronously and opens it full
 * screen on tap. A post without one hides its image view.
 */
package com.ixtadex.aicn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.RecordData;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Shows the news posts (title, message and an optional image), in the stored order. Tapping an
 * image opens it full screen.
 */
public class BulletinBoardFragment extends AnimatedFragment {
	private RelativeLayout rootView;
	/**
	 * Set in onCreateView and read later by the image click listeners, so it must be assigned
	 * before any cell is built.
	 */
	private FragmentActivity activity;

	public static final BulletinBoardFragment newInstance() {
		return new BulletinBoardFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();

		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_bulletinboard, container, false);

		MainActivity.setupHeaderImage(activity, rootView);
		MainActivity.setupBackground(activity, rootView, Section.BulletinBoard);

		String title = StartFragment.sectionTitle(activity, Section.BulletinBoard);
		MainActivity.setDrawerSelection(activity, title);

		// The corner radius resource is an integer in dp, converted here to pixels for this
		// device.
		int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
		TypedValue outValue = new TypedValue();
		// Reads the alpha as a float held in a dimen resource; the same value is used for the
		// header and for every cell background.
		getResources().getValue(R.dimen.global_alpha, outValue, true);
		float alpha = outValue.getFloat();

		int bgColor = GlobalPreferences.getBackgroundColor(activity);
		int textColor = GlobalPreferences.getTextColor(activity);

		TextView headerText = (TextView) rootView.findViewById(R.id.fragment_bulletinboard_list_header_text);
		// The header text view is optional in the layout; without it the header is simply not
		// styled.
		if (headerText != null) {
			headerText.setText(title);
			ViewStyler.applyTopCornerBackground(headerText, bgColor, textColor, cornerRadius, alpha);
		}

		LinearLayout list = (LinearLayout) rootView.findViewById(R.id.fragment_bulletinboard_list);
		// Without the list container there is nowhere to put posts, so the view returns with only
		// the header set up.
		if (list == null)
			return rootView;

		LayoutInflater inflater2 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each cell spans the full width of the list and takes its height from its own content.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// A post's image URL may be empty.
		RecordData[] posts = ShopDatabase.getBulletinPosts(activity);
		for (int i = 0; i < posts.length; i++) {
			RecordData post = posts[i];

			// With attachToRoot false the cell is not added here; it is added explicitly at the
			// end of the loop, after it has been filled.
			View view = inflater2.inflate(R.layout.bulletinboard_list_cell, list, false);
			view.setLayoutParams(params);
			ViewStyler.applyBackground(view, bgColor, alpha);

			TextView postTitle = (TextView) view.findViewById(R.id.bulletinboard_list_cell_title);
			postTitle.setText(post.title);
			postTitle.setTextColor(textColor);

			TextView postMessage = (TextView) view.findViewById(R.id.bulletinboard_list_cell_message);
			postMessage.setText(post.message);
			postMessage.setTextColor(textColor);

			ImageView postImage = (ImageView) view.findViewById(R.id.bulletinboard_list_cell_image);
			// Copied into a final local so the anonymous click listener below can capture it.
			final String imageUrl = post.image;
			// A null or empty URL hides the image with GONE, so it takes no space in the cell and
			// has no click handler.
			if (imageUrl == null || imageUrl.isEmpty()) {
				postImage.setVisibility(View.GONE);
			} else {
				AsyncImageLoader.loadImageInto(activity, postImage, imageUrl);
				postImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the activity field captured in onCreateView, not the view passed to
						// onClick.
						MainActivity.openImage(activity, imageUrl);
					}
				});
			}

			list.addView(view);
		}
		return rootView;
	}
}
