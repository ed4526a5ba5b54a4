/*
 * Shows the child entries of one facility as a vertical list of tappable rows, and swaps itself
 * for a FacilityFragment when a row is tapped. newInstance stores the parent id in the arguments,
 * and onCreateView reads it back. It then loads the parent record from ShopDatabase for the
 * background and header, and inflates one row per child record returned for that id. Each row
 * keeps its child id as its tag. The click listener passes the parent id and that tag to
 * openSubfacility, which runs the fragment transaction. If the parent record or the list container
 * is missing, the inflated layout is returned without rows.
 */
package com.ixtadex.aicn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.database.ShopDatabase;

import nl.recreatieapps.OasisPuntWest.R;

public class SubfacilitiesFragment extends AnimatedFragment {
	private RelativeLayout rootView;
	private android.support.v4.app.FragmentActivity activity;

	/**
	 * Both ids go to FacilityFragment: the parent id comes from this fragment's arguments, the
	 * child id from the tapped row's tag. The entry is tagged MainActivity.subFacilityFragmentTag.
	 */
	private void openSubfacility(int parentFacilityId, int subfacilityId)
	{
		// The transaction removes this fragment and replaces whatever sits in the main content
		// frame, with fade animations; no back stack entry is added here.
		FragmentTransaction fm = getFragmentManager().beginTransaction();
		fm.setCustomAnimations(nl.recreatieapps.OasisPuntWest.R.anim.fragment_fadein, nl.recreatieapps.OasisPuntWest.R.anim.fragment_fadeout);
        fm.remove(this);
		fm.replace(nl.recreatieapps.OasisPuntWest.R.id.activity_main_content_frame, FacilityFragment.newInstance(parentFacilityId, subfacilityId), MainActivity.subFacilityFragmentTag);
		fm.commit();
	}
	
	/**
	 * The "parentfacilityid" key must match the one read back in onCreateView.
	 */
	public static final SubfacilitiesFragment newInstance(int parentFacilityId)
	{
		SubfacilitiesFragment fragment = new SubfacilitiesFragment();
	    Bundle bundle = new Bundle(1);
	    bundle.putInt("parentfacilityid", parentFacilityId);
	    fragment.setArguments(bundle);
	    
	    return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = super.getActivity();
		
		rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_subfacilities, container, false);
		MainActivity.setupHeaderImage(activity, rootView);
		
		// The corner radius resource is in dp and is converted to pixels for the header
		// background. The alpha is stored as a float-typed dimen, so it is read raw through
		// TypedValue.getFloat.
		int rounding = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
		TypedValue tv = new TypedValue();
		getResources().getValue(R.dimen.global_alpha, tv, true);
		float alpha = tv.getFloat();
		int backgroundColor = GlobalPreferences.getBackgroundColor(activity);
		int textColor = GlobalPreferences.getTextColor(activity);
		int cellBackgroundColor = GlobalPreferences.getButtonBackgroundColor(activity);
		
		int parentFacilityId = getArguments().getInt("parentfacilityid");
		Object[] parentFacilityData = ShopDatabase.getFacility(activity, parentFacilityId);
		
		// Without a parent record the fragment still returns its inflated layout, showing only
		// what setupHeaderImage set up and no list.
		if(parentFacilityData == null)
			return rootView;
		
		// Set background image
		ImageView backgroundImageView = (ImageView)rootView.findViewById(R.id.fragment_subfacilities_background_image);
		if(backgroundImageView != null)
		{
			// As used here, the parent record holds the title at index 0, an image URL at index 3,
			// and a hex colour string at index 5 that is used only when no image URL is set.
			String imageUrl = (String)parentFacilityData[3];
			if(imageUrl != null && !imageUrl.isEmpty())
				AsyncImageLoader.loadImageInto(activity, backgroundImageView, imageUrl);
			else
			{
				String backgroundColorForImage = (String)parentFacilityData[5];
				// An empty colour string falls back to "FFFFFF" before it is passed to
				// AppUtils.parseHexColor.
				if(backgroundColorForImage.isEmpty())
					backgroundColorForImage = "FFFFFF";
				backgroundImageView.setBackgroundColor(AppUtils.parseHexColor(backgroundColorForImage));
			}
		}
		
		// Set header text
		TextView headerText = (TextView)rootView.findViewById(R.id.fragment_subfacilities_list_header_text);
		if(headerText != null)
		{
			headerText.setText((String)parentFacilityData[0]);
			ViewStyler.applyTopCornerBackground(headerText, backgroundColor, textColor, rounding, alpha);
		}

		// Get list from layout
		LinearLayout listView = (LinearLayout)rootView.findViewById(R.id.fragment_subfacilities_list);
		if(listView == null)
			return rootView;
		
		// Create a LayoutInflater
	    LayoutInflater inflater2 = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // One LayoutParams instance is shared by every row: full parent width, with height
	    // wrapping the row content.
	    LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); // Create layout params that match the parent width
		// The list type preference picks the row layout: 4 uses the image cell, 5 the icon cell,
		// and any other value the plain cell. The same value later picks how each row is filled.
		int listType = GlobalPreferences.getFacilitiesListType(activity);
		
		// Get subfacilities of given id
		Object[] subfacilities = ShopDatabase.getSubFacilities(activity, parentFacilityId);
		
    	// Loop all data for current item in list and create a new row for each element
	    for(int index = 0; index < subfacilities.length; index++) {
    		// Each child record is an Object[] with the id at index 0 (an Integer, as the click
    		// listener unboxes it), the title at 1, an image URL at 2 and an icon URL at 3.
    		Object[] data = (Object[])(subfacilities[index]);
    		
    		// Find the needed view depending on the layout type
    		View v;
    		if(listType == 4)
    			v = inflater2.inflate(R.layout.subfacility_list_image_cell, listView, false);
    		else if(listType == 5)
    			v = inflater2.inflate(R.layout.subfacility_list_icon_cell, listView, false);
    		else
    			v = inflater2.inflate(R.layout.subfacility_list_cell, listView, false);
    		
    		// Set layout params
    		v.setLayoutParams(params);
			
    		// Set id as tag so we can get back the id in the click listener
			v.setTag(data[0]);

			// Set button properties from data
    		if(listType == 4)
    		{
    			// Image and icon cells get the button background colour at the global alpha. Their
    			// image and title views are used directly, so those layouts must contain the ids
    			// looked up.
    			ViewStyler.applyBackground(v, cellBackgroundColor, alpha);
				
				ImageView imageView = (ImageView)v.findViewById(R.id.subfacilties_list_image_cell_image);
				String imageUrl = (String)data[2];
				AsyncImageLoader.loadImageInto(activity, imageView, imageUrl);
				
				TextView buttonText = (TextView)v.findViewById(R.id.subfacilities_list_image_cell_title);
				buttonText.setText((String)data[1]);
				buttonText.setTextColor(textColor);
    		}
    		else if(listType == 5)
    		{
    			ViewStyler.applyBackground(v, cellBackgroundColor, alpha);
				
				ImageView imageView = (ImageView)v.findViewById(R.id.subfacilties_list_icon_cell_image);
				// The icon cell reads index 3, while the image and plain cells read the index 2
				// image URL.
				String imageUrl = (String)data[3];
				AsyncImageLoader.loadImageInto(activity, imageView, imageUrl);
				
    			TextView buttonText = (TextView)v.findViewById(R.id.subfacilities_list_icon_cell_title);
				buttonText.setText((String)data[1]);
				buttonText.setTextColor(textColor);
    		}
    		else
    		{
    			// The plain cell gets no background from ViewStyler and skips its image or text
    			// step when that view is absent from the layout.
    			ImageView imageView = (ImageView)v.findViewById(R.id.subfacilities_list_cell_image);
				if(imageView != null)
				{
					String imageUrl = (String)data[2];
					AsyncImageLoader.loadImageInto(activity, imageView, imageUrl);
				}
				
    			TextView buttonText = (TextView)v.findViewById(R.id.subfacilities_list_cell_text);
    			if(buttonText != null)
    			{
    				buttonText.setText((String)data[1]);
    				buttonText.setTextColor(textColor);
    			}
    		}
			
			
    		
    		v.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	// The tag set above is unboxed here; for example, a row tagged 12 under parent
			    	// 3 opens FacilityFragment.newInstance(3, 12).
			    	int tag = (Integer)v.getTag();
			    	openSubfacility(parentFacilityId, tag);
			    }
			});
    		
    		// Rows are appended in the order ShopDatabase returns them.
    		listView.addView(v);
	    }
		
		return rootView;
	}
}
