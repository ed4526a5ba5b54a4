/*
 * An Android fragment that loads a period of scheduled event times from a web service and lists
 * them by date. It lets the user sign up one or more people for a time slot through a popup form,
 * then offers to share the sign-up on Facebook. onCreateView reads the arguments, styles the
 * screen and starts loadEventDates, whose reply goes to fillEventList. Each time row's enroll
 * action opens showReservationPopup, which hands the entries to submitReservation; success leads
 * to showSignupSuccessDialog and then postToFacebook. The fields rootView and activity are set in
 * onCreateView, so every other method depends on it having run first; webService marks the newest
 * request and weekOffset holds the shown period.
 */
package com.ixtadex.aicn.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.SessionState;
import com.facebook.Session;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.ErrorAlert;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.Reservation;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;
import com.ixtadex.aicn.network.WebServiceClient;

import java.util.ArrayList;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment keeps four pieces of state that its callbacks share: the inflated root view, the
 * host activity, the client for the newest request, and the day offset of the shown period.
 */
public class EventsFragment extends AnimatedFragment
{
    // Summary:
    //      This screen shows the event dates per week. The prev/next buttons
    //      move the shown period by 7 days; events can be signed up for.
    //
    // Arguments:
    //      "eventid" (int): The event id passed to the web service.
    //      "dataview" (boolean): Passed to the web service; also shows the event images.
    //      "headertxt" (String): The header text; the database title is used when empty.
    //

    //
    // INSTANCE FIELDS
    //

    private RelativeLayout rootView;
    /**
     * Cached from getActivity() in onCreateView and used by the loaders, dialogs, the popup and
     * the keyboard helper; getLocalString asks for the activity again on each call instead of
     * reading this field.
     */
    private android.support.v4.app.FragmentActivity activity;
    /**
     * Refers to the client whose request was started most recently, because each load or submit
     * replaces it; listeners set it back to null when they finish, and the events result handler
     * compares against it to drop replies to requests that have been replaced.
     */
    private WebServiceClient webService;
    /**
     * Counted in days, not weeks: prev and next change it by 7, so two Next presses give 14 and
     * one Prev after that gives 7.
     */
    private int weekOffset;


    //
    // METHODS
    //

    public static final EventsFragment newInstance(int eventId, boolean dataView, String headerTxt) {
        // Summary:
        //      Create a new instance of this fragment.
        //
        // Arguments:
        //      eventId (int): The event id passed to the web service.
        //      dataView (boolean): Passed to the web service; also shows the event images.
        //      headerTxt (String): The header text.
        //
        // Returns:
        //      EventsFragment: The created fragment.
        //

        EventsFragment fragment = new EventsFragment();
        // The constructor argument is only an initial capacity, so all three keys still fit; the
        // key names must match the ones onCreateView reads back.
        Bundle args = new Bundle(1);
        args.putInt("eventid", eventId);
        args.putBoolean("dataview", dataView);
        args.putString("headertxt", headerTxt);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new client for each call, stores it in webService, and keeps a local copy so the
     * listener can tell whether its own request is still the newest. If there is no network it
     * shows an error and sends nothing; otherwise it asks for the events at the given day offset
     * in the selected language. A matching reply is drawn into the list by fillEventList.
     */
    private void loadEventDates(final ViewGroup container, int offset, final int eventId, final boolean dataView) {
        // Summary:
        //      Load the events list.
        //
        // Arguments:
        //      offset (int): The week offset (days). Zero means current week.
        //

        // Create web service client and set listener
        webService = new WebServiceClient(activity);
        // Suppose Next is pressed twice quickly and creates clients A and then B: webService ends
        // up pointing at B, so if A's reply arrives, webService == A is false and it is ignored,
        // and only B's week is drawn.
        final WebServiceClient client = webService;
        webService.setListener(new WebServiceClient.WebServiceListener() {
            @Override
            public void onWebServiceError() {
                // Remove reference to the finished service instance
                webService = null;

                // Show error
                ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "Webservice error");
            }

            // The server's message text is passed straight to the alert, untranslated.
            @Override
            public void onServerError(String action, String message) {
                // Remove reference to the finished service instance
                webService = null;

                // Show error
                ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), message);
            }

            @Override
            public void onResult(String action, JSONObject result) {
                // Check action; a reply to a request that a newer one replaced is dropped
                if (action.equals(WebServiceClient.getAppEventsAction) && webService == client) {
                    // Remove reference to the finished service instance
                    webService = null;

                    // Fill list
                    fillEventList(container, result, dataView);
                }
            }
        });

        // Check network
        Boolean hasNetwork = AppUtils.isNetworkAvailable(activity);
        // When there is no network, webService keeps the new client, which never sends anything,
        // and the list keeps showing what it showed before.
        if (!hasNetwork) {
            // Show error
            ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "No network");
        } else {
            // Call the web service
            int languageId = GlobalPreferences.getSelectedLanguageId(activity);
            // The offset is relative to the current week in days; the language id comes from the
            // preferences so the server can return texts in that language.
            webService.requestEvents(eventId, offset, languageId, dataView);
        }
    }

    /**
     * Clears the list, writes the period line, then builds one date cell for each date entry and
     * one time row for each time entry inside it. Each time row gets an info dialog, an optional
     * image, a title, a time and a subscribe button. The opt* reads fall back to defaults when a
     * key is missing: "" for strings, 0 for ints and false for booleans.
     */
    private void fillEventList(final ViewGroup container, JSONObject jsonResult, final boolean dataView) {
        // Summary:
        //      Show the specified event dates in the UI.
        //
        // Arguments:
        //      jsonResult (JSONObject): The JSONObject containing the result for the web service request.
        //

        // Initialize UI elements
        LinearLayout eventList = (LinearLayout) rootView.findViewById(R.id.fragment_events_list);
        // If the layout has no list container the method stops here, so the period line is not
        // updated either.
        if (eventList == null) {
            return;
        }

        // Initialize the GUI
        eventList.removeAllViews();

        int roundedRadiusPx = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

        // The alpha is stored as a float dimension resource, and the third argument makes getValue
        // resolve references; the value is then applied to the background colours through
        // colorWithAlpha.
        TypedValue alphaValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, alphaValue, true);
        float alpha = alphaValue.getFloat();

        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int txtColor = GlobalPreferences.getTextColor(activity);
        int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTxtColor = GlobalPreferences.getButtonTextColor(activity);

        // Initialize resources
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Read period
        String periodFrom = jsonResult.optString("periodfrom", "");
        String periodTo = jsonResult.optString("periodto", "");

        // Period
        TextView periodView = (TextView) rootView.findViewById(R.id.fragment_events_list_period);
        periodView.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));
        periodView.setTextColor(txtColor);
        periodView.setText(String.format("%s - %s", periodFrom, periodTo));

        // Read result
        JSONArray resultArray = jsonResult.optJSONArray("recreationdates");
        // Each entry in "recreationdates" becomes one date cell headed by its "Date" text.
        for (int d = 0; d < resultArray.length(); d++) {
            JSONObject result = resultArray.optJSONObject(d);
            String date = result.optString("Date", "");

            // Create cell
            View cell = inflater.inflate(R.layout.event_date_list_cell, eventList, false);
            TextView dateTxt = (TextView) cell.findViewById(R.id.event_date_list_cell_datetext);
            dateTxt.setBackgroundColor(AppUtils.colorWithAlpha(alpha, buttonBgColor));
            dateTxt.setTextColor(buttonTxtColor);
            dateTxt.setText(date);

            TextView spacerTxt = (TextView) cell.findViewById(R.id.event_date_list_cell_spacer);
            // The spacer is hidden in every date cell this method builds.
            spacerTxt.setVisibility(View.GONE);


            // Times
            LinearLayout timesList = (LinearLayout) cell.findViewById(R.id.event_date_list_cell_timeslist);
            // Each entry in "RecreationDateTimes" becomes one time row inside this date's own
            // times list.
            JSONArray timesArray = result.optJSONArray("RecreationDateTimes");
            for (int t = 0; t < timesArray.length(); t++) {
                // Read values
                JSONObject timeObj = timesArray.optJSONObject(t);
                int recDateTimeID = timeObj.optInt("id", 0);
                String time = timeObj.optString("Time", "");
                int uStart = timeObj.optInt("uStart", 0);
                int uEnd = timeObj.optInt("uEnd", 0);
                String text1 = timeObj.optString("Text1", "");
                String text2 = timeObj.optString("Text2", "");
                // "Reserv" says whether sign-up is allowed and "Full" says whether there are no
                // places left; together they decide the dialog's enroll button and the state of
                // the subscribe button below.
                boolean allowSignup = timeObj.optBoolean("Reserv", false);
                boolean full = timeObj.optBoolean("Full", false);

                // The URL stays "" when there is no Image object or it has no url, and an empty
                // URL means no image is loaded.
                String imgUrl = "";
                JSONObject image = timeObj.optJSONObject("Image");
                if (image != null) {
                    imgUrl = image.optString("url", "");
                }

                // Create cell params array
                final String[] params =
                        {String.valueOf(recDateTimeID), String.valueOf(uStart), String.valueOf(uEnd), date, time, text1, text2};

                // Create view
                View timeCell = inflater.inflate(R.layout.event_date_list_time_cell, eventList, false);
                // The tag holds the boxed date-time id; nothing in this file reads it back.
                timeCell.setTag(Integer.valueOf(recDateTimeID));

                ViewStyler.applyBackground(timeCell, bgColor, alpha);

                // Create dialog for full info
                final AlertDialog infoDialog = new AlertDialog.Builder(activity).create();
                infoDialog.setTitle(text1);
                infoDialog.setMessage(text2);
                infoDialog.setButton(AlertDialog.BUTTON_POSITIVE, getLocalString("global_button_close"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // The enroll button appears in the dialog only when sign-up is allowed and places
                // remain; it dismisses the dialog and then opens the same reservation popup as the
                // subscribe button.
                if (allowSignup && !full) {
                    infoDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getLocalString("events_button_enroll"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            showReservationPopup(container, params);
                        }
                    });
                }

                // Add onClickListener for info dialog
                timeCell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoDialog.show();
                    }
                });

                // Image
                ImageView image1 = (ImageView) timeCell.findViewById(R.id.event_date_list_time_cell_image);
                // With dataView the image is shown, loaded in the background only when the URL is
                // non-empty, and tapping it opens the info dialog; without dataView it is set to
                // GONE and takes no space.
                if (dataView) {
                    // Image
                    if (imgUrl != null && !imgUrl.isEmpty()) {
                        AsyncImageLoader.loadImageInto(activity, image1, imgUrl);
                    }

                    image1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            infoDialog.show();
                        }
                    });
                } else {
                    image1.setVisibility(View.GONE);
                }

                // Title
                TextView title = (TextView) timeCell.findViewById(R.id.event_date_list_time_cell_title);
                title.setTextColor(txtColor);
                title.setText(text1);

                // Time
                TextView timeTxt = (TextView) timeCell.findViewById(R.id.event_date_list_time_cell_time);
                timeTxt.setTextColor(txtColor);
                timeTxt.setText(time);

                // Subscribe
                Button subscribeButton = (Button) timeCell.findViewById(R.id.event_date_list_time_cell_subscribe);
                // The label says full whenever "Full" is true, and enroll otherwise, even when the
                // button is hidden below.
                subscribeButton.setText(full ? getLocalString("events_button_full") : getLocalString("events_button_enroll"));
                subscribeButton.setTextColor(txtColor);
                ViewStyler.applyStrokedBackground(subscribeButton, bgColor, txtColor, 1, 4, 0.5f, 0.8f);

                // There are three states: sign-up not allowed means GONE; allowed but full means
                // visible but disabled, with no listener; allowed with places left means visible
                // and opening the popup with this row's params.
                if (allowSignup) {
                    if (full) {
                        subscribeButton.setVisibility(View.VISIBLE);
                        subscribeButton.setEnabled(false);
                    } else {
                        subscribeButton.setVisibility(View.VISIBLE);
                        subscribeButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showReservationPopup(container, params);
                            }
                        });
                    }
                } else {
                    subscribeButton.setVisibility(View.GONE);
                }

                // Info
                TextView info = (TextView) timeCell.findViewById(R.id.event_date_list_time_cell_info);
                info.setTextColor(txtColor);
                info.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoDialog.show();
                    }
                });

                // The row goes into this date's times list, not into eventList.
                timesList.addView(timeCell);
            }

            eventList.addView(cell);
        }
    }

    /**
     * Fills the translated success template by replacing ${0} with the title and ${1} with the
     * user, then adds the Facebook question on a new line. For example, the template "${1} joined
     * ${0}" with title "Swim" and user "Ann Lee" gives "Ann Lee joined Swim". No just closes the
     * dialog; Yes builds the feed parameters and posts, opening a session first when none is open.
     */
    private void showSignupSuccessDialog(final String date, final String time, final String title, final String user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String text = getLocalString("events_alert_signup_success").replace("${0}", title).replace("${1}", user);

        text += "\r\n" + getLocalString("events_facebook_posttofb");

        builder.setMessage(text);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNeutralButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The description is the translated prefix, a CRLF, and then the title, date and
                // time, each on its own line separated by \n.
                String eventMessage = getLocalString("events_facebook_subscribedfor") + "\r\n"
                        + String.format("%s\n%s\n%s", title, date, time);

                // Initialize the parameters for the feed dialog
                final Bundle params = new Bundle();
                params.putString("name", getLocalString("events_facebook_title"));
                params.putString("description", eventMessage);
                params.putString("link", WebServiceClient.facebookUrl);
                // The picture key is only set when the shared image URL is non-empty; otherwise
                // the feed dialog gets name, description and link only.
                if (!WebServiceClient.facebookImageUrl.isEmpty()) {
                    params.putString("picture", WebServiceClient.facebookImageUrl);
                }

                Session session = Session.getActiveSession();
                // With no session, or one that is not opened, a session is opened with the login
                // UI allowed; the post happens only if the callback reports an opened state, so a
                // cancelled login posts nothing.
                if (session == null || !session.isOpened()) {
                    Session.openActiveSession(activity, true, new Session.StatusCallback() {
                        public void call(Session openedSession, SessionState sessionState, Exception exception) {
                            if (sessionState.isOpened()) {
                                postToFacebook(params);
                            }
                        }
                    });
                } else {
                    postToFacebook(params);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Sends all reservations in one createReservations call and counts the makeReservationAction
     * results, showing success only after as many results have arrived as reservations were sent.
     * The popup is dismissed only on that success, so after an error it stays open with its inputs
     * and the user can press Next again.
     */
    private void submitReservation(final String[] params, final String user, final Reservation[] reservations, final PopupWindow popup) {
        // Create web service client and set listener
        webService = new WebServiceClient(activity);
        webService.setListener(new WebServiceClient.WebServiceListener() {
            // The counter starts at 1, so the result that makes it equal to postCounter is the
            // last one. With three reservations, the first two results raise it to 2 and 3, and
            // the third finds 3 == 3 and finishes; with a single reservation the first result
            // finishes.
            int responseCounter = 1;
            int postCounter = reservations.length;

            @Override
            public void onWebServiceError() {
                // Remove reference to the finished service instance
                webService = null;

                // Show error
                ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "Webservice error");
            }

            @Override
            public void onServerError(String action, String message) {
                // Remove reference to the finished service instance
                webService = null;

                // Translate a known error key
                String errorString = message.equalsIgnoreCase("events_alert_body_nospotsleft") ? getLocalString("events_alert_body_nospotsleft") : message;

                // Show error
                ErrorAlert.show(activity, getLocalString("global_error"), errorString);
            }

            @Override
            public void onResult(String action, JSONObject result) {
                // Check action
                if (action.equals(WebServiceClient.makeReservationAction)) {
                    // Check if all responses have come in
                    if (responseCounter == postCounter) {
                        // Remove reference to the finished service instance
                        webService = null;

                        // Dismiss popup
                        popup.dismiss();

                        // From the params layout, positions 3, 4 and 5 are the date, the time and
                        // the Text1 title.
                        showSignupSuccessDialog(params[3], params[4], params[5], user);
                    } else {
                        responseCounter++;
                    }
                }
            }
        });

        // Check network
        Boolean hasNetwork = AppUtils.isNetworkAvailable(activity);
        // Without a network nothing is sent, and the popup stays open with the entered data.
        if (!hasNetwork) {
            // Show error
            ErrorAlert.show(activity, getResources().getString(R.string.alert_error_general_title), "No network");
        } else {
            // Call the web service
            int languageId = GlobalPreferences.getSelectedLanguageId(activity);
            webService.createReservations(reservations, languageId);
        }
    }

    /**
     * Caches the activity, inflates the layout, calls the shared MainActivity helpers and reads
     * the arguments. It then styles the header and buttons, wires the view toggles and the week
     * navigation, and starts the first load at offset 0. The returned rootView is what
     * fillEventList and the popup search and anchor to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize vars
        activity = super.getActivity();

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_events, container, false);

        // Prepare fragment view
        MainActivity.setupHeaderImage(activity, rootView);

        // Set the nav buttons
        MainActivity.setupBackground(activity, rootView, Section.Events);

        // Set the header text
        MainActivity.setDrawerSelection(activity, getResources().getString(R.string.start_button_events));

        // Set the header image
        MainActivity.showFooterBanner(activity, rootView, 5, 0);

        // Read arguments
        int eventId = getArguments().getInt("eventid");
        // The fragment must have been made through newInstance; a missing key gives Bundle's
        // defaults of 0, false or null.
        boolean dataView = getArguments().getBoolean("dataview");
        String headerTxt = getArguments().getString("headertxt");

        int roundedRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
        TypedValue alphaValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, alphaValue, true);
        float alpha = alphaValue.getFloat();

        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int txtColor = GlobalPreferences.getTextColor(activity);

        int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTxtColor = GlobalPreferences.getButtonTextColor(activity);

        // Reset the week offset
        weekOffset = 0;

        // Header
        TextView headerText = (TextView) rootView.findViewById(R.id.fragment_events_list_header_text);
        if (headerText != null) {
            // Header title from the database
            String dbHeader = ShopDatabase.getShowCategoryTitle(activity, Section.Events);
            // The database title is set first, and the next line then overwrites it. The result is
            // headerTxt when it is non-empty and the database title otherwise: headerTxt "" with
            // database title "Activities" shows "Activities", while headerTxt "Kids" shows "Kids".
            if (!(dbHeader == null || dbHeader.isEmpty())) {
                headerText.setText(dbHeader);
            }

            headerText.setText(headerTxt == null || headerTxt.isEmpty() ? dbHeader : headerTxt);

            ViewStyler.applyTopCornerBackground(headerText, bgColor, txtColor, roundedRadius, alpha);
        }

        // Buttons
        final RelativeLayout buttonLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_events_listbuttons);
        buttonLayout.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));

        final Button showActsButton = (Button) buttonLayout.findViewById(R.id.fragment_events_showacts);
        {
            ViewStyler.styleButton(showActsButton, buttonBgColor, buttonTxtColor, alpha);

            showActsButton.setText(getLocalString("events_button_activities"));
            // The two buttons start in opposite enabled states, so with dataView true the acts
            // button is enabled and the dates button disabled; each click swaps them.
            showActsButton.setEnabled(dataView);
        }

        final Button showDatesButton = (Button) buttonLayout.findViewById(R.id.fragment_events_showdates);
        {
            ViewStyler.styleButton(showDatesButton, buttonBgColor, buttonTxtColor, alpha);

            showDatesButton.setText(getLocalString("events_button_data"));
            showDatesButton.setEnabled(!dataView);
        }

        // Add event handlers
        showActsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatesButton.setEnabled(true);
                showActsButton.setEnabled(false);

                // Navigate to activities
                showActivities();
            }
        });
        // Show dates reloads at the current weekOffset with eventId 0 and dataView true, and
        // refreshes the header from the database only when that title is non-empty.
        showDatesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showActsButton.setEnabled(true);
                showDatesButton.setEnabled(false);

                // Header
                if (headerText != null) {
                    // Header title from the database
                    String dbHeader = ShopDatabase.getShowCategoryTitle(activity, Section.Events);
                    if (!(dbHeader == null || dbHeader.isEmpty())) {
                        headerText.setText(dbHeader);
                    }
                }

                // Load events from web service
                loadEventDates(container, weekOffset, 0, true);
            }
        });

        // Get week nav buttons
        Button leftButton = (Button) rootView.findViewById(R.id.fragment_events_prev);
        if (leftButton != null) {
            ViewStyler.styleButtonStates(leftButton, buttonBgColor, buttonTxtColor, roundedRadius, alpha, false, false, true, false);

            // Prev and Next always reload with the eventId and dataView read from the arguments,
            // whichever button produced the current list. After three Prev presses the offset is
            // -21.
            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Determine the week
                    weekOffset -= 7;

                    loadEventDates(container, weekOffset, eventId, dataView);
                }
            });
        }
        Button rightButton = (Button) rootView.findViewById(R.id.fragment_events_next);
        if (rightButton != null) {
            ViewStyler.styleButtonStates(rightButton, buttonBgColor, buttonTxtColor, roundedRadius, alpha, false, false, false, true);

            rightButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Determine the week
                    weekOffset += 7;

                    // Next moves the offset forward by 7 days, keeping eventId and dataView from the
                    // arguments.
                    loadEventDates(container, weekOffset, eventId, dataView);
                }
            });
        }

        // Load the events list
        loadEventDates(container, weekOffset, eventId, dataView);

        return rootView;
    }

    /**
     * The acts button routes here. EventsListFragment goes into the main content frame under the
     * shared events list tag.
     */
    public void showActivities() {
        // The custom animations are set before the remove and replace operations so that those
        // operations use them.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        // The current fragment is removed and the content frame is replaced in the same
        // transaction; commit schedules the change rather than running it at once.
        transaction.remove(this);

        // Show the activities fragment
        transaction.replace(R.id.activity_main_content_frame, EventsListFragment.newInstance(), MainActivity.eventsListFragmentTag);
        transaction.commit();
    }

    /**
     * Builds a full-screen popup form for the time slot in params. The database's shown-field list
     * decides which inputs are visible and required. Add checks the current entry, stores it in a
     * list local to this call and clears the form; Next sends the stored entries together with the
     * current one. Back dismisses the popup, and because a new list is made each time the popup
     * opens, stored entries are lost with it.
     */
    public void showReservationPopup(final ViewGroup container, final String[] params) {
        final ArrayList<Reservation> reservations = new ArrayList<Reservation>();

        int roundedRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int txtColor = GlobalPreferences.getTextColor(activity);

        int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTxtColor = GlobalPreferences.getButtonTextColor(activity);

        TypedValue alphaValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, alphaValue, true);
        float alpha = alphaValue.getFloat();

        // Construct the data gathering popup
        LayoutInflater layoutInflater
                = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create a PopupWindow object
        final PopupWindow popup = new PopupWindow(layoutInflater.inflate(R.layout.reserv_popup, container, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setFocusable(true);

        // Set style
        View contentView = popup.getContentView();

        ScrollView reservScrollView = (ScrollView) contentView.findViewById(R.id.popup_reserv_sv);
        reservScrollView.setBackgroundColor(bgColor);

        // Hidden text views receive the id, uStart and uEnd from params[0..2]; the Reservation
        // objects take these values from params directly, not from these views.
        TextView recDateTimeIdTxt = (TextView) contentView.findViewById(R.id.popup_reserv_hidden_id);
        recDateTimeIdTxt.setText(params[0]);
        TextView uStartTxt = (TextView) contentView.findViewById(R.id.popup_reserv_hidden_ustart);
        uStartTxt.setText(params[1]);
        TextView uEndTxt = (TextView) contentView.findViewById(R.id.popup_reserv_hidden_uend);
        uEndTxt.setText(params[2]);

        TextView titleTxt = (TextView) contentView.findViewById(R.id.popup_reserv_title);
        titleTxt.setBackgroundColor(bgColor);
        titleTxt.setTextColor(txtColor);

        // Field numbers in the shown fields list:
        // 1. First name
        // 2. Last name
        // 3. Age
        // 4. Telephone
        // 5. E-mail
        // 6. Place number
        // 7. Address
        // 8. ZIP
        // 9. City
        // 10. Name

        int[] shownFields = ShopDatabase.getShownFields(activity, 2);

        TextView fnLabel = (TextView) contentView.findViewById(R.id.popup_reserv_firstname_label);
        fnLabel.setTextColor(txtColor);
        final EditText fnInput = (EditText) contentView.findViewById(R.id.popup_reserv_firstname_input);
        fnInput.setTextColor(txtColor);

        TextView lnLabel = (TextView) contentView.findViewById(R.id.popup_reserv_lastname_label);
        lnLabel.setTextColor(txtColor);
        final EditText lnInput = (EditText) contentView.findViewById(R.id.popup_reserv_lastname_input);
        lnInput.setTextColor(txtColor);

        TextView aLabel = (TextView) contentView.findViewById(R.id.popup_reserv_age_label);
        aLabel.setTextColor(txtColor);
        final EditText aInput = (EditText) contentView.findViewById(R.id.popup_reserv_age_input);
        aInput.setTextColor(txtColor);

        TextView pLabel = (TextView) contentView.findViewById(R.id.popup_reserv_phone_label);
        pLabel.setTextColor(txtColor);
        final EditText pInput = (EditText) contentView.findViewById(R.id.popup_reserv_phone_input);
        pInput.setTextColor(txtColor);

        TextView eLabel = (TextView) contentView.findViewById(R.id.popup_reserv_email_label);
        eLabel.setTextColor(txtColor);
        final EditText eInput = (EditText) contentView.findViewById(R.id.popup_reserv_email_input);
        eInput.setTextColor(txtColor);

        TextView nLabel = (TextView) contentView.findViewById(R.id.popup_reserv_name_label);
        nLabel.setTextColor(txtColor);
        final EditText nInput = (EditText) contentView.findViewById(R.id.popup_reserv_name_input);
        nInput.setTextColor(txtColor);

        TextView acLabel = (TextView) contentView.findViewById(R.id.popup_reserv_address_label);
        acLabel.setTextColor(txtColor);
        final EditText acInput = (EditText) contentView.findViewById(R.id.popup_reserv_address_input);
        acInput.setTextColor(txtColor);

        TextView zcLabel = (TextView) contentView.findViewById(R.id.popup_reserv_zipcity_label);
        zcLabel.setTextColor(txtColor);

        RelativeLayout zcl = (RelativeLayout) contentView.findViewById(R.id.popup_reserv_zipcity_container);
        final EditText zInput = (EditText) contentView.findViewById(R.id.popup_reserv_zipcode_input);
        zInput.setTextColor(txtColor);
        final EditText cInput = (EditText) contentView.findViewById(R.id.popup_reserv_city_input);
        cInput.setTextColor(txtColor);

        TextView liLabel = (TextView) contentView.findViewById(R.id.popup_reserv_location_label);
        liLabel.setTextColor(txtColor);
        final EditText liInput = (EditText) contentView.findViewById(R.id.popup_reserv_location_input);
        liInput.setTextColor(txtColor);

        TextView reLabel = (TextView) contentView.findViewById(R.id.popup_reserv_remarks_label);
        reLabel.setTextColor(txtColor);
        final EditText reInput = (EditText) contentView.findViewById(R.id.popup_reserv_remarks_input);
        reInput.setTextColor(txtColor);

        fnLabel.setText(getLocalString("inputs_label_firstname"));
        lnLabel.setText(getLocalString("inputs_label_lastname"));
        aLabel.setText(getLocalString("inputs_label_age"));
        pLabel.setText(getLocalString("inputs_label_phone"));
        eLabel.setText(getLocalString("inputs_label_email"));
        liLabel.setText(getLocalString("inputs_label_placenr"));
        acLabel.setText(getLocalString("inputs_label_address"));
        zcLabel.setText(getLocalString("inputs_label_zipcity"));
        nLabel.setText(getLocalString("inputs_label_name"));
        reLabel.setText(getLocalString("events_label_remarks"));

        if (!AppUtils.arrayContains(shownFields, 1)) {
            fnLabel.setVisibility(View.GONE);
            fnInput.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(shownFields, 2)) {
            lnLabel.setVisibility(View.GONE);
            lnInput.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(shownFields, 3)) {
            aLabel.setVisibility(View.GONE);
            aInput.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(shownFields, 4)) {
            pLabel.setVisibility(View.GONE);
            pInput.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(shownFields, 5)) {
            eLabel.setVisibility(View.GONE);
            eInput.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(shownFields, 6)) {
            liLabel.setVisibility(View.GONE);
            liInput.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(shownFields, 7)) {
            acLabel.setVisibility(View.GONE);
            acInput.setVisibility(View.GONE);
        }

        // Zip and city share one label and container: each input is hidden on its own, but the
        // label and container go only when both are absent. With only 8 shown, the container stays
        // visible holding just the zip input.
        if (!AppUtils.arrayContains(shownFields, 8)) {
            zInput.setVisibility(View.GONE);
        }
        if (!AppUtils.arrayContains(shownFields, 9)) {
            cInput.setVisibility(View.GONE);
        }

        if (!AppUtils.arrayContains(shownFields, 8) && !AppUtils.arrayContains(shownFields, 9)) {
            zcLabel.setVisibility(View.GONE);
            zcl.setVisibility(View.GONE);
        }

        if (!AppUtils.arrayContains(shownFields, 10)) {
            nLabel.setVisibility(View.GONE);
            nInput.setVisibility(View.GONE);
        }

        TextView evtInfo = (TextView) contentView.findViewById(R.id.popup_reserv_event_info_label);
        evtInfo.setTextColor(txtColor);
        // The event info shows Text1, Text2, the date and the time, each on its own line (params
        // 5, 6, 3, 4).
        evtInfo.setText(String.format("%s\r\n%s\r\n%s\r\n%s", params[5], params[6], params[3], params[4]));

        // Create back button listener & style
        Button backButton = (Button) popup.getContentView().findViewById(R.id.popup_reserv_button_back);
        // Back only dismisses the popup; nothing is sent, and entries gathered with Add are
        // dropped.
        if (backButton != null) {
            ViewStyler.styleButtonStates(backButton, buttonBgColor, buttonTxtColor, roundedRadius, alpha, false, false, true, false);

            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismiss popup
                    popup.dismiss();
                }
            });
        }

        // Create add button listener & style
        Button addButton = (Button) popup.getContentView().findViewById(R.id.popup_reserv_button_add);
        if (addButton != null) {
            ViewStyler.styleButtonStates(addButton, buttonBgColor, buttonTxtColor, roundedRadius, alpha, false, false, false, false);

            // Add hides the keyboard, checks the form, stores one Reservation and clears the form
            // so the next person can be entered while the popup stays open.
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hide the soft keyboard
                    hideKeyboard(view);

                    // Validate data
                    if ((AppUtils.arrayContains(shownFields, 1) && !AppUtils.isNotBlank(fnInput.getText().toString())) ||       // First name
                            (AppUtils.arrayContains(shownFields, 2) && !AppUtils.isNotBlank(lnInput.getText().toString())) ||    // Last name
                            (AppUtils.arrayContains(shownFields, 3) && !AppUtils.isNotBlank(aInput.getText().toString())) ||     // Age
                            (AppUtils.arrayContains(shownFields, 4) && !AppUtils.isNotBlank(pInput.getText().toString())) ||     // Telephone
                            (AppUtils.arrayContains(shownFields, 5) && !AppUtils.isNotBlank(eInput.getText().toString())) ||     // E-mail
                            (AppUtils.arrayContains(shownFields, 6) && !AppUtils.isNotBlank(liInput.getText().toString())) ||    // Place number
                            (AppUtils.arrayContains(shownFields, 7) && !AppUtils.isNotBlank(acInput.getText().toString())) ||    // Address
                            (AppUtils.arrayContains(shownFields, 8) && !AppUtils.isNotBlank(zInput.getText().toString())) ||     // ZIP
                            (AppUtils.arrayContains(shownFields, 9) && !AppUtils.isNotBlank(cInput.getText().toString())) ||     // City
                            (AppUtils.arrayContains(shownFields, 10) && !AppUtils.isNotBlank(nInput.getText().toString()))) {        // Name

                        // Show message
                        Toast.makeText(activity, getLocalString("global_alert_allfields"), Toast.LENGTH_SHORT).show();
                    } else if (AppUtils.arrayContains(shownFields, 5) && !AppUtils.isValidEmail(eInput.getText().toString())) {

                        // Show message
                        Toast.makeText(activity, getLocalString("global_alert_email"), Toast.LENGTH_SHORT).show();
                    } else {

                        // Add reservation to list
                        Reservation reserv = new Reservation(activity);
                        // params[0..2] were made with String.valueOf from ints in fillEventList,
                        // so they parse back to the same numbers.
                        reserv.eventId = Integer.parseInt(params[0]);
                        reserv.uStart = Integer.parseInt(params[1]);
                        reserv.uEnd = Integer.parseInt(params[2]);
                        reserv.firstName = fnInput.getText().toString().trim();
                        reserv.lastName = lnInput.getText().toString().trim();
                        reserv.location = liInput.getText().toString().trim();

                        String ageText = aInput.getText().toString().trim();
                        // An empty age, for example when the field is hidden, becomes 0 instead of
                        // reaching Integer.parseInt, which rejects empty text.
                        reserv.age = ageText.length() == 0 ? 0 : Integer.parseInt(ageText);

                        reserv.address = acInput.getText().toString().trim();
                        reserv.zipCode = zInput.getText().toString().trim();
                        reserv.city = cInput.getText().toString().trim();
                        reserv.name = nInput.getText().toString().trim();
                        reserv.remarks = reInput.getText().toString().trim();
                        reserv.phone = pInput.getText().toString().trim();
                        reserv.email = eInput.getText().toString().trim();

                        // Entries added here stay in the list across failed submits until the
                        // popup is closed.
                        reservations.add(reserv);

                        // Reset fields
                        aInput.setText("");
                        // Every input is cleared, including remarks, so each new person's entry
                        // starts empty.
                        eInput.setText("");
                        fnInput.setText("");
                        lnInput.setText("");
                        liInput.setText("");
                        pInput.setText("");
                        acInput.setText("");
                        zInput.setText("");
                        cInput.setText("");
                        nInput.setText("");
                        reInput.setText("");
                    }
                }
            });
        }

        // Create next button listener & style
        Button nextButton = (Button) popup.getContentView().findViewById(R.id.popup_reserv_button_next);
        if (nextButton != null) {
            ViewStyler.styleButtonStates(nextButton, buttonBgColor, buttonTxtColor, roundedRadius, alpha, false, false, false, true);

            // Next sends the entry on screen together with those gathered with Add, all in one
            // call. Two Add presses and then Next send three reservations. The inputs are not
            // cleared here, so they stay filled while the request runs.
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hide the soft keyboard
                    hideKeyboard(view);

                    // Validate data
                    if ((AppUtils.arrayContains(shownFields, 1) && !AppUtils.isNotBlank(fnInput.getText().toString())) ||       // First name
                            (AppUtils.arrayContains(shownFields, 2) && !AppUtils.isNotBlank(lnInput.getText().toString())) ||    // Last name
                            (AppUtils.arrayContains(shownFields, 3) && !AppUtils.isNotBlank(aInput.getText().toString())) ||     // Age
                            (AppUtils.arrayContains(shownFields, 4) && !AppUtils.isNotBlank(pInput.getText().toString())) ||     // Telephone
                            (AppUtils.arrayContains(shownFields, 5) && !AppUtils.isNotBlank(eInput.getText().toString())) ||     // E-mail
                            (AppUtils.arrayContains(shownFields, 6) && !AppUtils.isNotBlank(liInput.getText().toString())) ||    // Place number
                            (AppUtils.arrayContains(shownFields, 7) && !AppUtils.isNotBlank(acInput.getText().toString())) ||    // Address
                            (AppUtils.arrayContains(shownFields, 8) && !AppUtils.isNotBlank(zInput.getText().toString())) ||     // ZIP
                            (AppUtils.arrayContains(shownFields, 9) && !AppUtils.isNotBlank(cInput.getText().toString())) ||     // City
                            (AppUtils.arrayContains(shownFields, 10) && !AppUtils.isNotBlank(nInput.getText().toString()))) {        // Name

                        // Show message
                        Toast.makeText(activity, getLocalString("global_alert_allfields"), Toast.LENGTH_SHORT).show();
                    } else if (AppUtils.arrayContains(shownFields, 5) && !AppUtils.isValidEmail(eInput.getText().toString())) {

                        // Show message
                        Toast.makeText(activity, getLocalString("global_alert_email"), Toast.LENGTH_SHORT).show();
                    } else {

                        // Add reservation to list
                        Reservation reserv = new Reservation(activity);

                        reserv.eventId = Integer.parseInt(params[0]);
                        reserv.uStart = Integer.parseInt(params[1]);
                        reserv.uEnd = Integer.parseInt(params[2]);

                        reserv.firstName = fnInput.getText().toString().trim();
                        reserv.lastName = lnInput.getText().toString().trim();
                        reserv.location = liInput.getText().toString().trim();

                        String ageText = aInput.getText().toString().trim();
                        reserv.age = ageText.length() == 0 ? 0 : Integer.parseInt(ageText);

                        reserv.address = acInput.getText().toString().trim();
                        reserv.zipCode = zInput.getText().toString().trim();
                        reserv.city = cInput.getText().toString().trim();
                        reserv.name = nInput.getText().toString().trim();
                        reserv.remarks = reInput.getText().toString().trim();
                        reserv.phone = pInput.getText().toString().trim();
                        reserv.email = eInput.getText().toString().trim();

                        reservations.add(reserv);

                        // Copy the list to an array
                        Reservation[] rArray = new Reservation[reservations.size()];
                        // The array is a snapshot, so removing the last entry from the list below
                        // does not change what is sent.
                        for (int i = 0; i < reservations.size(); i++) {
                            rArray[i] = reservations.get(i);
                        }
                        // The entry on screen goes only into this send, so pressing Next again
                        // after a failure does not add it twice.
                        reservations.remove(reservations.size() - 1);

                        // name
                        String user = reserv.name;
                        // When the name field is empty, the user shown in the success message is
                        // built from the first and last names, so "Ann" and "Lee" give "Ann Lee".
                        if (user.isEmpty()) {
                            user = reserv.firstName + " " + reserv.lastName;
                        }

                        // Create reservations
                        submitReservation(params, user, rArray, popup);
                    }
                }
            });
        }

        // Show popup
        popup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Hides the soft keyboard using the given view's window token. When the view is null it falls
     * back to the focused view, and does nothing when nothing has focus.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(),
                    0);
        } else {
            View v = activity.getCurrentFocus();
            if (v != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        v.getWindowToken(),
                        0);
            }
        }
    }


    //
    // HELPER METHODS
    //

    private static String lookupString(Context context, String id) {
        // All on-screen text in this fragment that goes through getLocalString is looked up here
        // by its key in the local database.
        return ShopDatabase.getTranslation(context, id);
    }

    private String getLocalString(String id) {
        // Uses getActivity() at the moment of the call, not the cached activity field.
        return lookupString(super.getActivity(), id);
    }

    /**
     * This is called only from the Yes button, after the checks in showSignupSuccessDialog. It
     * takes whatever Session.getActiveSession() returns at the moment it is called.
     */
    private void postToFacebook(Bundle params) {
        // Builds the feed dialog from the parameters prepared in showSignupSuccessDialog (name,
        // description, link and, when set, picture), with a completion listener that receives the
        // result bundle or the error, and shows it at once.
        new com.facebook.widget.WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)
                .setOnCompleteListener(
                        new com.facebook.widget.WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete(Bundle bundle, com.facebook.FacebookException error) {
                                if (error == null) {
                                    final String postId = bundle.getString("post_id");
                                    if (postId != null) {
                                    }
                                } else if (error instanceof com.facebook.FacebookOperationCanceledException) {
                                }
                            }
                        }
                )
                .build()
                .show();
    }
}
