/*
 * Lists every video from ShopDatabase as a styled button and opens the chosen one. onCreateView
 * sets up the shared header, background and drawer selection, then styles the header text. It
 * inflates one cell per video record, and each cell's button calls openVideo with that record's
 * id. openVideo chooses by platform level. Below Honeycomb it fetches the record again and hands
 * its URL to another app through a view intent. Otherwise it swaps in a VideoFragment for that id.
 */
package com.ixtadex.aicn.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;

import nl.recreatieapps.OasisPuntWest.R;

public class VideosFragment extends AnimatedFragment {
	private RelativeLayout rootView;
	private android.support.v4.app.FragmentActivity activity;
	
	public static final VideosFragment newInstance()
	{
		return new VideosFragment();
	}
	
	private void openVideo(int videoId)
	{
		// Below API 11 the video is opened in an external app
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// Here the record is read by id, and index 0 of getVideo's result is the URL, whereas
			// in the list records index 0 is the id.
			Object[] data = ShopDatabase.getVideo(activity, videoId);
			// An id with no record leaves the screen unchanged.
			if(data == null)
				return;

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse((String)data[0]));
			startActivity(intent);
		}
		else
		{
			// Fade animations, this fragment removed, the main content frame replaced and tagged
			// with videoFragmentTag; no back stack entry is added.
			FragmentTransaction fm = getFragmentManager().beginTransaction();
			fm.setCustomAnimations(nl.recreatieapps.OasisPuntWest.R.anim.fragment_fadein, nl.recreatieapps.OasisPuntWest.R.anim.fragment_fadeout);
	        fm.remove(this);
			fm.replace(nl.recreatieapps.OasisPuntWest.R.id.activity_main_content_frame, VideoFragment.newInstance(videoId), MainActivity.videoFragmentTag);
			fm.commit();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = super.getActivity();
		
		rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_videos, container, false);
		MainActivity.setupHeaderImage(activity, rootView);
		MainActivity.setupBackground(activity, rootView, Section.VideoImpression);
		MainActivity.setDrawerSelection(activity, getResources().getString(R.string.start_button_videos));
		
		// The radius is converted from dp to pixels, and the alpha is read raw from a float-typed
		// dimen resource.
		int rounding = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
		TypedValue tv = new TypedValue();
		getResources().getValue(R.dimen.global_alpha, tv, true);
		float alpha = tv.getFloat();
		int backgroundColor = GlobalPreferences.getBackgroundColor(activity);
		int textColor = GlobalPreferences.getTextColor(activity);
		int cellBackgroundColor = GlobalPreferences.getButtonBackgroundColor(activity);
		int cellTextColor = GlobalPreferences.getButtonTextColor(activity);
		
		// Set header text
		TextView headerText = (TextView)rootView.findViewById(R.id.fragment_videos_list_header_text);
		if(headerText != null)
		{
			// The header keeps its layout text unless the database returns a non-empty title for
			// the video section; the top-corner styling is applied either way.
			String headerTextString = ShopDatabase.getShowCategoryTitle(activity, Section.VideoImpression);
			if(headerTextString != null && !headerTextString.isEmpty())
				headerText.setText(headerTextString);
			ViewStyler.applyTopCornerBackground(headerText, backgroundColor, textColor, rounding, alpha);
		}

		// Get list from layout
		LinearLayout listView = (LinearLayout)rootView.findViewById(R.id.fragment_videos_list);
		if(listView == null)
			return rootView;
		
		// Create a LayoutInflater
	    LayoutInflater inflater2 = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); // Create layout params that match the parent width
	    
		Object[] videos = ShopDatabase.getVideos(activity);
		
    	// Loop all data for current item in list and create a new row for each element
	    for(int index = 0; index < videos.length; index++) {
    		// Each list record has the video id at index 0, unboxed to Integer on click, and the
    		// button title at index 1.
    		Object[] data = (Object[])(videos[index]);
    		
    		View v;
			v = inflater2.inflate(R.layout.video_list_cell, listView, false);
    		
    		// Set layout params
    		v.setLayoutParams(params);
			
    		// Set id as tag so we can get back the id in the click listener
			v.setTag(data[0]);
    		
			// The click listener sits on the button, not on the row. It reads the id from the
			// captured record, so the row tag set above is not what it uses.
			Button button = (Button)v.findViewById(R.id.video_button);
			if(button != null)
			{
				// Buttons use the button background and button text preferences with the global
				// alpha, not the general text colour used by the header.
				ViewStyler.styleButton(button, cellBackgroundColor, cellTextColor, alpha);
				button.setText((String)data[1]);
				
				// Add listener to open the video if clicked on the button
	    		button.setOnClickListener(new OnClickListener() {
				    public void onClick(View v) {
				    	openVideo((Integer)data[0]);
				    }
				});
			}
    		
    		listView.addView(v);
	    }
		
		return rootView;
	}
}
