/*
 * Camera and picture-file helpers. One opens a camera by id without throwing. The other names a
 * new timestamped JPEG in the app's media folder under the public Pictures directory. Failures are
 * logged through WebServiceClient and reported as null.
 */
package com.ixtadex.aicn.Classes;

import android.hardware.Camera;
import android.os.Environment;

import com.ixtadex.aicn.network.WebServiceClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHelper {
	
	/**
	 * Returns null instead of throwing when the camera cannot be opened, for example when the id
	 * is invalid or the camera is busy. Callers test the result with isCameraAvailable.
	 */
	public static Camera openCamera(int cameraId) {
		Camera cam = null;
		try {
			cam = Camera.open(cameraId);
		} catch(Exception e) {
			WebServiceClient.logDebug("getCameraInstance failed" + e.toString());
		}
		return cam;
	}
	
	/**
	 * Only builds the path; no file is created on disk. Returns null when external storage is not
	 * mounted or the folder cannot be made.
	 */
	public static File createMediaFile() {
		File mediaFile = null;		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    	File mediaDir = new File(path, WebServiceClient.mediaFolderName);
	    	
	    	// mkdirs runs only when the folder is missing, so an existing folder goes straight to
	    	// naming.
	    	if (!mediaDir.exists() && !mediaDir.mkdirs()) {
	    		WebServiceClient.logDebug("Failed to create media directories");
	    	}
	    	else {
	    		// Names have one-second resolution, so two calls within the same second return the
	    		// same path.
	    		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
	    		String timeStamp = timeStampFormat.format(new Date());
	    		mediaFile = new File(mediaDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
	    	}
	    }
	    else {
	    	WebServiceClient.logDebug("External Storage is not mounted!");
	    }
		
		return mediaFile;
	}
	
	public static boolean isCameraAvailable(Camera cam) {
		return cam != null;
	}
}
