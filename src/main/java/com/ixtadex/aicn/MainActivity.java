/*
 * Drives the app's main screen. It swaps screen fragments in one content frame by tag, and around
 * that frame it runs a side drawer listing the sections, a loading mask, a scrolling footer banner
 * and a location lookup through Google Play services. onCreate builds the drawer titles from
 * ShopDatabase and the translations, wires the drawer, social and back buttons, shows the start
 * screen and asks for runtime permissions. After that, drawer taps and the back and menu keys
 * drive the show methods, navigateBack and toggleDrawer. Many helpers are static and work through
 * static fields (drawer views, drawer titles, loading animation, web client) that onCreate fills,
 * so they need onCreate to have run first. loadAppData fetches app contents and then translations
 * in two chained web requests, imports both, rebuilds the drawer and redraws the start screen.
 */
package com.ixtadex.aicn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.ErrorAlert;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.GCM.GcmRegistrar;
import com.ixtadex.aicn.adapters.DrawerListAdapter;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.GlobalSettings;
import com.ixtadex.aicn.settings.Section;
import com.ixtadex.aicn.fragments.ActivitiesFragment;
import com.ixtadex.aicn.fragments.ActivityFragment;
import com.ixtadex.aicn.fragments.BulletinBoardFragment;
import com.ixtadex.aicn.fragments.CameraFragment;
import com.ixtadex.aicn.fragments.ComplaintsFragment;
import com.ixtadex.aicn.fragments.DestinationFragment;
import com.ixtadex.aicn.fragments.DestinationsFragment;
import com.ixtadex.aicn.fragments.EventsListFragment;
import com.ixtadex.aicn.fragments.FacilitiesFragment;
import com.ixtadex.aicn.fragments.FacilityFragment;
import com.ixtadex.aicn.fragments.PlansFragment;
import com.ixtadex.aicn.fragments.StartFragment;
import com.ixtadex.aicn.fragments.SubActivitiesFragment;
import com.ixtadex.aicn.fragments.SubfacilitiesFragment;
import com.ixtadex.aicn.fragments.VideosFragment;
import com.ixtadex.aicn.fragments.WebFragment;
import com.ixtadex.aicn.fragments.WelcomeFragment;
import com.ixtadex.aicn.network.WebServiceClient;
import com.ixtadex.aicn.ordering.OrderCategoriesFragment;
import com.ixtadex.aicn.ordering.OrderDetailsFragment;
import com.ixtadex.aicn.ordering.OrderStartFragment;
import com.ixtadex.aicn.ordering.OrderSummaryFragment;
import com.ixtadex.aicn.ordering.SelectShopFragment;
import com.ixtadex.aicn.ordering.Shop;
import com.ixtadex.aicn.chatservice.ChatFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONObject;

/**
 * buildApiClient registers this activity as both the connection and the failure listener, so Play
 * services connection events arrive in onConnected, onConnectionSuspended and onConnectionFailed
 * below.
 */
public class MainActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {
    /**
     * Fragment-manager tags. Each show method commits its fragment under one of these, and
     * navigateBack finds the current screen only by looking these names up, so the text of a tag
     * must match between the commit and the lookup. The web fragment's "parent" argument also
     * holds one of these values, compared ignoring case.
     */
    public static String startFragmentTag = "StartFragment";
    public static String destinationsFragmentTag = "DestinationsFragment";
    public static String facilitiesFragmentTag = "FacilitiesFragment";
    public static String subFacilitiesFragmentTag = "SubFacilitiesFragment";
    public static String activitiesFragmentTag = "ActivitiesFragment";
    public static String subActivitiesFragmentTag = "SubActivitiesFragment";
    public static String videosFragmentTag = "VideosFragment";
    public static String chatFragmentTag = "ChatFragment";
    public static String chatMessageFragmentTag = "ChatFragmentMessage";
    public static String chatNewSubjectFragmentTag = "ChatFragmentNewSubject";
    public static String destinationFragmentTag = "DestinationFragment";
    public static String subFacilityFragmentTag = "SubFacilityFragment";
    public static String facilityFragmentTag = "FacilityFragment";
    public static String activityFragmentTag = "ActivityFragment";
    public static String videoFragmentTag = "VideoFragment";
    public static String webFragmentTag = "WebFragment";
    public static String orderSelectShopFragmentTag = "OrderFragmentSelectShop";
    public static String orderStartFragmentTag = "OrderFragmentStart";
    public static String orderCategoriesFragmentTag = "OrderFragmentCategories";
    public static String orderArticlesFragmentTag = "OrderFragmentArticles";
    public static String orderSummaryFragmentTag = "OrderFragmentSummary";
    public static String orderDetailsFragmentTag = "OrderFragmentDetails";
    public static String orderConfirmFragmentTag = "OrderFragmentConfirm";
    public static String orderCompleteFragmentTag = "OrderFragmentComplete";
    public static String orderStatusFragmentTag = "OrderFragmentStatus";
    public static String welcomeFragmentTag = "WelcomeFragment";
    public static String plansFragmentTag = "PlansFragment";
    public static String eventsListFragmentTag = "EventsListFragment";
    public static String eventsFragmentTag = "EventsFragment";
    public static String complaintsFragmentTag = "ComplaintsFragment";
    public static String bulletinBoardFragmentTag = "BulletinBoardFragment";
    public static String cameraFragmentTag = "CameraFragment";

    /**
     * The drawer views are kept in static fields so that the static helpers (toggleDrawer,
     * setDrawerSelection, setupDrawerBackButton and the header tap) can reach them. They stay null
     * until onCreate assigns them.
     */
    private static DrawerLayout drawerLayout;
    private static RelativeLayout drawerWrapper;
    private static ListView drawerList;
    /**
     * Drawer titles in display order: the translated start title at index 0, then one title per
     * entry in ShopDatabase's category order. onCreate and buildDrawerItems each replace the whole
     * array. Every adapter rebuild copies it into a new list, and drawer clicks and
     * setDrawerSelection find sections by matching these exact strings.
     */
    private static String[] drawerItems;
    private static DrawerListAdapter drawerAdapter = null;
    /**
     * Built once in onCreate and reused by every showLoading call.
     */
    private static Animation loadingAnimation;
    /**
     * Client of the request in flight, if any. Each listener sets it back to null when its reply
     * or error arrives. sendOpenedPushConfirmation and loadAppData both overwrite it when they
     * start.
     */
    private static WebServiceClient webService;

    /**
     * While this is true, navigateBack returns without doing anything. This class only reads the
     * flag.
     */
    public static boolean navigating = false;

    /**
     * A new client is created in every onStart and disconnected in onStop. lastLocation holds the
     * last fix read in onConnected, or null.
     */
    protected GoogleApiClient apiClient;
    protected Location lastLocation;


    /**
     * Instance form of localizeKeyWithContext that uses this activity as the context. The text
     * comes from ShopDatabase's translation table.
     */
    private String localizeKey(String key)
    {
        return ShopDatabase.getTranslation(MainActivity.this, key);
    }

    /**
     * Loads the configured header image into the view's header ImageView and makes a tap on it
     * open or close the drawer. Nothing happens when the stored URL is null or empty, or when the
     * view has no header image. The tap uses the static drawer fields, so onCreate must have run.
     */
    public static void setupHeaderImage(Activity activity, RelativeLayout view)
    {
        // global_alpha is a float dimension resource, so it is read through TypedValue with
        // references resolved and then getFloat, rather than through getDimension.
        TypedValue out = new TypedValue();
        activity.getResources().getValue(R.dimen.global_alpha, out, true);
        float globalOpacity = out.getFloat();

        String imageUrl = GlobalPreferences.getHeaderImage(activity);

        if (imageUrl != null && !imageUrl.isEmpty())
        {
            ImageView heading = (ImageView) view.findViewById(R.id.activity_main_header_image);

            if (heading != null)
            {
                AsyncImageLoader.loadImageInto(activity, heading, imageUrl);
                AppUtils.setViewAlpha(heading, globalOpacity);

                heading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleDrawer();
                    }
                });
            }
        }
    }

    /**
     * Paints a fragment's background image view with either an image URL or a hex colour. The
     * start section reads both from GlobalPreferences. Every other section reads a style array
     * from ShopDatabase, where index 0 is the image URL and index 1 the colour. An image URL wins
     * over the colour, and white "FFFFFF" is used when neither is set or the section has no style.
     * For example, a style of {"", "336699"} gives colour 336699, while a null style gives white.
     */
    public static void setupBackground(Activity activity, RelativeLayout view, Section section)
    {
        ImageView background = (ImageView) view.findViewById(R.id.fragment_background_image);
        if (background != null) {
            if (section == Section.Start) {
                String imageUrl = GlobalPreferences.getStartBackgroundImage(activity);

                if (imageUrl != null && !imageUrl.isEmpty())
                {
                    AsyncImageLoader.loadImageInto(activity, background, imageUrl);
                }
                else
                {
                    //default
                    String colorStr = GlobalPreferences.getStartBackgroundColor(activity);
                    if (colorStr == null || colorStr.isEmpty())
                    {
                        // Hex digits without a leading #, which is the form parseHexColor receives
                        // everywhere in this class.
                        colorStr = "FFFFFF";
                    }
                    background.setBackgroundColor(AppUtils.parseHexColor(colorStr));
                }
            }else
            {
                // The style array is read by position, so the cast at index 0 and index 1 both
                // depend on ShopDatabase keeping the URL first and the colour second.
                Object[] styleObj = ShopDatabase.getShowCategoryStyle(activity, section);
                if (styleObj != null)
                {
                    String imageUrl = (String)(styleObj[0]);
                    if (imageUrl != null && !imageUrl.isEmpty())
                    {
                        AsyncImageLoader.loadImageInto(activity, background, imageUrl);
                    }
                    else
                    {
                        //default
                        String colorStr = (String)(styleObj[1]);
                        if (colorStr.isEmpty()) colorStr = "FFFFFF";
                        background.setBackgroundColor(AppUtils.parseHexColor(colorStr));
                    }
                }else
                {
                    //default
                    background.setBackgroundColor(AppUtils.parseHexColor("FFFFFF"));
                }
            }
        }
    }


    /**
     * Tells the server that the user opened the app from a news push. The outcome only goes to the
     * debug log. Whether the request succeeds or fails, the listener clears the shared webService
     * field and shows the user nothing.
     */
    private static void sendOpenedPushConfirmation(final Context context)
    {
        webService = new WebServiceClient(context);
        webService.setListener(new WebServiceClient.WebServiceListener() {
            @Override
            public void onWebServiceError() {
                webService = null;

                WebServiceClient.logDebug("Webservice Error (SendOpenedPushMessageConfirmation)");
            }

            @Override
            public void onServerError(String action, String error) {
                webService = null;

                WebServiceClient.logDebug(error + "  (SendOpenedPushMessageConfirmation)");
            }

            @Override
            public void onResult(String action, JSONObject data) {
                webService = null;

                WebServiceClient.logDebug("(SendOpenedPushMessageConfirmation) -- Success!! " + data.toString());
            }
        });
        webService.reportPushOpened();
    }

    /**
     * Shows the full-screen loading mask and spins its image with the shared rotation. The image
     * is looked up only when the mask exists. The rotation is the one onCreate builds, so this
     * must run after onCreate.
     */
    public static void showLoading(Context context, FragmentActivity activity)
    {
        FrameLayout progress = (FrameLayout) activity.findViewById(R.id.activity_main_loading_mask);

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);

            ImageView loadingImg = (ImageView) activity.findViewById(R.id.activity_main_loading_image);

            if (loadingImg != null) {
                loadingImg.startAnimation(loadingAnimation);
            }
        }
    }

    /**
     * Switches the app to another language and reloads everything for it. The id is stored in
     * preferences, then handed to AppUtils.applyLanguage, then loadAppData starts the chained
     * fetch. The method returns before any data arrives, and the drawer and start screen change
     * only when the translations reply is handled.
     */
    public static void refreshWithSettings(Context context, FragmentActivity activity, int langId)
    {
        GlobalPreferences.setSelectedLanguageId(context, langId);

        AppUtils.applyLanguage(context, langId);

        loadAppData(context, activity, langId);
    }

    /**
     * Shows the footer banner and scrolls its text when banners are enabled and the chosen text is
     * not empty. lastActivity selects the source: 1 is the welcome banner preference, 2 is field 6
     * of the facility record with this id, 3 is field 6 of the activity record, 4 is the shop's
     * banner and 5 is the event banner. The id is only used for 2, 3 and 4. Any other value, or a
     * record that is not found, leaves the text empty. For example, lastActivity 4 with a shop
     * whose banner is "Open today" shows the footer and scrolls that text.
     */
    public static void showFooterBanner(Context context, RelativeLayout view, int lastActivity, int id)
    {
        if (GlobalPreferences.isBannersEnabled(context))
        {
            String value = "";
            if (lastActivity == 1)
            {
                value = GlobalPreferences.getWelcomeBanner(context);
            }else if (lastActivity == 2)
            {
                //facilities
                Object[] facilityObj = ShopDatabase.getFacility(context, id);
                if (facilityObj != null)
                    value = (String)facilityObj[6];
                else
                    value = "";
            }else if (lastActivity == 3)
            {
                //activity
                Object[] activityObj = ShopDatabase.getActivity(context, id);
                if (activityObj != null)
                    value = (String)activityObj[6];
                else
                    value = "";
            }else if (lastActivity == 4)
            {
                //shop
                Shop shop = ShopDatabase.getShop(context, id);
                if (shop != null)
                    value = shop.banner;
                else
                    value = "";
            }else if (lastActivity == 5)
            {
                value = ShopDatabase.getEventBanner(context);
            }else
            {
                value = "";
            }

            if (!value.isEmpty())
            {
                RelativeLayout footer = (RelativeLayout) view.findViewById(R.id.footer_layout);
                // The footer is only ever made visible here and never hidden, so a footer that
                // starts hidden in the layout stays hidden when there is no text.
                footer.setVisibility(View.VISIBLE);

                startBannerScroll(context, view, value);
            }
        }
    }



    /**
     * Moves the banner text across the screen from right to left, forever, at a constant speed.
     */
    private static void startBannerScroll(Context context, RelativeLayout view, String text)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        Paint paint = new Paint();
        // The text width is measured in pixels at 14 times the display density. It sets how far
        // the text must travel to leave the screen, so the travel is only right while the banner
        // TextView draws at that same size.
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        float textWidth = paint.measureText(text);

        TextView bannerText = (TextView) view.findViewById(R.id.activity_main_banner_text);
        bannerText.setText(text);

        // The text starts 100 px past the right edge and ends 100 px past the left edge beyond its
        // own width, so it enters and leaves fully off screen. On a 1080 px wide screen with text
        // 400 px wide it moves from x 1180 to x -500, which is 1680 px per pass.
        TranslateAnimation anim = new TranslateAnimation(metrics.widthPixels + 100, -textWidth - 100, 0, 0);

        // Speed setting 0 gives a slow 17.5 s pass and 2 a fast 5 s pass. Any other value, 1
        // included, gives the default 10 s. A longer duration over the same distance means slower
        // text.
        int bannerSpeed = GlobalPreferences.getBannerSpeed(context);
        int speed = 10000;
        switch (bannerSpeed)
        {
            case 0: speed = 17500; break;
            case 2: speed = 5000; break;
        }

        anim.setDuration(speed);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);

        bannerText.startAnimation(anim);
    }

    /**
     * Hands the content type and id to SlideshowActivity through its static fields rather than
     * intent extras. Both are set before startActivity is called.
     */
    public static void openSlideshow(Context context, SlideshowActivity.ContentType contentType, int id)
    {
        SlideshowActivity.contentType = contentType;
        SlideshowActivity.contentId = id;

        Intent intent = new Intent(context, SlideshowActivity.class);
        context.startActivity(intent);
    }

    /**
     * Rebinds the drawer list to a fresh adapter over the current drawerItems, then checks the row
     * whose title equals selection exactly. With duplicate titles the first one is checked. With
     * no match, this call checks no row.
     */
    public static void setDrawerSelection(Context context, String selection)
    {
         ArrayList<String> drawerItemsList = new ArrayList(Arrays.asList(drawerItems));
        drawerAdapter = new DrawerListAdapter(context, R.layout.drawer_list_item, drawerItemsList);
        drawerList.setAdapter(drawerAdapter);

        int index = drawerItemsList.indexOf(selection);
        if (index != -1)
        {
            drawerList.setItemChecked(index, true);
        }
    }

    /**
     * Hides the loading mask and detaches the animation from its image. Each step is done on its
     * own, so a layout missing one of the two views still has the other handled.
     */
    public static void hideLoading(Context context, FragmentActivity activity)
    {
        FrameLayout progress = (FrameLayout) activity.findViewById(R.id.activity_main_loading_mask);

        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        ImageView loadingImg = (ImageView) activity.findViewById(R.id.activity_main_loading_image);

        if (loadingImg != null) {
            loadingImg.setAnimation(null);
        }
    }

    /**
     * Fetches app contents for languageId and then translations, both through one client. An error
     * at either step shows an alert with the translated "global_error" title and clears the shared
     * field. An error on the first step imports nothing. An error on the second leaves the
     * contents imported, but the drawer and start screen are not rebuilt.
     */
    private static void loadAppData(final Context context, final FragmentActivity activity, int languageId)
    {
        final WebServiceClient client = webService = new WebServiceClient(context);
        webService.setListener(new WebServiceClient.WebServiceListener() {
            @Override
            public void onWebServiceError() {
                webService = null;

                ErrorAlert.show(context, localizeKeyWithContext(context, "global_error"), "Webservice error");
            }

            @Override
            public void onServerError(String action, String error) {
                webService = null;

                ErrorAlert.show(context, localizeKeyWithContext(context, "global_error"), error);
            }

            @Override
            public void onResult(String action, JSONObject data) {
                if (action.equalsIgnoreCase(WebServiceClient.getAppContentsAction)) {
                    GlobalSettings globalSettings = GlobalSettings.getInstance();
                    // optJSONObject yields null when the reply has no "settings" object, and that
                    // null is what GlobalSettings.load then receives.
                    globalSettings.load(context, data.optJSONObject("settings"));

                    GlobalPreferences.saveSettings(context, data);

                    // Contents are imported before translations are requested. By the time the
                    // translations reply rebuilds the drawer, ShopDatabase already holds the new
                    // category order and titles.
                    ShopDatabase.importAll(context, data);

                    // This request's own client, not the shared field, which a push confirmation
                    // may have replaced or cleared meanwhile: the same client and listener then
                    // receive the translations reply, which the getTranslationsAction branch
                    // handles. The language is read from preferences rather than from languageId,
                    // so refreshWithSettings stores it first.
                    client.requestTranslations(GlobalPreferences.getSelectedLanguageId(context));

                    Calendar cal = Calendar.getInstance();
                    // Records when the contents were last fetched. The translations reply may
                    // still be pending at this point.
                    GlobalPreferences.setLastUpdate(context, cal.getTime());

                    webService = null;
                } else
                if (action.equalsIgnoreCase(WebServiceClient.getTranslationsAction)) {
                    webService = null;

                    ShopDatabase.importTranslations(context, data);

                    // Rebuilding after importTranslations gives the drawer the new language's
                    // default titles as well as the imported category titles.
                    buildDrawerItems(context, activity);

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    Fragment currentFragment = fragmentManager.findFragmentByTag(startFragmentTag);

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
                    // Only when the start screen is the one showing is it replaced with a fresh
                    // StartFragment, so it redraws from the imported data and
                    // translations. Any other screen is left in place.
                    if (currentFragment != null) {
                        transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                    }
                }
            }
        });
        webService.requestAppContents(languageId);
    }

    /**
     * Passes the URL to ImageActivity through its static field, set before startActivity is
     * called.
     */
    public static void openImage(Context context, String url)
    {
        ImageActivity.imageUrl = url;

        Intent intent = new Intent(context, ImageActivity.class);
        context.startActivity(intent);
    }

    /**
     * Shows a social link in the web fragment, naming the start screen as its parent and passing
     * zero ids. navigateBack's web-fragment branch finds no matching parent for "StartFragment"
     * and so returns to a fresh StartFragment.
     */
    private void openWebFragment(String url)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, WebFragment.newInstance(url, startFragmentTag, 0, 0, 0), webFragmentTag);

        transaction.commit();
    }

    /**
     * Static counterpart of localizeKey for code that has no activity instance.
     */
    private static String localizeKeyWithContext(Context context, String key)
    {
        return ShopDatabase.getTranslation(context, key);
    }

    /**
     * Rebinds the drawer list to the current titles and relabels the drawer's back button with the
     * translated "global_button_back" text. It checks no row itself.
     */
    private static void setupDrawerBackButton(Context context, FragmentActivity activity)
    {
        ArrayList<String> drawerItemsList = new ArrayList(Arrays.asList(drawerItems));

        drawerAdapter = new DrawerListAdapter(context, R.layout.drawer_list_item, drawerItemsList);
        drawerList.setAdapter(drawerAdapter);

        Button backButton = (Button) activity.findViewById(R.id.drawer_panel_back_button);
        if (backButton != null)
            backButton.setText(localizeKeyWithContext(context, "global_button_back"));
    }

    /**
     * Recomputes the drawer titles from ShopDatabase after new data arrives, using the same rules
     * as onCreate. The start title comes first. For each category code it uses the stored title,
     * else the section's default translation, else the welcome translation. The result replaces
     * the static drawerItems before the list is rebound. The drawer click handler relies on these
     * titles matching what ShopDatabase and the translations return.
     */
    private static void buildDrawerItems(Context context, FragmentActivity activity)
    {
        List<String> drawerItems = new ArrayList<>();

        int[] showCategoryOrder = ShopDatabase.getShowCategoryOrder(context);

        context.getResources();

        String startTitle = localizeKeyWithContext(context, "category_start");
        drawerItems.add(startTitle);

        // Example: if the stored order lists Facilities and then Events, and only Events has a
        // stored title such as "Agenda", the list becomes the start title, the translated
        // category_facilities, then "Agenda".
        for (int code : showCategoryOrder)
        {
            Section sectionCode = Section.fromCode(code);

            String title = ShopDatabase.getShowCategoryTitle(context, sectionCode);
            if (title == null || title.isEmpty())
            {
                // Sections not named in this switch, Start among them, keep their null or empty
                // title and drop to the fallback below.
                switch (sectionCode)
                {
                    case Destinations:
                        title = localizeKeyWithContext(context, "category_destinations");
                        break;
                    case Facilities:
                        title = localizeKeyWithContext(context, "category_facilities");
                        break;
                    case Activities:
                        title = localizeKeyWithContext(context, "category_activities");
                        break;
                    case VideoImpression:
                        title = localizeKeyWithContext(context, "category_videos");
                        break;
                    case MessageBoard:
                        title = localizeKeyWithContext(context, "category_chat");
                        break;
                    case Ordering:
                        title = localizeKeyWithContext(context, "category_ordering");
                        break;
                    case Welcome:
                        title = localizeKeyWithContext(context, "category_welcome");
                        break;
                    case Plans:
                        title = localizeKeyWithContext(context, "category_plans");
                        break;
                    case Events:
                        title = localizeKeyWithContext(context, "category_events");
                        break;
                    case Complaints:
                        title = localizeKeyWithContext(context, "category_complaints");
                        break;
                    case BulletinBoard:
                        title = localizeKeyWithContext(context, "category_bulletinboard");
                        break;
                    case Camera:
                        title = localizeKeyWithContext(context, "category_camera");
                        break;
                }
            }

            if (title == null|| title.isEmpty()) title = localizeKeyWithContext(context, "category_welcome"); //last resort!
            drawerItems.add(title);
        }

        // Written to the static field only after the whole list is built, so the drawer never sees
        // a partial list.
        MainActivity.drawerItems = drawerItems.toArray(new String[drawerItems.size()]);

        setupDrawerBackButton(context, activity);
    }

    /**
     * Goes one step up from the screen now in the content frame. It looks up each known tag in a
     * fixed order and replaces every fragment it finds with that fragment's parent screen, reading
     * ids from the fragment's arguments where the parent needs them. On the start screen it
     * finishes the activity instead. Any exception, for example from a fragment with no arguments
     * bundle, is caught and printed, and the remaining lookups are skipped.
     */
    private void navigateBack()
    {
        if (!navigating) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

            try {
                Fragment currentFragment = fragmentManager.findFragmentByTag(startFragmentTag);

                if (currentFragment != null) {
                    // Back on the start screen closes this activity with a fade. The method does
                    // not return here, so the lookups below still run.
                    finish();
                    overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
                }

                currentFragment = fragmentManager.findFragmentByTag(destinationsFragmentTag);

                if (currentFragment != null) {
                    // Destinations, facilities, activities, videos and the chat overview are
                    // top-level screens reached from the drawer, so back takes each of them to a
                    // fresh start screen.
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(facilitiesFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
        }

                currentFragment = fragmentManager.findFragmentByTag(activitiesFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(subActivitiesFragmentTag);

                if (currentFragment != null) {
                    // A sub-activity list returns to the main activities list, not to the start
                    // screen.
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, ActivitiesFragment.newInstance(), activitiesFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(videosFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(chatFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(chatMessageFragmentTag);

                if (currentFragment != null) {
                    // Both chat sub-screens, a message and a new subject, return to the chat
                    // overview.
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, new ChatFragment(), MainActivity.chatFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(chatNewSubjectFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, new ChatFragment(), MainActivity.chatFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(destinationFragmentTag);

                if (currentFragment != null) {
                    Bundle bundle = currentFragment.getArguments();
                    // The destination's selected_nops argument is handed to
                    // DestinationsFragment.newInstance. A missing key reads as 0, the same value
                    // showDestinationsFragment passes.
                    int nopId = bundle.getInt("selected_nops");

                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, DestinationsFragment.newInstance(nopId), destinationsFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(subFacilitiesFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, FacilitiesFragment.newInstance(), facilitiesFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(facilityFragmentTag);
                if (currentFragment != null) {
                    // A facility detail returns to the facilities list.
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, FacilitiesFragment.newInstance(), facilitiesFragmentTag).commit();
                }


                currentFragment = fragmentManager.findFragmentByTag(subFacilityFragmentTag);
                if (currentFragment != null) {
                    Bundle bundle = currentFragment.getArguments();
                    // A sub-facility returns to the sub-facilities list of its parent, whose id
                    // comes from the parentfacilityid argument.
                    int parentFacilityId = bundle.getInt("parentfacilityid");

                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, SubfacilitiesFragment.newInstance(parentFacilityId), subFacilitiesFragmentTag).commit();
                }


                currentFragment = fragmentManager.findFragmentByTag(activityFragmentTag);
                if (currentFragment != null) {
                    Bundle bundle = currentFragment.getArguments();
                    int parentActivityId = bundle.getInt("parentactivityid");

                    // A parentactivityid above 0 means the activity was opened from a category, so
                    // back goes to that category's sub-activities. A value of 0, or a missing key,
                    // which reads as 0, goes to the main list. For example, parentactivityid 12
                    // reopens SubActivitiesFragment for 12.
                    if (parentActivityId > 0) {
                        //categorie
                        transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, SubActivitiesFragment.newInstance(parentActivityId), subActivitiesFragmentTag).commit();
                    } else {
                        //main activity
                        transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, ActivitiesFragment.newInstance(), activitiesFragmentTag).commit();
                    }
                }


                currentFragment = fragmentManager.findFragmentByTag(videoFragmentTag);
                if (currentFragment != null) {
                    // A single video returns to the videos list.
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, VideosFragment.newInstance(), videosFragmentTag).commit();
                }


                // the web fragment returns to the fragment named in its "parent" argument
                currentFragment = fragmentManager.findFragmentByTag(webFragmentTag);

                if (currentFragment != null) {
                    Bundle bundle = currentFragment.getArguments();
                    String parent = bundle.getString("parent");
                    // parentid is the id handed to the parent screen's factory. The destination
                    // branch also reads selected_nops and the activity branch reads actid. A
                    // "parent" matching no branch, such as the StartFragment parent that
                    // openWebFragment sets, goes to the start screen.
                    int parentId = bundle.getInt("parentid");

                    if (parent.equalsIgnoreCase(destinationFragmentTag)) {
                        int nopId = bundle.getInt("selected_nops");
                        transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, DestinationFragment.newInstance(parentId, nopId), destinationFragmentTag).commit();
                    } else if (parent.equalsIgnoreCase(facilityFragmentTag)) {
                        // The facility is rebuilt with 0 as its first argument and parentId as its
                        // second.
                        transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, FacilityFragment.newInstance(0, parentId), facilityFragmentTag).commit();
                    } else if (parent.equalsIgnoreCase(activityFragmentTag)) {
                        int doelgroepId = bundle.getInt("actid");
                        transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, ActivityFragment.newInstance(doelgroepId, parentId), activityFragmentTag).commit();
                    } else if (parent.equalsIgnoreCase(eventsListFragmentTag)) {
                        transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, EventsListFragment.newInstance(), eventsListFragmentTag).commit();
                    } else {
                        transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                    }
                }


                // Ordering steps back one stage at a time: shop choice to start, order start to
                // shop choice, categories to order start, articles and summary both to categories,
                // details to summary, and confirm to details.
                currentFragment = fragmentManager.findFragmentByTag(orderSelectShopFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }


                currentFragment = fragmentManager.findFragmentByTag(orderStartFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, SelectShopFragment.newInstance(), orderSelectShopFragmentTag).commit();
                }


                currentFragment = fragmentManager.findFragmentByTag(orderCategoriesFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, OrderStartFragment.newInstance(), orderStartFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(orderArticlesFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, OrderCategoriesFragment.newInstance(), orderCategoriesFragmentTag).commit();
                }


                currentFragment = fragmentManager.findFragmentByTag(orderSummaryFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, OrderCategoriesFragment.newInstance(), orderCategoriesFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(orderDetailsFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, OrderSummaryFragment.newInstance(), orderSummaryFragmentTag).commit();
                }


                currentFragment = fragmentManager.findFragmentByTag(orderConfirmFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, OrderDetailsFragment.newInstance(), orderDetailsFragmentTag).commit();
                }

                // Welcome, plans, the events list, complaints, the bulletin board and the camera
                // are top-level drawer sections, so back takes each of them to the start screen.
                currentFragment = fragmentManager.findFragmentByTag(welcomeFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(plansFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(eventsListFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(eventsFragmentTag);

                if (currentFragment != null) {
                    // A single event returns to the events list.
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, EventsListFragment.newInstance(), eventsListFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(complaintsFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(bulletinBoardFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }

                currentFragment = fragmentManager.findFragmentByTag(cameraFragmentTag);

                if (currentFragment != null) {
                    transaction.remove(currentFragment).replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts a fresh StartFragment in the content frame only when none is registered under
     * startFragmentTag, so choosing start again while it is showing does not reload it.
     */
    private void showStartFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment currentFragment = fragmentManager.findFragmentByTag(startFragmentTag);

        if (currentFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

            transaction.replace(R.id.activity_main_content_frame, StartFragment.newInstance(), startFragmentTag).commit();
        }
    }

    /**
     * Each show method below replaces whatever is in the content frame with a new instance under
     * its section's tag, with a fade and no back-stack entry. The back key works only through
     * navigateBack's tag lookups. Here the list starts with 0, the value navigateBack otherwise
     * fills from selected_nops.
     */
    public void showDestinationsFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, DestinationsFragment.newInstance(0), destinationsFragmentTag).commit();
    }

    public void showFacilitiesFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, FacilitiesFragment.newInstance(), facilitiesFragmentTag).commit();
    }

    public void showActivitiesFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, ActivitiesFragment.newInstance(), activitiesFragmentTag).commit();
    }

    public void showVideosFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, VideosFragment.newInstance(), videosFragmentTag).commit();
    }

    /**
     * ChatFragment is created with its constructor rather than a newInstance factory, as in
     * navigateBack's chat branches.
     */
    public void showChatFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, new ChatFragment(), chatFragmentTag).commit();
    }

    /**
     * The ordering flow always begins at shop selection, the first stage of navigateBack's
     * ordering chain.
     */
    public void showOrderingFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, SelectShopFragment.newInstance(), orderSelectShopFragmentTag).commit();
    }

    public void showWelcomeFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, WelcomeFragment.newInstance(), welcomeFragmentTag).commit();
    }

    public void showPlansFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, PlansFragment.newInstance(), plansFragmentTag).commit();
    }

    /**
     * The Events drawer entry opens the list of events, not a single event.
     */
    public void showEventsListFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, EventsListFragment.newInstance(), eventsListFragmentTag).commit();
    }

    public void showComplaintsFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, ComplaintsFragment.newInstance(), complaintsFragmentTag).commit();
    }

    /**
     * Also opened by onCreate when the launch intent carries the OPEN_NEWS action.
     */
    public void showBulletinBoardFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, BulletinBoardFragment.newInstance(), bulletinBoardFragmentTag).commit();
    }

    /**
     * The drawer lists this entry whenever the category order includes Camera. onCreate asks for
     * camera and storage permission on that same condition.
     */
    public void showCameraFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);

        transaction.replace(R.id.activity_main_content_frame, CameraFragment.newInstance(), cameraFragmentTag).commit();
    }


    /**
     * Opens the drawer panel if it is closed and closes it if it is open. It is called by the
     * header tap, the close image and the menu key, and it needs the drawer fields that onCreate
     * sets.
     */
    private static void toggleDrawer()
    {
        if (drawerLayout.isDrawerOpen(drawerWrapper))
            drawerLayout.closeDrawer(drawerWrapper);
        else
            drawerLayout.openDrawer(drawerWrapper);
    }


    /**
     * Runs once the Play services client connects. When there is a last known fix, it is copied
     * into WebServiceClient's static coordinates before GCM registration starts, so registration
     * only begins after a location is known. With no fix, it only logs. Without location
     * permission the call throws SecurityException, which is logged and swallowed.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try
        {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

            if (lastLocation != null) {
                WebServiceClient.logDebug("Got LocServ.: LO: " + String.valueOf(lastLocation.getLongitude()) + " LA: " + String.valueOf(lastLocation.getLatitude()));
                WebServiceClient.latitude = lastLocation.getLatitude();
                WebServiceClient.longitude = lastLocation.getLongitude();

                GcmRegistrar.register(getApplicationContext());
            } else {
                WebServiceClient.logDebug("Failed to get LocServ");
            }
        }catch(SecurityException sex)
        {
            //handle security exceptions
            WebServiceClient.logDebug("User denied location access");
        }
    }

    /**
     * Only logs the error code. No resolution is attempted, so the location stays unknown until
     * the next start.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        WebServiceClient.logDebug("Connection to LocServ. failed: " + connectionResult.getErrorCode());
    }

    /**
     * Below API 23, or with a null array, this always returns true.
     */
    protected boolean hasPermissions(String... permissions) {
        // checkSelfPermission exists from API 23 on, hence the version check. A single permission
        // that is not granted is enough to return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Logs the cause code only and leaves the client as it is.
     */
    @Override
    public void onConnectionSuspended(int i) {
        WebServiceClient.logDebug("Connection to LocServ. suspended: " + String.valueOf(i));
    }

    /**
     * A new client is built on every onStart, replacing the previous one. This activity receives
     * both connection callbacks, and only the location API is added.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * Results are also passed to the Facebook SDK's active session, so that a Facebook login
     * started from this activity can complete.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Builds the screen in a fixed order. The window feature is requested before setContentView,
     * as Android requires. Then come the views and drawer, then the start fragment and drawer
     * selection, then the push intent, and finally the permission requests.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        // Rotates from 0 to 350 degrees around the view's centre once per second, forever, at
        // constant speed.
        loadingAnimation = new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setDuration(1000);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerWrapper = (RelativeLayout) findViewById(R.id.drawer_wrapper);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        // The shadow is drawn along the start edge, where the drawer panel opens.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Uses the same title rules as buildDrawerItems, with this activity for the lookups. The
        // category order read here is reused for the permission checks at the end.
        List<String> drawerItems = new ArrayList<>();

        int[] showCategoryOrder = ShopDatabase.getShowCategoryOrder(this);

        getResources();

        String startTitle = localizeKey("category_start");
        drawerItems.add(startTitle);

        for (int code : showCategoryOrder)
        {
            Section sectionCode = Section.fromCode(code);

            String title = ShopDatabase.getShowCategoryTitle(this, sectionCode);
            if (title == null || title.isEmpty())
            {
                switch (sectionCode)
                {
                    case Destinations:
                        title = localizeKey("category_destinations");
                        break;
                    case Facilities:
                        title = localizeKey("category_facilities");
                        break;
                    case Activities:
                        title = localizeKey("category_activities");
                        break;
                    case VideoImpression:
                        title = localizeKey("category_videos");
                        break;
                    case MessageBoard:
                        title = localizeKey("category_chat");
                        break;
                    case Ordering:
                        title = localizeKey("category_ordering");
                        break;
                    case Welcome:
                        title = localizeKey("category_welcome");
                        break;
                    case Plans:
                        title = localizeKey("category_plans");
                        break;
                    case Events:
                        title = localizeKey("category_events");
                        break;
                    case Complaints:
                        title = localizeKey("category_complaints");
                        break;
                    case BulletinBoard:
                        title = localizeKey("category_bulletinboard");
                        break;
                    case Camera:
                        title = localizeKey("category_camera");
                        break;
                }
            }

            if (title == null|| title.isEmpty()) title = localizeKey("category_welcome"); //last resort!
            drawerItems.add(title);
        }

        MainActivity.drawerItems = drawerItems.toArray(new String[drawerItems.size()]);

        // Maps a tapped row back to its section through its displayed text, since drawerItems
        // holds only titles.
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                TextView itemText = (TextView) view.findViewById(R.id.drawer_list_item_text);
                getResources();
                String item = itemText.getText().toString();

                // The start title is checked first because it is not one of ShopDatabase's
                // category titles.
                if (item.equals(localizeKey("category_start")))
                {
                    showStartFragment();
                }
                else
                {
                    // find the Selection by it's displayed title
                    Section selection = ShopDatabase.getShowCategoryByTitle(view.getContext(), item);

                    // no section matched the title: compare it with the default category titles
                    if( selection == Section.Start )
                    {
                        // Each test runs regardless of earlier matches, so if two default keys
                        // translate to the same text, the later one wins. A title that matches
                        // none of them keeps Section.Start.
                        if (item.equals(localizeKey("category_destinations"))) {
                            selection = Section.Destinations;
                        }
                        if (item.equals(localizeKey("category_facilities"))) {
                            selection = Section.Facilities;
                        }
                        if (item.equals(localizeKey("category_activities"))) {
                            selection = Section.Activities;
                        }
                        if (item.equals(localizeKey("category_videos"))) {
                            selection = Section.VideoImpression;
                        }
                        if (item.equals(localizeKey("category_chat"))) {
                            selection = Section.MessageBoard;
                        }
                        if (item.equals(localizeKey("category_ordering"))) {
                            selection = Section.Ordering;
                        }
                        if (item.equals(localizeKey("category_welcome"))) {
                            selection = Section.Welcome;
                        }
                        if (item.equals(localizeKey("category_plans"))) {
                            selection = Section.Plans;
                        }
                        if (item.equals(localizeKey("category_events"))) {
                            selection = Section.Events;
                        }
                        if (item.equals(localizeKey("category_complaints"))) {
                            selection = Section.Complaints;
                        }
                        if (item.equals(localizeKey("category_bulletinboard"))) {
                            selection = Section.BulletinBoard;
                        }
                        if (item.equals(localizeKey("category_camera"))) {
                            selection = Section.Camera;
                        }
                    }

                    // Section.Start, or any section without a case, opens nothing, yet the row is
                    // still checked and the drawer still closed below.
                    switch (selection)
                    {
                        case Destinations:
                            showDestinationsFragment();
                            break;

                        case Facilities:
                            showFacilitiesFragment();
                            break;

                        case Activities:
                            showActivitiesFragment();
                            break;

                        case VideoImpression:
                            showVideosFragment();
                            break;

                        case MessageBoard:
                            showChatFragment();
                            break;

                        case Ordering:
                            showOrderingFragment();
                            break;

                        case Welcome:
                            showWelcomeFragment();
                            break;
                        case Plans:
                            showPlansFragment();
                            break;
                        case Events:
                            showEventsListFragment();
                            break;
                        case Complaints:
                            showComplaintsFragment();
                            break;
                        case BulletinBoard:
                            showBulletinBoardFragment();
                            break;
                        case Camera:
                            showCameraFragment();
                            break;
                    }
                }

                // Checked by position, so the highlight follows the tapped row even when no screen
                // changed.
                drawerList.setItemChecked(position, true);
                drawerLayout.closeDrawer(drawerWrapper);
            }
        });

        // The preference colours are applied only to the back button below.
        int buttonBackgroundColor = GlobalPreferences.getButtonBackgroundColor(this);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(this);

        RelativeLayout drawerSocial = (RelativeLayout) findViewById(R.id.drawer_social);

        if (drawerSocial != null) {
            ImageButton fbBtn = (ImageButton) findViewById(R.id.drawer_social_fbbtn);
            ImageButton twitterBtn = (ImageButton) findViewById(R.id.drawer_social_twbtn);
            ImageButton instagramBtn = (ImageButton) findViewById(R.id.drawer_social_igbtn);

            // Social URLs come from WebServiceClient's static fields. Each one is captured by its
            // button's click listener.
            String fb = WebServiceClient.socialFacebookUrl;
            String twitter = WebServiceClient.socialTwitterUrl;
            String insta = WebServiceClient.socialInstagramUrl;

            // With all three empty, the whole social row is removed from the layout. Otherwise the
            // button for an empty link is made INVISIBLE, which keeps its space so the other
            // buttons stay in place.
            if (fb.isEmpty() && twitter.isEmpty() && insta.isEmpty()) {
                drawerSocial.setVisibility(View.GONE);
            } else {
                if (fb.isEmpty()) {
                    fbBtn.setVisibility(View.INVISIBLE);
                } else {
                    fbBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link opens inside the app in the web fragment, and back from
                            // there returns to the start screen.
                            openWebFragment(fb);
                        }
                    });
                }

                if (twitter.isEmpty()) {
                    twitterBtn.setVisibility(View.INVISIBLE);
                } else {
                    twitterBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openWebFragment(twitter);
                        }
                    });
                }

                if (insta.isEmpty()) {
                    instagramBtn.setVisibility(View.INVISIBLE);
                } else {
                    instagramBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openWebFragment(insta);
                        }
                    });
                }
            }
        }

        Button backButton = (Button) findViewById(R.id.drawer_panel_back_button);
        if (backButton != null) {
            // Styled with the preference colours at full opacity.
            ViewStyler.styleButton(backButton, buttonBackgroundColor, buttonTextColor, 1.0f);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation happens first, then the drawer closes over the new screen.
                    navigateBack();
                    drawerLayout.closeDrawer(drawerWrapper);
                }
            });
        }


        // The close image toggles rather than only closing, so it behaves the same as the header
        // tap and the menu key.
        ImageView drawerClose = (ImageView) findViewById(R.id.drawer_close);
        drawerClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });

        // The start screen is committed before the intent is handled, so a news push below
        // replaces it with the bulletin board.
        showStartFragment();

        // Checks the start row, index 0, as the adapter is first bound from drawerItems.
        setDrawerSelection(this, localizeKey("category_start"));

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            String action = receivedIntent.getAction();
            WebServiceClient.logDebug("Action: " + action);

            // OPEN_NEWS marks a launch from a news push: the open is reported to the server and
            // the bulletin board is shown.
            if (action != null && action.equals("OPEN_NEWS")) {
                //bulletinboard
                sendOpenedPushConfirmation(this);
                showBulletinBoardFragment();
            }
        } else {
            WebServiceClient.logDebug("Intent is null");
        }


        // Runtime permissions exist from Android M on. Earlier versions grant them at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check for necessary permissions
            for (int code : showCategoryOrder)
            {
                Section sectionCode = Section.fromCode(code);

                // Only a Camera entry triggers this request, once per Camera code in the order. It
                // uses request code 123, which onRequestPermissionsResult handles.
                switch (sectionCode) {
                    case Camera: //album + writing
                        String perm1 = "android.permission.READ_EXTERNAL_STORAGE";
                        String perm2 = "android.permission.WRITE_EXTERNAL_STORAGE";
                        String perm3 = "android.permission.CAMERA";

                        if (!hasPermissions(perm1, perm2, perm3)) {
                            requestPermissions(new String[]{perm1, perm2, perm3},123);
                        }
                        break;
                }
            }

            // Coarse location is asked for on every launch where it is missing, with request code
            // 321. While it is missing, onConnected logs a SecurityException instead of reading a
            // location.
            String loc1 = "android.permission.ACCESS_COARSE_LOCATION";

            if (!hasPermissions(loc1)) {
                requestPermissions(new String[]{loc1}, 321);
            }
        }

    }

    /**
     * Back and menu are handled here and consumed by returning true. Every other key goes to the
     * default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //user hit the phone's back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) { //user hit the phone's menu button
            toggleDrawer();
        }
        else
            return super.onKeyDown(keyCode, event);

        return true;
    }

    // Android M
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // In the camera branch, location is asked for again when it is still missing. Only the
        // first result, for READ_EXTERNAL_STORAGE, decides whether the warning appears. An empty
        // result array, as when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 123: { //camera
                String loc1 = "android.permission.ACCESS_COARSE_LOCATION";

                if (!hasPermissions(loc1)) {
                    requestPermissions(new String[]{loc1}, 321);
                }

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, nothing to do
                } else {
                    // Permission denied
                    int[] showCategoryOrder = ShopDatabase.getShowCategoryOrder(this);

                    for (int code : showCategoryOrder)
                    {
                        Section sectionCode = Section.fromCode(code);

                        // The fixed warning text is shown once for each Camera entry in the
                        // category order.
                        switch (sectionCode) {
                            case Camera: //album + writing
                                ErrorAlert.show(this, "Waarschuwing", "De foto-optie in deze app werkt niet of beperkt, omdat er geen toestemming is verleend voor het gebruik van de Camera en/of de Opslag. U kunt dit aanpassen in de Instellingen-app van uw apparaat.");
                                break;
                        }
                    }
                }
                break;
            }

            // The location result needs no handling here. The location is read again the next time
            // onStart connects the client.
            case 321: {
                break;
            }
        }
    }

    /**
     * Each start builds a new client and begins connecting. onConnected runs if the connection
     * succeeds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        buildApiClient();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a connected client is disconnected. A client that is still connecting is left as it
        // is.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }
}
