/*
 * Plays one video by loading its URL into a WebView with JavaScript and plugins enabled.
 * newInstance stores the video id. onCreateView looks the record up in ShopDatabase and loads its
 * first field as the URL. The lifecycle methods then pause, resume and finally tear down that
 * WebView, acting only while the webView field is non-null.
 */
package com.ixtadex.aicn.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.database.ShopDatabase;

import nl.recreatieapps.OasisPuntWest.R;

public class VideoFragment extends AnimatedFragment {
	private RelativeLayout rootView;
	private android.support.v4.app.FragmentActivity activity;
	private WebView webView;
	
	public static final VideoFragment newInstance(int videoId)
	{
		VideoFragment fragment = new VideoFragment();
	    Bundle bundle = new Bundle(1);
	    bundle.putInt("videoid", videoId);
	    fragment.setArguments(bundle);
	    
	    return fragment;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = super.getActivity();
		rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_video, container, false);
		
		MainActivity.setupHeaderImage(activity, rootView); 
		
		int videoId = getArguments().getInt("videoid");
		Object[] videoData = ShopDatabase.getVideo(activity, videoId);
		
		// If no record exists for the id, the webView field stays null, so the pause, resume and
		// destroy handlers do nothing and the layout shows only its header.
		if(videoData == null)
			return rootView;

		webView = (WebView)rootView.findViewById(R.id.fragment_video_webview);
		if(webView != null)
		{
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.loadUrl((String)videoData[0]);
		}
		
		return rootView;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // The field is null until onCreateView finds the view for an existing record, and again
        // after onDestroy clears it.
        if(webView != null)
        {
	        webView.onResume();
	        // pauseTimers in onPause is process-wide and affects every WebView, so it has to be undone
	        // here.
	        webView.resumeTimers();
        }
    }
	
	@Override
    public void onPause() {
        super.onPause();
        if(webView != null)
        {
        	// The view is paused first and then the JavaScript timers; onResume reverses both.
        	webView.onPause();
        	webView.pauseTimers();
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(webView == null)
			return;
    	// The view is detached from its parent before destroy. Nulling the field afterwards makes
    	// onResume and onPause skip it.
    	rootView.removeView(webView);
        // Child views are cleared, the page is swapped for about:blank, both clients are detached
        // and loading is stopped before destroy(), so the old clients receive no further calls.
        webView.removeAllViews();
        webView.loadUrl("about:blank");
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.stopLoading();
        webView.destroy();
        webView = null;
	}
}
