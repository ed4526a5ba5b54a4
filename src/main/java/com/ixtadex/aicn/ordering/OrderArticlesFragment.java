/*
 * Shows the articles of one shop category as rows and lets the user put them into the shared order
 * cart. Each row works in one of three modes. Plain articles change their cart entry directly
 * through plus and minus buttons. Articles with portions open a bottom sheet that stages its
 * changes in a pending list, which Done merges into the cart. Articles with options open a sheet
 * of selectable options that adds the built item on Done. A portion that has its own options hands
 * over to the options sheet through the selected item and article fields, once a slide-down
 * animation ends. A side panel shows an article's images and HTML description.
 */
package com.ixtadex.aicn.ordering;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.SlideshowActivity;
import com.ixtadex.aicn.adapters.ImagePagerAdapter;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;
import com.ixtadex.aicn.network.WebServiceClient;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Popups and the description panel are added as children of rootView and removed again when their
 * hide animation ends, so only one fragment view tree is ever involved.
 */
public class OrderArticlesFragment extends AnimatedFragment {

    /**
     * Root of the inflated layout; popups and the description panel are added here and removed
     * from here.
     */
    private RelativeLayout rootView;

    /**
     * Opacity read from a float dimension resource and reused for most backgrounds.
     */
    private float alpha;
    /**
     * Drawable ids for the back button, switched between these two as the cart becomes empty or
     * gets items.
     */
    private int backIconEmpty;
    private int backIconActive;
    private int backgroundColor;
    private int textColor;
    private int buttonBackgroundColor;
    private int buttonTextColor;
    private int cornerRadius;
    private int countCornerRadius;

    /**
     * Hand-off from the portion sheet to the options sheet: set by a portion's order button and
     * read by optionsHideAnim's end listener.
     */
    private Article selectedArticle;
    private OrderItem selectedItem;

    /**
     * Popup state replaced by each createPopup call; the animation listeners read these fields
     * when they fire, so they act on whatever popup the fields hold at that moment.
     */
    private RelativeLayout popupView;
    private ImageButton backButton;
    /**
     * Same list object as OrderCart's orders, since it is assigned by reference, so every add, set
     * or remove here changes the shared cart.
     */
    public ArrayList<OrderItem> cartItems;
    private LayoutInflater inflater;
    private RelativeLayout popupContainer;
    /**
     * Slides the sheet up, then fixes it in place with a top margin.
     */
    private TranslateAnimation popupShowAnim;
    private TranslateAnimation popupHideAnim;
    /**
     * Slides the sheet down like popupHideAnim, then opens the options sheet for selectedItem and
     * selectedArticle.
     */
    private TranslateAnimation optionsHideAnim;

    private DisplayMetrics displayMetrics;

    /**
     * Hosting activity, captured in onCreateView and used as the Context for the database,
     * preferences and dimension conversions.
     */
    private android.support.v4.app.FragmentActivity ctx;

    /**
     * Staging list for the portion sheet: null until findOrCreateItem builds it, and set back to
     * null by mergePendingItems.
     */
    public ArrayList<OrderItem> pendingItems;

    /**
     * Article of the last description opened, read by ArticleTapListener to choose the slideshow.
     */
    private int articleId;

    /**
     * Stored on each row under the cellPopUpTypeTag key; refreshCounts changes the minus button
     * only for NONE rows, and createPopup picks the OPTIONS header only for OPTIONS.
     */
    private enum PopupType {
        PORTION,
        OPTIONS,
        PORTIONS,
        NONE
    }

    /**
     * Applies the portion sheet's staged entries to the cart: an entry with count 0 is removed,
     * any other entry replaces its match, and a new one with count above 0 is appended. Because
     * the staged entries taken from the cart are the same objects, count changes already show in
     * the cart; this step settles only removal and insertion. It then drops the pending list, so
     * the next portion sheet rebuilds it from the cart.
     */
    private void mergePendingItems() {
        if (pendingItems != null && pendingItems.isEmpty() == false) {

            for (OrderItem pendingItem: pendingItems) {
                // contains and indexOf both match through OrderItem.equals, so a staged entry
                // replaces whichever cart entry is equal to it.
                if (cartItems.contains(pendingItem)) {
                    int index = cartItems.indexOf(pendingItem);
                    if (index >= 0) {
                        // A count of 0 means the user pressed minus down to zero in the sheet, so
                        // the entry leaves the cart rather than staying at zero.
                        if (pendingItem.count == 0) {
                            WebServiceClient.logDebug(String.format("Removing at index: %s, %s, Portion: %s, Count: %s", index, pendingItem.articleId, pendingItem.portion, pendingItem.count));

                            cartItems.remove(pendingItem);
                        } else {
                            WebServiceClient.logDebug(String.format("Replacing at index: %s, %s, Portion: %s, Count: %s", index, pendingItem.articleId, pendingItem.portion, pendingItem.count));

                            cartItems.set(index, pendingItem);
                        }
                    } else if (pendingItem.count > 0) {
                        WebServiceClient.logDebug(String.format("Inserting: %s, Portion: %s, Count: %s", pendingItem.articleId, pendingItem.portion, pendingItem.count));

                        cartItems.add(pendingItem);
                    }
                } else if (pendingItem.count > 0) {
                    WebServiceClient.logDebug(String.format("Inserting: %s, Portion: %s, Count: %s", pendingItem.articleId, pendingItem.portion, pendingItem.count));

                    cartItems.add(pendingItem);
                }
            }

            // Row counters and the back icon are redrawn only when something was merged.
            refreshCounts();
        }

        // Nulling, not just clearing, is what makes findOrCreateItem gather a fresh copy of the
        // cart's portion entries next time.
        if (pendingItems != null) {
            pendingItems.clear();
            pendingItems = null;
        }
    }

    /**
     * Inflates a full-screen popup with a 260 dp bottom sheet and builds its three animations. It
     * then sets the header and Done button and returns the button, so the caller fills the list
     * and attaches Done's listener. Callers must add popupView to rootView and start popupShowAnim
     * themselves.
     */
    private Button createPopup(final PopupType type, final ViewGroup container) {
        // Dropping the old references first means a popup that is still animating can no longer be
        // reached through these fields.
        popupView = null;
        popupContainer = null;
        popupShowAnim = null;
        popupHideAnim = null;

        popupView = (RelativeLayout) inflater.inflate(R.layout.article_option_popup, container, false);
        // The outer view covers the whole screen, so it sits over the rows while the sheet is
        // open.
        popupView.setLayoutParams(new ViewGroup.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels));

        popupContainer = null;
        popupContainer = (RelativeLayout) popupView.findViewById(R.id.article_option_popup_container);
        // The sheet starts with no top margin; only the show animation's end listener moves it to
        // the bottom of the screen.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, AppUtils.dpToPx(ctx, 260));
        popupContainer.setLayoutParams(containerParams);

        // Example: with a screen height of 1920 px and 260 dp at 780 px, the sheet is drawn moving
        // from y 1920 to y 1140, just below and then at the bottom edge.
        popupShowAnim = new TranslateAnimation(0, 0, displayMetrics.heightPixels, displayMetrics.heightPixels - AppUtils.dpToPx(ctx, 260));
        popupShowAnim.setDuration(200);
        popupShowAnim.setInterpolator(new LinearInterpolator());
        popupShowAnim.setRepeatMode(0);
        popupShowAnim.setRepeatCount(0);
        // Drawing cache is turned on only while the animation runs.
        popupShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                WebServiceClient.logDebug(String.format("Animation Up Start (%s)", type));

                popupContainer.setDrawingCacheEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                WebServiceClient.logDebug(String.format("Animation Up End (%s)", type));

                // A TranslateAnimation moves only the drawing, so the end listener copies the
                // final position into the layout, here a top margin of 1920 - 780 = 1140 in the
                // example, or taps would land on the old position.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, AppUtils.dpToPx(ctx, 260));
                params.topMargin = displayMetrics.heightPixels-AppUtils.dpToPx(ctx, 260);

                popupContainer.setLayoutParams(params);

                popupContainer.setDrawingCacheEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // The sheet already sits at its top margin, so it slides down by its own height from there.
        popupHideAnim = new TranslateAnimation(0, 0, 0, AppUtils.dpToPx(ctx, 260));
        popupHideAnim.setDuration(200);
        popupHideAnim.setInterpolator(new LinearInterpolator());
        popupHideAnim.setRepeatMode(0);
        popupHideAnim.setRepeatCount(0);
        // On end the sheet is parked below the screen and the whole popup is removed from
        // rootView.
        popupHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                WebServiceClient.logDebug(String.format("Animation Down Start (%s)", type));

                popupContainer.setDrawingCacheEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                WebServiceClient.logDebug(String.format("Animation Down End (%s)", type));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, AppUtils.dpToPx(ctx, 260));
                params.topMargin = displayMetrics.heightPixels;

                popupContainer.setLayoutParams(params);
                // Removing popupView from rootView is what closes the popup; until then it still
                // covers the list.
                rootView.removeView(popupView);

                popupContainer.setDrawingCacheEnabled(false);

                popupView = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // Same slide-down as popupHideAnim, with the extra step of opening the options sheet.
        optionsHideAnim = new TranslateAnimation(0, 0, 0, AppUtils.dpToPx(ctx, 260));
        optionsHideAnim.setDuration(200);
        optionsHideAnim.setInterpolator(new LinearInterpolator());
        optionsHideAnim.setRepeatMode(0);
        optionsHideAnim.setRepeatCount(0);
        optionsHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                WebServiceClient.logDebug(String.format("Animation Down Start (%s)", type));

                popupContainer.setDrawingCacheEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                WebServiceClient.logDebug(String.format("Animation Down End (%s)", type));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, AppUtils.dpToPx(ctx, 260));
                params.topMargin = displayMetrics.heightPixels;

                popupContainer.setLayoutParams(params);
                rootView.removeView(popupView);

                popupContainer.setDrawingCacheEnabled(false);

                popupView = null;

                // Called only after the old popup has been removed, because showOptionPopup calls
                // createPopup, which overwrites popupView and popupContainer.
                showOptionPopup(container, selectedItem, selectedArticle);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        ScrollView innerScrollView = (ScrollView) popupContainer.findViewById(R.id.article_option_popup_scrollview);
        innerScrollView.setBackgroundColor(AppUtils.colorWithAlpha(alpha, backgroundColor));

        TextView headerView = (TextView) popupContainer.findViewById(R.id.article_option_popup_header);
        // The header reads the options text only for OPTIONS; the portions sheet gets the portion
        // text.
        if (type == PopupType.OPTIONS) {
            headerView.setText(getString("ordering_options_choose_header"));
        } else {
            headerView.setText(getString("ordering_portion_choose_header"));
        }
        ViewStyler.applyTopCornerBackground(headerView, backgroundColor, textColor, cornerRadius, alpha);

        Button doneButton = (Button) popupContainer.findViewById(R.id.article_option_popup_button_done);
        doneButton.setText(getString("global_button_done"));
        doneButton.setTextColor(buttonTextColor);
        doneButton.setBackgroundColor(buttonBackgroundColor);

        // Rounds only the button's corners that face down, going by the flags passed.
        ViewStyler.applyHalfRoundedBackground(doneButton, buttonBackgroundColor, cornerRadius, 1.0f, true, false);

        return doneButton;
    }

    /**
     * Returns the staged entry for one portion of the article with id articleId. On first use per
     * sheet it seeds pendingItems with every cart entry whose parent is that article. A portion
     * with options always gets a new entry, so each option combination stays separate. Otherwise
     * the last staged entry with the portion's article id is reused, or a new one is staged.
     */
    private OrderItem findOrCreateItem(Article portion, int articleId, boolean alwaysCreateNew) {
        OrderItem currentItem = null;

        // Built once per portion sheet; later rows of the same sheet reuse it until
        // mergePendingItems nulls it.
        if (pendingItems == null) {
            pendingItems = new ArrayList<OrderItem>();

            for (OrderItem cartItem: cartItems) {
                // The check on parentArticleId > 0 keeps entries without a parent out, even when
                // articleId is 0.
                if (cartItem.parentArticleId > 0 && cartItem.parentArticleId == articleId) {
                    pendingItems.add(cartItem);
                }
            }
        }

        // Example: opening the sheet twice for a portion with options stages two separate new
        // entries, one per press of its order button.
        if (alwaysCreateNew) {
            currentItem = new OrderItem(portion, articleId);
            pendingItems.add(currentItem);
        } else {
            if (pendingItems.isEmpty() == false) {
                // The loop does not break, so when several staged entries share the portion's id
                // the last one wins.
                for (OrderItem tmpItem : pendingItems) {
                    if (tmpItem.articleId == portion.articleId) {
                        currentItem = tmpItem;
                    }
                }
            }

            if (currentItem == null) {
                currentItem = new OrderItem(portion, articleId);
                pendingItems.add(currentItem);
            }
        }

        return currentItem;
    }

    /**
     * Returns the choice for optionId on the item, adding a new choice with quantity 1 at the
     * option's price when the item has none. currentItem.options must not be null, because the
     * empty case still calls add on it. If several choices share the id, the last one is returned.
     */
    private PortionChoice findOrCreateSelection(int optionId, OrderItem currentItem, ArticleOption option) {
        PortionChoice choice = null;

        // Both branches create the same choice; the split only skips the search when the list is
        // empty.
        if (currentItem.options != null && currentItem.options.isEmpty() == false) {
            for (PortionChoice portionChoice: currentItem.options) {
                if (portionChoice.optionId == optionId) {
                    choice = portionChoice;
                }
            }

            if (choice == null) {
                choice = new PortionChoice(optionId, option.price, 1, option.name);
                currentItem.options.add(choice);
            }
        } else {
            choice = new PortionChoice(optionId, option.price, 1, option.name);
            currentItem.options.add(choice);
        }

        return choice;
    }

    /**
     * Looks up UI text by translation key in ShopDatabase instead of Android string resources; it
     * overloads Fragment.getString(int) by parameter type.
     */
    private String getString(String translationKey) {
        return ShopDatabase.getTranslation(getActivity(), translationKey);
    }

    /**
     * The category id travels in the arguments under "categoryid", which onCreateView and
     * refreshCounts both read.
     */
    public static final OrderArticlesFragment newInstance(int categoryId)
    {
        OrderArticlesFragment f = new OrderArticlesFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("categoryid", categoryId);
        f.setArguments(bundle);

        return f;
    }

    /**
     * Swaps this fragment for the order summary in the main content frame with a fade.
     */
    public void showCheckout() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
        fragmentTransaction.remove(this);
        fragmentTransaction.replace(R.id.activity_main_content_frame, OrderSummaryFragment.newInstance(), MainActivity.orderSummaryFragmentTag);
        fragmentTransaction.commit();
    }

    /**
     * Loads the style values and the current shop, then builds one row per article of the category
     * taken from the arguments. Each row is wired for its mode, and its counter starts from the
     * cart. It returns early with a partial view when the list layout or the article array is
     * missing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ctx = getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_order_articles, container, false);
        this.inflater = inflater;

        // Taken fresh on every view creation, so the rows reflect the cart as it stands, including
        // changes made elsewhere.
        cartItems = OrderCart.getInstance().orders;

        // The value is read through TypedValue because a float dimension has no direct getter on
        // Resources.
        TypedValue alphaResourceValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, alphaResourceValue, true);
        alpha = alphaResourceValue.getFloat();

        int currentShop = GlobalPreferences.getCurrentShop(ctx);
        Shop tmpShop = ShopDatabase.getShop(ctx, currentShop);

        // Without a stored shop both icons fall back to the same constant.
        backIconEmpty = tmpShop != null ? tmpShop.getEmptyCartDrawable() : 1;
        backIconActive = tmpShop != null ? tmpShop.getFullCartDrawable() : 1;

        backgroundColor = GlobalPreferences.getBackgroundColor(ctx);
        textColor = GlobalPreferences.getTextColor(ctx);
        buttonBackgroundColor = GlobalPreferences.getButtonBackgroundColor(ctx);
        buttonTextColor = GlobalPreferences.getButtonTextColor(ctx);

        // Both radii come from the same integer resource converted to pixels.
        cornerRadius = AppUtils.dpToPx(ctx, getResources().getInteger(R.integer.rounded_corner_radius_article_list));
        countCornerRadius = AppUtils.dpToPx(ctx, getResources().getInteger(R.integer.rounded_corner_radius_article_list));

        displayMetrics = ctx.getResources().getDisplayMetrics();

        MainActivity.setupHeaderImage(ctx, rootView);
        MainActivity.setupBackground(ctx, rootView, Section.Ordering);
        MainActivity.setDrawerSelection(ctx, getString("category_ordering"));
        MainActivity.showFooterBanner(ctx, rootView, 4, currentShop);

        // Throws if the fragment was created without arguments, so it should be built through
        // newInstance.
        final int categoryId = getArguments().getInt("categoryid");

        TextView headerTitle = (TextView) rootView.findViewById(R.id.fragment_articles_list_header_text);
        if (headerTitle != null) {
            ViewStyler.applyTopCornerBackground(headerTitle, backgroundColor, textColor, cornerRadius, alpha);

            ArticleAttachment category = ShopDatabase.getShopCategory(ctx, categoryId);
            if (category != null) {
                // An attachment id of -1 marks the name as a translation key to look up; any other
                // id shows the name as it is.
                if (category.attachmentId == -1) {
                    headerTitle.setText(getString(category.attachmentName));
                } else {
                    headerTitle.setText(category.attachmentName);
                }
            } else {
                headerTitle.setText(getString("ordering_header_products_title"));
            }
        }

        backButton = (ImageButton) rootView.findViewById(R.id.fragment_order_articles_back);
        if (backButton != null) {

            ViewStyler.styleImageButton(backButton, buttonBackgroundColor, cornerRadius, alpha, false, false, true, true);

            // The icon follows the cart as it is when the view is created; later changes go
            // through the row buttons and refreshCounts.
            if (cartItems.isEmpty()) {
                backButton.setImageResource(backIconEmpty);
            } else {
                backButton.setImageResource(backIconActive);
            }

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cart is checked at click time, not at setup, since rows and popups
                    // change it in between.
                    if (cartItems.isEmpty()) {
                        Toast.makeText(ctx, getString("ordering_alert_empty_cart"), Toast.LENGTH_SHORT).show();
                    } else {
                        showCheckout();
                    }
                }
            });
        }

        // Without this list layout there is nowhere to put rows, so only the header and back
        // button are set up.
        LinearLayout articlesLayout = (LinearLayout) rootView.findViewById(R.id.fragment_articles_list);
        if (articlesLayout == null) {
            return rootView;
        }

        LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A null result leaves the list empty; the view is still returned.
        final Article[] shopArticles = ShopDatabase.getShopArticles(ctx, categoryId);
        if (shopArticles == null) {
            return rootView;
        }

        for (int i = 0; i < shopArticles.length; i++) {
            final Article article = shopArticles[i];

            // Options win over portions: an article with both is handled only as an options
            // article.
            final boolean hasOptions = article.options != null && article.options.length > 0;
            final boolean hasPortions = (article.portionsEnabled && article.portions != null && article.portions.size() > 0);

            final View cellView = layoutInflater.inflate(R.layout.article_list_cell, container, false);
            cellView.setLayoutParams(llp);
            // refreshCounts finds the row again through findViewWithTag(article.articleId), so the plain
            // tag must stay the article id; the popup type lives under a separate key.
            cellView.setTag(article.articleId);

            ViewStyler.applyBackground(cellView, buttonBackgroundColor, alpha);

            final ImageView minButton = (ImageView) cellView.findViewById(R.id.articles_list_cell_button_min);
            final ImageView plusButton = (ImageView) cellView.findViewById(R.id.articles_list_cell_button_plus);
            final Button orderButton = (Button) cellView.findViewById(R.id.articles_list_cell_button_option);
            final TextView countView = (TextView) cellView.findViewById(R.id.articles_list_cell_count);
            countView.setTextColor(textColor);
            if (countView.getText() == "") {
                countView.setText("0");
            }
            ViewStyler.applyStrokedBackground(countView, Color.WHITE, Color.BLACK, 1, countCornerRadius, 0.2f, 0.6f);

            orderButton.setText(getString("ordering_button_order"));
            orderButton.setTextColor(buttonTextColor);
            ViewStyler.applyStrokedBackground(orderButton, buttonBackgroundColor, buttonTextColor, 1, 4, 0.5f, 0.8f);

            ImageView imageView = (ImageView) cellView.findViewById(R.id.articles_list_cell_image);

            // Uses the first gallery image, falling back to the single image field when the
            // gallery is empty or its first entry is an empty string.
            String imageUrl = (article.images.length > 0) ? article.images[0] : article.image;
            if (imageUrl.length() <= 0) {
                imageUrl = article.image;
            }

            AsyncImageLoader.loadImageInto(ctx, imageView, imageUrl);

            final RelativeLayout ribbonField = (RelativeLayout) cellView.findViewById(R.id.articles_list_badge);
            ribbonField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDescription(container, article);
                }
            });

            // The sale ribbon is attached to the badge area, which also opens the description when
            // tapped.
            if (article.onSale) {
                new RibbonView(ctx, getString("ordering_salebanner"), ribbonField, false);
            }

            TextView nameField = (TextView) cellView.findViewById(R.id.articles_list_cell_name);
            nameField.setText(article.name);
            nameField.setTextColor(textColor);

            final TextView priceField = (TextView) cellView.findViewById(R.id.articles_list_cell_price);
            // Portion articles show a starting price without a unit, option articles a starting
            // price with a unit, and plain ones a price with a unit. Example: price 2.5 and unit
            // "kg" gives "€ 2.50/kg" for a plain article.
            if (hasPortions) {
                priceField.setText(String.format("%s € %.2f", getString("ordering_label_from"), article.price));
            } else if (hasOptions) {
                priceField.setText(String.format("%s € %.2f/%s", getString("ordering_label_from"), article.price, article.unit));
            } else {
                priceField.setText(String.format("€ %.2f/%s", article.price, article.unit));
            }
            priceField.setTextColor(textColor);

            // Counts both direct entries and portion entries whose parent is this article.
            // Example: a direct entry with count 2 and a portion entry with parent id equal to
            // this article's id and count 3 give 5.
            int currentCount = 0;
            if (cartItems.isEmpty() == false) {
                for (OrderItem item: cartItems) {
                    if (item.articleId == article.articleId || item.parentArticleId == article.articleId) {
                        currentCount += item.count;
                    }
                }
            }
            countView.setText(String.valueOf(currentCount));

            // Options rows replace plus and minus with a single order button, since each order
            // needs its options chosen.
            if (hasOptions) {
                orderButton.setVisibility(View.VISIBLE);
                plusButton.setVisibility(View.GONE);
                minButton.setVisibility(View.GONE);

                cellView.setTag(R.string.cellPopUpTypeTag, PopupType.OPTIONS);

                orderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each press starts a separate item with an empty choice list, so it is
                        // never merged with an earlier one with the same article.
                        ArrayList<PortionChoice> portionChoices = new ArrayList<PortionChoice>();
                        final OrderItem currentItem = new OrderItem(article.articleId, article.price, 1, 0, portionChoices);

                        showOptionPopup(container, currentItem, article);
                    }
                });
            } else if (hasPortions) {
                // Portion rows also use the order button; their counts are changed inside the
                // portion sheet.
                orderButton.setVisibility(View.VISIBLE);
                plusButton.setVisibility(View.GONE);
                minButton.setVisibility(View.GONE);

                cellView.setTag(R.string.cellPopUpTypeTag, PopupType.PORTIONS);

                orderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPortionPopup(container, article);
                    }
                });
            } else {
                // Plain rows edit the cart directly, so the minus button starts hidden until there
                // is something to take away.
                orderButton.setVisibility(View.GONE);
                plusButton.setVisibility(View.VISIBLE);
                minButton.setVisibility(View.INVISIBLE);

                cellView.setTag(R.string.cellPopUpTypeTag, PopupType.NONE);

                // INVISIBLE rather than GONE keeps the plus button and counter from shifting when
                // the minus button appears.
                if (currentCount == 0) {
                    minButton.setVisibility(View.INVISIBLE);
                } else {
                    minButton.setVisibility(View.VISIBLE);
                }

                minButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finds this article's direct cart entry, lowers its count, and removes it
                        // from the cart at zero. Entries that only have this article as parent are
                        // never touched, so the counter can differ from the row's summed count.
                        if (cartItems.isEmpty() == false) {
                            int currentIndex = -1;
                            OrderItem currentItem = null;

                            // As elsewhere, without a break the last matching entry is the one
                            // changed.
                            for (OrderItem item : cartItems) {
                                if (item.articleId == article.articleId) {
                                    currentIndex = cartItems.indexOf(item);
                                    currentItem = item;
                                }
                            }

                            if (currentItem != null && currentItem.articleId != 0) {
                                currentItem.count--;

                                // The entry leaves the cart at zero, and the back icon switches to
                                // empty once nothing is left in the cart.
                                if (currentItem.count <= 0) {
                                    countView.setText(String.valueOf(0));

                                    cartItems.remove(currentItem);

                                    minButton.setVisibility(View.INVISIBLE);
                                    if (cartItems.isEmpty()) {
                                        backButton.setImageResource(backIconEmpty);
                                    }

                                    if (currentItem.count == 0) {
                                        minButton.setVisibility(View.INVISIBLE);
                                    } else {
                                        minButton.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // The entry is the same object that is in the list, so the
                                    // count is already changed before set stores it at its own
                                    // index.
                                    countView.setText(String.valueOf(currentItem.count));

                                    if (currentIndex > -1) {
                                        cartItems.set(currentIndex, currentItem);
                                    }
                                }
                            }
                        }
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reuses this article's direct cart entry or creates one with the
                        // article's id and price. It then raises the count and stores the entry
                        // back or appends it.
                        OrderItem tmpItem;
                        int tmpIndex = -1;

                        // create new Item
                        if (cartItems.isEmpty()) {
                            tmpItem = new OrderItem();
                            tmpItem.articleId = article.articleId;
                            tmpItem.price = article.price;
                        } else {
                            tmpItem = null;

                            // try to find existing item
                            for (OrderItem item : cartItems) {
                                if (item.articleId == article.articleId) {
                                    tmpIndex = cartItems.indexOf(item);
                                    tmpItem = item;
                                }
                            }

                            // create new Item
                            if (tmpItem == null || tmpItem.articleId == 0) {
                                tmpItem = new OrderItem();
                                tmpItem.articleId = article.articleId;
                                tmpItem.price = article.price;
                            }
                        }

                        // The count is capped at 999, so a press at 999 leaves it there and the
                        // counter still shows 999.
                        if (tmpItem.count >= 999) {
                            tmpItem.count = 999;
                        } else {
                            tmpItem.count++;
                        }

                        countView.setText(String.valueOf(tmpItem.count));

                        // tmpIndex stays -1 only for a new entry, which is then appended; a found
                        // entry is written back at its own position.
                        if (tmpIndex > -1) {
                            cartItems.set(tmpIndex, tmpItem);
                        } else {
                            cartItems.add(tmpItem);
                        }

                        minButton.setVisibility(View.VISIBLE);
                        backButton.setImageResource(backIconActive);
                    }
                });
            }

            TextView moreButton = (TextView) cellView.findViewById(R.id.articles_list_cell_more_button);
            moreButton.setTextColor(buttonTextColor);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDescription(container, article);
                }
            });

            articlesLayout.addView(cellView);
        }

        return rootView;

    }

    /**
     * Brings every row's counter and the back icon in line with the cart after popup changes. It
     * reloads the category's articles from the database to find the rows by their plain article-id
     * tag. It only ever shows the minus button of a plain row and never hides it.
     */
    public void refreshCounts() {
        LinearLayout articlesLayout = (LinearLayout) rootView.findViewById(R.id.fragment_articles_list);
        if (articlesLayout == null) {
            return;
        }

        final int categoryId = getArguments().getInt("categoryid");
        final Article[] shopArticles = ShopDatabase.getShopArticles(ctx, categoryId);

        // shopArticles must be non-null here, unlike in onCreateView, where a null array only ends
        // the setup.
        for (int i = 0; i < shopArticles.length; i++) {
            final Article article = shopArticles[i];

            // This runs once per article, but the outcome depends only on the cart.
            if (cartItems.isEmpty()) {
                backButton.setImageResource(backIconEmpty);
            } else {
                backButton.setImageResource(backIconActive);
            }

            int currentCount = 0;

            for (OrderItem item: cartItems) {
                if (item.articleId == article.articleId || item.parentArticleId == article.articleId) {
                    currentCount += item.count;
                }
            }

            // The plain tag is the boxed article id, and findViewWithTag matches by equals, so an
            // Integer with the same value finds the row.
            View articleListCell = articlesLayout.findViewWithTag(article.articleId);
            if (articleListCell != null) {
                TextView countView = (TextView) articleListCell.findViewById(R.id.articles_list_cell_count);
                if (countView != null) {
                    countView.setText(String.valueOf(currentCount));
                }

                PopupType tag = (PopupType) articleListCell.getTag(R.string.cellPopUpTypeTag);
                // Only plain rows have a minus button that is in use; option and portion rows keep
                // theirs GONE.
                if (tag == PopupType.NONE) {
                    ImageView minButton = (ImageView) articleListCell.findViewById(R.id.articles_list_cell_button_min);
                    if (currentCount > 0) {
                        minButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Opens the bottom sheet with one row per portion of the article. Portions with options get an
     * order button that leads to the options sheet; the others get plus and minus buttons that
     * change staged entries. Done slides the sheet away and merges the staged entries into the
     * cart.
     */
    public void showPortionPopup(final ViewGroup container, Article article) {
        final Button doneButton = createPopup(PopupType.PORTIONS, container);
        final LinearLayout listLayout = (LinearLayout) popupContainer.findViewById(R.id.article_option_popup_list);

        doneButton.setVisibility(View.VISIBLE);

        // article.portions must be non-null; the caller opens this only for rows where hasPortions
        // was true.
        for (int counter = 0; counter < article.portions.size(); ++counter) {
            final Article portion = article.portions.get(counter);

            final RelativeLayout portionCell = (RelativeLayout) inflater.inflate(R.layout.article_option_popup_list_portions_cell, container, false);

            final TextView optionNameView = (TextView) portionCell.findViewById(R.id.article_option_popup_list__portions_cell_text);

            RelativeLayout portionCellRl = (RelativeLayout) portionCell.findViewById(R.id.article_option_popup_list_portions_cell_rl);

            ImageView imageView = (ImageView) portionCellRl.findViewById(R.id.article_option_popup_list_portions_cell_image);
            RelativeLayout ribbonField = (RelativeLayout) portionCellRl.findViewById(R.id.article_option_popup_list_portions_cell_badge);

            // The "from" label marks a portion whose final price depends on the options chosen.
            if (portion.options != null && portion.options.length > 0) {
                optionNameView.setText(String.format("%s: %s € %.2f/%s", portion.name, getString("ordering_label_from"), portion.price, portion.unit));
            } else {
                optionNameView.setText(String.format("%s: € %.2f/%s", portion.name, portion.price, portion.unit));
            }
            optionNameView.setTextColor(textColor);

            optionNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDescription(container, portion);
                }
            });

            String imageUrl = (portion.images.length > 0) ? portion.images[0] : portion.image;
            if (imageUrl.length() <= 0) {
                imageUrl = portion.image;
            }

            AsyncImageLoader.loadImageInto(ctx, imageView, imageUrl);

            if (portion.onSale) {
                new RibbonView(ctx, getString("ordering_salebanner"), ribbonField, true);
            }

            ViewStyler.applyStrokedBackground(optionNameView, Color.WHITE, Color.BLACK, 1, cornerRadius, 0.2f, 0.6f);

            final ImageView plusButton = (ImageView) portionCell.findViewById(R.id.article_option_popup_list_portions_cell_button_plus);
            final ImageView minButton = (ImageView) portionCell.findViewById(R.id.article_option_popup_list_portions_cell_button_min);
            final Button optionsButton = (Button) portionCell.findViewById(R.id.article_option_popup_list_portions_cell_button_options);
            final TextView countView = (TextView) portionCell.findViewById(R.id.article_option_popup_list_portions_cell_count);

            optionsButton.setText(getString("ordering_button_order"));
            optionsButton.setTextColor(buttonTextColor);
            ViewStyler.applyStrokedBackground(optionsButton, buttonBackgroundColor, buttonTextColor, 1, 4, 0.5f, 0.8f);

            ViewStyler.applyStrokedBackground(countView, Color.WHITE, Color.BLACK, 1, 0, 0.4f, 0.6f);

            // Decides both the buttons shown and whether findOrCreateItem reuses an entry or
            // stages a new one.
            boolean hasOptions = false;
            if (portion.options != null && portion.options.length > 0) {
                optionsButton.setVisibility(View.VISIBLE);
                plusButton.setVisibility(View.GONE);
                minButton.setVisibility(View.GONE);
                hasOptions = true;
            } else {
                optionsButton.setVisibility(View.GONE);
                plusButton.setVisibility(View.VISIBLE);
                minButton.setVisibility(View.VISIBLE);
            }

            // For a portion with options this stages a new entry for this row on every sheet
            // opening, before anything is ordered.
            final OrderItem item = findOrCreateItem(portion, article.articleId, hasOptions);

            int currentCount = 0;

            // A portion with options shows the sum over all its staged entries, since each option
            // combination is a separate entry; other portions show their single entry's count.
            if (hasOptions) {
                for (OrderItem tmp : pendingItems) {
                    if (tmp.articleId == portion.articleId) {
                        currentCount += tmp.count;
                    }
                }
            } else {
                currentCount = item.count;
            }

            countView.setText(String.valueOf(currentCount));
            countView.setTextColor(textColor);

            // Hidden at zero so the count cannot go below 0.
            if (item.count == 0) {
                minButton.setVisibility(View.INVISIBLE);
            }

            WebServiceClient.logDebug(String.format("Init: %s, Portion: %s, Count: %s", item.articleId, item.portion, item.count));

            // Capped at 999, as in the plain rows.
            plusButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  item.count++;

                                                  if (item.count > 999) {
                                                      item.count = 999;
                                                  }

                                                  // The item is already in pendingItems, so set stores
                                                  // the same object at its own index.
                                                  int index = pendingItems.indexOf(item);
                                                  pendingItems.set(index, item);

                                                  minButton.setVisibility(View.VISIBLE);
                                                  countView.setText(String.valueOf(item.count));
                                              }
                                          }
            );


            // The count stops at 0; the entry stays staged with count 0, so mergePendingItems
            // removes it from the cart on Done.
            minButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 item.count--;

                                                 if (item.count <= 0) {
                                                     item.count = 0;
                                                     minButton.setVisibility(View.INVISIBLE);
                                                     countView.setText("0");
                                                 } else {
                                                     int index = pendingItems.indexOf(item);
                                                     pendingItems.set(index, item);

                                                     countView.setText(String.valueOf(item.count));
                                                 }
                                             }
                                         }
            );

            // Ordering this portion sets its staged entry to count 1, keeps it in selectedItem and
            // selectedArticle, and slides the sheet down. The options sheet for it is opened by
            // optionsHideAnim's end listener.
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebServiceClient.logDebug("Portion Selected");

                    item.count = 1;
                    selectedItem = item;
                    selectedArticle = portion;

                    popupContainer.startAnimation(optionsHideAnim);
                }
            });

            listLayout.addView(portionCell);
        }

        // The merge runs at once, while the slide-down is still playing.
        doneButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  popupContainer.startAnimation(popupHideAnim);

                  mergePendingItems();
              }
            }
        );

        // The popup is added to rootView before the animation starts, because a view that is not
        // attached does not run it.
        rootView.addView(popupView);
        popupContainer.startAnimation(popupShowAnim);
    }

    /**
     * Opens the bottom sheet listing the article's options, each toggled on or off with a tap.
     * Selecting adds a choice to the item and sets its count to 1; deselecting removes the choice.
     * Done adds the item to the cart when its count is above 0. It then merges staged portion
     * entries when the item has a parent, or just refreshes the rows.
     */
    public void showOptionPopup(ViewGroup container, final OrderItem item, final Article article) {
        final Button doneButton = createPopup(PopupType.OPTIONS, container);
        final LinearLayout listLayout = (LinearLayout) popupContainer.findViewById(R.id.article_option_popup_list);

        doneButton.setVisibility(View.VISIBLE);

        // An article without options still gets an empty sheet with a working Done button.
        if (article.options != null && article.options.length > 0) {
            for (final ArticleOption option : article.options) {
                RelativeLayout optionCell = (RelativeLayout) inflater.inflate(R.layout.article_option_popup_list_portion_option_cell, container, false);

                final TextView optionNameView = (TextView) optionCell.findViewById(R.id.article_option_popup_list_portion_cell_text);

                optionNameView.setText(String.format("%s (+ € %.2f)", option.name, option.price));
                optionNameView.setTextColor(textColor);

                ViewStyler.applyStrokedBackground(optionNameView, Color.WHITE, Color.BLACK, 1, cornerRadius, 0.2f, 0.6f);

                // The tag holds the row's on or off state as 0 or 1; the background colour only
                // mirrors it.
                optionNameView.setTag(R.string.cellSelectedTag, 0);
                optionNameView.setBackgroundColor(AppUtils.colorWithAlpha(0.2f, Color.WHITE));

                optionNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The state is read from the tag at click time, so repeated taps alternate
                        // between selecting and deselecting.
                        int selected = (Integer) view.getTag(R.string.cellSelectedTag);
                        if (selected == 0) {

                            // findOrCreateSelection does not add a second choice for an option
                            // that is already on the item.
                            findOrCreateSelection(option.id, item, option);
                            item.count = 1;

                            optionNameView.setTag(R.string.cellSelectedTag, 1);
                            optionNameView.setBackgroundColor(AppUtils.colorWithAlpha(0.75f, AppUtils.parseHexColor("2ECC71")));
                        } else {
                            // Called only to get the choice object to remove; if none existed it
                            // first adds one, which the next line takes out again.
                            PortionChoice choice = findOrCreateSelection(option.id, item, option);

                            item.options.remove(choice);

                            // Once no choices remain, an item without a parent leaves the cart,
                            // and one with a parent leaves the pending list; its count of 0 keeps
                            // Done from adding it again.
                            if (item.options.isEmpty() && item.parentArticleId <= 0) {
                                cartItems.remove(item);
                                item.count = 0;
                            } else if (item.options.isEmpty() && item.parentArticleId > 0) {
                                pendingItems.remove(item);
                                item.count = 0;
                            }

                            optionNameView.setTag(R.string.cellSelectedTag, 0);
                            optionNameView.setBackgroundColor(AppUtils.colorWithAlpha(0.2f, Color.WHITE));
                        }
                    }
                });

                listLayout.addView(optionCell);
            }
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet starts sliding away first; the cart changes below run before the
                // animation ends.
                popupContainer.startAnimation(popupHideAnim);

                // The item is added before merging or refreshing so that both see it, unless
                // deselecting its last choice took it out.
                if (item.count > 0) {
                    cartItems.add(item);
                }

                // A portion item goes through the merge, which also calls refreshCounts when
                // anything was staged; a plain options item only needs the rows redrawn.
                if (item.parentArticleId > 0) {
                    mergePendingItems();
                } else {
                    refreshCounts();
                }

                // Cleared so a later options sheet does not reuse a finished hand-off.
                selectedItem = null;
                selectedArticle = null;
            }
        });

        rootView.addView(popupView);
        popupContainer.startAnimation(popupShowAnim);
    }

    /**
     * Slides in a panel from the right with the article's images, name and HTML description, and
     * slides it out again with the back button. A null article does nothing.
     */
    public void showDescription(final ViewGroup container, final Article article) {
        if (article == null) {
            return;
        }

        // Remembered so a tap on the slideshow opens the slideshow for this article.
        articleId = article.articleId;

        final RelativeLayout descriptionView = (RelativeLayout) inflater.inflate(R.layout.article_description_popup, container, false);
        descriptionView.setLayoutParams(new ViewGroup.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels));

        final RelativeLayout inner = (RelativeLayout) descriptionView.findViewById(R.id.article_description_container);

        // The same params object is changed by both end listeners, which moves the panel between
        // its shown and hidden margins.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
        inner.setLayoutParams(params);

        // Example: with a width of 1080 px the panel is drawn moving from x 1080 to x 378 (1080 ×
        // 0.35 rounded), and the end listener then sets a left margin of 378.
        final TranslateAnimation slideIn = new TranslateAnimation(displayMetrics.widthPixels, (int) Math.round(displayMetrics.widthPixels * 0.35), 0, 0);
        slideIn.setDuration(200);
        slideIn.setInterpolator(new LinearInterpolator());
        slideIn.setRepeatMode(0);
        slideIn.setRepeatCount(0);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                inner.setDrawingCacheEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                params.leftMargin = (int) Math.round(displayMetrics.widthPixels * 0.35);

                inner.setLayoutParams(params);
                inner.setDrawingCacheEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The panel already sits at its left margin, so it slides out by the rest of the width.
        final TranslateAnimation slideOut = new TranslateAnimation(0, displayMetrics.widthPixels - (int) Math.round(displayMetrics.widthPixels * 0.35), 0, 0);
        slideOut.setDuration(200);
        slideOut.setInterpolator(new LinearInterpolator());
        slideOut.setRepeatMode(0);
        slideOut.setRepeatCount(0);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                inner.setDrawingCacheEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After sliding out by 1080 - 378 = 702 px in the example, the margin puts the
                // panel fully off screen before it is removed.
                params.leftMargin = displayMetrics.widthPixels;
                inner.setLayoutParams(params);

                rootView.removeView(descriptionView);
                inner.setDrawingCacheEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ViewPager imageSlideshow = (ViewPager) inner.findViewById(R.id.article_description_image_slideshow);
        CirclePageIndicator circleIndicator = (CirclePageIndicator) inner.findViewById(R.id.article_description_image_slideshow_indicator);

        // With no images both the pager and the indicator are hidden; otherwise they are set up
        // only when both views exist in the layout.
        final String[] images = ShopDatabase.getShopArticleImages(ctx, article.articleId);
        if (images.length <= 0) {
            imageSlideshow.setVisibility(View.GONE);
            circleIndicator.setVisibility(View.GONE);
        } else {
            if (imageSlideshow != null && circleIndicator != null) {
                imageSlideshow.setBackgroundColor(Color.TRANSPARENT);
                circleIndicator.setBackgroundColor(Color.TRANSPARENT);

                imageSlideshow.setAdapter(new ImagePagerAdapter(ctx, images));
                circleIndicator.setViewPager(imageSlideshow);

                final android.support.v4.view.GestureDetectorCompat gestureDetector = new android.support.v4.view.GestureDetectorCompat(ctx, new ArticleTapListener());

                // Touches are passed to the gesture detector to spot a single tap.
                imageSlideshow.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);

                        // Returning false leaves the event to the ViewPager, so swiping between
                        // images still works.
                        return false;
                    }
                });
            }
        }

        TextView backButton = (TextView) inner.findViewById(R.id.article_description_button_back);
        backButton.setText(getString("global_button_back"));

        ViewStyler.applyStrokedBackground(backButton, buttonBackgroundColor, buttonTextColor, 1, 0, 1.0f, 1.0f);

        backButton.setTextColor(buttonTextColor);

        // The panel is removed from rootView only in slideOut's end listener, once the slide has
        // finished.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inner.startAnimation(slideOut);
            }
        });

        TextView nameField = (TextView) inner.findViewById(R.id.article_description_name);
        nameField.setText(article.name);
        nameField.setTextColor(textColor);

        inner.setBackgroundColor(AppUtils.colorWithAlpha(alpha, backgroundColor));

        WebView descriptionWebView = (WebView)inner.findViewById(R.id.article_description_webview);
        descriptionWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        descriptionWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The description is inserted into the body as raw HTML, with the text colour taken from
        // the preferences as hex.
        String descBody = "<body style='background-color: transparent; color: " + GlobalPreferences.getTextColorHex(ctx) + "; margin: 0; padding: 0; font-family: helvetica;'><div><span style=\"font-size:16px\">" + article.description + "</span></span></div></body>";
        try {
            // URLEncoder turns spaces into "+", which loadData would show literally, so they are
            // turned back into spaces; a real "+" in the text is already encoded as %2B and is not
            // affected.
            descriptionWebView.loadData(URLEncoder.encode(descBody, "utf-8").replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Added last, so the panel sits above the rows and any popup already in rootView.
        rootView.addView(descriptionView);
        inner.startAnimation(slideIn);
    }

    /**
     * Reacts only to a confirmed single tap, so a double tap or a swipe on the pager does not open
     * the slideshow.
     */
    private class ArticleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Uses the articleId field, which holds the article of the most recent showDescription
            // call.
            MainActivity.openSlideshow(ctx, SlideshowActivity.ContentType.Article, articleId);

            return false;
        }
    }

}
