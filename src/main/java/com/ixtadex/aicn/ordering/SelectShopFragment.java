/*
 * Lists the available shops as buttons. Tapping one saves that shop as the current shop and opens
 * OrderStartFragment. onCreateView titles the header with the Ordering section's category title,
 * or a translation when that title is missing. It then inflates one cell per shop entry, where
 * element 0 is the shop id and element 1 is the button text.
 */
package com.ixtadex.aicn.ordering;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;

import nl.recreatieapps.OasisPuntWest.R;

public class SelectShopFragment extends AnimatedFragment {

    private RelativeLayout rootView;
    /**
     * Set in onCreateView and later used by onShopSelected, so the view must be created before a
     * shop can be chosen.
     */
    private FragmentActivity activity;

    public static final SelectShopFragment newInstance() {
        return new SelectShopFragment();
    }

    private String localize(String translationKey) {
        return SelectShopFragment.translate(super.getActivity(), translationKey);
    }

    /**
     * Static so it needs only a Context; localize passes in the activity the fragment is attached
     * to.
     */
    private static String translate(Context context, String translationKey) {
        return ShopDatabase.getTranslation(context, translationKey);
    }

    /**
     * The shop is saved to the preferences before the screen changes, so OrderStartFragment and
     * the later screens that call getCurrentShop see the new choice.
     */
    private void onShopSelected(int shopId) {
        GlobalPreferences.setCurrentShop(activity, shopId);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        fragmentTransaction.remove(this);
        fragmentTransaction.replace(R.id.activity_main_content_frame, OrderStartFragment.newInstance(), MainActivity.orderStartFragmentTag);
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_order_selectshop, container, false);

        MainActivity.setupHeaderImage(activity, rootView);
        MainActivity.setupBackground(activity, rootView, Section.Ordering);

        MainActivity.setDrawerSelection(activity, getResources().getString(R.string.start_button_ordering));

        int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
        TypedValue tv = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, tv, true);
        float alpha = tv.getFloat();

        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int txtColor = GlobalPreferences.getTextColor(activity);
        int ctaColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int ctaTextColor = GlobalPreferences.getButtonTextColor(activity);

        TextView header = (TextView) rootView.findViewById(R.id.fragment_selectshop_list_header_text);
        if (header != null) {
            String showTitle = ShopDatabase.getShowCategoryTitle(activity, Section.Ordering);
            // A null or empty section title falls back to the localized category_ordering text.
            header.setText(showTitle == null || showTitle.isEmpty() ? localize("category_ordering") : showTitle);
            ViewStyler.applyTopCornerBackground(header, bgColor, txtColor, cornerRadius, alpha);
        }

        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.fragment_selectshop_list);
        // Without the list container there is nowhere to add shop cells, so the view is returned
        // with only its header.
        if (list == null) {
            return rootView;
        }

        LayoutInflater listInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Each entry must be an Object[] holding an Integer id at index 0 and a String name at
        // index 1; the casts below throw ClassCastException otherwise. An empty result leaves the
        // list empty.
        Object[] shops = ShopDatabase.getShops(activity);
        for (int i = 0; i < shops.length; i++) {
            final Object[] shop = (Object[]) shops[i];
            // The cell is inflated against container only to resolve its layout parameters, is not
            // attached to it, and is then given full width and wrap-content height.
            View v = listInflater.inflate(R.layout.shop_list_cell, container, false);
            v.setLayoutParams(params);
            v.setTag(shop[0]);

            Button shopBtn = (Button) v.findViewById(R.id.shop_button);
            if (shopBtn != null) {
                ViewStyler.styleButton(shopBtn, ctaColor, ctaTextColor, alpha);
                shopBtn.setText((String)shop[1]);
                shopBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // shop is final and is created fresh in each loop pass, so every button's
                        // listener passes its own shop id.
                        onShopSelected((Integer)shop[0]);
                    }
                });
            }

            list.addView(v);
        }

        return rootView;
    }
}
