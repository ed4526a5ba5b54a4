package com.ixtadex.aicn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.SlideshowActivity;
import com.ixtadex.aicn.database.ShopDatabase;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Shows one facility: background, title, subtitle, image slideshow, intro HTML and its blocks,
 * with the facility's footer banner. Links dial, start a mail, or open in a WebFragment.
 */
public class FacilityFragment extends DetailFragment {
    private RelativeLayout rootView;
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
    @Override
    WebFragment webPage(String url) {
        return WebFragment.newInstance(url, MainActivity.facilityFragmentTag, facilityId, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_facility, container, false);

        facilityId = getArguments().getInt("facilityid");

        MainActivity.setupHeaderImage(activity, rootView);
        MainActivity.showFooterBanner(activity, rootView, 2, facilityId);

        // [0] title, [1] subtitle, [2] intro HTML, [3] background image, [5] background colour
        Object[] facility = ShopDatabase.getFacility(activity, facilityId);
        if (facility == null) return rootView;

        showDetail(rootView, new int[]{R.id.fragment_facility_background_image, R.id.fragment_facility_header_title,
                        R.id.fragment_facility_header_subtitle, R.id.fragment_facility_slideshow,
                        R.id.fragment_facility_slideshow_indicator, R.id.fragment_facility_blocks,
                        R.id.fragment_facility_introtext},
                (String) facility[0], (String) facility[1], (String) facility[2], (String) facility[3],
                (String) facility[5], ShopDatabase.getFacilityImages(activity, facilityId),
                ShopDatabase.getFacilityBlocks(activity, facilityId), SlideshowActivity.ContentType.Facility, facilityId);

        return rootView;
    }
}
