/*
 * Sets process-wide static values once at application start, before any activity is created: the
 * web service app id and token, and the icon used by the GCM registrar.
 */
package com.ixtadex.aicn;

import android.support.multidex.MultiDexApplication;

import com.ixtadex.aicn.GCM.GcmRegistrar;
import com.ixtadex.aicn.network.WebServiceClient;

import nl.recreatieapps.OasisPuntWest.R;

public class AicnApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        WebServiceClient.appId = 441;
        GcmRegistrar.notificationIcon = R.drawable.icon;
        WebServiceClient.token = getResources().getString(R.string.app_name);
    }
}
