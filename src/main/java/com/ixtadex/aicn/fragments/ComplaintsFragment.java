/*
 * Shows a complaint form whose visible inputs come from a per-form field list. The user picks a
 * category in a spinner, then a type icon in a full-screen popup grid, and the filled form is
 * posted to the web service. onCreateView builds and styles the views; its spinner listener loads
 * the category's icons into the icons field and opens the picker, whose tap stores the choice in
 * selectedType and shows it through bindTypeImage. The submit button checks the type, the required
 * shown fields and the email, builds a ComplaintForm and passes it to sendComplaint, which swaps
 * this fragment for StartFragment once the server confirms.
 */
package com.ixtadex.aicn.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.ComplaintForm;
import com.ixtadex.aicn.Classes.ErrorAlert;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ReportItem;
import com.ixtadex.aicn.Classes.ReportPopupAdapter;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.GlobalSettings;
import com.ixtadex.aicn.settings.Section;
import com.ixtadex.aicn.network.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONObject;

public class ComplaintsFragment extends AnimatedFragment
{
    /**
     * Cached in onCreateView and used by every helper and callback for resources, preferences and
     * toasts, so none of them may run before onCreateView.
     */
    private FragmentActivity activity;

    private GlobalSettings settings;
    /**
     * Root of the inflated form, returned from onCreateView and also used as the anchor view when
     * the type picker popup is shown.
     */
    private RelativeLayout rootLayout;

    /**
     * Shows the chosen type's icon. It is cleared with resource 0 on each category change, and
     * tapping it reopens the picker.
     */
    private ImageView typeImageView;
    /**
     * Type icons of the current category: null while the placeholder entry is selected, otherwise
     * whatever ShopDatabase.getReportIcons returned for the category.
     */
    private ReportItem[] icons;
    /**
     * Spinner item id of the current category. ArrayAdapter reports a row's id as its position, so
     * 0 means the placeholder row. It is cast to int for the picker and the database.
     */
    private long selectedPosition;

    /**
     * Type picked in the popup. It is null until a pick and is reset on every category change.
     * Submit refuses while it is null, and its iconId is sent as typeId.
     */
    private ReportItem selectedType;
    /**
     * Client of the current request. It is replaced on each send and set back to null in each
     * listener callback that ends the request.
     */
    private WebServiceClient service;

    /**
     * Runs after the server confirms the complaint: fades this fragment out and puts a new
     * StartFragment into the main content frame under MainActivity.startFragmentTag.
     */
    private void showConfirmationScreen()
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        transaction.remove(this);
        transaction.replace(R.id.activity_main_content_frame, StartFragment.newInstance(), MainActivity.startFragmentTag);
        transaction.commit();
    }

    public static final ComplaintsFragment newInstance() {
        return new ComplaintsFragment();
    }

    /**
     * Does nothing until both a type is picked and the image view exists. The click handler reads
     * the selectedPosition field at tap time, so it reopens the picker for the category that is
     * current then.
     */
    private void bindTypeImage(final ViewGroup container) {
        if(selectedType != null && typeImageView != null) {
            typeImageView.setImageResource(selectedType.getIconResource());
            typeImageView.setOnClickListener(null);
            typeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showIconPicker(container, (int)selectedPosition);
                }
            });
        }
    }

    /**
     * The parameter shadows the field. Zero or less is the placeholder row, so the method returns
     * silently. A category with no icons gets a "not available" toast and no popup, which leaves
     * selectedType null, so submit stays blocked until another category is chosen.
     */
    private void showIconPicker(final ViewGroup container, final int selectedPosition) {
        if(selectedPosition <= 0) {
            return;
        }

        if(icons == null || icons.length <= 0) {
            if(selectedPosition > 0) showToast(localize("complaints_alert_notavailable"));
            return;
        }

        // Corner radius is stored in dp as an integer resource and converted to pixels for this
        // screen's density.
        int radius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

        final int screenBackground = GlobalPreferences.getBackgroundColor(activity);
        int screenText = GlobalPreferences.getTextColor(activity);
        int buttonBackgroundColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);
        // global_alpha is a float dimension, so it is read through TypedValue.getFloat rather than
        // as a dimension in pixels.
        TypedValue alphafloat = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, alphafloat, true);
        float alpha = alphafloat.getFloat();

        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        // MATCH_PARENT makes the popup span the whole window, so the translucent content view
        // dims everything behind the picker.
        final PopupWindow popupWindow = new PopupWindow(layoutInflater.inflate(R.layout.report_popup, container, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);

        final View middlePane = popupWindow.getContentView();
        // 40% black over the full-window content view gives the dimmed backdrop around the header
        // and grid.
        middlePane.setBackgroundColor(AppUtils.colorWithAlpha(0.4f, Color.BLACK));

        TextView header = (TextView)middlePane.findViewById(R.id.report_popup_header);
        // The header and grid get opposite flag pairs (true, false) and (false, true), so the two
        // halves are styled as one panel with the same background, radius and alpha.
        ViewStyler.applyHalfRoundedBackground(header, screenBackground, radius, alpha, true, false);
        header.setTextColor(screenText);
        header.setText(localize("complaints_label_picktype"));

        GridView gridView = (GridView)middlePane.findViewById(R.id.report_popup_gridview);
        ViewStyler.applyHalfRoundedBackground(gridView, screenBackground, radius, alpha, false, true);
        gridView.setAdapter(new ReportPopupAdapter(activity, icons));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The null checks in the log only fill in "oops" and -1. A null item still becomes
                // selectedType, bindTypeImage then skips it, and submit keeps asking for a type.
                ReportItem reportIcon = (ReportItem) parent.getItemAtPosition(position);
                WebServiceClient.logDebug("ReportIcon tapped: " + (reportIcon != null ? reportIcon.label : "oops") + " (" +(reportIcon != null ? reportIcon.iconId : -1) + ")");
                selectedType = reportIcon;
                bindTypeImage(container);
                popupWindow.dismiss();
            }
        });

        // Placed at the window origin with no gravity. Together with MATCH_PARENT this covers the
        // whole window; rootLayout only supplies the window to attach to.
        popupWindow.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
    }

    private void sendComplaint(final ComplaintForm form) {
        // A fresh client and listener are made per submission, so a later tap replaces the
        // previous client in the field.
        service = new WebServiceClient(activity);
        service.setListener(new WebServiceClient.WebServiceListener() {
            @Override
            public void onWebServiceError() {
                service = null;
                // Both error paths show an alert plus a toast and leave the form filled in, so the
                // user can tap submit again.
                ErrorAlert.show(activity, localize("global_error"), "Webservice error");
                showToast(localize("complaints_alert_errorsend_body"));
            }

            @Override
            public void onServerError(final String action, final String msg) {
                service = null;
                ErrorAlert.show(activity, localize("global_failed"), msg);
                showToast(localize("complaints_alert_errorsend_body"));
            }

            @Override
            public void onResult(final String action, final JSONObject json) {
                // Only the create-complaint action counts as success. Any other action is ignored
                // and leaves service set.
                if (action.equalsIgnoreCase(WebServiceClient.createComplaintAction)) {
                    service = null;
                    showToast(localize("complaints_alert_send_body"));
                    showConfirmationScreen();
                }
            }
        });

        // Connectivity is checked before sending. When offline, the user gets the same alert and
        // toast as a send error and no request is made.
        Boolean connected = AppUtils.isNetworkAvailable(activity);
        if(!connected) {
            ErrorAlert.show(activity, localize("global_error"), "No network");
            showToast(localize("complaints_alert_errorsend_body"));
        }
        else {
            service.sendComplaint(form);
        }
    }

    /**
     * Texts come from the translation table in ShopDatabase by key, looked up with the fragment's
     * current activity.
     */
    private String localize(String key) { return translate(super.getActivity(), key); }

    private static String translate(Context context, String key) {
        return ShopDatabase.getTranslation(context, key);
    }

    private void showToast(final String text) { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // The activity must be cached first, because localize, the styling helpers and every
        // listener below use it.
        this.activity = super.getActivity();
        this.rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_complaints, container, false);
        this.settings = GlobalSettings.getInstance();

        // Header image, the Complaints section background and the drawer highlight (matched by the
        // start button's label) are set before the form itself is styled.
        MainActivity.setupHeaderImage(activity, rootLayout);
        MainActivity.setupBackground(activity, rootLayout, Section.Complaints);
        MainActivity.setDrawerSelection(activity, getResources().getString(R.string.start_button_complaints));

        int radius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
        TypedValue alphafloat = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, alphafloat, true);
        final float alpha = alphafloat.getFloat();
        final int screenBackground = GlobalPreferences.getBackgroundColor(activity);
        final int screenText = GlobalPreferences.getTextColor(activity);
        final int buttonBackgroundColor = GlobalPreferences.getButtonBackgroundColor(activity);
        final int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        TextView headerText = (TextView)rootLayout.findViewById(R.id.fragment_complaints_list_header_text);
        // The header text view is optional in the layout. The title comes from the database for
        // this section and falls back to the localized "category_complaints" text when null or
        // empty.
        if (headerText != null) {
            String title = ShopDatabase.getShowCategoryTitle(activity, Section.Complaints);
            if (title == null || title.isEmpty()) title = localize("category_complaints");
            headerText.setText(title);
            ViewStyler.applyTopCornerText(headerText, screenBackground, screenText, radius, alpha);
        }

        LinearLayout layout = (LinearLayout)rootLayout.findViewById(R.id.fragment_complaints_layout);
        layout.setBackgroundColor(AppUtils.colorWithAlpha(alpha, screenBackground));

        final TextView introtext_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_introtext_label);
        introtext_label.setTextColor(screenText);
        String contactText = ShopDatabase.getSettingsText(activity);
        // The intro label only appears when the settings text is non-empty; otherwise it is
        // removed from the layout with GONE.
        if(contactText.isEmpty()) introtext_label.setVisibility(View.GONE);
        else {
            introtext_label.setVisibility(View.VISIBLE);
            introtext_label.setText(contactText);
        }

        final TextView name_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_name_label);
        name_label.setTextColor(screenText);
        final EditText name_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_name_input);
        name_input.setTextColor(screenText);

        final TextView location_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_location_label);
        location_label.setTextColor(screenText);
        final EditText location_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_location_input);
        location_input.setTextColor(screenText);

        final TextView streetaddress_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_street_label);
        streetaddress_label.setTextColor(screenText);
        final EditText streetaddress_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_street_input);
        streetaddress_input.setTextColor(screenText);

        final TextView postalcodecity_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_postalcodecity_label);
        postalcodecity_label.setTextColor(screenText);
        final EditText postalcode_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_postalcode_input);
        postalcode_input.setTextColor(screenText);
        final EditText city_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_city_input);
        city_input.setTextColor(screenText);

        final TextView phone_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_phone_label);
        phone_label.setTextColor(screenText);
        final EditText phone_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_phone_input);
        phone_input.setTextColor(screenText);

        final TextView email_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_email_label);
        email_label.setTextColor(screenText);
        final EditText email_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_email_input);
        email_input.setTextColor(screenText);

        final TextView firstname_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_firstname_label);
        firstname_label.setTextColor(screenText);
        final EditText firstname_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_firstname_input);
        firstname_input.setTextColor(screenText);

        final TextView lastname_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_lastname_label);
        lastname_label.setTextColor(screenText);
        final EditText lastname_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_lastname_input);
        lastname_input.setTextColor(screenText);

        final TextView age_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_age_label);
        age_label.setTextColor(screenText);
        final EditText age_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_age_input);
        age_input.setTextColor(screenText);

        final TextView subject_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_about_label);
        subject_label.setTextColor(screenText);
        final TextView type_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_type_label);
        type_label.setTextColor(screenText);

        final RelativeLayout postalcodecity_container = (RelativeLayout)rootLayout.findViewById(R.id.fragment_complaints_postalcodecity_container);

        firstname_label.setText(localize("inputs_label_firstname"));
        lastname_label.setText(localize("inputs_label_lastname"));
        age_label.setText(localize("inputs_label_age"));
        phone_label.setText(localize("inputs_label_phone"));
        email_label.setText(localize("inputs_label_email"));
        location_label.setText(localize("inputs_label_placenr"));
        streetaddress_label.setText(localize("inputs_label_address"));
        postalcodecity_label.setText(localize("inputs_label_zipcity"));
        name_label.setText(localize("inputs_label_name"));
        subject_label.setText(localize("complaints_label_type"));
        type_label.setText(localize("complaints_label_type_selected"));

        // Field codes shown on form 1. Here 1 is first name, 2 last name, 3 age, 4 phone, 5 email,
        // 6 place number, 7 street, 8 postal code, 9 city and 10 name. The same codes decide the
        // required checks on submit.
        final int[] shownFields = ShopDatabase.getShownFields(activity, 1);

        // hide the inputs that are not enabled for this form
        if(!AppUtils.arrayContains(shownFields, 1)) { firstname_label.setVisibility(View.GONE); firstname_input.setVisibility(View.GONE); }
        if(!AppUtils.arrayContains(shownFields, 2)) { lastname_label.setVisibility(View.GONE); lastname_input.setVisibility(View.GONE); }
        if(!AppUtils.arrayContains(shownFields, 3)) { age_label.setVisibility(View.GONE); age_input.setVisibility(View.GONE); }
        if(!AppUtils.arrayContains(shownFields, 4)) { phone_label.setVisibility(View.GONE); phone_input.setVisibility(View.GONE); }
        if(!AppUtils.arrayContains(shownFields, 5)) { email_label.setVisibility(View.GONE); email_input.setVisibility(View.GONE); }
        if(!AppUtils.arrayContains(shownFields, 6)) { location_label.setVisibility(View.GONE); location_input.setVisibility(View.GONE); }
        if(!AppUtils.arrayContains(shownFields, 7)) { streetaddress_label.setVisibility(View.GONE); streetaddress_input.setVisibility(View.GONE); }
        // Postal code and city share one label and container. With only 8 listed, the city input
        // goes and the row stays; with neither listed, the label and the whole row are hidden too.
        if(!AppUtils.arrayContains(shownFields, 8)) { postalcode_input.setVisibility(View.GONE); }
        if(!AppUtils.arrayContains(shownFields, 9)) { city_input.setVisibility(View.GONE); }
        if(!AppUtils.arrayContains(shownFields, 8) && !AppUtils.arrayContains(shownFields, 9)) { postalcodecity_label.setVisibility(View.GONE); postalcodecity_container.setVisibility(View.GONE); }
        if(!AppUtils.arrayContains(shownFields, 10)) { name_label.setVisibility(View.GONE); name_input.setVisibility(View.GONE); }

        ReportItem[] reportCategories = ShopDatabase.getReportCategories(activity);
        // Row 0 is the "make a selection" placeholder. Each category is inserted at index
        // categoryId, so ids 1, 2, 3 in that order give [placeholder, c1, c2, c3] and the spinner
        // position equals the id. ArrayList.add throws IndexOutOfBoundsException if an id exceeds
        // the list's size at its turn, for example a first id of 2.
        List<String> list = new ArrayList<String>();
        list.add(0, localize("complaints_label_makeselection"));
        if(reportCategories != null && reportCategories.length > 0) { for (ReportItem reportCategory : reportCategories) list.add(reportCategory.categoryId, reportCategory.label); }

        typeImageView = (ImageView) rootLayout.findViewById(R.id.fragment_complaints_type_imageview);
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (activity, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner categorySpinner = (Spinner)rootLayout.findViewById(R.id.fragment_complaints_about_spinner);
        categorySpinner.setAdapter(adapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(screenText); selectedPosition = parent.getItemIdAtPosition(position);
                // The icon image and the picked type are cleared on every category change, so a
                // type is only sent with its own category.
                if(typeImageView != null) typeImageView.setImageResource(0); // reset
                selectedType = null;

                // Icons are fetched with the row id as the category id, which relies on the
                // id-equals-position layout built above.
                if(selectedPosition == 0) icons = null;
                else icons = ShopDatabase.getReportIcons(activity, (int)selectedPosition);
                // Logs -1 for the icon count when the database returned no array.
                WebServiceClient.logDebug("PosID: " + selectedPosition + ", Icons gathered: " + (icons != null ? icons.length : -1));
                // Opens the picker right after each category choice. Later it is reopened only by
                // tapping the type image.
                showIconPicker(container, (int)selectedPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        TextView message_label = (TextView)rootLayout.findViewById(R.id.fragment_complaints_complaint_label);
        message_label.setTextColor(screenText);
        message_label.setText(localize("complaints_label_comment"));

        final EditText complaint_input = (EditText)rootLayout.findViewById(R.id.fragment_complaints_complaint_input);
        complaint_input.setTextColor(screenText);

        Button contact_submit = (Button)rootLayout.findViewById(R.id.fragment_complaints_submit);
        // The submit button is optional in the layout; without it the form can be filled in but
        // not sent.
        if (contact_submit != null) {
            ViewStyler.styleButtonStates(contact_submit, buttonBackgroundColor, buttonTextColor, radius, alpha, false, false, true, true);
            contact_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before any check, so toasts appear over the form
                    // rather than next to the keyboard.
                    hideKeyboard(view);

                    // The type is checked first, so a missing type is reported even when the text
                    // fields are also blank.
                    if (selectedType == null) { showToast(localize("complaints_alert_type_body")); return; }

                    // Every shown field must be non-blank, and the comment is required whatever
                    // shownFields holds. Any failure gives one generic "all fields" toast without
                    // naming the field.
                    if ((AppUtils.arrayContains(shownFields, 1) && !AppUtils.isNotBlank(firstname_input.getText().toString()))
                            || (AppUtils.arrayContains(shownFields, 2) && !AppUtils.isNotBlank(lastname_input.getText().toString()))
                            || (AppUtils.arrayContains(shownFields, 3) && !AppUtils.isNotBlank(age_input.getText().toString()))
                            || (AppUtils.arrayContains(shownFields, 4) && !AppUtils.isNotBlank(phone_input.getText().toString()))
                            || (AppUtils.arrayContains(shownFields, 5) && !AppUtils.isNotBlank(email_input.getText().toString()))
                            || (AppUtils.arrayContains(shownFields, 6) && !AppUtils.isNotBlank(location_input.getText().toString()))
                            || (AppUtils.arrayContains(shownFields, 7) && !AppUtils.isNotBlank(streetaddress_input.getText().toString()))
                            || (AppUtils.arrayContains(shownFields, 8) && !AppUtils.isNotBlank(postalcode_input.getText().toString()))
                            || (AppUtils.arrayContains(shownFields, 9) && !AppUtils.isNotBlank(city_input.getText().toString()))
                            || (AppUtils.arrayContains(shownFields, 10) && !AppUtils.isNotBlank(name_input.getText().toString()))
                            || !AppUtils.isNotBlank(complaint_input.getText().toString())) {
                        showToast(localize("global_alert_allfields"));
                    }
                    else if (AppUtils.arrayContains(shownFields, 5) && !AppUtils.isValidEmail(email_input.getText().toString())) {
                        showToast(localize("global_alert_email"));
                    }
                    else {
                        // Every input is read, hidden ones included, each trimmed, so hidden
                        // fields carry whatever text their views hold.
                        ComplaintForm complaint = new ComplaintForm();
                        complaint.appId = WebServiceClient.appId;
                        // The UUID comes from preferences and is created there on first use, so
                        // repeat complaints from one install share it.
                        complaint.uuid = GlobalPreferences.getOrCreateUuid(activity);
                        complaint.firstName = firstname_input.getText().toString().trim();
                        complaint.lastName = lastname_input.getText().toString().trim();
                        complaint.name = name_input.getText().toString().trim();

                        // firstNameAlt gets the same trimmed first-name text as firstName.
                        complaint.firstNameAlt = firstname_input.getText().toString().trim();
                        complaint.age = age_input.getText().toString().trim();
                        complaint.email = email_input.getText().toString().trim();
                        complaint.phone = phone_input.getText().toString().trim();
                        complaint.street = streetaddress_input.getText().toString().trim();
                        complaint.postalCode = postalcode_input.getText().toString().trim();
                        complaint.city = city_input.getText().toString().trim();
                        complaint.location = location_input.getText().toString().trim();
                        complaint.comment = complaint_input.getText().toString().trim();
                        // Only the picked type's iconId is sent; the spinner's category id is not
                        // copied into the form.
                        complaint.typeId = selectedType.iconId;

                        sendComplaint(complaint);
                    }
                }
            });
        }

        return rootLayout;
    }

    /**
     * Hides the soft keyboard using the given view's window token. With null it falls back to the
     * currently focused view, and it does nothing when no view has focus.
     */
    public void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

        if(view!=null) inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        else {
                View v = activity.getCurrentFocus();
                if (v != null) inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
