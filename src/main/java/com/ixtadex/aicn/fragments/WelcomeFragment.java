/*
 * Builds the welcome screen: header text, an optional image slideshow and an HTML welcome text.
 * onCreateView wires the shared header, background, drawer entry and footer banner. It fills a
 * ViewPager from ShopDatabase's welcome images and renders the welcome text from GlobalPreferences
 * in a WebView. A single tap on the pager opens the welcome slideshow through TapListener. Links
 * in the text go to the dialer, to a mail chooser, or to openUrl, which replaces this fragment
 * with a WebFragment.
 */
package com.ixtadex.aicn.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.SlideshowActivity;
import com.ixtadex.aicn.adapters.ImagePagerAdapter;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.recreatieapps.OasisPuntWest.R;

public class WelcomeFragment extends AnimatedFragment {
	private RelativeLayout rootView;
	private android.support.v4.app.FragmentActivity activity;
	
	public static final WelcomeFragment newInstance()
	{
		return new WelcomeFragment();
	}

	/**
	 * Only confirmed single taps react, so double taps and swipes on the pager never open the
	 * slideshow.
	 */
	private class TapListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
	    	// The slideshow always starts at position 0, not at the page currently shown in the
	    	// pager.
	    	MainActivity.openSlideshow(activity, SlideshowActivity.ContentType.Welcome, 0);
	        return false;
	    }
	}
	
	/**
	 * Links from the welcome text open in a WebFragment, with welcomeFragmentTag as parent and zeros for
	 * the numeric arguments.
	 */
	private void openUrl(String url)
	{
		// The WebFragment gets welcomeFragmentTag as its parent tag and zeros for all three
		// numeric arguments, and replaces this fragment in the main content frame under
		// webFragmentTag.
		FragmentTransaction fm = getFragmentManager().beginTransaction();
		fm.setCustomAnimations(nl.recreatieapps.OasisPuntWest.R.anim.fragment_fadein, nl.recreatieapps.OasisPuntWest.R.anim.fragment_fadeout);
        fm.remove(this);
		fm.replace(nl.recreatieapps.OasisPuntWest.R.id.activity_main_content_frame, WebFragment.newInstance(url, MainActivity.welcomeFragmentTag, 0, 0, 0), MainActivity.webFragmentTag);
		fm.commit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = super.getActivity();
		
		rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_welcome, container, false);
		MainActivity.setupHeaderImage(activity, rootView);
		MainActivity.setupBackground(activity, rootView, Section.Welcome);
		MainActivity.setDrawerSelection(activity, ShopDatabase.getTranslation(activity, "category_welcome"));
		MainActivity.showFooterBanner(activity, rootView, 1, 0);
		
		int rounding = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
		TypedValue tv = new TypedValue();
		getResources().getValue(R.dimen.global_alpha, tv, true);
		float alpha = tv.getFloat();
		int backgroundColor = GlobalPreferences.getBackgroundColor(activity);
		int textColor = GlobalPreferences.getTextColor(activity);
		
		TextView headerText = (TextView)rootView.findViewById(R.id.fragment_welcome_list_header_text);
		if(headerText != null)
		{
			String headerTextString = ShopDatabase.getShowCategoryTitle(activity, Section.Welcome);
			if(headerTextString != null && !headerTextString.isEmpty())
				headerText.setText(headerTextString);
			ViewStyler.applyTopCornerBackground(headerText, backgroundColor, textColor, rounding, alpha);
		}
		
		String[] slideshowImages = ShopDatabase.getWelcomeImages(activity);
		
		ViewPager slideshowPager = (ViewPager)rootView.findViewById(R.id.fragment_welcome_slideshow);
		CirclePageIndicator indicator = (CirclePageIndicator)rootView.findViewById(R.id.fragment_welcome_slideshow_indicator);
		
		// Hide the slideshow if there are no images
		if(slideshowImages.length <= 0)
		{
			slideshowPager.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
		}
		else if(slideshowPager != null && indicator != null)
		{
			slideshowPager.setBackgroundColor(backgroundColor);
			// The indicator strip gets the background colour blended with the global alpha, while
			// the pager gets the plain colour.
			indicator.setBackgroundColor(AppUtils.colorWithAlpha(alpha, backgroundColor));
			
			slideshowPager.setAdapter(new ImagePagerAdapter(activity, slideshowImages));
			indicator.setViewPager(slideshowPager);
			
			// The detector only watches touches for taps; it is fed from the pager's touch
			// listener below.
			final android.support.v4.view.GestureDetectorCompat detector = new android.support.v4.view.GestureDetectorCompat(activity, new TapListener());
		    slideshowPager.setOnTouchListener(new OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		        	detector.onTouchEvent(event);
		            // Returning false leaves the event unconsumed, so the ViewPager still handles
		            // swipes after the detector has seen it.
		            return false;
		        }
		    });
		}
		
		RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.fragment_welcome_layout);
		// Without this container the method returns early, and the welcome text and its link
		// handling are skipped.
		if(layout == null)
			return rootView;
		
		layout.setBackgroundColor(AppUtils.colorWithAlpha(alpha, backgroundColor));
		
		// Load the welcome text
		WebView webView = (WebView)rootView.findViewById(R.id.fragment_welcome_text);
		if(webView != null)
		{
			// An alpha of 1 out of 255 gives an almost transparent background, so the layout
			// colour behind it shows through.
			webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			String encodedHtml;
			try {
				// URLEncoder turns spaces into '+' and a literal '+' into %2B, so replacing '+'
				// restores only the spaces. For example, "a b+c" becomes "a+b%2Bc" and then "a
				// b%2Bc", which is percent-encoded data for loadData.
				encodedHtml = URLEncoder.encode(GlobalPreferences.getWelcomeText(activity), "utf-8").replaceAll("\\+", " ");;
				webView.loadData(encodedHtml, "text/html; charset=utf-8", "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			webView.setWebViewClient(new WebViewClient() {
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	// tel: links open the dialer with the number filled in rather than placing the
		        	// call.
		        	if(url.startsWith("tel:")) {
		        		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		        		startActivity(intent);
		        	}
		        	else if(url.startsWith("mailto:")) {
		        		// Every "mailto:" is stripped, so "mailto:name" yields "name" as the
		        		// single recipient.
		        		String email = url.replace("mailto:", "");
		        		
		        		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		        		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
		        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		        		// Subject and body are empty, and the email item type with a chooser lets
		        		// the user pick which app sends the mail.
		        		emailIntent.setType("vnd.android.cursor.item/email");
		        		
		        		Intent mailer = Intent.createChooser(emailIntent, "E-Mail...");
		        		startActivity(mailer);
		        	}
		        	else {
		        		openUrl(url);
		        	}
		        	
		            // Every branch returns true, so the WebView itself never navigates away from
		            // the welcome text.
		            return true;
		        }
		    });
		}
		
		return rootView;
	}
}
