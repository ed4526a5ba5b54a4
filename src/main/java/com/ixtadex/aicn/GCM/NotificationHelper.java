/*
 * Builds and posts one notification from a title and a message, using a custom RemoteViews layout
 * for both collapsed and expanded views. Tapping it opens WelcomeActivity with the action
 * "OPEN_NEWS". The icon is read from the shared static GcmRegistrar.notificationIcon, so that
 * field must hold a valid drawable resource id before a push arrives.
 */
package com.ixtadex.aicn.GCM;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixtadex.aicn.WelcomeActivity;
import com.ixtadex.aicn.network.WebServiceClient;

import nl.recreatieapps.OasisPuntWest.R;

public class NotificationHelper {

	@SuppressLint("NewApi")
	public static void showNotification(Context context, String title, String message) {
		
		WebServiceClient.logDebug("Notify: Notification received");
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent newsIntent = new Intent(context, WelcomeActivity.class);
		newsIntent.setAction("OPEN_NEWS");
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code 0 and
		// intent, so only the newest notification's intent stays valid.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Construct the Notification layout
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.pushnotification);
		contentView.setImageViewResource(R.id.notify_image, GcmRegistrar.notificationIcon);
		contentView.setTextViewText(R.id.notify_title, title);
		contentView.setTextViewText(R.id.notify_message, message);
		
		// Build the Notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(GcmRegistrar.notificationIcon)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setColor(Color.WHITE)
				.setContentTitle(title);
		
		Notification notification = builder.build();
		// Replacing contentView after build() makes the custom layout override the standard title
		// the builder set.
		notification.contentView = contentView;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// bigContentView exists only from API 16; the version check keeps older devices from
			// touching it.
			notification.bigContentView = contentView;
		}
		
		// The fixed id 0 makes each new notification replace the previous one rather than stack.
		mNotificationManager.notify(0, notification);
	}
}
