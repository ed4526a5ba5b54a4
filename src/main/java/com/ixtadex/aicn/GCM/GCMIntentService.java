/*
 * Shows a system notification for each incoming GCM push that carries both a title and a message.
 * A wakeful broadcast receiver hands the intent to onHandleIntent, which checks the message type,
 * reads the two extras and passes them to NotificationHelper. It then releases the receiver's wake
 * lock.
 */
package com.ixtadex.aicn.GCM;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixtadex.aicn.network.WebServiceClient;

public class GCMIntentService extends IntentService {
	
	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		WebServiceClient.logDebug("GCMIntentService: onHandleIntent");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        
        // Send errors, deletion notices and other message types fall through untouched, yet the
        // wake lock below is still released.
        if (!extras.isEmpty()) {
        	WebServiceClient.logDebug("GCMIntentService: Extra's is not empty");
            // Only regular messages are shown; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                WebServiceClient.logDebug("GCMIntentService: it's a message! \\n" + extras.toString());
                String title = extras.getString("title");
                String message = extras.getString("message");
                
                // A push missing either field, or carrying an empty one, is dropped without any
                // notification.
                if (title != null && !title.isEmpty() && message != null && !message.isEmpty()) {
                	NotificationHelper.showNotification(this, title, message);
                }
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
}
