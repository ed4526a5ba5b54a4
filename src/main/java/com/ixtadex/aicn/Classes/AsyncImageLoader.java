/*
 * Puts an image from a URL into an ImageView. A null or blank URL gets a translucent
 * button-colored background and the bundled empty bitmap. Any other URL gets a loading placeholder
 * while a background thread fetches the bitmap through ImageCache. Either way, the bitmap reaches
 * the view as a Handler message, so setImageBitmap runs on the handler's thread.
 */
package com.ixtadex.aicn.Classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.ImageView;

import nl.recreatieapps.OasisPuntWest.R;

public class AsyncImageLoader {
	@SuppressLint("NewApi")
	private static void setLoadingPlaceholder(final Activity activity, final ImageView img) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			img.setBackground(activity.getResources().getDrawable(R.drawable.image_loading));
		}
		else {
			img.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.image_loading));
		}
	}
	
	public static void loadImageInto(final Activity activity, final ImageView img, final String url) {
		// The no-argument Handler binds to the calling thread's looper, so loadImageInto must be
		// called on the UI thread for handleMessage to touch the view there. A null bitmap from a
		// failed load clears the image.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				img.setImageBitmap((Bitmap) msg.obj);
			}
		};
		
		// Whitespace-only URLs count as empty, because the check trims first.
		if(url == null || url.trim().isEmpty()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The global_alpha resource is read as a raw float and applied to the
					// configured button color.
					TypedValue globalAlpha = new TypedValue();
					activity.getResources().getValue(R.dimen.global_alpha, globalAlpha, true);
					float alpha = globalAlpha.getFloat();
					img.setBackgroundColor(AppUtils.colorWithAlpha(alpha, GlobalPreferences.getButtonBackgroundColor(activity)));
					
					Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.empty);
					Message message = handler.obtainMessage(1, bmp);
					handler.sendMessage(message);
				}
			});
		}
		else {
			Thread imgLoadingThread = new Thread() {
				@Override
				public void run() {
					Bitmap bmp = ImageCache.loadBitmap(activity, url);
					Message message = handler.obtainMessage(1, bmp);
					handler.sendMessage(message);
				}
			};
			
			// The placeholder is set as the background, not the image, so it stays behind the
			// bitmap once that arrives. It is set before the thread starts, so it shows during the
			// download.
			setLoadingPlaceholder(activity, img);
			imgLoadingThread.start();
		}
	}

}
