/*
 * Builds the ordering screen, which lists the current shop's categories as buttons above a cart
 * button. onCreateView styles the header and the cart button with GlobalPreferences colours. It
 * copies the shop's discount settings into the shared OrderCart singleton and inflates one cell
 * for each category row that ShopDatabase returns. A category click calls openCategory and a cart
 * click calls openCart. Both swap this fragment out of the main content frame for the next
 * ordering screen, using the same fade animations.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;

import nl.recreatieapps.OasisPuntWest.R;

public class OrderCategoriesFragment extends AnimatedFragment
{
	/**
	 * activity and rootView are set at the start of onCreateView and read by the click listeners,
	 * so they hold values only after the view has been created.
	 */
	private FragmentActivity activity;
	private RelativeLayout rootView;

	public static final OrderCategoriesFragment newInstance()
	{
		return new OrderCategoriesFragment();
	}

	/**
	 * Looks up a translated string for the key through the host activity, so the fragment must be
	 * attached when this is called.
	 */
	private String localize(String key)
	{
		return ShopDatabase.getTranslation(super.getActivity(), key);
	}

	/**
	 * Replaces this fragment with the order summary under its tag, all in one transaction so a
	 * single fade plays. The cart button calls this only when the cart holds orders.
	 */
	public void openCart()
	{
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
		transaction.remove(this);
		transaction.replace(R.id.activity_main_content_frame, OrderSummaryFragment.newInstance(), MainActivity.orderSummaryFragmentTag);
		transaction.commit();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = super.getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_order_categories, container, false);

		// The current shop id drives the footer banner, the discount, the cart icons and the
		// category query below.
		int currentShop = GlobalPreferences.getCurrentShop(activity);
		MainActivity.setupHeaderImage(this.activity, this.rootView);
		MainActivity.setupBackground(this.activity, this.rootView, Section.Ordering);
		MainActivity.setDrawerSelection(this.activity, this.localize("category_ordering"));
        MainActivity.showFooterBanner(this.activity, this.rootView, 4, currentShop);

        // The corner radius resource is in dp and is converted to pixels here. The alpha is read
        // as a float from a dimen resource through TypedValue. Both values are shared by every
        // view styled on this screen.
        int corners = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        float alpha = outValue.getFloat();
        int backgroundColor = GlobalPreferences.getBackgroundColor(activity);
        int textColor = GlobalPreferences.getTextColor(activity);
        int buttonBackgroundColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        TextView textView1 = (TextView)this.rootView.findViewById(R.id.fragment_categories_list_header_text);
        if(textView1 != null) {
            ViewStyler.applyTopCornerBackground(textView1, backgroundColor, textColor, corners, alpha);
        }

        Shop shop = ShopDatabase.getShop(activity, currentShop);
        OrderCart cart = OrderCart.getInstance();
        // The discount settings are copied only when the shop enables a discount. Otherwise the shared
        // cart keeps whatever values it already held, and shopDiscountEnabled is only ever set to true
        // here.
        if(shop != null && shop.discountEnabled) {
            cart.shopDiscountEnabled = shop.discountEnabled;
            cart.shopDiscountPercent = shop.discountAmount;
        }

        // When the shop is missing, both icon ids fall back to the literal value 1.
        int emptyCartId = shop != null ? shop.getEmptyCartDrawable() : 1;
        int fullCartId = shop != null ? shop.getFullCartDrawable() : 1;
        ImageButton imageButton = (ImageButton)this.rootView.findViewById(R.id.fragment_order_categories_next);
        if(imageButton != null) {
            ViewStyler.styleImageButton(imageButton, buttonBackgroundColor, corners, alpha, false, false, true, true);
            // The icon is chosen once, when the view is built, and is not refreshed while this
            // view stays on screen.
            if(OrderCart.getInstance().orders.isEmpty()) {
                imageButton.setImageResource(emptyCartId);
            }
            else {
                imageButton.setImageResource(fullCartId);
            }

            imageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The cart is checked again at click time, so an empty cart shows a localized
                    // toast instead of navigating.
                    if(OrderCart.getInstance().orders.isEmpty()) {
                        Toast.makeText(OrderCategoriesFragment.this.activity, OrderCategoriesFragment.this.localize("ordering_alert_empty_cart"), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        OrderCategoriesFragment.this.openCart();
                    }
                }
            });
        }

		LinearLayout categoryList = (LinearLayout)this.rootView.findViewById(R.id.fragment_categories_list);
        // Without the list container or without categories, the screen is returned with only the
        // header and the cart button.
        if(categoryList == null) {
            return this.rootView;
        }

        // For each category in the database, add a new button so that the user can select it
        final LayoutInflater vi = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Each entry is itself an Object[] whose element 0 is the int category id and whose
        // element 1 is the label.
        Object[] categories = ShopDatabase.getShopCategories(this.activity, currentShop);
        if(categories == null) {
            return this.rootView;
        }

        for(int i = 0; i < categories.length; i++) {
            final Object[] category = (Object[])categories[i];

            // The cell is inflated against container without attaching, then added to categoryList
            // below. The shared params object gives it full width and wrap-content height.
            View categoryView = vi.inflate(R.layout.category_list_cell, container, false);
            categoryView.setLayoutParams(params);
            // The category id is kept as the cell's tag.
            categoryView.setTag(category[0]);

            Button button = (Button)categoryView.findViewById(R.id.category_button);
            if(button != null) {
                ViewStyler.styleButton(button, buttonBackgroundColor, buttonTextColor, alpha);
                // An id of -1 marks a label that is a translation key, so it goes through
                // localize. Any other id shows the label exactly as stored. For example, id -1
                // with label "x" shows localize("x").
                button.setText((int)category[0] == -1 ? localize((String)category[1]) : (String)category[1]);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // category is final, so each listener captures its own row's array and
                        // unboxes that row's id at click time.
                        OrderCategoriesFragment.this.openCategory((int)category[0]);
                    }
                });
            }

            categoryList.addView(categoryView);
        }

		return this.rootView;
	}

	/**
	 * Replaces this fragment with the article list for categoryId, using the same
	 * remove-then-replace transaction as openCart.
	 */
	public void openCategory(int categoryId)
	{
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
		transaction.remove(this);
		transaction.replace(R.id.activity_main_content_frame, OrderArticlesFragment.newInstance(categoryId), MainActivity.orderArticlesFragmentTag);
		transaction.commit();
	}
}
