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

/**
 * Plays one video by loading its URL from ShopDatabase in a WebView.
 */
public class VideoFragment extends AnimatedFragment {
	private RelativeLayout rootView;
	private android.support.v4.a.k activity;
	private WebView webView;
	
	public static final VideoFragment newInstance(int videoId)
	{
		VideoFragment fragment = new VideoFragment();
	    Bundle bundle = new Bundle(1);
	    bundle.putInt("videoid", videoId);
	    fragment.g(bundle);
	    
	    return fragment;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = super.h();
		rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_video, container, false);
		
		MainActivity.setupLayout(activity, rootView); 
		
		// The key must match the one stored by newInstance; index 0 of the video row is the URL.
		int videoId = g().getInt("videoid");
		Object[] videoData = ShopDatabase.getVideo(activity, videoId);
		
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
    public void n() {
        super.n();
        if(webView != null)
        {
	        webView.onResume();
	        // pauseTimers in o is process-wide and affects every WebView, so it has to be undone
	        // here.
	        webView.resumeTimers();
        }
    }
	
	@Override
    public void o() {
        super.o();
        if(webView != null)
        {
        	webView.onPause();
        	webView.pauseTimers();
        }
    }
	
	@Override
	public void p() {
		super.p();
		// webView is null when the layout lacks it, when the video was not found, or after an
		// earlier teardown.
		if(webView == null)
			return;
    	// The view is detached from its parent before destroy. Nulling the field afterwards makes
    	// n and o skip it.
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
