package com.ixtadex.aicn.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixtadex.aicn.network.WebServiceClient;

/**
 * Registers the device with GCM and passes the registration ID to the app server. The ID is cached
 * in shared preferences together with the app's versionCode.
 */
public class GcmRegistrar {
	
	/**
	 * NotificationHelper uses this as both the small icon and the layout image, so it must hold a
	 * drawable resource id before the first push is shown.
	 */
	public static int notificationIcon = -1;

    private static String senderId = "YOUR_GCM_SENDER_ID";
    
    private static GoogleCloudMessaging gmsClient;
    private static String registrationId;

    // this registers with Google's GCM server
    public static void register(Context context) {
    	gmsClient = GoogleCloudMessaging.getInstance(context);
		
		registrationId = getStoredRegistrationId(context);
		
		// Either branch ends with the ID sent to the app server: directly from the cache here, or
		// from the background task after a fresh GCM registration.
		if (registrationId.isEmpty()) {
			// not yet registered at Google's GCM server. Register in background thread
			registerInBackground(context);
		} else { 
			// we already have a regId, register with the app server
			WebServiceClient webServiceClient = new WebServiceClient(context);
			webServiceClient.registerDevice(registrationId);
		}
    }
    
    /**
     * Unlike register, this does not send a cached ID to the app server again. Only a missing or
     * outdated ID leads to a new registration.
     */
    public static void registerWithPlayServices(Context context, Activity activity) {
    	if (isPlayServicesAvailable(context, activity)) {
			gmsClient = GoogleCloudMessaging.getInstance(context);
			
			registrationId = getStoredRegistrationId(context);
			
			if (registrationId.isEmpty()) {
				// not yet registered at Google's GCM server. Register in background thread
				registerInBackground(context);
			}
		} else {
			Log.i("GCM", "No valid Google Play Services APK found.");
		}
    }
    
    private static SharedPreferences getPreferences(Context context) {
    	return context.getSharedPreferences("aicn_global", Context.MODE_PRIVATE);
    }
    
    private static void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getPreferences(context);
	    // Storing the versionCode next to the ID lets getStoredRegistrationId discard it after an
	    // app update. For example, an ID saved under version 12 is ignored once the app runs as
	    // version 13.
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("gcm_registration_id", regId);
	    editor.putInt("app_version", appVersion);
	    // commit writes synchronously. The only caller runs in doInBackground, so this does not
	    // block the main thread.
	    editor.commit();
    }
    
    private static boolean isPlayServicesAvailable(Context context, Activity activity) {
		// Only SUCCESS counts. A missing, outdated or disabled Play Services install returns
		// false, and registration is skipped.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		return status == ConnectionResult.SUCCESS;
	}

    /**
     * Gets the current registration id for application on GCM service, if there is one.
     *
     * @return registration id, or empty string if none is stored or it was
     *         stored by another app version.
     */
    private static String getStoredRegistrationId(Context context) {
    	
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString("gcm_registration_id", "");
        if (registrationId == null || registrationId.isEmpty()) {
        	return "";
        }
        
        // A registration ID stored by another app version is not used.
        int registeredVersion = prefs.getInt("app_version", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    
    private static int getAppVersion(Context context) {
    	
	    try {
	    	PackageInfo packageInfo = context.getPackageManager()
	    			.getPackageInfo(context.getPackageName(), 0);
	    	return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	// The lookup is for the app's own package, so this is not expected. It is rethrown
	    	// unchecked so callers need no handler.
	    	throw new RuntimeException("Could not get package name: " + e);
	    }
    }
    
    private static void registerInBackground(final Context context) {
    	
		new AsyncTask<Void, Void, Void>() {
	        @Override
	        protected Void doInBackground(Void... params) {
	            try {
	            	
	            	if (gmsClient == null) {
	            		gmsClient = GoogleCloudMessaging.getInstance(context);
	            	}
	            	
	                // Register with Google's GCM server.
	                registrationId = gmsClient.register(senderId);
	                
	                // Persist the registration ID - no need to register again.
	                storeRegistrationId(context, registrationId);
	                
	                // when Registration is OK we can send the regID to the app server
	        		WebServiceClient webServiceClient = new WebServiceClient(context);
	        		webServiceClient.registerDevice(registrationId);

	            } catch (Exception ex) {
	            	// A failure is only logged. Nothing is stored, so the next register call
	            	// starts the GCM registration again.
	            	ex.printStackTrace();
	            }
	            return null;
	        }
	    }.execute(null, null, null);
	}
}
