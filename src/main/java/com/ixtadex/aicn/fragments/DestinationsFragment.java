/*
 * Builds a destination list that can be filtered by number of persons. onCreateView sets up the
 * header and derives the spinner choices from the DestinationFlag values enabled in
 * GlobalSettings. It then settles selectedNops on an offered value and calls showDestinations.
 * showDestinations clears listView and refills it from ShopDatabase.getDestinations, skipping any
 * destination that holds fewer persons than selectedNops. Picking another spinner entry updates
 * selectedNops and rebuilds the list. Tapping a cell replaces this fragment with a
 * DestinationFragment that carries selectedNops along.
 */
package com.ixtadex.aicn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.Destination;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.DestinationFlag;
import com.ixtadex.aicn.settings.GlobalSettings;
import com.ixtadex.aicn.settings.Section;

import java.util.ArrayList;
import java.util.List;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Lists the destinations for the chosen number of persons. The choices are the DestinationFlags
 * of the search-list mask; a destination is listed when it holds at least that many persons.
 */
public class DestinationsFragment extends AnimatedFragment {
    private RelativeLayout rootView;
    private FragmentActivity activity;
    /**
     * Kept as a field because showDestinations clears and refills it on every spinner change.
     */
    private LinearLayout listView;
    /**
     * Shared between the spinner listener, showDestinations and openDestination; it always holds
     * the filter that is currently shown.
     */
    private int selectedNops;
    /**
     * Stored once in onCreateView so that later rebuilds of the list reuse the same alpha.
     */
    private float alpha;

    /**
     * selectedNops is a number of persons, 17 for more than sixteen; 0 means every destination.
     */
    public static final DestinationsFragment newInstance(int selectedNops) {
        DestinationsFragment f = new DestinationsFragment();

        // The capacity of 1 matches the single key stored below.
        Bundle bundle = new Bundle(1);
        bundle.putInt("selected_nops", selectedNops);
        f.setArguments(bundle);
        return f;
    }

    /**
     * The choice goes along, so back from the destination reopens this list with it.
     */
    private void openDestination(int destinationId) {
        // This fragment is removed and the destination put in the main content frame under
        // destinationFragmentTag; no addToBackStack call is made.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        ft.remove(this);
        ft.replace(R.id.activity_main_content_frame, DestinationFragment.newInstance(destinationId, selectedNops), MainActivity.destinationFragmentTag);
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_destinations, container, false);

        // This is the starting value only; below it is reset to 0 when there are no choices, or to
        // the first choice when it is not offered.
        selectedNops = getArguments().getInt("selected_nops");

        MainActivity.setupHeaderImage(activity, rootView);
        MainActivity.setupBackground(activity, rootView, Section.Destinations);

        String title = StartFragment.sectionTitle(activity, Section.Destinations);
        MainActivity.setDrawerSelection(activity, title);

        // The corner radius resource is in dp, converted here to pixels.
        int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        // Saved to the field because showDestinations reads it on each rebuild, not just the first
        // one.
        alpha = outValue.getFloat();

        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int textColor = GlobalPreferences.getTextColor(activity);

        TextView headerText = (TextView) rootView.findViewById(R.id.fragment_destinations_list_header_text);
        headerText.setText(title);
        ViewStyler.applyTopCornerBackground(headerText, bgColor, textColor, cornerRadius, alpha);

        listView = (LinearLayout) rootView.findViewById(R.id.fragment_destinations_list);

        // None stands for no choice (0); Two to Sixteen for that many persons, MoreThanSixteen for 17.
        final List<Integer> nops = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (DestinationFlag flag : DestinationFlag.values()) {
            // Flags missing from the search-list mask add neither a number nor a label, so nops
            // and labels stay the same length and aligned by index.
            if (!GlobalSettings.getInstance().hasDestFlag(flag))
                continue;
            // The person count is the enum position plus one, so the enum order fixes the numbers:
            // a flag at ordinal 4 gives 5, and None is forced to 0 whatever its position.
            int persons = flag == DestinationFlag.None ? 0 : flag.ordinal() + 1;
            nops.add(persons);
            // The value 0 gets the "any" label; MoreThanSixteen is shown as "16+" instead of its
            // number.
            if (persons == 0)
                labels.add(getString(R.string.destinations_nops_any));
            else
                labels.add(getString(R.string.destinations_nops_count, flag == DestinationFlag.MoreThanSixteen ? "16+" : String.valueOf(persons)));
        }

        Spinner nopsSpinner = (Spinner) rootView.findViewById(R.id.fragment_destinations_nops_spinner);
        if (nops.isEmpty()) {
            // Without choices every destination is listed.
            nopsSpinner.setVisibility(View.GONE);
            selectedNops = 0;
        } else {
            // Labels are in the same order as nops, so a spinner position indexes straight into
            // nops.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nopsSpinner.setAdapter(adapter);
            // A value that is not offered starts at the first choice.
            if (!nops.contains(selectedNops))
                selectedNops = nops.get(0);
            // selectedNops is in nops at this point, so indexOf cannot return -1.
            nopsSpinner.setSelection(nops.indexOf(selectedNops));
            nopsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // nops.get returns an Integer, which is unboxed for a numeric comparison with
                    // the int field. When the spinner reports the value already shown, as on its
                    // initial selection, the list is not rebuilt.
                    if (nops.get(position) != selectedNops) {
                        selectedNops = nops.get(position);
                        showDestinations();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // The first fill of the list, using the settled selectedNops.
        showDestinations();

        return rootView;
    }

    /**
     * Rebuilds the list for selectedNops: one image cell per destination, tap opens it.
     */
    private void showDestinations() {
        // Earlier cells are cleared first, because this runs again on every change of choice.
        listView.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        Destination[] destinations = ShopDatabase.getDestinations(activity);
        // The loop variable is final so that the click listener can capture the destination it
        // belongs to.
        for (final Destination destination : destinations) {
            // This is a minimum, not an exact match: with selectedNops 4, a destination for 3 is
            // skipped and one for 6 is listed. With 0, every destination whose count is not
            // negative passes.
            if (destination.numberOfPersons < selectedNops)
                continue;

            View view = inflater.inflate(R.layout.destination_list_cell, listView, false);
            view.setLayoutParams(params);
            ViewStyler.applyBackground(view, buttonBgColor, alpha);

            ImageView imageView = (ImageView) view.findViewById(R.id.destination_list_cell_image);
            // Without a list image the image view is hidden, leaving only the title in the cell.
            if (destination.listImage != null && !destination.listImage.isEmpty())
                AsyncImageLoader.loadImageInto(activity, imageView, destination.listImage);
            else
                imageView.setVisibility(View.GONE);

            TextView titleView = (TextView) view.findViewById(R.id.destination_list_cell_title);
            titleView.setText(destination.title);
            titleView.setTextColor(buttonTextColor);

            // The whole cell is the touch target, not just the image or title.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDestination(destination.id);
                }
            });

            listView.addView(view);
        }
    }
}
