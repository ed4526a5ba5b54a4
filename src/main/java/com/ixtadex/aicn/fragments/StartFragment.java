/*
 * Builds the home screen from stored settings: a start image, one button per section in the stored
 * category order, and a row of language buttons when the content has more than one language.
 * Section buttons go through openSection to the matching MainActivity show method. Their labels
 * come from sectionTitle, which other section screens also call for their header and drawer
 * selection. A language button passes its id to MainActivity.refreshWithSettings.
 */
package com.ixtadex.aicn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;

import java.util.Locale;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Home screen: start image on the start background, one button per section shown in the main
 * menu, in the stored order, and a language choice when the content has more than one language.
 */
public class StartFragment extends AnimatedFragment {
    private RelativeLayout rootView;
    private FragmentActivity activity;

    public static final StartFragment newInstance() {
        return new StartFragment();
    }

    /**
     * Opens the section the way its drawer row does.
     */
    private void openSection(Section section) {
        // The host must be MainActivity, or this cast throws ClassCastException.
        MainActivity mainActivity = (MainActivity) activity;
        // A section with no case here, such as Start, matches nothing and the tap does nothing.
        switch (section) {
            case Destinations:
                mainActivity.showDestinationsFragment();
                break;
            case Facilities:
                mainActivity.showFacilitiesFragment();
                break;
            case Activities:
                mainActivity.showActivitiesFragment();
                break;
            case VideoImpression:
                mainActivity.showVideosFragment();
                break;
            case MessageBoard:
                mainActivity.showChatFragment();
                break;
            case Ordering:
                mainActivity.showOrderingFragment();
                break;
            case Welcome:
                mainActivity.showWelcomeFragment();
                break;
            case Plans:
                mainActivity.showPlansFragment();
                break;
            case Events:
                mainActivity.showEventsListFragment();
                break;
            case Complaints:
                mainActivity.showComplaintsFragment();
                break;
            case BulletinBoard:
                mainActivity.showBulletinBoardFragment();
                break;
            case Camera:
                mainActivity.showCameraFragment();
                break;
        }
    }

    /**
     * The title the drawer shows: the stored category title, else the section's default translation.
     * The section screens show it as their header and drawer selection.
     */
    static String sectionTitle(Context context, Section section) {
        String title = ShopDatabase.getShowCategoryTitle(context, section);
        if (title != null && !title.isEmpty())
            return title;
        // These two sections use translation keys that differ from their enum names, so they are
        // mapped by hand.
        if (section == Section.VideoImpression)
            return ShopDatabase.getTranslation(context, "category_videos");
        if (section == Section.MessageBoard)
            return ShopDatabase.getTranslation(context, "category_chat");
        // Other sections build the key from the enum name, so Plans gives "category_plans" and
        // BulletinBoard gives "category_bulletinboard". Locale.ENGLISH keeps the lowercasing the
        // same on every device; under a Turkish locale, for example, "I" would become a dotless i
        // and the key would not match.
        return ShopDatabase.getTranslation(context, "category_" + section.name().toLowerCase(Locale.ENGLISH));
    }

    /**
     * The language AppUtils.applyLanguage picks for the id: 2 English, 3 German, 4 French, else Dutch.
     */
    private static String languageLabel(int languageId) {
        // Only ids 2 to 4 get their own label, and any other id shows NL.
        switch (languageId) {
            case 2: return "EN";
            case 3: return "DE";
            case 4: return "FR";
            default: return "NL";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_start, container, false);

        MainActivity.setupHeaderImage(activity, rootView);
        MainActivity.setupBackground(activity, rootView, Section.Start);
        // Uses the plain translation rather than sectionTitle, so a stored category title for
        // Start is not applied to the drawer here.
        MainActivity.setDrawerSelection(activity, ShopDatabase.getTranslation(activity, "category_start"));

        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        float alpha = outValue.getFloat();

        int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);
        // 4 dp turned into pixels for the screen density and used as the gap around each button.
        int margin = AppUtils.dpToPx(activity, 4);

        ImageView startImage = (ImageView) rootView.findViewById(R.id.fragment_start_image);
        String startImageUrl = GlobalPreferences.getStartImage(activity);
        // With no start image url the view is set to GONE, so it takes no space and the buttons
        // move up.
        if (startImageUrl != null && !startImageUrl.isEmpty())
            AsyncImageLoader.loadImageInto(activity, startImage, startImageUrl);
        else
            startImage.setVisibility(View.GONE);

        LinearLayout buttons = (LinearLayout) rootView.findViewById(R.id.fragment_start_buttons);
        // One button is added per code that passes the filter, in list order, so a code listed
        // twice would give two buttons for the same section.
        for (int code : ShopDatabase.getShowCategoryOrder(activity)) {
            final Section section = Section.fromCode(code);
            // Unknown codes and the start section itself get no button.
            if (section == null || section == Section.Start || !ShopDatabase.isShowInMainMenu(activity, section))
                continue;

            Button button = new Button(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Four dp above and below each button puts 8 dp between neighbouring buttons.
            params.setMargins(0, margin, 0, margin);
            button.setLayoutParams(params);
            button.setText(sectionTitle(activity, section));
            ViewStyler.styleButton(button, buttonBgColor, buttonTextColor, alpha);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // section is final per iteration, so each button opens the section it was
                    // built for.
                    openSection(section);
                }
            });
            buttons.addView(button);
        }

        int[] languageIds = ShopDatabase.getLanguageIds(activity);
        LinearLayout languages = (LinearLayout) rootView.findViewById(R.id.fragment_start_languages);
        // With one language or none there is no choice to make, so the row is hidden and the
        // method returns early.
        if (languageIds.length <= 1) {
            languages.setVisibility(View.GONE);
            return rootView;
        }

        for (final int languageId : languageIds) {
            Button button = new Button(activity);
            // Width 0 with weight 1 shares the row equally; with 3 languages each button gets a
            // third of the width, less its 4 dp side margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(margin, 0, margin, 0);
            button.setLayoutParams(params);
            button.setText(languageLabel(languageId));
            ViewStyler.styleButton(button, buttonBgColor, buttonTextColor, alpha);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads the content and translations; the reply redraws this screen.
                    MainActivity.refreshWithSettings(activity, activity, languageId);
                }
            });
            languages.addView(button);
        }

        return rootView;
    }
}
