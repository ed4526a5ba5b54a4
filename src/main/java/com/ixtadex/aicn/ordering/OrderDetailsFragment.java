/*
 * Collects the customer's details, desired order moment, delivery method and payment method for
 * the shared OrderCart, then runs the server checks that lead to the order confirmation.
 * onCreateView builds the form from the current shop record and prefills it from OrderDetailStore.
 * It hides the fields the shop does not show and wires date and time pickers and spinners that all
 * write into OrderCart.getInstance().orderTime. When the shop uses order times, a spinner filled
 * by loadAvailableTimes replaces the free time input. Next checks the inputs locally, saves them,
 * shows the loading indicator and calls either checkOrder, which chains into validateCart, or
 * validateCart alone; only a checkSales reply with lines opens the confirmation screen. Back saves
 * the inputs unchecked and returns to the order summary.
 */
package com.ixtadex.aicn.ordering;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.ErrorAlert;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.network.WebServiceClient;
import com.ixtadex.aicn.settings.Section;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no order data of its own between calls. Each listener reads and writes
 * OrderCart.getInstance() at the moment it runs, so a value one control changes, such as
 * orderTime, is what the next control and the submit path see.
 */
public class OrderDetailsFragment extends AnimatedFragment {

    /**
     * Inflated form returned by onCreateView; every view lookup in the screen goes through it.
     */
    private RelativeLayout rootLayout;

    private ArrayList<OrderItem> cartItems;

    /**
     * Host activity captured at the start of onCreateView. The web-service callbacks, toasts,
     * alerts and preference reads all use this field, so it must be set before any request here
     * starts.
     */
    private FragmentActivity activity;
    /**
     * Kept as fields so the click handlers on the date and time inputs can hand the same listener
     * to each new picker dialog they open.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private TimePickerDialog.OnTimeSetListener timeSetListener;

    /**
     * Only this spinner or the free time input is visible, depending on shop.usesOrderTimes;
     * loadAvailableTimes gives it a new adapter whenever slots arrive.
     */
    private Spinner timeSpinner;
    /**
     * Backs the time spinner's adapter once a reply is shown; reassigned to a new empty list at
     * the start of every load.
     */
    private ArrayList<String> availableTimes;

    /**
     * Plain factory with no arguments bundle; everything the screen needs is read when the view is
     * created.
     */
    public static final OrderDetailsFragment newInstance()
    {
        return new OrderDetailsFragment();
    }

    /**
     * First step of the order-times submit path. It asks the server whether the shop can take an
     * order at the given millis, stores the returned check id on the cart and then hands over to
     * validateCart. Each error path hides the loading indicator that the Next handler showed and
     * then shows an alert.
     */
    private void checkOrder(int shopId, long time) {
        WebServiceClient webServiceClient = new WebServiceClient(activity);

        webServiceClient.setListener(new WebServiceClient.WebServiceListener() {
            @Override
            public void onResult(String action, JSONObject results) {
                // Only the availability reply continues the chain; the listener belongs to this
                // one client object, created fresh for this call.
                if (action.equalsIgnoreCase(WebServiceClient.checkAvailabilityAction)) {

                    try {
                        // The server's checkid becomes the cart's check id. If it is missing,
                        // the old id stays and validation still runs.
                        int checkID = results.getInt("checkid");
                        OrderCart.getInstance().checkId = checkID;

                    } catch (JSONException e) {
                        WebServiceClient.logDebug(e.toString());
                    }

                    // All is still good -> Continue the requests
                    validateCart(time);

                }

            }

            @Override
            public void onServerError(String callName, String message) {
                MainActivity.hideLoading(activity, activity);
                // The server's message is treated as a translation key: it goes through
                // localizeFor before it is displayed.
                ErrorAlert.show(activity, localizeFor(activity, "global_sorry"), localizeFor(activity, message));
            }

            @Override
            public void onWebServiceError() {
                MainActivity.hideLoading(activity, activity);
                ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "Webservice error");
            }
        });

        // Connectivity is checked after the listener is set. Offline, this method sends nothing,
        // so it hides the indicator itself here.
        boolean isOnline = AppUtils.isNetworkAvailable(activity);
        if (!isOnline) {
            MainActivity.hideLoading(activity, activity);
            ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "No network");
        } else {
            // Sends the cart's current checkId, which an earlier successful check may have
            // set.
            webServiceClient.checkAvailability(shopId, time, OrderCart.getInstance().checkId);
        }
    }

    /**
     * Requests the shop's order time slots for the date in time and shows them in timeSpinner.
     * With useTimeCheck, only slots later than now plus timeValue minutes are kept, compared as
     * clock times on today's date. Otherwise every non-empty slot string is kept in server order.
     * Unlike checkOrder and validateCart, its error paths show an alert without touching the
     * loading indicator; its callers here never show one.
     */
    private void loadAvailableTimes(int shopId, long time, boolean useTimeCheck, int timeValue) {

        // A new list is built for each load. The spinner only gets it once a non-empty response
        // has been processed; the reply to an earlier load is dropped.
        final ArrayList<String> times = availableTimes = new ArrayList<>();

        WebServiceClient webServiceClient = new WebServiceClient(activity);

        webServiceClient.setListener(new WebServiceClient.WebServiceListener() {
            @Override
            public void onResult(String action, JSONObject results) {
                // The identity test on times, not equals, tells a current reply from a stale one:
                // any later call swaps availableTimes to a new list object.
                boolean getOrderTimesAction = action.equalsIgnoreCase(WebServiceClient.getOrderTimesAction) && times == availableTimes;

                try {
                    if (getOrderTimesAction) {
                        // optJSONArray gives null rather than throwing when ordertimes is missing
                        // or not an array. Missing and empty both reach the no-times toast, and
                        // the spinner keeps whatever adapter it had.
                        JSONArray orderTimesJSONArray = results.optJSONArray("ordertimes");
                        if (orderTimesJSONArray!=null && orderTimesJSONArray.length()>0) {

                                Calendar selectDate = Calendar.getInstance();
                                Calendar now = Calendar.getInstance();
                                // The cutoff starts as now plus timeValue minutes. Calendar.add
                                // carries into the hour, so 14:50 plus 30 gives 15:20.
                                Calendar minutesBefore = Calendar.getInstance();
                                minutesBefore.add(Calendar.MINUTE, timeValue);
                                minutesBefore.setTime(minutesBefore.getTime());
                                // With the time check on, each slot is parsed as HH:mm. A slot in
                                // another form throws ParseException, which the outer catch only
                                // logs: the rest of the list is skipped and no adapter is set.
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                                for (int i = 0; i < orderTimesJSONArray.length(); i++) {

                                    String orderTimeString = orderTimesJSONArray.optString(i);
                                    if (orderTimeString!=null) {
                                        if (orderTimeString.length()>0) {

                                            // Only keep times later than now plus the minimum minutes
                                            if (useTimeCheck) {

                                                int minuteValue = minutesBefore.get(Calendar.MINUTE);
                                                int hourValue = minutesBefore.get(Calendar.HOUR_OF_DAY);
                                                if (minuteValue > 59) {
                                                    minuteValue = minuteValue - 60;
                                                    hourValue++;
                                                }

                                                if (hourValue>23) {
                                                    hourValue = 0;
                                                }

                                                // The cutoff's hour and minute are formatted back
                                                // into an HH:mm string and parsed again. This way
                                                // the cutoff carries no seconds and compares on
                                                // whole minutes, just like the parsed slots.
                                                minutesBefore.setTime(sdf.parse(String.format("%02d:%02d", hourValue, minuteValue)));

                                                // Parsing HH:mm yields a time on the epoch date, so
                                                // the cutoff and the slot both get today's year,
                                                // month and day before their millis are compared.
                                                minutesBefore.set(Calendar.YEAR, now.get(Calendar.YEAR));
                                                minutesBefore.set(Calendar.MONTH, now.get(Calendar.MONTH));
                                                minutesBefore.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));

                                                selectDate.setTime(sdf.parse(orderTimeString));
                                                selectDate.set(Calendar.YEAR, now.get(Calendar.YEAR));
                                                selectDate.set(Calendar.MONTH, now.get(Calendar.MONTH));
                                                selectDate.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));

                                                // Strictly later wins. Example: now 14:05 and
                                                // timeValue 30 give a cutoff of 14:35. Of the slots
                                                // 14:00, 14:30, 14:35 and 14:45, only 14:45 is kept,
                                                // because 14:35 equals the cutoff.
                                                Boolean isValid = (selectDate.getTimeInMillis() > minutesBefore.getTimeInMillis());

                                                if (isValid)
                                                    availableTimes.add(orderTimeString);

                                            } else {
                                                // Without the check, every non-empty slot is listed,
                                                // which is the case for a date other than today.
                                                availableTimes.add(orderTimeString);
                                            }

                                        }
                                    }
                                }

                                // A fresh adapter on each reply. If filtering left the list empty,
                                // getSelectedItem stays null and the Next handler refuses to
                                // continue. Otherwise the selection listener set in onCreateView
                                // copies the chosen slot into orderTime.
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, availableTimes);
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                timeSpinner.setAdapter(arrayAdapter);


                        } else {
                            // No available times received
                            Toast.makeText(activity, localize("ordering_alert_body_no_available_times"), Toast.LENGTH_SHORT).show();
                        }

                    }

                } catch (Exception e) {
                    // Any JSON, parse or view error ends here and is only logged; no toast or
                    // alert follows.
                    WebServiceClient.logDebug(e.toString());
                }
            }

            @Override
            public void onServerError(String callName, String message) {
                ErrorAlert.show(activity, localizeFor(activity, "global_sorry"), localizeFor(activity, message));
            }

            @Override
            public void onWebServiceError() {
                ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "Webservice error");
            }
        });

        boolean isOnline = AppUtils.isNetworkAvailable(activity);
        if (!isOnline) {
            // Offline, only an alert shows; the spinner keeps its previous adapter.
            ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "No network");
        } else {
            // Argument order differs from this method's own: time comes first, then shopId.
            webServiceClient.requestOrderTimes(time, shopId);
        }
    }

    /**
     * Final step of both submit paths. It asks the server to check the sales order for the given
     * time, applies any changed prices to the cart and opens the confirmation screen. A missing or
     * empty lines array, a server or transport error, or no network each hide the loading
     * indicator and show an alert instead.
     */
    private void validateCart(long time) {

        WebServiceClient webServiceClient = new WebServiceClient(activity);

        webServiceClient.setListener(new WebServiceClient.WebServiceListener() {
            @Override
            public void onResult(String action, JSONObject results) {
                // Replies for any other action are ignored.
                if (action.equalsIgnoreCase(WebServiceClient.checkSalesAction)) {

                    try {

                        JSONArray linesJSONArray = results.getJSONArray("lines");
                        // getJSONArray throws when "lines" is absent. Both that case and an empty
                        // array end in the catch, which hides the loading indicator and shows an
                        // error, so the screen does not move on.
                        if (linesJSONArray!=null && linesJSONArray.length()>0) {

                                // applyPriceUpdates gets the activity and the lines array and
                                // reports whether any price changed. The long toast is only a
                                // notice; the order still moves on to confirmation.
                                boolean priceUpdated = OrderCart.getInstance().applyPriceUpdates(activity, linesJSONArray);

                                    if (priceUpdated) {
                                        Toast.makeText(activity, localize("ordering_alert_body_pricechanged"), Toast.LENGTH_LONG).show();
                                    }

                                    // The loading indicator shown before checkOrder or
                                    // validateCart is hidden here, or where they fail.
                                    MainActivity.hideLoading(activity, activity);
                                    openConfirmationScreen();

                        } else {
                            // No lines received -> show error
                            throw new Exception("Lines-array null or empty");
                        }

                    } catch (Exception e) {
                        WebServiceClient.logDebug(e.toString());
                        MainActivity.hideLoading(activity, activity);
                        ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "Webservice error");
                    }
                }
            }
            @Override
            public void onServerError(String callName, String message) {
                MainActivity.hideLoading(activity, activity);
                ErrorAlert.show(activity, localizeFor(activity, "global_sorry"), localizeFor(activity, message));
            }

            @Override
            public void onWebServiceError() {
                MainActivity.hideLoading(activity, activity);
                ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "Webservice error");
            }
        });

        // Offline, nothing is sent, so the indicator shown by the Next handler is hidden here.
        boolean isOnline = AppUtils.isNetworkAvailable(activity);
        if (!isOnline) {
            MainActivity.hideLoading(activity, activity);
            ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "No network");
        } else {
            webServiceClient.checkSalesOrder(time);
        }
    }


    /**
     * Looks up a translation key through ShopDatabase using the fragment's current host activity.
     * getActivity() is null while the fragment is detached, so this relies on the fragment being
     * attached when it runs.
     */
    private String localize(String key) {
        return ShopDatabase.getTranslation(super.getActivity(), key);
    }

    /**
     * Short toast on the cached activity; used by the Next handler's field checks.
     */
    private void showToast(String message)
    {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Static variant for callbacks that pass a context explicitly; here they pass the cached
     * activity field.
     */
    private static String localizeFor(Context context, String key)
    {
        return ShopDatabase.getTranslation(context, key);
    }

    /**
     * Swaps the content frame to the order summary with fade animations. This fragment is removed
     * and the frame replaced in one transaction, and no back-stack entry is added.
     */
    public void openSummaryScreen() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        ft.remove(this);
        ft.replace(R.id.activity_main_content_frame, OrderSummaryFragment.newInstance(), MainActivity.orderSummaryFragmentTag);


        ft.commit();
    }

    /**
     * Same swap as openSummaryScreen, but to the confirmation fragment; reached only from
     * validateCart's success path.
     */
    public void openConfirmationScreen() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        ft.remove(this);
        ft.replace(R.id.activity_main_content_frame, OrderConfirmFragment.newInstance(), MainActivity.orderConfirmFragmentTag);

        ft.commit();
    }

    /**
     * Builds the whole form in one pass. It applies shop colours, fills inputs from stored
     * details, hides fields the shop does not show, and wires the date, time, method and payment
     * controls plus the Back and Next buttons. Everything after the shop lookup needs the shop
     * record. Without a shop, the layout comes back with only the header, background, drawer
     * selection and banner set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Must run first: the helpers, requests and listeners below read the activity field.
        activity = super.getActivity();

        rootLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_order_details, container, false);

        cartItems = OrderCart.getInstance().orders;

        // The current shop id drives the banner, the shop record below, and the shop flags and
        // settings read inside the pickers.
        int shopID = GlobalPreferences.getCurrentShop(activity);

        MainActivity.setupHeaderImage(activity, rootLayout);
        MainActivity.setupBackground(activity, rootLayout, Section.Ordering);
        MainActivity.setDrawerSelection(activity, localize("category_ordering"));
        MainActivity.showFooterBanner(activity, rootLayout, 4, shopID);

        //------------------------------------------------------------------------------------------------------------------
        // Background styling and colors

        final int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
        // global_alpha is stored as a float resource, so it is read raw through TypedValue and
        // getFloat.
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, typedValue, true);
        final float alpha = typedValue.getFloat();

        // Colours come from stored preferences. textColor is final so the spinner listeners below
        // can recolour the selected item each time it changes.
        final int pageColor = GlobalPreferences.getBackgroundColor(activity);
        final int textColor = GlobalPreferences.getTextColor(activity);

        final int buttonBackgroundColor = GlobalPreferences.getButtonBackgroundColor(activity);
        final int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        //------------------------------------------------------------------------------------------------------------------

        final OrderDetailStore.OrderDetails orderDetails = OrderDetailStore.loadDetails(activity);

        // Everything below needs the shop record; a null shop skips it all.
        final Shop shop = ShopDatabase.getShop(activity, shopID);
        if (shop==null) {
        } else {

            // The list header is optional in the layout, so it is null-checked; the other views
            // below are used unchecked and must exist.
            TextView fragment_details_list_header_text = rootLayout.findViewById(R.id.fragment_details_list_header_text);
            if(fragment_details_list_header_text!=null) {
                ViewStyler.applyTopCornerBackground(fragment_details_list_header_text, pageColor, textColor, cornerRadius, alpha);
            }

            LinearLayout fragment_order_details_layout = rootLayout.findViewById(R.id.fragment_order_details_layout);
            fragment_order_details_layout.setBackgroundColor(AppUtils.colorWithAlpha(alpha, pageColor));

            final TextView fragment_order_details_name_label = rootLayout.findViewById(R.id.fragment_order_details_name_label);
            fragment_order_details_name_label.setTextColor(textColor);

            final TextView age_label = rootLayout.findViewById(R.id.fragment_order_details_age_label);
            age_label.setTextColor(textColor);

            final TextView firstname_label = rootLayout.findViewById(R.id.fragment_order_details_firstname_label);
            firstname_label.setTextColor(textColor);

            final TextView last_label = rootLayout.findViewById(R.id.fragment_order_details_lastname_label);
            last_label.setTextColor(textColor);

            final TextView postalCity_label = rootLayout.findViewById(R.id.fragment_order_details_postalcodecity_label);
            postalCity_label.setTextColor(textColor);

            TextView location_label = rootLayout.findViewById(R.id.fragment_order_details_location_label);
            location_label.setTextColor(textColor);

            TextView street_label = rootLayout.findViewById(R.id.fragment_order_details_street_label);
            street_label.setTextColor(textColor);

           final TextView phone_label = rootLayout.findViewById(R.id.fragment_order_details_phone_label);
            phone_label.setTextColor(textColor);

           final TextView email_label = rootLayout.findViewById(R.id.fragment_order_details_email_label);
            email_label.setTextColor(textColor);

            final EditText name_input = rootLayout.findViewById(R.id.fragment_order_details_name_input);
            final EditText location_input = rootLayout.findViewById(R.id.fragment_order_details_location_input);
            final EditText street_input =rootLayout.findViewById(R.id.fragment_order_details_street_input);
            final EditText postal_input =rootLayout.findViewById(R.id.fragment_order_details_postalcode_input);
            final EditText city_input =rootLayout.findViewById(R.id.fragment_order_details_city_input);
            final EditText age_input =rootLayout.findViewById(R.id.fragment_order_details_age_input);
            final EditText firstname_input =rootLayout.findViewById(R.id.fragment_order_details_firstname_input);
            final EditText last_input =rootLayout.findViewById(R.id.fragment_order_details_lastname_input);
            final EditText input_phone =rootLayout.findViewById(R.id.fragment_order_details_phone_input);
            final EditText input_email =rootLayout.findViewById(R.id.fragment_order_details_email_input);
            final RelativeLayout postalcodecity_container = rootLayout.findViewById(R.id.fragment_order_details_postalcodecity_container);

            // Inputs start from the last saved details, so values saved earlier by Back or Next
            // reappear here.
            name_input.setTextColor(textColor);
            name_input.setText(orderDetails.name);

            location_input.setTextColor(textColor);
            location_input.setText(orderDetails.location);

            street_input.setTextColor(textColor);
            street_input.setText(orderDetails.street);

            postal_input.setTextColor(textColor);
            postal_input.setText(orderDetails.postalCode);

            city_input.setTextColor(textColor);
            city_input.setText(orderDetails.city);

            input_phone.setTextColor(textColor);
            input_phone.setText(orderDetails.phone);

            input_email.setTextColor(textColor);
            input_email.setText(orderDetails.email);

            firstname_input.setTextColor(textColor);
            firstname_input.setText(orderDetails.firstName);

            last_input.setTextColor(textColor);
            last_input.setText(orderDetails.lastName);

            age_input.setTextColor(textColor);
            age_input.setText(orderDetails.age);

            firstname_label.setText(localize("inputs_label_firstname"));
            last_label.setText(localize("inputs_label_lastname"));
            age_label.setText(localize("inputs_label_age"));
            phone_label.setText(localize("inputs_label_phone"));
            email_label.setText(localize("inputs_label_email"));
            location_label.setText(localize("inputs_label_placenr"));
            street_label.setText(localize("inputs_label_address"));
            fragment_order_details_name_label.setText(localize("inputs_label_name"));
            postalCity_label.setText(localize("inputs_label_zipcity"));

            // Show only showen inputs
            final int[] inputvalues = ShopDatabase.getShownFields(activity, 3);
            // Each code from getShownFields switches on one field: 1 first name, 2 last name, 3
            // age, 4 phone, 5 email, 6 location, 7 street, 8 postal code, 9 city, 10 name. The
            // same array later decides which fields Next requires, so a hidden field is never
            // required.
            if (!AppUtils.arrayContains(inputvalues, 1)) {
                firstname_label.setVisibility(View.GONE);
                firstname_input.setVisibility(View.GONE);
            }

            if (!AppUtils.arrayContains(inputvalues, 2)) {
                last_label.setVisibility(View.GONE);
                last_input.setVisibility(View.GONE);
            }

            if (!AppUtils.arrayContains(inputvalues, 3)) {
                age_label.setVisibility(View.GONE);
                age_input.setVisibility(View.GONE);
            }

            if (!AppUtils.arrayContains(inputvalues, 4)) {
                phone_label.setVisibility(View.GONE);
                input_phone.setVisibility(View.GONE);
            }

            if (!AppUtils.arrayContains(inputvalues, 5)) {
                email_label.setVisibility(View.GONE);
                input_email.setVisibility(View.GONE);
            }

            if (!AppUtils.arrayContains(inputvalues, 6)) {
                location_label.setVisibility(View.GONE);
                location_input.setVisibility(View.GONE);
            }

            if (!AppUtils.arrayContains(inputvalues, 7)) {
                street_label.setVisibility(View.GONE);
                street_input.setVisibility(View.GONE);
            }

            // Postal code and city share one label and container, so each code hides only its own
            // input here.
            if (!AppUtils.arrayContains(inputvalues, 8)) {
                postal_input.setVisibility(View.GONE);
            }

            if (!AppUtils.arrayContains(inputvalues, 9)) {
                city_input.setVisibility(View.GONE);
            }

            // The shared label and container go only when both code 8 and code 9 are missing.
            if (!AppUtils.arrayContains(inputvalues, 8) && !AppUtils.arrayContains(inputvalues, 9)) {
                postalCity_label.setVisibility(View.GONE);
                postalcodecity_container.setVisibility(View.GONE);
            }

            if (!AppUtils.arrayContains(inputvalues, 10)) {
                fragment_order_details_name_label.setVisibility(View.GONE);
                name_input.setVisibility(View.GONE);
            }

            // Delivery counts only when the shop can deliver and the stored choice is delivery. It
            // sets the first wording of the date/time label, which the method spinner then
            // overrides whenever an entry is selected.
            boolean isDelivery = shop.canDeliver && OrderDetailStore.isDeliveryChosen(activity);

            //----------------------------------------------------------
            // Desired datetime

            // Set delivery label
            final TextView desiredDatetimeLabel = rootLayout.findViewById(R.id.fragment_order_details_desired_datetime_label);
            desiredDatetimeLabel.setTextColor(textColor);
            desiredDatetimeLabel.setText(isDelivery ? localize("ordering_summary_options_delivery") : localize("ordering_summary_options_pickup"));

            final EditText dateEditText = rootLayout.findViewById(R.id.fragment_order_details_date_input);
            dateEditText.setTextColor(textColor);


            final EditText timeEditText = rootLayout.findViewById(R.id.fragment_order_details_time_input);
            timeEditText.setTextColor(textColor);


            timeSpinner = rootLayout.findViewById(R.id.fragment_order_details_time_spinner);

            // With order times, the free time input is hidden and slots are loaded for the cart's
            // current order date. This first load always applies the time check against now plus
            // the shop's minimum minutes.
            if (shop.usesOrderTimes) {

                int dayOfWeek = OrderCart.getInstance().orderTime.get(Calendar.DAY_OF_WEEK)-1;

                loadAvailableTimes(shop.shopId, OrderCart.getInstance().orderTime.getTimeInMillis(), true, shop.minimalMinutesBefore);
                timeSpinner.setMinimumHeight(dateEditText.getHeight());


                // Set desired datetime

                timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // set item text color
                        ((TextView) parent.getChildAt(0)).setTextColor(textColor);

                        // get selected item text
                        String selectedItem = parent.getSelectedItem().toString();

                        // Slots are expected as HH:mm: "09:30" gives substring(0, 2) = "09", so 9,
                        // and substring(3) = "30", so 30. Only the hour and minute of orderTime
                        // change; its date stays as picked.
                        String hoursString = selectedItem.substring(0, 2);
                        String minutesString = selectedItem.substring(3);

                        int hours = Integer.parseInt(hoursString);
                        int minutes = Integer.parseInt(minutesString);

                        OrderCart.getInstance().orderTime.set(Calendar.HOUR_OF_DAY, hours);
                        OrderCart.getInstance().orderTime.set(Calendar.MINUTE, minutes);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                timeEditText.setVisibility(View.GONE);
                timeSpinner.setVisibility(View.VISIBLE);
            } else {
                timeEditText.setVisibility(View.VISIBLE);
                timeSpinner.setVisibility(View.GONE);

            }

            //Datetime Picker
            dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // The picked date goes into the shared orderTime before it is checked; a
                    // rejected date is undone below by resetting orderTime to now.
                    OrderCart.getInstance().orderTime.set(Calendar.YEAR, year);
                    OrderCart.getInstance().orderTime.set(Calendar.MONTH, monthOfYear);
                    OrderCart.getInstance().orderTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // Time
                    Calendar currenttime = Calendar.getInstance();

                    WebServiceClient.logDebug("Currentime Before: " + currenttime.toString());
                    Calendar oDT = OrderCart.getInstance().orderTime;

                    // currenttime becomes today at the order's hour and minute, with seconds and
                    // millis zeroed. Since orderTime's own seconds are never negative, only the
                    // date decides the comparison: yesterday at 12:00 against today at 12:00 gives
                    // a negative result, and any time today gives zero or more.
                    currenttime.set(Calendar.HOUR_OF_DAY, oDT.get(Calendar.HOUR_OF_DAY));
                    currenttime.set(Calendar.MINUTE, oDT.get(Calendar.MINUTE));
                    currenttime.set(Calendar.SECOND, 0);
                    currenttime.set(Calendar.MILLISECOND, 0);

                    WebServiceClient.logDebug("Currenttime After: " + currenttime.toString());

                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the index runs from
                    // 0 for Sunday to 6 for Saturday into the shop's per-weekday flags.
                    int weekDayIndex = OrderCart.getInstance().orderTime.get(Calendar.DAY_OF_WEEK)-1;
                    boolean[] flagValues = ShopDatabase.getShopFlags(activity, GlobalPreferences.getCurrentShop(activity));

                    final int isPast = OrderCart.getInstance().orderTime.compareTo(currenttime);

                    WebServiceClient.logDebug("oDT = " + OrderCart.getInstance().orderTime.toString() + "\ncurrenttime = " + currenttime.toString() + "\nPast = " + isPast);

                    // Past date: orderTime is reset to now and the date field cleared. With order
                    // times, the slots reload for today with the time check; otherwise the free
                    // time is cleared.
                    if (isPast < 0) {
                    // Invalid order date (past)
                    Toast.makeText(activity, localize("ordering_alert_pastdate_body"), Toast.LENGTH_SHORT).show();
                    OrderCart.getInstance().orderTime = Calendar.getInstance();
                    dateEditText.setText("");

                    if (!shop.usesOrderTimes)
                        timeEditText.setText("");
                    else {
                        loadAvailableTimes(shop.shopId, OrderCart.getInstance().orderTime.getTimeInMillis(), true, shop.minimalMinutesBefore);
                    }

                } else if(!flagValues[weekDayIndex]){
                    // Invalid order date (weekday not available)
                    Toast.makeText(activity, localize("ordering_alert_date_body"), Toast.LENGTH_SHORT).show();
                    // A weekday the shop's flags mark false gets the same reset as a past date,
                    // with its own message.
                    OrderCart.getInstance().orderTime = Calendar.getInstance();
                    dateEditText.setText("");

                    if (!shop.usesOrderTimes)
                        timeEditText.setText("");
                    else
                        loadAvailableTimes(shop.shopId, OrderCart.getInstance().orderTime.getTimeInMillis(), true, shop.minimalMinutesBefore);

                } else {
                    // A valid date is shown as dd-MM-yyyy, day first.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    String formattedDate = simpleDateFormat.format(OrderCart.getInstance().orderTime.getTime());

                    dateEditText.setText(formattedDate);

                    if (shop.usesOrderTimes) {

                        // Today means the same day of month and month as currenttime. Only then
                        // does the slot list drop times closer than the minimum minutes; any other
                        // date lists every slot.
                        boolean isToday = (currenttime.get(Calendar.DATE) == OrderCart.getInstance().orderTime.get(Calendar.DATE) && currenttime.get(Calendar.MONTH) == OrderCart.getInstance().orderTime.get(Calendar.MONTH));

                        WebServiceClient.logDebug("Today = " + isToday + "\norderDateTime = " + OrderCart.getInstance().orderTime.get(Calendar.DATE) + "\ncurrenttime = " + currenttime.get(Calendar.DATE));

                        loadAvailableTimes(shop.shopId, OrderCart.getInstance().orderTime.getTimeInMillis(), isToday, shop.minimalMinutesBefore);
                    } else
                        timeEditText.setText("");
                }
                }

            };

            // Show the current order date (dd-MM-yyyy)
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            // The date and time fields open with whatever the cart's orderTime holds when the
            // screen is built.
            String formattedDate = simpleDateFormat.format(OrderCart.getInstance().orderTime.getTime());
            dateEditText.setText(formattedDate);

            dateEditText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The picker opens on orderTime's date. MONTH is zero-based in both Calendar
                    // and DatePickerDialog, so it passes through unchanged.
                    new DatePickerDialog(activity, dateSetListener,
                            OrderCart.getInstance().orderTime.get(Calendar.YEAR),
                            OrderCart.getInstance().orderTime.get(Calendar.MONTH),
                            OrderCart.getInstance().orderTime.get(Calendar.DAY_OF_MONTH)).show();
                }
            });

            timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The time is written to orderTime first and stays there even when rejected
                    // below; only the shown field is cleared.
                    OrderCart.getInstance().orderTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    OrderCart.getInstance().orderTime.set(Calendar.MINUTE, minute);

                    int weekDayIndex = OrderCart.getInstance().orderTime.get(Calendar.DAY_OF_WEEK)-1;

                    // The settings array holds opening times at the weekday index and closing
                    // times seven places later, with index 0 for Sunday. Both are turned into
                    // calendars and moved onto the order's date.
                    int[] values = ShopDatabase.getShopSettings(activity, GlobalPreferences.getCurrentShop(activity));

                    Calendar openTime = AppUtils.timeToCalendar(values[weekDayIndex]);
                    Calendar closedTime = AppUtils.timeToCalendar(values[weekDayIndex+7]);

                    openTime.set(Calendar.YEAR, OrderCart.getInstance().orderTime.get(Calendar.YEAR));
                    openTime.set(Calendar.MONTH, OrderCart.getInstance().orderTime.get(Calendar.MONTH));
                    openTime.set(Calendar.DAY_OF_MONTH, OrderCart.getInstance().orderTime.get(Calendar.DAY_OF_MONTH));

                    closedTime.set(Calendar.YEAR, OrderCart.getInstance().orderTime.get(Calendar.YEAR));
                    closedTime.set(Calendar.MONTH, OrderCart.getInstance().orderTime.get(Calendar.MONTH));
                    closedTime.set(Calendar.DAY_OF_MONTH, OrderCart.getInstance().orderTime.get(Calendar.DAY_OF_MONTH));

                    // A zero opening time stands for midnight, and a zero closing time stands for
                    // 23:59:59.999 of the order's date.
                    if (values[weekDayIndex] == 0) {
                        openTime.set(Calendar.HOUR_OF_DAY, 0);
                        openTime.set(Calendar.MINUTE, 0);
                        openTime.set(Calendar.SECOND, 0);
                        openTime.set(Calendar.MILLISECOND, 0);
                    }

                    if (values[weekDayIndex+7] == 0) {
                        closedTime.set(Calendar.HOUR_OF_DAY, 23);
                        closedTime.set(Calendar.MINUTE, 59);
                        closedTime.set(Calendar.SECOND, 59);
                        closedTime.set(Calendar.MILLISECOND, 999);
                    }


                    // Both bounds are exclusive. With opening 09:00 and closing 17:00, 12:30 is
                    // shown as "12:30", while 18:00 is refused with a toast and a cleared field.
                    if (OrderCart.getInstance().orderTime.after(openTime) && OrderCart.getInstance().orderTime.before(closedTime)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        String formattedTime = sdf.format(OrderCart.getInstance().orderTime.getTime());

                        timeEditText.setText(formattedTime);
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.order_details_time_notavailable), Toast.LENGTH_SHORT).show();
                        timeEditText.setText("");
                    }
                }
            };

            // Show the current order time (HH:mm)
            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
            String formattedTime = simpleTimeFormat.format(OrderCart.getInstance().orderTime.getTime());
            timeEditText.setText(formattedTime);

            timeEditText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The last argument true opens the picker in 24-hour mode, matching the HH:mm
                    // display.
                    new TimePickerDialog(activity, timeSetListener,
                            OrderCart.getInstance().orderTime.get(Calendar.HOUR_OF_DAY),
                            OrderCart.getInstance().orderTime.get(Calendar.MINUTE),
                            true).show();
                }
            });

            // Set method label
            ((TextView) rootLayout.findViewById(R.id.fragment_order_details_method_label)).setTextColor(textColor);

            // Deliver is offered only if the shop can deliver and delivery was chosen earlier;
            // pickup whenever the shop allows it. If neither holds, the list is empty, the spinner
            // has no selection and Next stops with the no-method toast.
            List<String> spinnerArray = new ArrayList<String>();

            if (shop.canDeliver && OrderDetailStore.isDeliveryChosen(activity)) {
                spinnerArray.add(localize("ordering_button_deliver"));
            }
            if (shop.canPickup) {
                spinnerArray.add(localize("ordering_button_pickup"));
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, spinnerArray);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner spinner = rootLayout.findViewById(R.id.fragment_order_details_method_spinner);
            spinner.setAdapter(arrayAdapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // set item text color
                    TextView textView = ((TextView) parent.getChildAt(0));
                    textView.setTextColor(textColor);

                    // get selected item text
                    String selectedItem = textView.getText().toString();
                    String selectedValue;
                    // The label follows the shown text: the localized pickup entry gives the
                    // pickup wording, and any other entry gives the delivery wording.
                    if (selectedItem.equals(localize("ordering_button_pickup"))) {
                        selectedValue = localize("ordering_summary_options_pickup");
                    } else {
                        selectedValue = localize("ordering_summary_options_delivery");
                    }

                    // set item text to label
                    desiredDatetimeLabel.setText(selectedValue);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Set payment label
            ((TextView) rootLayout.findViewById(R.id.fragment_order_details_payment_label)).setTextColor(textColor);

            // Payment choices follow the shop's cash and ideal switches. With both off,
            // paymentValue stays -1 and Next shows the no-payment toast.
            List<String> spinnerArray2 = new ArrayList<String>();
            if (shop.enableCash) {
                spinnerArray2.add(localize("ordering_button_cash"));
            }
            if (shop.enableIdeal) {
                spinnerArray2.add(localize("ordering_button_ideal"));
            }

            ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, spinnerArray2);
            arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner spinner2 = rootLayout.findViewById(R.id.fragment_order_details_payment_spinner);
            spinner2.setAdapter(arrayAdapter2);

            spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // set item text color
                    ((TextView) parent.getChildAt(0)).setTextColor(textColor);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            Button backButton = rootLayout.findViewById(R.id.fragment_order_details_back);
            if (backButton!=null) {

                ViewStyler.styleButtonStates(backButton, buttonBackgroundColor, buttonTextColor, cornerRadius, alpha, false, false, true, false);

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Save delivery method
                        int methodValue = -1;
                        // Spinner entries are mapped back to codes by their localized text:
                        // deliver 1, pickup 2, otherwise -1. Back saves without checking, so -1
                        // can be stored.
                        if (spinner.getSelectedItem()!=null) {
                            if (spinner.getSelectedItem().toString().equalsIgnoreCase(localize("ordering_button_deliver"))) {
                                methodValue = 1;
                            }
                            if (spinner.getSelectedItem().toString().equalsIgnoreCase(localize("ordering_button_pickup"))) {
                                methodValue = 2;
                            }
                        }
                        // Save payment
                        int paymentValue = -1;
                        // Payment uses the same scheme: cash 1, ideal 2, otherwise -1.
                        if (spinner2.getSelectedItem()!=null) {
                            if (spinner2.getSelectedItem().toString().equalsIgnoreCase(localize("ordering_button_cash"))) {
                                paymentValue = 1;
                            }
                            if (spinner2.getSelectedItem().toString().equalsIgnoreCase(localize("ordering_button_ideal"))) {
                                paymentValue = 2;
                            }
                        }


                        // Save order details
                        OrderDetailStore.saveDetails(activity, name_input.getText().toString(),
                                firstname_input.getText().toString(),
                                last_input.getText().toString(),
                                age_input.getText().toString(),
                                location_input.getText().toString(),
                                street_input.getText().toString(),
                                postal_input.getText().toString(),
                                city_input.getText().toString(),
                                input_phone.getText().toString(),
                                input_email.getText().toString(),
                                OrderCart.getInstance().orderTime.getTimeInMillis(),
                                methodValue,
                                paymentValue
                        );

                        // Back stores every input and orderTime, checked or not, then goes to the
                        // summary without any server call.
                        openSummaryScreen();
                    }
                });
            }

            Button nextButton = (Button)rootLayout.findViewById(R.id.fragment_order_details_next);
            if (nextButton!=null) {

                ViewStyler.styleButtonStates(nextButton, buttonBackgroundColor, buttonTextColor, cornerRadius, alpha, false, false, false, true);

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A field is checked only when its code is in inputvalues, so hidden
                        // fields may stay blank; each shown field must pass isNotBlank.
                        if (

                                (AppUtils.arrayContains(inputvalues, 1) && !AppUtils.isNotBlank(firstname_input.getText().toString())) ||
                                        (AppUtils.arrayContains(inputvalues, 2) && !AppUtils.isNotBlank(last_input.getText().toString())) ||
                                        (AppUtils.arrayContains(inputvalues, 3) && !AppUtils.isNotBlank(age_input.getText().toString())) ||
                                        (AppUtils.arrayContains(inputvalues, 4) && !AppUtils.isNotBlank(input_phone.getText().toString())) ||
                                        (AppUtils.arrayContains(inputvalues, 5) && !AppUtils.isNotBlank(input_email.getText().toString())) ||
                                        (AppUtils.arrayContains(inputvalues, 6) && !AppUtils.isNotBlank(location_input.getText().toString())) ||
                                        (AppUtils.arrayContains(inputvalues, 7) && !AppUtils.isNotBlank(street_input.getText().toString())) ||
                                        (AppUtils.arrayContains(inputvalues, 8) && !AppUtils.isNotBlank(postal_input.getText().toString())) ||
                                        (AppUtils.arrayContains(inputvalues, 9) && !AppUtils.isNotBlank(city_input.getText().toString())) ||
                                        (AppUtils.arrayContains(inputvalues, 10) && !AppUtils.isNotBlank(name_input.getText().toString()))
                                ) {

                            // Please fill out the fields correctly
                            showToast(localize("global_alert_allfields"));

                        } else if (AppUtils.arrayContains(inputvalues, 5) && !AppUtils.isValidEmail(input_email.getText().toString())) {

                            // Email is invalid
                            showToast(localize("global_alert_email"));

                        } else {

                            // Date and time must be filled in
                            if (shop.usesOrderTimes) {

                                // With order times, a slot must be selected: an empty slot list,
                                // or a load that never set an adapter, leaves getSelectedItem null
                                // and stops here.
                                if ((dateEditText.getText().toString().trim().isEmpty()) ||
                                        timeSpinner.getSelectedItem()==null ||
                                        ( !AppUtils.isNotBlank(dateEditText.getText().toString()))
                                        ) {

                                    Toast.makeText(activity, localize("global_alert_allfields"), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                            } else {


                                // Without order times, both the date field and the free time field
                                // must hold text. The pickers clear these fields on rejected
                                // values, so a refused date or time is what stops the order here.
                                if (dateEditText.getText().toString().trim().isEmpty() ||
                                        timeEditText.getText().toString().trim().isEmpty() ||
                                        ( !AppUtils.isNotBlank(dateEditText.getText().toString())) ||
                                        ( !AppUtils.isNotBlank(timeEditText.getText().toString()))
                                ) {
                                    Toast.makeText(activity, localize("global_alert_allfields"), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            final Calendar now = Calendar.getInstance();
                            // isAfterPickup is true when orderTime is now or later; a past moment
                            // falls to the final else and the past-date toast.
                            final boolean isAfterPickup = now.getTimeInMillis() <= OrderCart.getInstance().orderTime.getTimeInMillis();


                            if (isAfterPickup) {
                                // Example with minimalMinutesBefore 30: an order 20 minutes ahead
                                // gives 1200 s, within 1800, and is refused. One exactly 30
                                // minutes ahead gives 1800 s and is still refused. One 40 minutes
                                // ahead gives 2400 s and goes on.
                                final long differenceInSeconds = (OrderCart.getInstance().orderTime.getTimeInMillis() - now.getTimeInMillis()) / 1000;

                                // Orders must be placed at least the shop's minimum number of minutes ahead
                                if (differenceInSeconds >= 0 && differenceInSeconds <= shop.minimalMinutesBefore * 60) {

                                    Toast.makeText(activity, localize("ordering_alert_time_body"), Toast.LENGTH_SHORT).show();
                                } else {

                                    // Send order
                                    int methodValue = -1;
                                    // Same text-to-code mapping as Back: deliver 1, pickup 2, cash
                                    // 1, ideal 2, and -1 when nothing matches.
                                    if (spinner.getSelectedItem() != null) {
                                        if (spinner.getSelectedItem().toString().equalsIgnoreCase(localize("ordering_button_deliver"))) {
                                            methodValue = 1;
                                        }

                                        if (spinner.getSelectedItem().toString().equalsIgnoreCase(localize("ordering_button_pickup"))) {
                                            methodValue = 2;
                                        }
                                    }

                                    // Save payment
                                    int paymentValue = -1;
                                    if (spinner2.getSelectedItem() != null) {
                                        if (spinner2.getSelectedItem().toString().equalsIgnoreCase(localize("ordering_button_cash"))) {
                                            paymentValue = 1;
                                        }
                                        if (spinner2.getSelectedItem().toString().equalsIgnoreCase(localize("ordering_button_ideal"))) {
                                            paymentValue = 2;
                                        }
                                    }

                                    // Method is checked before payment, so with both missing only
                                    // the method toast shows.
                                    if (methodValue < 0) {
                                        // Please choose a delivery method
                                        Toast.makeText(activity, localize("ordering_alert_nodelivery_body"), Toast.LENGTH_SHORT).show();

                                    } else if (paymentValue < 0) {
                                        // Please choose a payment method
                                        Toast.makeText(activity, localize("ordering_alert_nopayment_body"), Toast.LENGTH_SHORT).show();

                                    } else {
                                        // Delivery turns the delivery costs on and takes the shop's
                                        // delivery costs. Pickup only turns the flag off and
                                        // leaves the costs as they were.
                                        if (methodValue == 1) // delivery
                                        {
                                            OrderCart.getInstance().deliveryCostsAdded = true;
                                            OrderCart.getInstance().deliveryCosts = shop.deliveryCosts;
                                        } else {
                                            OrderCart.getInstance().deliveryCostsAdded = false;
                                        }


                                        // Save order details
                                        OrderDetailStore.saveDetails(activity, name_input.getText().toString(),
                                                firstname_input.getText().toString(),
                                                last_input.getText().toString(),
                                                age_input.getText().toString(),
                                                location_input.getText().toString(),
                                                street_input.getText().toString(),
                                                postal_input.getText().toString(),
                                                city_input.getText().toString(),
                                                input_phone.getText().toString(),
                                                input_email.getText().toString(),
                                                OrderCart.getInstance().orderTime.getTimeInMillis(),
                                                methodValue,
                                                paymentValue
                                        );


                                        // The loading indicator must be up before the request. On
                                        // success, validateCart hides it before opening the
                                        // confirmation; a failure hides it with its alert.
                                        MainActivity.showLoading(activity, activity); // To show loading spinners


                                        // With order times, the server first checks availability
                                        // in checkOrder, which then calls validateCart; otherwise
                                        // validateCart runs alone. Both reach
                                        // openConfirmationScreen only through validateCart's
                                        // success path.
                                        if (shop.usesOrderTimes) {
                                            checkOrder(shop.shopId, OrderCart.getInstance().orderTime.getTimeInMillis());
                                        } else {
                                            validateCart(OrderCart.getInstance().orderTime.getTimeInMillis());
                                        }
                                    }
                                }

                            } else {
                                // Invalid order date (past)
                                Toast.makeText(activity, localize("ordering_alert_pastdate_body"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

        }

        // Returned even when the shop lookup failed; the form then has no field, picker or button
        // listeners.
        return rootLayout;
    }
}
