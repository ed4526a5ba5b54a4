/*
 * Shows a URL in a WebView with JavaScript, zoom controls and a wide overview viewport.
 * newInstance packs the URL together with a parent tag and three integers into the arguments, and
 * onCreateView reads only the URL. Followed links stay in the same view, and onDestroy detaches
 * and destroys the WebView.
 */
package com.ixtadex.aicn.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.MainActivity;

import nl.recreatieapps.OasisPuntWest.R;

public class WebFragment extends AnimatedFragment {
	private RelativeLayout rootView;
	private android.support.v4.app.FragmentActivity activity;
	private WebView webView;

	public static final WebFragment newInstance(String url, String parentTag, int parentId, int selectedNops, int actId)
	{
		WebFragment fragment = new WebFragment();
	    Bundle bundle = new Bundle(1);
	    bundle.putString("url", url);
	    bundle.putString("parent", parentTag);
	    bundle.putInt("parentid", parentId);
	    bundle.putInt("selected_nops", selectedNops);
	    bundle.putInt("actid", actId);
	    fragment.setArguments(bundle);
	    
	    return fragment;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = super.getActivity();
		
		rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_web, container, false);
		MainActivity.setupHeaderImage(activity, rootView);
		
		String url = getArguments().getString("url");
		
		webView = (WebView)rootView.findViewById(R.id.fragment_web_webview);
		if(webView != null)
		{
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
			// Wide viewport plus overview mode lets pages laid out wider than the screen open
			// zoomed out to fit its width.
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.setWebViewClient(new WebViewClient() {
		        // Loading the link into the same view and returning true keeps every followed link
		        // inside this WebView instead of handing it to another app.
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            view.loadUrl(url);
					return true;
		        }
		    });
			webView.loadUrl(url);
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
    	// The view is detached from the root layout first, then emptied, blanked and stripped of
    	// both clients before destroy(); the field is cleared last.
    	rootView.removeView(webView);
        webView.removeAllViews();
        webView.loadUrl("about:blank");
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.stopLoading();
        webView.destroy();
        webView = null;
	}
}
