/*
 * Shows the ordering start screen for the shop saved in GlobalPreferences: a styled title, an
 * optional start image, the shop's HTML start text and a next button. Next clears the cart and
 * settles pickup or delivery, asking for a postcode when the shop limits delivery. It saves that
 * choice in OrderDetailStore and calls fetchOrder. fetchOrder downloads the shop contents, and
 * LoadOrderTask imports them in the background. The fragment then replaces itself with the article
 * or category screen, or returns home when the shop's POS sync is offline. The cached activity,
 * shopId and webService fields link the click handlers, the web service listener and the task.
 */
package com.ixtadex.aicn.ordering;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.ErrorAlert;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.fragments.StartFragment;
import com.ixtadex.aicn.fragments.WebFragment;
import com.ixtadex.aicn.settings.Section;
import com.ixtadex.aicn.network.WebServiceClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONObject;

/**
 * The activity and shopId fields are filled in onCreateView, and every listener and the background
 * task below reads them, so none of them can run before the view is created.
 */
public class OrderStartFragment extends AnimatedFragment {

    /**
     * The inflated fragment_order_start layout, which onCreateView returns on every path.
     */
    private RelativeLayout rootLayout;
    /**
     * Cached host activity, set at the start of onCreateView and used as the Context for dialogs,
     * preferences, database calls and the loading overlay.
     */
    private FragmentActivity activity;
    /**
     * Client for the current shop-contents request; it is set to null on an error or on the
     * shop-contents result, and results for any other action leave it set.
     */
    private WebServiceClient webService;
    /**
     * Shop id read from GlobalPreferences when the view is created; it is fetched by the next
     * button and copied into the cart in openNext.
     */
    private int shopId;

    /**
     * Returns to the start screen: this fragment is removed and a new StartFragment is put in the
     * main content frame with the fade animations, under the start fragment tag.
     */
    private void showHome() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        transaction.remove(this);

        StartFragment fragment = StartFragment.newInstance();
        transaction.replace(R.id.activity_main_content_frame, fragment, MainActivity.startFragmentTag).commit();
    }

    public static final OrderStartFragment newInstance() {
        return new OrderStartFragment();
    }

    /**
     * Translated label for a key, looked up through ShopDatabase with the fragment's host activity
     * at the moment of the call rather than the cached field.
     */
    private String getLabel(String key) {
        return ShopDatabase.getTranslation(this.getActivity(), key);
    }

    /**
     * Opens a link from the start text inside the app by swapping this fragment for a WebFragment,
     * passing this fragment's tag and three zero values to WebFragment.newInstance.
     */
    private void openLink(String link) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        transaction.remove(this);

        WebFragment fragment = WebFragment.newInstance(link, MainActivity.orderStartFragmentTag, 0, 0, 0);
        transaction.replace(R.id.activity_main_content_frame, fragment, MainActivity.webFragmentTag);
        transaction.commit();
    }

    /**
     * Static form of getLabel that takes the context explicitly; LoadOrderTask uses it with the
     * cached activity.
     */
    private static String lookupString(Context activity, String key) {
        return ShopDatabase.getTranslation(activity, key);
    }

    /**
     * Shows the loading overlay, then sends one shop-contents request. On failure the overlay is
     * hidden here and an alert is shown. On success it stays up until LoadOrderTask has imported
     * the data and openNext hides it.
     */
    private void fetchOrder(final int orderShopId) {
        // Fetch shop contents from webserver

        MainActivity.showLoading(activity, activity);
        webService = new WebServiceClient(activity);
        webService.setListener(new WebServiceClient.WebServiceListener() {

            // A transport-level failure: the client is dropped, the overlay is hidden and a
            // generic webservice error is shown.
            @Override
            public void onWebServiceError() {
                webService = null;
                MainActivity.hideLoading(activity, activity);
                ErrorAlert.show(activity, getLabel("global_error"), "Webservice error");
            }

            // The server answered with an error; its own errorText is shown under the translated
            // global error title, and errorCode is not used.
            @Override
            public void onServerError(String errorCode, String errorText) {
                webService = null;
                MainActivity.hideLoading(activity, activity);
                ErrorAlert.show(activity, getLabel("global_error"), errorText);
            }

            @Override
            public void onResult(String action, final JSONObject results) {
                // Only the shop-contents action starts the import; a result for any other action
                // is ignored and the loading overlay stays visible.
                if (action.equalsIgnoreCase(WebServiceClient.getShopContentsAction)) {
                    webService = null;
                    // The JSON is handed to the task as its single varargs element, so saveOrder
                    // reads it as results[0].
                    new LoadOrderTask().execute(results);
                }
            }
        });
        Boolean hasNetwork = AppUtils.isNetworkAvailable(activity);
        // The selected language id is sent with the request so the downloaded shop contents match
        // the app language.
        int languageId = GlobalPreferences.getSelectedLanguageId(activity);
        // The request is sent only when a network is available; otherwise the loading overlay is
        // hidden again and the error alert is shown.
        if (!hasNetwork) {
            MainActivity.hideLoading(activity, activity);
            ErrorAlert.show(activity, getLabel("global_error"), "No network");
        } else {
            webService.requestShopContents(orderShopId, languageId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cached first, because every setup call below and all later callbacks use this field.
        this.activity = this.getActivity();

        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_order_start, container, false);

        // The current shop id is used for the footer banner, the shop lookup and every fetch.
        shopId = GlobalPreferences.getCurrentShop(activity);
        MainActivity.setupHeaderImage(activity, rootLayout);
        MainActivity.setupBackground(activity, rootLayout, Section.Ordering);
        MainActivity.setDrawerSelection(activity, getLabel("category_ordering"));
        MainActivity.showFooterBanner(activity, rootLayout, 4, shopId);

        // The rounded corner radius is stored in dp as an integer resource and converted to pixels
        // here; the title, button and styles share it.
        int radius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
        TypedValue outValue = new TypedValue();
        // With resolveRefs true, a referenced value is followed to its final value; global_alpha
        // is read as a float and used as the translucency of the title, content panel and button.
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        final float alpha = outValue.getFloat();
        int bgColor = GlobalPreferences.getBackgroundColor(activity);
        int txtColor = GlobalPreferences.getTextColor(activity);
        int buttonBGColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonFGColor = GlobalPreferences.getButtonTextColor(activity);

        // ----------------------------------------------
        // Set up section title
        TextView titleText = (TextView) rootLayout.findViewById(R.id.fragment_order_start_header_title);
        // The stored category title replaces the layout's text only when it is non-empty;
        // otherwise the layout's own text stays, but the styling is still applied.
        if (titleText != null) {
            String title = ShopDatabase.getShowCategoryTitle(activity, Section.Ordering);
            if (title != null && !title.isEmpty()) {
                titleText.setText(title);
            }
            ViewStyler.applyTopCornerBackground(titleText, bgColor, txtColor, radius, alpha);
        }

        RelativeLayout contentLayout = (RelativeLayout) rootLayout.findViewById(R.id.fragment_order_start_layout);
        // Without the content panel the screen stops here, with no next button, image or text set
        // up.
        if (contentLayout == null) {
            return rootLayout;
        }
        contentLayout.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));

        // ----------------------------------------------
        // Load content for this shop
        final Shop shop = ShopDatabase.getShop(activity, shopId);
        // If the shop is not in the local database, only the header and title are shown and the
        // next button gets no handler.
        if (shop == null) {
            return rootLayout;
        }

        final Button nextButton = (Button) rootLayout.findViewById(R.id.fragment_order_start_next);
        if (nextButton != null) {
            ViewStyler.styleButtonStates(nextButton, buttonBGColor, buttonFGColor, radius, alpha, false, false, true, true);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset cart
                    OrderCart cart = OrderCart.getInstance();
                    // The shared cart is cleared before any choice is made, so items from an
                    // earlier order do not carry over into this one.
                    cart.reset();

                    // A shop that cannot deliver goes straight to pickup, with no questions asked.
                    if (shop.canDeliver == false) { // Only pick-up
                        OrderDetailStore.setDeliveryChosen(activity, false);
                        fetchOrder(shopId);

                    } else {
                        // Delivery is limited to some postcodes, so the user is asked first: yes
                        // leads to postcode entry, no to pickup.
                        if (shop.allPostcodes == false && shop.postcodeCheck == true) { // Only some postcodes (ask zipcode)
                            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.setMessage(getLabel("ordering_alert_body_postcodecheck_start"));
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getLabel("global_yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    final AlertDialog dialog2 = new AlertDialog.Builder(activity).create();
                                    dialog2.setMessage(getLabel("ordering_alert_body_postcodecheck_enterpc"));
                                    final EditText postCode = new EditText(activity);
                                    // At most 7 characters, forced to upper case, so a postcode
                                    // such as "1234 AB" fits.
                                    postCode.setFilters(new InputFilter[]{
                                            new InputFilter.LengthFilter(7),
                                            new InputFilter.AllCaps()
                                    });
                                    dialog2.setView(postCode);
                                    final DialogInterface.OnClickListener next = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // An empty entry clears the field and shows a toast;
                                            // the dialog stays open for another try.
                                            String postCodeStr = postCode.getText().toString();
                                            if (postCodeStr.isEmpty()) {
                                                postCode.setText("");
                                                Toast.makeText(activity, getLabel("ordering_alert_body_postcodecheck_invalidpc"), Toast.LENGTH_SHORT).show();
                                            } else {
                                                // Only the first four characters are checked as a
                                                // number. For example, "1234 AB" gives "1234" and
                                                // then 1234. "12AB" fails to parse and stays 0.
                                                // "123" is too short and stays 0.
                                                String minPostCode = postCodeStr.substring(0, Math.min(4, postCodeStr.length()));
                                                WebServiceClient.logDebug("Postcode entered: " + postCodeStr + ", postcode extracted: " + minPostCode);
                                                int minPostCodeInt = 0;
                                                if (minPostCode.length() == 4) {
                                                    try {
                                                        minPostCodeInt = Integer.parseInt(minPostCode);
                                                    } catch (NumberFormatException ex) {
                                                        // Non-numeric postcode is treated as invalid below
                                                    }
                                                }
                                                // Zero means the prefix was short, not numeric or
                                                // "0000"; those cases clear the field and show the
                                                // invalid toast below.
                                                if (minPostCodeInt > 0) {
                                                    // The shop decides whether the numeric prefix falls
                                                    // in its delivery range.
                                                    boolean inRange = shop.applyPostcodeRange(minPostCodeInt, activity);
                                                    if (inRange) {
                                                        // Inside the postcode range - continue with delivery
                                                        dialogInterface.dismiss();
                                                        // The full entered text, not the four-digit prefix,
                                                        // is saved as the order's postal code.
                                                        OrderDetailStore.setDetailField(activity, OrderDetailStore.OrderDetails.OrderDetailField.PostalCode, postCodeStr);
                                                        OrderDetailStore.setDeliveryChosen(activity, true);
                                                        fetchOrder(shopId);
                                                    } else {
                                                        dialogInterface.dismiss();
                                                        // Out of range: yes switches to pickup and
                                                        // continues, and no leads to a dialog whose only
                                                        // button goes back home.
                                                        final AlertDialog dialog3 = new AlertDialog.Builder(activity).create();
                                                        dialog3.setMessage(getLabel("ordering_alert_body_postcodecheck_outofrange"));
                                                        dialog3.setButton(AlertDialog.BUTTON_POSITIVE, getLabel("global_yes"), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                                OrderDetailStore.setDeliveryChosen(activity, false);
                                                                fetchOrder(shopId);
                                                            }
                                                        });
                                                        dialog3.setButton(AlertDialog.BUTTON_NEGATIVE, getLabel("global_no"), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                                final AlertDialog dialog4 = new AlertDialog.Builder(activity).create();
                                                                dialog4.setMessage(getLabel("ordering_alert_body_postcodecheck_fail"));
                                                                dialog4.setButton(AlertDialog.BUTTON_NEUTRAL, getLabel("global_button_back"), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        dialogInterface.dismiss();
                                                                        // Go back
                                                                        OrderDetailStore.setDeliveryChosen(activity, false);
                                                                        showHome();
                                                                    }
                                                                });
                                                                dialog4.show();
                                                            }
                                                        });
                                                        dialog3.show();
                                                    }
                                                } else {
                                                    postCode.setText("");
                                                    Toast.makeText(activity, getLabel("ordering_alert_body_postcodecheck_invalidpc"), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    };
                                    dialog2.setButton(AlertDialog.BUTTON_NEUTRAL, getLabel("global_button_next"), next);
                                    dialog2.show();
                                    // A dialog button always closes the dialog, so the handler is
                                    // attached again after show(): an invalid postcode keeps the
                                    // dialog open for another try, the other branches close it.
                                    dialog2.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The stored handler is called directly with dialog2,
                                            // so its dismiss calls close the postcode dialog only
                                            // on the valid and out-of-range branches.
                                            next.onClick(dialog2, AlertDialog.BUTTON_NEUTRAL);
                                        }
                                    });
                                }
                            });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getLabel("global_no"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Declining postcode entry means pickup; the order is fetched
                                    // without a postcode.
                                    dialogInterface.dismiss();
                                    OrderDetailStore.setDeliveryChosen(activity, false);
                                    fetchOrder(shopId);
                                }
                            });
                            dialog.show();
                        } else { // All postcodes or no postcode check
                            // Delivery is open to every postcode or needs no check, so delivery is
                            // chosen without asking.
                            OrderDetailStore.setDeliveryChosen(activity, true);
                            fetchOrder(shopId);
                        }
                    }
                }
            });
        }

        ImageView startImage = (ImageView) rootLayout.findViewById(R.id.fragment_order_start_image);
        // With no start image URL the view is hidden. Otherwise the image loads asynchronously,
        // and tapping it opens the same URL through MainActivity.openImage.
        if (shop.startImage == null || shop.startImage.isEmpty()) {
            startImage.setVisibility(View.GONE);
        } else {
            final String fullUrl = shop.startImage;
            AsyncImageLoader.loadImageInto(activity, startImage, fullUrl);
            startImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.openImage(activity, fullUrl);
                }
            });
        }

        WebView webView = (WebView) rootLayout.findViewById(R.id.fragment_order_start_text);
        if (webView != null) {
            // Alpha 1 out of 255 makes the WebView background nearly transparent, so the
            // translucent content panel colour shows through.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            try {
                // URLEncoder turns spaces into '+', which loadData would show literally, so they
                // are turned back into spaces. For example, "a b" becomes "a+b" and then "a b",
                // while a real '+' was already encoded as "%2B" and is not touched.
                String encoded = URLEncoder.encode(shop.startText, "utf-8");
                String withReplacedPlus = encoded.replaceAll("\\+", " ");
                webView.loadData(withReplacedPlus, "text/html; charset=utf-8", "utf-8");
            } catch (UnsupportedEncodingException ex) {
                // If encoding fails, the text is left out.
                ex.printStackTrace();
            }
            // Every link in the start text is handled here and true is returned, so the WebView
            // never navigates itself.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Phone links open the dialer with the number filled in, not a direct call.
                    if (url.startsWith("tel:")) {
                        // Show phone app
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        // Show mail app
                        String receiver = url.replace("mailto:", "");
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{receiver});
                        email.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                        email.putExtra(android.content.Intent.EXTRA_TEXT, "");
                        email.setType("vnd.android.cursor.item/email");
                        Intent mailer = Intent.createChooser(email, "E-Mail...");
                        startActivity(mailer);
                        return true;
                    }
                    // Any other scheme is opened in the in-app WebFragment, which replaces this
                    // screen.
                    openLink(url);
                    return true;
                }
            });
        }
        return rootLayout;
    }

    /**
     * Imports the downloaded shop data off the main thread, then chooses the next screen on the
     * main thread in onPostExecute.
     */
    private class LoadOrderTask extends AsyncTask<JSONObject, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        protected Void doInBackground(JSONObject... itemData) {
            return saveOrder(itemData);
        }

        protected void onPostExecute(Void result) {
            openNext(result);
        }

        /**
         * Only the first JSON object is imported; ShopDatabase.importShops stores it before
         * openNext reads the shop again.
         */
        protected Void saveOrder(JSONObject... results) {
            // Go through items in JSON result object
            ShopDatabase.importShops(activity, results[0]);
            return null;
        }

        /**
         * The overlay is hidden here because this is the end of a successful fetch. The cart is
         * tied to the shop being ordered from before any screen change.
         */
        protected void openNext(Void unused) {
            MainActivity.hideLoading(activity, activity);
            OrderCart cart = OrderCart.getInstance();
            cart.shopId = shopId;

            // Check if pos is syncOnline -> display popup if closed
            Shop shop = ShopDatabase.getShop(activity, shopId);
            // A POS-synced shop whose sync is offline cannot take orders; the user sees a notice
            // and its OK button returns home.
            if (shop != null && shop.isPosSynced && shop.isPosSyncOnline == false) {
                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setMessage(lookupString(activity, "ordering_alert_body_possyncoffline"));
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, lookupString(activity, "global_button_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showHome();
                    }
                });
                dialog.show();
            } else {
                // Check count of available shop_categories for this shop_menu
                Object[] categories = ShopDatabase.getShopCategories(activity, shopId);
                // Exactly one category skips the category list and opens its articles directly; no
                // categories, a null result or several categories all open the category screen.
                if (categories != null && categories.length == 1) {
                    // Skip select Category, select articles
                    int categoryId = (Integer) ((Object[]) categories[0])[0];
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
                    transaction.remove(OrderStartFragment.this);

                    OrderArticlesFragment fragment = OrderArticlesFragment.newInstance(categoryId);
                    transaction.replace(R.id.activity_main_content_frame, fragment, MainActivity.orderArticlesFragmentTag).commit();
                } else {
                    // Open Select category screen
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
                    transaction.remove(OrderStartFragment.this);

                    OrderCategoriesFragment fragment = OrderCategoriesFragment.newInstance();
                    transaction.replace(R.id.activity_main_content_frame, fragment, MainActivity.orderCategoriesFragmentTag).commit();
                }
            }
        }
    }
}
