package com.ixtadex.aicn.Classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtadex.aicn.fragments.CameraFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads a bitmap and passes it to onBitmapLoaded. The constructor is private, so only the factory
 * methods below create tasks.
 */
public abstract class ImageLoadTask implements Runnable {
	private final Activity activity;
	private String pendingUrl;
	
	private ImageLoadTask(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * When the bitmap cannot be loaded, nothing is saved and onPhotoSaved is not called. When the
	 * file cannot be written, nothing is saved and only onPhotoSaved is called.
	 */
	public static void saveWithOverlay(final Activity activity, final String overlayUrl, final Bitmap photo, final CameraFragment cameraFragment) {
		final ImageLoadTask bitmapTask = new ImageLoadTask(activity) {
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {				 
				if(bitmap != null) {
					// The output takes the size and config of the loaded overlay, and the photo is
					// cropped to it.
					Bitmap overlayedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		            Canvas canvas = new Canvas(overlayedBitmap);

		            // photo first, vertically centred
		            int top = (photo.getHeight() - bitmap.getHeight()) / 2;
		            // For example, a photo 1200 high and an overlay 1000 high give top 100. The
		            // photo is then drawn from y -100, so its middle 1000 rows show.
		            canvas.drawBitmap(photo, 0, -top, null);
				    
				    // loaded overlay drawn over the photo
				    canvas.drawBitmap(bitmap, 0, 0, null);
					
					File mediaFile = CameraHelper.createMediaFile();
						BufferedOutputStream bos = null;
					
						try {
						    if (mediaFile == null)
						    	throw new FileNotFoundException("No media file");
						    bos = new BufferedOutputStream(new FileOutputStream(mediaFile));
						    overlayedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
						} catch (FileNotFoundException e) {
						     e.printStackTrace();
						     // Nothing was saved, so no scan and no success toast; the preview goes on.
						     cameraFragment.onPhotoSaved();
						     return;
						} finally {
							if (bos != null) {
						         try {
						        	 bos.close();
						         }
						         catch (IOException ex) {
						        	 ex.printStackTrace();
						         }
						     }
						}
					    
						// This broadcast makes the media scanner index the new file.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(mediaFile);
						mediaScanIntent.setData(contentUri);
						activity.sendBroadcast(mediaScanIntent);
						
						Toast.makeText(activity, "Succes!", Toast.LENGTH_SHORT).show();
						
						cameraFragment.onPhotoSaved();
					}
				}	
		};
		bitmapTask.loadAsync(overlayUrl);
	}

	public static void loadAndResize(final Activity activity, final String url, final View topPadding, final View bottomPadding, final ImageView imageView, final int desiredHeight) {
		final ImageLoadTask bitmapTask = new ImageLoadTask(activity) {			
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {				
				if(bitmap == null) {
					imageView.setImageBitmap(null);
				}
				else {
					imageView.setImageBitmap(bitmap);
					float documentWidth = bitmap.getWidth();
					float documentHeight = bitmap.getHeight();
								
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					params.height = (int) documentHeight;
					imageView.setLayoutParams(params);
					imageView.requestLayout();
					
					// For example, desiredHeight 800 and a 600-high bitmap give 100 above and 100
					// below. An odd difference loses one pixel.
					int padding = (desiredHeight - (int) documentHeight) / 2;
					ViewGroup.LayoutParams topParams = topPadding.getLayoutParams();
					ViewGroup.LayoutParams botParams = bottomPadding.getLayoutParams();
					topParams.height = padding;
					botParams.height = padding;
					
					topPadding.setLayoutParams(topParams);
					bottomPadding.setLayoutParams(botParams);
					topPadding.requestLayout();
					bottomPadding.requestLayout();
				}
			}
		};
		
		bitmapTask.loadAsync(url);
	}

	abstract void onBitmapLoaded(Bitmap bitmap);
	
	/**
	 * The first attempt runs on the calling thread and may download. Only a null result is
	 * retried, once, on a new thread.
	 */
	void loadAsync(String url) {
		Bitmap bitmap = ImageCache.loadBitmap(activity, url);
		if(bitmap != null) {
			onBitmapLoaded(bitmap);
		}
		else {
			pendingUrl = url;
			new Thread(this).start();
		}
	}
	
	@Override
	public void run() {
		if(pendingUrl != null) {
			final Bitmap bitmap = ImageCache.loadBitmap(activity, pendingUrl);
			// pendingUrl is cleared so a second run does nothing.
			pendingUrl = null;
			
			// The result is delivered on the UI thread, including when it is null.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onBitmapLoaded(bitmap);
				}
			});
		}
	}
}
