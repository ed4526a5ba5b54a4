/*
 * Gathers user and debug output: showToast shows a long toast and does nothing for a null context,
 * while logException and logDebug write only when WebServiceClient.testMode is set.
 */
package com.ixtadex.aicn.chatservice;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ixtadex.aicn.network.WebServiceClient;

public class Feedback {

	private static String logTag = null;
	private static String debugPrefix = null;

    public static void showToast(Context ctx, int resId) {
        if (ctx != null) {
        	Toast.makeText(ctx, resId, Toast.LENGTH_LONG).show();
        }
    }

	public static void logException(Exception ex) {
		if (WebServiceClient.testMode) {
			ex.printStackTrace();
		}
	}
	
    /**
     * prefix is used as the Log tag.
     */
    public static void logDebug(String prefix, String message) {
        if (WebServiceClient.testMode) {
	    	Log.d(prefix, message);
        }
    }
}
