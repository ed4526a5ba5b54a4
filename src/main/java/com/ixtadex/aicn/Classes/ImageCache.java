/*
 * Caches web-service images as private app files, one per image type and numeric id.
 * SharedPreferences records the URL each file was fetched from. A file is reused only while its
 * recorded URL equals the requested URL and the file can still be opened; otherwise it is fetched
 * again with the auth header and overwritten. loadBitmap downloads if needed and decodes,
 * ensureCached only downloads, and removeCached drops both the record and the file.
 */
package com.ixtadex.aicn.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.ixtadex.aicn.network.WebServiceClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageCache {
	/**
	 * All entries share this preference file. Each key is keyPrefix plus the local file name, and
	 * its value is the URL the file came from.
	 */
	private static String prefsName = "aicn_gastgemakapp_layout_2_global";
	private static String keyPrefix = "ImageCache_";
	
	/**
	 * The local name is the type followed by an underscore and the id; type "news" with id 42
	 * gives "news_42". Returns null when no id (a negative value) or no type can be parsed.
	 */
	public static Bitmap loadBitmap(Context context, String imageUrl) {
		int id = AppUtils.parseIdFromUrl(imageUrl);
		String imageType = AppUtils.getImageTypeName(imageUrl);
		
		if(id < 0 || imageType.isEmpty()) {
			return null;
		}
		return loadBitmapFromFile(context, imageUrl, String.format("%s_%d", imageType, id));
	}
	
	/**
	 * Downloads when the cache is not valid, then decodes the file. On any failure the stored URL
	 * is overwritten with an empty string, so the entry stops matching its URL and the next call
	 * downloads again.
	 */
	public static Bitmap loadBitmapFromFile(Context context, String imageUrl, String fileName) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
        try {
            if(!downloadToCache(context, imageUrl, fileName)) {
            	return null;
            }
            
        	FileInputStream fis = context.openFileInput(fileName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			// These flags only matter before Lollipop, so they are set only there.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				options.inPurgeable = true; // pre-lollipop flag for RAM based bitmaps
				options.inInputShareable = true;
			}
			options.inTempStorage = new byte[32 * 1024];
			
            // A null result means the file's bytes could not be decoded. It falls through to
            // clearing the record, like an exception does.
            Bitmap decoded = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
            fis.close();
            
            if (decoded != null) {
                return decoded;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        SharedPreferences.Editor prefsEditor = prefs.edit();
		String prefKey = keyPrefix + fileName;
        prefsEditor.putString(prefKey, "");
    	prefsEditor.commit();
        return null;
	}

	/**
	 * A different URL for the same type and id makes the entry invalid. The old file is then
	 * overwritten on the next download.
	 */
	private static Boolean isCacheValid(Context context, SharedPreferences prefs, String imageUrl, String localImageName) {		
		String lastUrl = prefs.getString(keyPrefix + localImageName, "");
		
		if(lastUrl.equals(imageUrl)) {
			try {
				FileInputStream fis = context.openFileInput(localImageName);
	            fis.close();
	            
	            // Cache still valid
				return true;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
		
		return false;
	}

	public static Boolean ensureCached(Context context, String imageUrl) {
		int id = AppUtils.parseIdFromUrl(imageUrl);
		String imageType = AppUtils.getImageTypeName(imageUrl);
		
		if(id < 0 || imageType.isEmpty()) {
			return false;
		}
		
		return downloadToCache(context, imageUrl, String.format("%s_%d", imageType, id));
	}

	/**
	 * Returns true at once when the cache is valid. Otherwise it streams the response into the
	 * private file and returns false on any exception. The URL is recorded only after the stream
	 * is fully written and closed, so an interrupted download is never marked valid.
	 */
	public static Boolean downloadToCache(Context context, String imageUrl, String localImageName) {
		Boolean result = false;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		try {
			if(!isCacheValid(context, prefs, imageUrl, localImageName))
			{
				// The image path is joined to the web-service base URL with a single slash.
				URL url = new URL(String.format("%s/%s", WebServiceClient.getBaseUrl(), imageUrl));
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				WebServiceClient.addAuthHeader(connection);
				// Only the connect timeout is set, to 10 seconds; reads use the connection's
				// default.
				connection.setConnectTimeout(1000 * 10);
				connection.connect();
				
				InputStream inStream = connection.getInputStream();
				FileOutputStream outputStream = context.openFileOutput(localImageName, Context.MODE_PRIVATE);

				int read = 0;
				final byte[] bytes = new byte[512];
				while ((read = inStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, read);
				}
				outputStream.close();
				inStream.close();
						
				SharedPreferences.Editor prefsEditor = prefs.edit();
				String prefKey = keyPrefix + localImageName;
		        prefsEditor.putString(prefKey, imageUrl);
				prefsEditor.commit();
			}
			
			result = true;
		} catch(Exception e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Returns true only when the file existed and deleteFile succeeded. "NO_CACHE" is the default
	 * for telling a missing key apart, and a record that exists is removed even when the file is
	 * already gone.
	 */
	public static Boolean removeCached(Context context, String localImageName) {
		Boolean result = false;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		final String placeholderVal = "NO_CACHE";
		String lastUrl = prefs.getString(keyPrefix + localImageName, placeholderVal);
		
		if(!lastUrl.equals(placeholderVal)) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.remove(keyPrefix + localImageName);
			prefsEditor.commit();
		}
		
		try {
			FileInputStream fileInput = context.openFileInput(localImageName);
			
			if (fileInput != null) {
				fileInput.close();
				result = context.deleteFile(localImageName);
			}
		} catch (IOException e) {
			WebServiceClient.logDebug("IOException!");
			e.printStackTrace();
		} catch (Exception e) {
			WebServiceClient.logDebug("Other Exception!");
			e.printStackTrace();
		}
		
		return result;
	}
}
