/*
 * Shows the cart held by the OrderCart singleton as a table and lets the user delete items, go
 * back to browsing or continue to checkout. onCreateView styles the screen from GlobalPreferences
 * and resources, aliases the cart's order list, and calls rebuildRows. rebuildRows looks up
 * article names in ShopDatabase, asks createRowView for one view per row, then recalculates the
 * cart and writes the net total. A delete click removes the item from that shared list, clears the
 * table and runs rebuildRows again, so the cart itself changes. The footer buttons swap this
 * fragment for the category, article or checkout screen in one fragment transaction.
 */
package com.ixtadex.aicn.ordering;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;
import com.ixtadex.aicn.network.WebServiceClient;

import java.util.ArrayList;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Cart summary screen. Rows are built in code into summaryTable: one row per order item, one per
 * option, then an empty row, a total row and a divider, plus a discount row when the cart has a
 * positive shop discount.
 */
public class OrderSummaryFragment extends AnimatedFragment {
    /**
     * Host activity captured in onCreateView; rebuildRows, createRowView and the button listeners
     * all read it, so none of them may run before the view is created.
     */
    private android.support.v4.app.FragmentActivity activity;
    private RelativeLayout rootLayout;
    private TableLayout summaryTable;

    /**
     * Same list object as OrderCart.getInstance().orders, not a copy, so removing an item here
     * removes it from the cart that recalculate and checkout read.
     */
    private ArrayList<OrderItem> orderItems;
    /**
     * Parent passed to every row inflate with attachToRoot false, so rows get layout params
     * without being attached; kept so delete clicks can rebuild later.
     */
    private ViewGroup container;
    /**
     * Receives the net total, cart total minus shop discount, at the end of each rebuildRows call.
     */
    private TextView totalText;

    public static final OrderSummaryFragment newInstance() {
        return new OrderSummaryFragment();
    }

    /**
     * Looks up a translated UI string by key through ShopDatabase for the current activity; used
     * for headers, buttons, portion labels and the discount row.
     */
    private String getLocalizedString(String key) {
        return ShopDatabase.getTranslation(getActivity(), key);
    }


    /**
     * Maps an item's portion code to a bracketed label appended to its name: 1 large, 2 medium, 3
     * small, and any other code gives an empty string. For example portion 2 yields a space, an
     * opening bracket, the medium translation and a closing bracket.
     */
    private String getPortionSuffix(int portion) {
        String s = "";

        switch (portion) {
            case 1:
                s = " (" + getLocalizedString("ordering_portion_large") + ")";
                break;
            case 2:
                s = " (" + getLocalizedString("ordering_portion_medium") + ")";
                break;
            case 3:
                s = " (" + getLocalizedString("ordering_portion_small") + ")";
                break;
        }

        return s;
    }


    /**
     * ITEM, OPTION and DISCOUNT share the article row layout; TOTAL, EMPTY and DIVIDER each
     * inflate their own layout in createRowView.
     */
    private enum RowType {
        ITEM,
        OPTION,
        EMPTY,
        TOTAL,
        DIVIDER,
        DISCOUNT
    }

    /**
     * Appends rows to summaryTable without clearing it first, so a caller that rebuilds must call
     * removeAllViews before, as the delete listener does. Needs activity, orderItems, container,
     * summaryTable and totalText set, which onCreateView does first. Rows come in list order: each
     * item then its options, followed by empty, total and divider rows and an optional empty plus
     * discount pair.
     */
    private void rebuildRows() {
        double tmpPrice;
        String name;
        Article article;
        OrderCart cart;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);

        for (OrderItem orderItem : orderItems) {
            //add item
            tmpPrice = (orderItem.count * orderItem.price);
            // An id of -1 gets no item row, but its option rows below are still added.
            if (orderItem.articleId != -1) {
                article = ShopDatabase.getShopArticle(activity, orderItem.articleId);
                // An item whose article is missing is skipped, options included; later items, the
                // total rows and totalText still follow.
                if (article == null) continue;
                // A positive parent id shows the parent name with this article in brackets, for
                // example parent A and article B give "A (B)"; a missing parent falls back to the
                // article name alone.
                if (orderItem.parentArticleId > 0) {
                    Article parentArticle = ShopDatabase.getShopArticle(activity, orderItem.parentArticleId);
                    if (parentArticle != null) {
                        name = parentArticle.name + " (" + article.name + ")";
                    } else {
                        name = article.name;
                    }
                } else {
                    name = article.name;
                }
                if (orderItem.options != null && !orderItem.options.isEmpty()) {
                    for (PortionChoice o : orderItem.options) {
                        tmpPrice += o.price;
                    }
                }

                // Item rows show the unit price, not the line total, and carry the OrderItem so
                // their delete button can remove it.
                summaryTable.addView(createRowView(inflater, container, name, orderItem.count, orderItem.price, tmpPrice, false, orderItem.portion, RowType.ITEM, orderItem));
            }
            //add options for item
            if (!orderItem.options.isEmpty()) {
                // Option rows are indented and pass no portion and no OrderItem, so they show a
                // corner marker and an italic name and get no delete listener.
                for (PortionChoice o : orderItem.options) {
                    summaryTable.addView(createRowView(inflater, container, o.name, o.count, o.price, 0.0, true, 0, RowType.OPTION, null));
                }
            }
        }

        cart = OrderCart.getInstance();
        // Recalculate and compute the shop discount before the total and discount rows below read cart.total
        // and cart.shopDiscountAmount.
        cart.recalculate(activity);
        cart.calculateShopDiscount();

        //row: empty
        summaryTable.addView(createRowView(inflater, container, "", 0, 0.0, 0.0, false, 0, RowType.EMPTY, null));

        //row: total
        summaryTable.addView(createRowView(inflater, container, "", 0, 0.0, cart.total, false, 0, RowType.TOTAL, null));

        //row: devider
        summaryTable.addView(createRowView(inflater, container, "", 0, 0.0, 0.0, false, 0, RowType.DIVIDER, null));

        if (cart.shopDiscountEnabled) {
            // The discount row appears only when the discount is enabled and the amount is above zero.
            if (cart.shopDiscountAmount > 0) {
                //row: empty
                summaryTable.addView(createRowView(inflater, container, "", 0, 0.0, 0.0, false, 0, RowType.EMPTY, null));

                //row: discount
                summaryTable.addView(createRowView(inflater, container, getLocalizedString("ordering_order_discount"), 1, cart.shopDiscountAmount, 0.0, false, 0, RowType.DISCOUNT, null));
            }
        }

        // The discount amount is subtracted here whether or not the discount is enabled. For example, a total
        // of 25.00 with 2.50 shows 22.50. String.format uses the default locale, so the decimal
        // separator follows the device.
        totalText.setText(String.format("€ %.2f", (cart.total - cart.shopDiscountAmount)));
    }

    /**
     * Builds one table row view; which arguments matter depends on rowType. ITEM, OPTION and
     * DISCOUNT use name, count, price, indent, portion and orderItem; TOTAL uses only total; EMPTY
     * uses none; any other type, which rebuildRows only passes as DIVIDER, gets the divider
     * layout.
     */
    private View createRowView(LayoutInflater inflater, ViewGroup container, String name, int count, double price, double total, boolean indent, int portion, RowType rowType, final OrderItem orderItem) {
        // Logs every row's inputs, including empty, total and divider rows.
        WebServiceClient.logDebug(String.format("Name: %s, Price: %s, Count: %s, Total: %s, Indent: %s Portion: %s", name, price, count, total, indent, portion));

        View v = null;
        int textColor = GlobalPreferences.getTextColor(activity);
        TextView tmpTextView = null;

        if (rowType == RowType.ITEM || rowType == RowType.OPTION || rowType == RowType.DISCOUNT) {
            v = inflater.inflate(R.layout.article_summary_row, container, false);

            tmpTextView = (TextView) v.findViewById(R.id.article_summary_row_count);
            tmpTextView.setText(String.valueOf(count));
            tmpTextView.setTextColor(textColor);
            // The count cell is hidden for zero counts and for indented option rows; the discount
            // row passes 1, so its count stays visible.
            if (count == 0 || indent) {
                tmpTextView.setVisibility(View.INVISIBLE);
            }

            tmpTextView = (TextView) v.findViewById(R.id.article_summary_row_x);
            tmpTextView.setTextColor(textColor);
            if (count == 0) {
                tmpTextView.setVisibility(View.INVISIBLE);
            }
            // Indent overrides the zero-count hiding above: option rows always show this cell,
            // with a corner marker replacing its text.
            if (indent) {
                tmpTextView.setVisibility(View.VISIBLE);
                tmpTextView.setText("└");
            }

            tmpTextView = (TextView) v.findViewById(R.id.article_summary_row_name);
            // Only a nonzero portion adds the suffix from getPortionSuffix; option and discount
            // rows pass 0.
            if (portion != 0) {
                name = name + getPortionSuffix(portion);
            }
            tmpTextView.setText(name);
            tmpTextView.setTextColor(textColor);
            if (indent) {
                tmpTextView.setTypeface(null, Typeface.ITALIC);
            }

            tmpTextView = (TextView) v.findViewById(R.id.article_summary_row_plus);
            tmpTextView.setTextColor(textColor);
            // Item rows hide this cell, the discount row shows a minus sign, and option rows keep
            // the text from the layout.
            if (rowType == RowType.ITEM) {
                tmpTextView.setVisibility(View.INVISIBLE);
            } else if (rowType == RowType.DISCOUNT) {
                tmpTextView.setText("-");
            }

            tmpTextView = (TextView) v.findViewById(R.id.article_summary_row_price);
            tmpTextView.setText(String.format("€ %.2f", price));
            tmpTextView.setTextColor(textColor);
            // A price of exactly zero hides the price cell, so free options show only their name.
            if (price == 0) {
                tmpTextView.setVisibility(View.INVISIBLE);
            }

            tmpTextView = (TextView) v.findViewById(R.id.article_summary_row_is);
            tmpTextView.setTextColor(textColor);
            // The is cell is hidden for zero price and for option rows, leaving it visible on
            // priced item rows and the discount row.
            if ((price == 0) || indent) {
                tmpTextView.setVisibility(View.INVISIBLE);
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.article_summary_row_deletebtn);
            // Option and discount rows hide the delete button.
            if (indent || rowType == RowType.DISCOUNT) {
                imageView.setVisibility(View.INVISIBLE);
            }

            // Only item rows get a listener, since only they pass an OrderItem. OrderItem does not
            // override equals, so remove drops this exact object from the shared cart list; the
            // table is then cleared and rebuilt, which recalculates the cart and updates the
            // total.
            if (orderItem != null && !indent) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        orderItems.remove(orderItem);
                        summaryTable.removeAllViews();
                        rebuildRows();
                    }
                });
            }
        } else if (rowType == RowType.TOTAL) {
            // The total row shows cart.total before the discount; the amount after discount goes
            // to totalText.
            v = inflater.inflate(R.layout.article_summary_row_total, container, false);

            TextView tmp = (TextView) v.findViewById(R.id.article_summary_row_total_price);
            tmp.setText(String.format("€ %.2f", total));
            tmp.setTextColor(textColor);
        } else if (rowType == RowType.EMPTY) {
            v = inflater.inflate(R.layout.article_summary_row_empty, container, false);
        } else {
            v = inflater.inflate(R.layout.article_summary_row_devider, container, false);

            FrameLayout tmp = (FrameLayout) v.findViewById(R.id.article_summary_row_linelayout);
            // The divider line takes the text color so it matches the row text.
            tmp.setBackgroundColor(textColor);
        }

        return v;
    }

    /**
     * Sets up fields, theme and header first, then builds the rows, then wires the footer buttons;
     * rebuildRows must come after summaryTable, totalText and container are assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup _container, Bundle savedInstanceState) {

        //init
        activity = getActivity();
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_order_summary, _container, false);
        orderItems = OrderCart.getInstance().orders;
        container = _container;
        int shopId = GlobalPreferences.getCurrentShop(activity);
        //Header
        MainActivity.setupHeaderImage(activity, rootLayout);
        //Background
        MainActivity.setupBackground(activity, rootLayout, Section.Ordering);
        //Menu
        MainActivity.setDrawerSelection(activity, getLocalizedString("category_ordering"));
        //Banner
        MainActivity.showFooterBanner(activity, rootLayout, 4, shopId);

        // The corner radius resource is in dp and converted to pixels for the styled header and
        // buttons.
        int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
        TypedValue tv = new TypedValue();
        // Reads the alpha stored as a float dimension resource, resolving references, and reuses
        // it for the header, scroll area, totals row and buttons.
        getResources().getValue(R.dimen.global_alpha, tv, true);
        float globalAlpha = tv.getFloat();
        int backgroundColor = GlobalPreferences.getBackgroundColor(activity);
        int foregroundColor = GlobalPreferences.getTextColor(activity);
        int buttonColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        //Header
        {
            TextView headerTextView = (TextView) rootLayout.findViewById(R.id.fragment_summary_list_header_text);
            if (headerTextView != null) {
                ViewStyler.applyTopCornerBackground(headerTextView, backgroundColor, foregroundColor, cornerRadius, globalAlpha);
                headerTextView.setText(getLocalizedString("ordering_header_cart"));
            }
        }
        //Cart icon
        {
            Shop shop = ShopDatabase.getShop(activity, shopId);
            int imageId = 1;
            if (shop != null) {
                // The cart icon follows the shop's cartColor through getFullCartDrawable.
                imageId = shop.getFullCartDrawable();
            }
            ImageView shopImageView = (ImageView) rootLayout.findViewById(R.id.fragment_order_summary_carticon);
            if (shopImageView != null)
                shopImageView.setImageResource(imageId);
        }

        //Background items
        {
            ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.fragment_order_summary_articles_scrollview);
            if (scrollView != null) {
                scrollView.setBackgroundColor(AppUtils.colorWithAlpha(globalAlpha, backgroundColor));
            }
        }
        //Order Summary table
        {
            summaryTable = (TableLayout) rootLayout.findViewById(R.id.fragment_order_summary_articles_table);
        }

        //Order total Text
        totalText = (TextView) rootLayout.findViewById(R.id.fragment_order_summary_total);
        if (totalText != null) {
            totalText.setTextColor(foregroundColor);
            // Placeholder shown until rebuildRows writes the real amount; with an empty cart
            // rebuildRows does not run, so this text stays.
            totalText.setText("€ 0,00");
        }
        //Totals Row
        {
            RelativeLayout totalsLayout = (RelativeLayout) rootLayout.findViewById(R.id.fragment_order_summary_totalrow);
            if (totalsLayout != null) {
                totalsLayout.setBackgroundColor(AppUtils.colorWithAlpha(globalAlpha, backgroundColor));
            }
        }
        //Fill order summary
        LayoutInflater inflater2 = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // ShopDatabase.deleteOrderLines runs every time this view is created, before any rows are
        // built.
        ShopDatabase.deleteOrderLines(activity);
        // With an empty cart no rows are built; the back and next buttons are still set up.
        if (!orderItems.isEmpty()) {
            rebuildRows();
        }

        //Footer Back button
        {
            Button backBtn = (Button) rootLayout.findViewById(R.id.fragment_order_summary_back);
            if (backBtn != null) {
                ViewStyler.styleButtonStates(backBtn, buttonColor, buttonTextColor, cornerRadius, globalAlpha, false, false, true, false);
                backBtn.setText(getLocalizedString("global_button_back"));

                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With exactly one category for the cart's shop, Back skips the category
                        // list and opens that category's articles; otherwise, including a null
                        // result, it shows the categories.
                        Object[] categories = ShopDatabase.getShopCategories(activity, OrderCart.getInstance().shopId);
                        if (categories != null && categories.length == 1) {
                            // Each category entry is an Object array whose first element is the
                            // Integer category id.
                            int categoryId = (Integer) ((Object[]) categories[0])[0];
                            showArticles(categoryId);
                        } else {
                            showCategories();
                        }
                    }
                });
            }
        }
        //Footer Next button
        {
            Button nextBtn = (Button) rootLayout.findViewById(R.id.fragment_order_summary_next);
            if (nextBtn != null) {
                ViewStyler.styleButtonStates(nextBtn, buttonColor, buttonTextColor, cornerRadius, globalAlpha, false, false, false, true);
                nextBtn.setText(getLocalizedString("ordering_button_checkout"));

                nextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is checked at click time, so items deleted on this screen
                        // count; an empty cart shows a toast and stays here.
                        if (orderItems.isEmpty()) {
                            Toast.makeText(activity, getLocalizedString("ordering_alert_empty_cart"), Toast.LENGTH_SHORT).show();
                        } else {
                            showCheckout();
                        }
                    }
                });
            }
        }
        return rootLayout;
    }

    /**
     * Each show method removes this fragment and replaces the main content frame with a new
     * fragment under its MainActivity tag, using fade in and fade out animations; this one opens
     * the articles of the given category.
     */
    public void showArticles(int categoryId) {
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        transaction.remove(this);
        transaction.replace(R.id.activity_main_content_frame, OrderArticlesFragment.newInstance(categoryId), MainActivity.orderArticlesFragmentTag);
        transaction.commit();
    }

    /**
     * Opens the category list the same way.
     */
    public void showCategories(){
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        transaction.remove(this);
        transaction.replace(R.id.activity_main_content_frame, OrderCategoriesFragment.newInstance(), MainActivity.orderCategoriesFragmentTag);
        transaction.commit();
    }

    /**
     * Opens the order details screen to continue the checkout.
     */
    public void showCheckout() {
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        transaction.remove(this);
        transaction.replace(R.id.activity_main_content_frame, OrderDetailsFragment.newInstance(), MainActivity.orderDetailsFragmentTag);
        transaction.commit();
    }
}
