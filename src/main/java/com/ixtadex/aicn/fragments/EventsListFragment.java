/*
 * Builds the events screen: a header, a row with two buttons, and one cell per event read from
 * ShopDatabase. Pressing a cell, or the dates button, replaces this fragment with EventsFragment.
 * Pressing a cell's image or info text opens a full-screen popup instead. The popup holds a
 * swipeable image slideshow, HTML content in a WebView with the event's links added, and a close
 * button. A single tap on the slideshow opens SlideshowActivity for the touched event; TapListener
 * and the popup's touch listener share the static touchedEventId for this. Link taps in the
 * WebView go to the dialer, to an e-mail chooser, or to WebFragment.
 */
package com.ixtadex.aicn.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.AsyncImageLoader;
import com.ixtadex.aicn.Classes.Event;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.IdLabelItem;
import com.ixtadex.aicn.Classes.MediaItem;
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

import nl.recreatieapps.OasisPuntWest.R;

public class EventsListFragment extends AnimatedFragment  {

	private android.support.v4.app.FragmentActivity activity;
	private RelativeLayout rootLayout;
	/**
	 * The id of the event whose slideshow was touched last. It is static, so the value written by the
	 * slideshow touch listener is still there when TapListener reads it, and TapListener resets it to
	 * 0 after use.
	 */
	private static int touchedEventId = 0;

	public static final EventsListFragment newInstance() {
		return new EventsListFragment();
	}

	/**
	 * Styles the shared header and background and marks the events entry in the drawer. It then
	 * sets the two buttons and fills the list via populateEvents. Colours come from
	 * GlobalPreferences, and the translucency comes from the global_alpha dimen resource.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		activity = getActivity();
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_eventslist, container, false);

		MainActivity.setupHeaderImage(activity, rootLayout);
		MainActivity.setupBackground(activity, rootLayout, Section.Events);
		MainActivity.setDrawerSelection(activity, getResources().getString(R.string.start_button_events));
		MainActivity.showFooterBanner(activity, rootLayout, 5, 0);

		final int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

		TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        float alpha = outValue.getFloat();

		final int bgColor = GlobalPreferences.getBackgroundColor(activity);
		final int txColor = GlobalPreferences.getTextColor(activity);
		final int btnBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
		final int btnTxtColor = GlobalPreferences.getButtonTextColor(activity);

		/* header */

		TextView event_list_header = (TextView) rootLayout.findViewById(R.id.fragment_eventslist_list_header_text);
		if (event_list_header != null) {
			String title = ShopDatabase.getShowCategoryTitle(activity, Section.Events);
			// A null or empty category title keeps whatever text the layout already has.
			if (title != null && !title.isEmpty()) {
				event_list_header.setText(title);
			}
			ViewStyler.applyTopCornerBackground(event_list_header, bgColor, txColor, cornerRadius, alpha);
		}

		/* buttons */

		RelativeLayout list_button_row = (RelativeLayout) rootLayout.findViewById(R.id.fragment_eventslist_listbuttons);
		list_button_row.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));
		final Button showActivitiesButton = (Button) list_button_row.findViewById(R.id.fragment_eventslist_showacts);
		ViewStyler.styleButton(showActivitiesButton, btnBgColor, btnTxtColor, alpha);
		showActivitiesButton.setText(localize("events_button_activities"));
		// The activities button starts disabled and the dates button enabled; pressing the dates
		// button swaps these states and then leaves the screen.
		showActivitiesButton.setEnabled(false);
		final Button showDataButton = (Button) list_button_row.findViewById(R.id.fragment_eventslist_showdates);
		ViewStyler.styleButton(showDataButton, btnBgColor, btnTxtColor, alpha);
		showDataButton.setText(localize("events_button_data"));
		showDataButton.setEnabled(true);

		/* list */

		showDataButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showActivitiesButton.setEnabled(true);
				showDataButton.setEnabled(false);
				String title = ShopDatabase.getShowCategoryTitle(activity, Section.Events);
				// Event id 0 with setDate true asks EventsFragment for the date view; a list cell
				// passes its real id and false instead.
				openEventDetail(0, true, title);
			}
		});

		Event[] events = ShopDatabase.getEvents(activity);
		// The container passed here is later used as the parent when the popup layout is inflated.
		populateEvents(container, events);

		return rootLayout;
	}

	/**
	 * Removes this fragment and puts EventsFragment into the main content frame under
	 * eventsFragmentTag. commit only queues the transaction; the FragmentManager runs it later.
	 */
	public void openEventDetail(int eventId, boolean setDate, String title) {

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
		ft.remove(this);
		ft.replace(R.id.activity_main_content_frame, EventsFragment.newInstance(eventId, setDate, title),
			MainActivity.eventsFragmentTag);
		ft.commit();
	}

	/**
	 * Clears the list first, so a repeated call does not add cells twice. It then inflates one
	 * eventslist_cell per event, in array order. A zero-length array leaves the list empty.
	 */
	private void populateEvents(final ViewGroup container, Event[] events) {

		LinearLayout list = (LinearLayout) rootLayout.findViewById(R.id.fragment_eventslist_list);
		if (list == null)
			return;
		list.removeAllViews();

		final int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

		TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        float alpha = outValue.getFloat();

		final int bgColor = GlobalPreferences.getBackgroundColor(activity);
		final int txColor = GlobalPreferences.getTextColor(activity);
		final int btnBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
		final int btnTxtColor = GlobalPreferences.getButtonTextColor(activity);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < events.length; i++) {

			final Event event = events[i];

			View cell = inflater.inflate(R.layout.eventslist_cell, list, false);
			ViewStyler.applyBackground(cell, btnBgColor, alpha);

			// The listeners capture the final local event, so each cell opens its own event and
			// not the last one in the loop.
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openEventDetail(event.id, false, event.title);
				}
			});

			ImageView imageView = (ImageView) cell.findViewById(R.id.eventlist_cell_image);
			// Only the first image is used as the poster. A null poster or an empty URL still
			// calls the loader, with an empty string. Events with no images leave the ImageView as
			// it was inflated.
			if (event.images != null && !event.images.isEmpty() && event.images.size() > 0) {
				MediaItem poster = event.images.get(0);
				String imageUrl = "";
				if (poster != null) {
					if (poster.url != null && !poster.url.isEmpty())
						imageUrl = poster.url;
				}
				AsyncImageLoader.loadImageInto(activity, imageView, imageUrl);
			}

			// The image and the info text open the popup; a tap anywhere else on the cell opens
			// the detail fragment.
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showEventPopup(container, event);
				}
			});

			TextView titleView = (TextView) cell.findViewById(R.id.eventlist_cell_title);
			titleView.setTextColor(btnTxtColor);
			String title = "";
			if (event.title != null && !event.title.isEmpty())
				title = event.title;
			titleView.setText(title);

			TextView infoView = (TextView) cell.findViewById(R.id.eventlist_cell_info);
			infoView.setTextColor(btnTxtColor);

			infoView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showEventPopup(container, event);
				}
			});

			list.addView(cell);
		}
	}

	/**
	 * Shows a focusable popup window that fills the screen, anchored on rootLayout's window at
	 * 0,0. Its content view is tinted black at 0.4 alpha, so the screen behind shows through
	 * dimmed. The popup stays on screen until the close button is pressed or a link opens another
	 * screen.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void showEventPopup(final ViewGroup container, final Event event) {

		final int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));

		final int bgColor = GlobalPreferences.getBackgroundColor(activity);
		final int txColor = GlobalPreferences.getTextColor(activity);
		final int btnBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
		final int btnTxtColor = GlobalPreferences.getButtonTextColor(activity);

		TypedValue outValue = new TypedValue();
		getResources().getValue(R.dimen.global_alpha, outValue, true);
		float alpha = outValue.getFloat();

        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final PopupWindow popupWindow = new PopupWindow(layoutInflater.inflate(R.layout.event_popup, container, false), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);

		View popup = popupWindow.getContentView();
		popup.setBackgroundColor(AppUtils.colorWithAlpha(0.4f, Color.BLACK));

		/* title */

		TextView title = (TextView) popup.findViewById(R.id.event_popup_title);
		ViewStyler.applyHalfRoundedBackground(title, bgColor, cornerRadius, alpha, true, false);
		title.setTextColor(txColor);
		String titleText = "";
		if (event.title != null && !event.title.isEmpty())
			titleText = event.title;
		title.setText(titleText);

		/* images */

		final int images_len = event.images.size();
		String images[] = new String[images_len];
		for (int i = 0; i < images_len; i++)
			images[i] = event.images.get(i).url;

		LinearLayout webviewLayout = (LinearLayout) popup.findViewById(R.id.event_popup_webview_container);
		webviewLayout.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));

		ViewPager slideshow = (ViewPager) popup.findViewById(R.id.event_popup_slideshow);
		CirclePageIndicator indicator = (CirclePageIndicator) popup.findViewById(R.id.event_popup_slideshow_indicator);

		// With no images, both the pager and its circle indicator are hidden; otherwise the
		// indicator follows the pager's pages.
		if (event.images.size() <= 0 || event.images.isEmpty()) {
			slideshow.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
		} else if (slideshow != null && indicator != null) {
			slideshow.setBackgroundColor(bgColor);
			indicator.setBackgroundColor(AppUtils.colorWithAlpha(alpha, bgColor));
			ImagePagerAdapter adapter = new ImagePagerAdapter(activity, images);
			slideshow.setAdapter(adapter);
			indicator.setViewPager(slideshow);

			// The detector gets every touch from the pager and only reports taps to TapListener.
			final android.support.v4.view.GestureDetectorCompat detector = new android.support.v4.view.GestureDetectorCompat(this.activity, new TapListener());
			slideshow.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent motionEvent) {
					// remember the touched event for the tap listener
					touchedEventId = event.id;
					detector.onTouchEvent(motionEvent);
					// Returning false leaves the event unconsumed, so the ViewPager still handles
					// it and swiping keeps working.
					return false;
				}
			});
		}

		/* contents */

		String content = "";
		// Content stays empty when the event has no content. Content without links is used as it
		// is. Content with links is rebuilt only when it ends with a closing body tag.
		if (event.content != null && !event.content.isEmpty()) {
			if (event.links != null && !event.links.isEmpty() && event.links.size() > 0) {
				if (event.content.endsWith("</body>")) {
					// append each link before the closing body tag
					content = event.content.substring(0, event.content.length() - 7);
					for (IdLabelItem link : event.links) {
						// Each link adds a styled rule, then a centered block with the escaped
						// subtitle as text and an iframe whose src is the escaped title. The "%%"
						// in the format string gives a literal "%", so the width is 95%.
						content += String.format("<br /><hr style=\"margin: 8px 0 8px 0; border: 0; height: 1px; background: rgba(41, 128, 185,1.0); background-image: -webkit-linear-gradient(left, rgba(236, 240, 241,1.0), rgba(41, 128, 185,0.8), rgba(41, 128, 185,1.0), rgba(41, 128, 185,0.8), rgba(236, 240, 241,1.0)); background-image:-moz-linear-gradient(left, rgba(236, 240, 241,1.0), rgba(41, 128, 185,0.8), rgba(41, 128, 185,1.0), rgba(41, 128, 185,0.8), rgba(236, 240, 241,1.0));background-image: -ms-linear-gradient(left, rgba(236, 240, 241,1.0), rgba(41, 128, 185,0.8), rgba(41, 128, 185,1.0), rgba(41, 128, 185,0.8), rgba(236, 240, 241,1.0)); background-image: -o-linear-gradient(left, rgba(236, 240, 241,1.0), rgba(41, 128, 185,0.8), rgba(41, 128, 185,1.0), rgba(41, 128, 185,0.8), rgba(236, 240, 241,1.0));\"/><br /><div style=\"text-align: center;\">%s<br/><iframe width=\"95%%\" height=\"auto\" src=\"%s\" frameborder=\"0\" allowfullscreen></iframe></div>", htmlText(link.subtitle), htmlText(link.title));
					}
					// The body tag cut off above is put back after a final line break.
					content += "<br /></body>";
				}
			} else {
				content = event.content;
			}
			WebServiceClient.logDebug(content);
		}

		WebView webview = (WebView) popup.findViewById(R.id.event_popup_webview);
		if (webview != null) {
			webview.setWebChromeClient(new WebChromeClient());
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setPluginState(WebSettings.PluginState.ON);

			// An alpha of 1 out of 255 makes the WebView almost fully transparent, so the
			// container's tinted background shows through.
			webview.setBackgroundColor(Color.argb(1, 0, 0, 0));
			webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Always returns true, so the WebView never loads a clicked URL itself. tel:
					// links open the dialer, and mailto: links open an e-mail chooser addressed to
					// the rest of the URL. Any other URL closes the popup and opens in
					// WebFragment.
					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					} else if (url.startsWith("mailto:")) {
						String email = url.replace("mailto:", "");
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
						i.putExtra(android.content.Intent.EXTRA_TEXT, "");
						i.setType("vnd.android.cursor.item/email");
						Intent mailer = Intent.createChooser(i, "E-Mail...");
						startActivity(mailer);
					} else {
						WebServiceClient.logDebug(url);
						openPageFromPopup(url, popupWindow);
					}
					return true;
				}
			});

			try {
				// URLEncoder turns spaces into "+", and replaceAll turns them back into spaces.
				// For example, "a b&" becomes "a+b%26" and then "a b%26", which loadData reads as
				// "a b&".
				webview.loadData(URLEncoder.encode(content, "utf-8").replaceAll("\\+", " "), "text/html; charset=utf-8",
					"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		/* close */

		Button close = (Button) popup.findViewById(R.id.event_popup_closebtn);
		if (close != null) {
			ViewStyler.styleButtonStates(close, btnBgColor, btnTxtColor, cornerRadius, alpha, false, false, true, true);
			close.setText(localize("global_button_close"));
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}

		popupWindow.showAtLocation(this.rootLayout, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * The popup is dismissed before the transaction. The WebFragment gets the URL, this list's tag
	 * and three zeros, and it takes over the content frame under webFragmentTag.
	 */
	private void openPageFromPopup(String url, PopupWindow popup) {

		popup.dismiss();

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
		ft.remove(this);
		ft.replace(R.id.activity_main_content_frame, WebFragment.newInstance(url, MainActivity.eventsListFragmentTag, 0, 0, 0),
			MainActivity.webFragmentTag);
		ft.commit();
	}

	/**
	 * onSingleTapConfirmed fires only once a tap can no longer become a double tap. It then opens
	 * the slideshow for the event the pager touch listener last stored.
	 */
	private class TapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			MainActivity.openSlideshow(activity, SlideshowActivity.ContentType.Event, touchedEventId);
			touchedEventId = 0;

			// The return value is unused here, because the pager's touch listener ignores what the
			// detector returns.
			return false;
		}

	}

	/**
	 * Label keys such as "global_button_close" are looked up through ShopDatabase for the current
	 * activity.
	 */
	private String localize(String label) {
		return translate(getActivity(), label);
	}

	/**
	 * Null becomes an empty string. Other text has its HTML special characters escaped, so "a&b"
	 * becomes "a&amp;b" before it goes into the link markup.
	 */
	private static String htmlText(String value) {
		return value == null ? "" : TextUtils.htmlEncode(value);
	}

	private static String translate(Context context, String label) {
		return ShopDatabase.getTranslation(context, label);
	}
}
