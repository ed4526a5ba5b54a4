/*
 * Shows the last summary of an order before checkout and sends the order when the user confirms.
 * onCreateView reads the customer's saved details from OrderDetailStore and the cart sums from the
 * OrderCart singleton. It fills every label through ShopDatabase translations, hides the detail
 * rows that the shop's field list leaves out, and works out the header total. The checkout button
 * calls submitOrder, which posts the order through a WebServiceClient; the webService field is
 * non-null only while that request is open. A reply to an order action replaces this fragment with
 * OrderCompleteFragment, and the back button returns to OrderDetailsFragment.
 */
package com.ixtadex.aicn.ordering;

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
import android.widget.TableRow;
import android.widget.TextView;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.ErrorAlert;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;
import com.ixtadex.aicn.network.WebServiceClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONObject;

public class OrderConfirmFragment extends AnimatedFragment {

    private RelativeLayout rootView;
    /**
     * Set at the start of onCreateView. submitOrder, the web service listener and the alerts all
     * use it, so they depend on the view having been created first.
     */
    private FragmentActivity activity;
    /**
     * Assigned from OrderCart.getInstance().orders in onCreateView. The total lines below read
     * their sums straight from OrderCart, not from this list.
     */
    private ArrayList<OrderItem> cartItems;
    /**
     * Guards against sending an order twice. It is non-null only from the start of submitOrder
     * until a handled reply, an error callback or the no-network branch sets it back to null, so a
     * quick second tap on checkout sends nothing.
     */
    private WebServiceClient webService;

    /**
     * Sends the stored order details for the current shop and language. If no details are stored,
     * or an order is still on its way (webService set), nothing is sent and no alert is shown.
     */
    private void submitOrder() {
        OrderDetailStore.OrderDetails details = OrderDetailStore.loadDetails(activity);
        if (details != null && webService == null) {
            webService = new WebServiceClient(activity);
            // The listener is attached before createOrder is called, so a reply from the request
            // always finds a handler.
            webService.setListener(new WebServiceClient.WebServiceListener() {

                @Override
                public void onResult(String action, JSONObject obj) {
                    // Only the plain and the discounted create-order actions are handled here. A
                    // reply for any other action leaves webService set, so later taps on checkout
                    // stay blocked.
                    if (action.equalsIgnoreCase(WebServiceClient.createOrderAction) || action.equalsIgnoreCase(WebServiceClient.createDiscountedOrderAction)) {
                        webService = null;
                        // If a key is missing, the org.json opt getters fall back to defaults:
                        // orderid becomes 0, possynconline becomes true and possynconlinemins
                        // becomes -1. These values are passed on to the order status screen
                        // unchanged.
                        int orderid = obj.optInt("orderid");
                        String pospaynr = obj.optString("ordernr");
                        boolean possyncOnline = obj.optBoolean("possynconline", true);
                        double possyncOnlineMins = obj.optDouble("possynconlinemins", -1);
                        showOrderStatus(orderid, pospaynr, possyncOnline, possyncOnlineMins);
                    }
                }

                @Override
                public void onServerError(String webserviceAction, String error) {
                    // The guard is cleared before the alert is shown, so the user can tap checkout
                    // again after a server error.
                    webService = null;
                    ErrorAlert.show(
                            activity,
                            getResources().getString(
                                    R.string.alert_error_general_title),
                            error);
                }

                @Override
                public void onWebServiceError() {
                    // The same reset applies when the call itself fails and no server message
                    // comes back; the alert then shows a fixed text.
                    webService = null;
                    ErrorAlert.show(
                            activity,
                            getResources().getString(
                                    R.string.alert_error_general_title),
                            "Webservice error");
                }
            });
            // Network availability is checked before anything is sent. The language id is read in
            // both branches but is used only in the request.
            Boolean networkAvailable = AppUtils.isNetworkAvailable(activity);
            int languageid = GlobalPreferences.getSelectedLanguageId(activity);
            if (networkAvailable) {
                int shopnr = GlobalPreferences.getCurrentShop(activity);
                // The request combines the shop number from the preferences, the saved details and
                // the selected language. The result comes back through the listener above, not
                // through a return value.
                webService.createOrder(shopnr, details, languageid);
            } else {
                // No request was made, so the guard is reset at once; otherwise webService would
                // stay set and block every later attempt.
                webService = null;
                ErrorAlert.show(
                        activity,
                        getResources().getString(
                                R.string.alert_error_general_title),
                        "No network");
            }
        }
    }

    public static final OrderConfirmFragment newInstance() {
        return new OrderConfirmFragment();
    }

    /**
     * Looks up the display text for a key in the ShopDatabase translations, using the activity the
     * fragment is attached to.
     */
    private String localize(String translationKey) {
        return ShopDatabase.getTranslation(super.getActivity(), translationKey);
    }

    /**
     * Called by the back button. It fades to a new OrderDetailsFragment in the main content frame
     * under its fragment tag, removing this fragment in the same transaction so both changes are
     * committed together.
     */
    public void goBack() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.remove(this);

        transaction.replace(R.id.activity_main_content_frame, OrderDetailsFragment.newInstance(), MainActivity.orderDetailsFragmentTag);

        transaction.commit();
    }

    /**
     * Het weergeven van de totale gegevens van een bestelling.
     *
     * @return Een view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        // Cached first, because all the helpers and preference reads below take the activity.
        activity = super.getActivity();

        rootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_order_confirm, container, false);
        // The cart is a shared singleton, so this screen shows whatever the earlier ordering
        // screens put into it.
        cartItems = OrderCart.getInstance().orders;
        int shopId = GlobalPreferences.getCurrentShop(activity);

        MainActivity.setupHeaderImage(activity, rootView);
        MainActivity.setupBackground(activity, rootView, Section.Ordering);
        MainActivity.setDrawerSelection(activity, localize("category_ordering"));
        MainActivity.showFooterBanner(activity, rootView, 4, shopId);

        // The corner radius is stored in dp and converted to pixels. The alpha is stored as a
        // float dimension and is read raw through TypedValue.getFloat, so it is not scaled by
        // screen density.
        int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
        TypedValue tv = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, tv, true);
        float alpha = tv.getFloat();

        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int txtColor = GlobalPreferences.getTextColor(activity);
        int ctaColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int ctaTextColor = GlobalPreferences.getButtonTextColor(activity);

        TextView header = (TextView) rootView.findViewById(R.id.fragment_confirm_list_header_text);
        if (header != null) {
            ViewStyler.applyTopCornerBackground(header, bgColor, txtColor, cornerRadius, alpha);
            header.setText(localize("ordering_order_summary"));
        }

        LinearLayout mainContainer = (LinearLayout) rootView.findViewById(R.id.fragment_order_confirm_layout);
        // The content panel uses the background colour at the same alpha as the header, so both
        // parts look the same.
        mainContainer.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));

        // The details the user entered on the previous screen. Their fields fill the value column
        // below, and dtms supplies the date and time lines.
        OrderDetailStore.OrderDetails details = OrderDetailStore.loadDetails(activity);

        // Bestel gegevens
        TextView detailsHeader = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_header);
        detailsHeader.setTextColor(txtColor);
        detailsHeader.setText(localize("ordering_summary_details"));

        // If the current shop is not found, the view is returned with only the header and the
        // details heading filled in; all other rows keep their layout defaults.
        Shop shop = ShopDatabase.getShop(activity, shopId);
        if (shop == null) {
            return rootView;
        }

        boolean hasAddress = shop.enableAddress;
        TableRow nameRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_details_name_row);
        TableRow firstnameRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_details_firstname_row);
        TableRow lastnameRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_details_lastname_row);
        TableRow ageRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_details_age_row);
        TableRow streetNrRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_details_location_row);
        TableRow streetRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_details_street_row);
        TableRow postalcodeCityRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_details_postalcodecity_row);
        TableRow emailRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_details_email_row);
        TableRow phoneRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_details_phone_row);

        TextView streetNrLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_location_label);
        TextView streetNrValue = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_location_value);
        streetNrLabel.setTextColor(txtColor);
        streetNrValue.setTextColor(txtColor);

        TextView streetLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_street_label);
        TextView streetValue = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_street_value);
        streetLabel.setTextColor(txtColor);
        streetValue.setTextColor(txtColor);

        TextView postalcodeCityLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_postalcodecity_label);
        TextView postalcodeCityValue = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_postalcodecity_value);
        postalcodeCityLabel.setTextColor(txtColor);
        postalcodeCityValue.setTextColor(txtColor);

        TextView phoneLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_phone_label);
        TextView phoneValue = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_phone_value);
        phoneLabel.setTextColor(txtColor);
        phoneValue.setTextColor(txtColor);

        TextView emailLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_email_label);
        TextView emailValue = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_email_value);
        emailLabel.setTextColor(txtColor);
        emailValue.setTextColor(txtColor);

        TextView nameLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_name_label);
        TextView nameValue = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_name_value);
        nameLabel.setTextColor(txtColor);
        nameValue.setTextColor(txtColor);

        TextView firstnameLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_firstname_label);
        TextView firstnameValue = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_firstname_value);
        firstnameLabel.setTextColor(txtColor);
        firstnameValue.setTextColor(txtColor);

        TextView lastnameLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_lastname_label);
        TextView lastnameValue = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_lastname_value);
        lastnameLabel.setTextColor(txtColor);
        lastnameValue.setTextColor(txtColor);

        TextView ageLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_age_label);
        TextView ageValue = (TextView) rootView.findViewById(R.id.fragment_order_confirm_details_age_value);
        ageLabel.setTextColor(txtColor);
        ageValue.setTextColor(txtColor);

        firstnameLabel.setText(localize("inputs_label_firstname"));
        lastnameLabel.setText(localize("inputs_label_lastname"));
        ageLabel.setText(localize("inputs_label_age"));
        phoneLabel.setText(localize("inputs_label_phone"));
        emailLabel.setText(localize("inputs_label_email"));
        streetNrLabel.setText(localize("inputs_label_placenr"));
        streetLabel.setText(localize("inputs_label_address"));
        nameLabel.setText(localize("inputs_label_name"));
        postalcodeCityLabel.setText(localize("inputs_label_zipcity"));

        // Each value is shown as stored, and a row that is hidden below still gets its text.
        streetNrValue.setText(details.location);
        streetValue.setText(details.street);
        // Postal code and city share one cell, joined by a single space; for example postalCode
        // "X" and city "Y" show as "X Y".
        postalcodeCityValue.setText(String.format("%s %s", details.postalCode, details.city));
        phoneValue.setText(details.phone);
        firstnameValue.setText(details.firstName);
        lastnameValue.setText(details.lastName);
        nameValue.setText(details.name);
        ageValue.setText(details.age);
        emailValue.setText(details.email);

        // Hide the rows of fields that are not shown
        int[] activeFields = ShopDatabase.getShownFields(activity, 3);
        // Field ids 1 to 7 map in order to first name, last name, age, phone, email, location and
        // street. Ids 8 and 9 share the postal code/city row, which stays visible if either id is
        // active, and id 10 maps to the name row.
        if (!AppUtils.arrayContains(activeFields, 1)) {
            firstnameRow.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(activeFields, 2)) {
            lastnameRow.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(activeFields, 3)) {
            ageRow.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(activeFields, 4)) {
            phoneRow.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(activeFields, 5)) {
            emailRow.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(activeFields, 6)) {
            streetNrRow.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(activeFields, 7)) {
            streetRow.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(activeFields, 8)
                && !AppUtils.arrayContains(activeFields, 9)) {
            postalcodeCityRow.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(activeFields, 10)) {
            nameRow.setVisibility(View.GONE);
        }

        // dtms holds epoch milliseconds. The formatters use the default locale and time zone, and
        // HH gives 24-hour time with zero padding, so five past nine in the morning shows as
        // "09:05".
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat hourformat = new SimpleDateFormat("HH:mm");
        cal.setTimeInMillis(details.dtms);

        // Opties met datum, tijd, methode en betaalmethode
        TextView datetimeHeader = (TextView) rootView.findViewById(R.id.fragment_order_confirm_datetime_header);
        datetimeHeader.setTextColor(txtColor);
        datetimeHeader.setText(localize("ordering_summary_options"));

        TextView deliveryDateLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_datetime_date_label);
        deliveryDateLabel.setTextColor(txtColor);
        deliveryDateLabel.setText(localize("global_date") + ":");

        TextView deliveryDate = (TextView) rootView.findViewById(R.id.fragment_order_confirm_datetime_date_value);
        deliveryDate.setTextColor(txtColor);
        deliveryDate.setText(dateformat.format(cal.getTime()));

        TextView deliveryTimeLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_datetime_time_label);
        deliveryTimeLabel.setTextColor(txtColor);
        deliveryTimeLabel.setText(localize("global_time") + ":");

        TextView deliveryTime = (TextView) rootView.findViewById(R.id.fragment_order_confirm_datetime_time_value);
        deliveryTime.setTextColor(txtColor);
        deliveryTime.setText(hourformat.format(cal.getTime()));

        TextView deliveryMethodLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_method_label);
        deliveryMethodLabel.setTextColor(txtColor);
        deliveryMethodLabel.setText(localize("ordering_deliverymethod") + ":");

        TextView deliveryMethod = (TextView) rootView.findViewById(R.id.fragment_order_confirm_method_value);
        deliveryMethod.setTextColor(txtColor);
        // A method value of 1 selects the first method string; any other value, including 0, shows
        // the second.
        deliveryMethod.setText(getResources().getString(details.method == 1 ? R.string.order_details_method_1 : R.string.order_details_method_2));

        TextView deliveryPaymentLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_payment_label);
        deliveryPaymentLabel.setTextColor(txtColor);
        deliveryPaymentLabel.setText(localize("ordering_paymentmethod") + ":");

        TextView deliveryPayment = (TextView) rootView.findViewById(R.id.fragment_order_confirm_payment_value);
        deliveryPayment.setTextColor(txtColor);
        // In the same way, payment 1 shows the cash string and any other value shows the iDEAL
        // string.
        deliveryPayment.setText(getResources().getString(details.payment == 1 ? R.string.order_details_payment_cash : R.string.order_details_payment_ideal));

        // Totalen
        TextView totalHeader = (TextView) rootView.findViewById(R.id.fragment_order_confirm_total_header);
        totalHeader.setTextColor(txtColor);
        // Header total = total, plus deliveryCosts when deliveryCostsAdded, minus shopDiscountAmount when
        // shopDiscountEnabled and shopDiscountAmount > 0. Example: 12.50 + 2.00 - 1.50 = 13.00. The decimal
        // separator follows the default locale, so "€ 13,00" is possible.
        totalHeader.setText(String.format("%s - \u20ac %.2f", localize("ordering_summary_total"), OrderCart.getInstance().total + (OrderCart.getInstance().deliveryCostsAdded ? OrderCart.getInstance().deliveryCosts : 0) - ((OrderCart.getInstance().shopDiscountEnabled && OrderCart.getInstance().shopDiscountAmount > 0) ? OrderCart.getInstance().shopDiscountAmount : 0)));

        TextView totalArticlesLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_total_articles_label);
        totalArticlesLabel.setTextColor(txtColor);
        totalArticlesLabel.setText(localize("ordering_summary_article") + ":");

        TextView totalArticles = (TextView) rootView.findViewById(R.id.fragment_order_confirm_total_articles_value);
        totalArticles.setTextColor(txtColor);
        // This line shows only the article sum, before delivery costs and discount, so together
        // with the rows below it explains the header total.
        totalArticles.setText(String.format("\u20ac %.2f", OrderCart.getInstance().total));

        TableRow deliveryRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_total_delivery_row);
        // This row shows the delivery costs that are added to the header total.
        if (OrderCart.getInstance().deliveryCostsAdded) {
            deliveryRow.setVisibility(View.VISIBLE);

            TextView deliveryLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_total_delivery_label);
            deliveryLabel.setTextColor(txtColor);
            deliveryLabel.setText(localize("ordering_summary_deliverycost") + ":");

            TextView deliveryCost = (TextView) rootView.findViewById(R.id.fragment_order_confirm_total_delivery_value);
            deliveryCost.setTextColor(txtColor);
            // The delivery costs are formatted exactly as stored, with two decimals in the default
            // locale.
            deliveryCost.setText(String.format("\u20ac %.2f", OrderCart.getInstance().deliveryCosts));
        } else {
            deliveryRow.setVisibility(View.GONE);
        }

        TableRow discountRow = (TableRow) rootView.findViewById(R.id.fragment_order_confirm_total_discount_row);
        // The row appears only when the header also subtracts shopDiscountAmount, so the summary lines stay
        // consistent with the header total. A zero or negative amount hides it.
        if (OrderCart.getInstance().shopDiscountEnabled && OrderCart.getInstance().shopDiscountAmount > 0) {
            discountRow.setVisibility(View.VISIBLE);

            TextView discountLabel = (TextView) rootView.findViewById(R.id.fragment_order_confirm_total_discount_label);
            discountLabel.setTextColor(txtColor);
            discountLabel.setText(localize("ordering_summary_discount") + ":");

            TextView discount = (TextView) rootView.findViewById(R.id.fragment_order_confirm_total_discount_value);
            discount.setTextColor(txtColor);
            // The discount is shown as a positive amount after a minus sign, for example 1.50
            // shows as "-€ 1.50" or "-€ 1,50" depending on the locale.
            discount.setText(String.format("-\u20ac %.2f", OrderCart.getInstance().shopDiscountAmount));
        } else {
            discountRow.setVisibility(View.GONE);
        }

        // Annuleren en Bestellen buttons
        Button backBtn = (Button) rootView.findViewById(R.id.fragment_order_confirm_back);
        // The back and checkout buttons use the same colours, radius and alpha and differ only in
        // the last two boolean arguments. Each button is wired only if the layout contains it.
        if (backBtn != null) {
            ViewStyler.styleButtonStates(backBtn, ctaColor, ctaTextColor, cornerRadius, alpha,
                    false, false, true, false);
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        Button nextBtn = (Button) rootView.findViewById(R.id.fragment_order_confirm_next);
        if (nextBtn != null) {
            ViewStyler.styleButtonStates(nextBtn, ctaColor, ctaTextColor, cornerRadius, alpha,
                    false, false, false, true);
            nextBtn.setText(localize("ordering_button_checkout"));
            // The checkout button keeps its label from the translations, while the back button
            // keeps the text from the layout.
            nextBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Nothing happens when no details are stored. submitOrder repeats this check
                    // and also applies the webService guard.
                    OrderDetailStore.OrderDetails d = OrderDetailStore.loadDetails(activity);
                    if (d != null) {
                        submitOrder();
                    }
                }
            });
        }


        return rootView;
    }

    /**
     * Called from the order listener with the values read from the server reply. It replaces this
     * fragment with OrderCompleteFragment under its fragment tag, using the same fade animations
     * as goBack.
     */
    public void showOrderStatus(int orderid, String pospaynr, boolean possyncOnline, double possyncOnlineMins) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.remove(this);

        transaction.replace(R.id.activity_main_content_frame, OrderCompleteFragment.newInstance(orderid, pospaynr, possyncOnline, possyncOnlineMins), MainActivity.orderCompleteFragmentTag);

        transaction.commit();
    }
}
