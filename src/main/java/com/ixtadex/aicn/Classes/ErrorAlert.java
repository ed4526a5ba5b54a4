/*
 * Shows a modal error dialog with a title, a message, an error icon and one button. When that
 * button is tapped, an optional ClickCallback runs; show passes null, so its button only closes
 * the dialog.
 */
package com.ixtadex.aicn.Classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import nl.recreatieapps.OasisPuntWest.R;

public class ErrorAlert {

	public static interface ClickCallback{
		public abstract void onAction();
	}
	
	/**
	 * Shows error popup
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void show(Context context, String title, String message){
		showWithCallback(context, title, message, null);
	}
	
	// Shows error popup with callback
	private static void showWithCallback(Context context, String title, String message, final ClickCallback callback){
		new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.alert_error_button, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	// A null callback means the button just dismisses the dialog.
            	if(callback != null)
            		callback.onAction();
            }
        })
	    .setIcon(R.drawable.error)
	    .show();
	}


}
