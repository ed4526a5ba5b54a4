/*
 * Lists facilities from ShopDatabase under a styled header, one cell per row, in the order the
 * rows are returned. A preference chooses the cell style: an icon cell with a title, or a plain
 * styled button. Pressing a cell looks up that facility's parent id and replaces this fragment
 * with either a single-facility view or a sub-facility list.
 */
package com.ixtadex.aicn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.ixtadex.aicn.settings.Section;

import nl.recreatieapps.OasisPuntWest.R;

public class FacilitiesFragment extends AnimatedFragment {

	private android.support.v4.app.FragmentActivity activity;
	private RelativeLayout rootLayout;

	public static final FacilitiesFragment newInstance() {
		return new FacilitiesFragment();
	}

	/**
	 * Sets up the header image, background and drawer entry for the facilities section, then
	 * builds the header and the list. Colours come from GlobalPreferences, and alpha comes from
	 * the global_alpha dimen resource.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		activity = getActivity();

		rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_facilities, container, false);

		MainActivity.setupHeaderImage(activity, rootLayout);
		MainActivity.setupBackground(activity, rootLayout, Section.Facilities);
		MainActivity.setDrawerSelection(activity, getResources().getString(R.string.start_button_facilities));

		final int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

		TypedValue outValue = new TypedValue();
		getResources().getValue(R.dimen.global_alpha, outValue, true);
		float alpha = outValue.getFloat();

		final int bgColor = GlobalPreferences.getBackgroundColor(activity);
		final int txColor = GlobalPreferences.getTextColor(activity);
		final int btnBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
		final int btnTxtColor = GlobalPreferences.getButtonTextColor(activity);

		/* header */

		TextView fac_list_header = (TextView) rootLayout.findViewById(R.id.fragment_facilities_list_header_text);
		if (fac_list_header != null) {
			String title = ShopDatabase.getShowCategoryTitle(activity, Section.Facilities);
			if (title != null && !title.isEmpty())
				fac_list_header.setText(title);
			ViewStyler.applyTopCornerBackground(fac_list_header, bgColor, txColor, cornerRadius, alpha);
		}

		/* list */

		LinearLayout facilities = (LinearLayout) rootLayout.findViewById(R.id.fragment_facilities_list);
		// Without a list container, the screen still shows its header and nothing else.
		if (facilities == null)
			return rootLayout;

		final LayoutInflater finflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// A list type of 5 selects the icon cell layout; every other value uses the button cell.
		int listType = GlobalPreferences.getFacilitiesListType(activity);

		Object[] rows = ShopDatabase.getFacilities(activity);
		for (int i = 0; i < rows.length; i++) {

			// Each row is an Object array that the code reads as an Integer id at index 0, a
			// String title at index 1 and a String icon URL at index 2.
			final Object[] facility = (Object[])rows[i];

			View facilityview;
			if (listType == 5)
				facilityview = finflater.inflate(R.layout.facility_list_icon_cell, facilities, false);
			else
				facilityview = finflater.inflate(R.layout.facility_list_cell, facilities, false);

			facilityview.setLayoutParams(params);
			// The facility id is stored as the view tag; the click listeners capture the row
			// itself.
			facilityview.setTag(facility[0]);
			if (listType == 5) {
				ViewStyler.applyBackground(facilityview, btnBgColor, alpha);
				ImageView icon = (ImageView) facilityview.findViewById(R.id.facilties_list_icon_cell_image);
				String iconUrl = (String) facility[2];
				// An icon cell whose URL is null or empty keeps the image it was inflated with.
				if (iconUrl != null && !iconUrl.isEmpty())
					AsyncImageLoader.loadImageInto(activity, icon, iconUrl);
				TextView title = (TextView) facilityview.findViewById(R.id.facilities_list_icon_cell_title);
				title.setText((String) facility[1]);
				title.setTextColor(txColor);
				facilityview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openFacility((Integer) facility[0]);
					}
				});
			} else {
				Button facBtn = (Button) facilityview.findViewById(R.id.facility_button);
				// When the layout has no facility_button, the cell is still added but does nothing
				// when pressed.
				if (facBtn != null) {
					ViewStyler.styleButton(facBtn, btnBgColor, btnTxtColor, alpha);
					facBtn.setText((String) facility[1]);
					facBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openFacility((Integer) facility[0]);
						}
					});
				}
			}

			facilities.addView(facilityview);
		}

		return rootLayout;
	}

	/**
	 * detail must not be null and must hold an Integer parent id at index 4. A parent id of 0
	 * opens FacilityFragment and -1 opens SubfacilitiesFragment. For any other value, neither
	 * fragment is added and the final ft.commit() is never reached.
	 */
	private void openFacility(int facility_id) {

		// The remove and the fade animations are set up before the lookup, but they only take
		// effect if one of the branches below commits.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
		ft.remove(this);

		Object[] detail = ShopDatabase.getFacility(activity, facility_id);
		int parent_facility_id = (Integer)detail[4];

		if (parent_facility_id == 0) {
			ft.replace(R.id.activity_main_content_frame,
					FacilityFragment.newInstance(parent_facility_id, facility_id), MainActivity.facilityFragmentTag);
			ft.commit();
		} else if (parent_facility_id == -1) {
			ft.replace(R.id.activity_main_content_frame,
					SubfacilitiesFragment.newInstance(facility_id), MainActivity.subFacilitiesFragmentTag);
			ft.commit();
		}
	}
}
