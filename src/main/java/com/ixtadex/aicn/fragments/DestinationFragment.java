/*
 * Shows one destination, chosen by the id in its arguments. It reads the record from ShopDatabase
 * and hands its fields, images and blocks to DetailFragment.showDetail together with this layout's
 * view ids. The "selected_nops" argument is not used for display. It is only passed on to
 * WebFragment, so that going back can restore the list's person-count choice. If no record exists
 * for the id, only the header image is set up.
 */
package com.ixtadex.aicn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.SlideshowActivity;
import com.ixtadex.aicn.Classes.Destination;
import com.ixtadex.aicn.database.ShopDatabase;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Shows one destination: background, title, subtitle, image slideshow, intro HTML and its blocks.
 * Links dial, start a mail, or open in a WebFragment.
 */
public class DestinationFragment extends DetailFragment {
    private RelativeLayout rootView;
    /**
     * Read from the arguments in onCreateView; webPage also uses it, so a link can lead back to
     * this destination.
     */
    private int destinationId;
    /**
     * Carried through unchanged so that navigation can return to the list with the same choice.
     */
    private int selectedNops;

    /**
     * MainActivity.navigateBack reads "selected_nops" back to reopen the list with the same choice.
     */
    public static final DestinationFragment newInstance(int destinationId, int selectedNops) {
        DestinationFragment f = new DestinationFragment();

        // The capacity of 2 matches the two keys stored below.
        Bundle bundle = new Bundle(2);
        bundle.putInt("destinationid", destinationId);
        bundle.putInt("selected_nops", selectedNops);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Back from the page rebuilds this destination from "parentid" and "selected_nops".
     */
    @Override
    WebFragment webPage(String url) {
        // The tag tells the WebFragment which screen to rebuild on back, with this destination id
        // and selectedNops as that screen's arguments.
        return WebFragment.newInstance(url, MainActivity.destinationFragmentTag, destinationId, selectedNops, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity is DetailFragment's protected field; it must be set before showDetail, which
        // reads it for every lookup.
        activity = super.getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_destination, container, false);

        destinationId = getArguments().getInt("destinationid");
        selectedNops = getArguments().getInt("selected_nops");

        MainActivity.setupHeaderImage(activity, rootView);

        // When there is no destination with this id the method stops, so the rest of the layout
        // stays unfilled.
        Destination destination = ShopDatabase.getDestination(activity, destinationId);
        if (destination == null) return rootView;

        // The id array must keep showDetail's order: background image, title, subtitle, slideshow,
        // indicator, blocks, intro text.
        showDetail(rootView, new int[]{R.id.fragment_destination_background_image, R.id.fragment_destination_header_title,
                        R.id.fragment_destination_header_subtitle, R.id.fragment_destination_slideshow,
                        R.id.fragment_destination_slideshow_indicator, R.id.fragment_destination_blocks,
                        R.id.fragment_destination_introtext},
                destination.title, destination.subtitle, destination.introText, destination.backgroundImage,
                destination.backgroundColor, ShopDatabase.getDestinationImages(activity, destinationId),
                ShopDatabase.getDestinationBlocks(activity, destinationId), SlideshowActivity.ContentType.Destination, destinationId);

        return rootView;
    }
}
