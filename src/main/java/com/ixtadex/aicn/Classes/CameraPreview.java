/*
 * Shows a live camera preview in a SurfaceView. The owner calls setCamera; on the first call it
 * registers this view for surface callbacks, and surfaceCreated then starts the preview. Later
 * calls restart the preview at once on the holder it already has. startPreview attaches the
 * surface, rotates the display 90 degrees, starts the preview and asks for one autofocus pass when
 * the focus mode allows it. Camera errors are logged, not thrown.
 */
package com.ixtadex.aicn.Classes;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixtadex.aicn.network.WebServiceClient;

public class CameraPreview extends SurfaceView implements Camera.AutoFocusCallback, SurfaceHolder.Callback{
	// Reference to the current camera
	private Camera camera;
	private int cameraId = 0;
	private SurfaceHolder holder;
	private boolean autoFocusSuccess = false;
	
	public CameraPreview(Context context) {
		super(context);
	}
	
	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Get the SurfaceHolder and set the type to push buffers
	 */
	private void initHolder(){		
		if(holder==null){
			holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}else{
			// A holder is only kept after callbacks were registered, so a repeat setCamera starts
			// the new camera's preview here instead of waiting for surfaceCreated.
			startPreview(holder);
		}
	}
	
	/**
	 * Attach the preview display, start the preview and start autofocus when supported
	 */
	private void startPreview(SurfaceHolder sh){
		try{
			camera.setPreviewDisplay(sh);
			camera.setDisplayOrientation(90);
			camera.startPreview();
			
			// Autofocus is only requested in auto or macro mode; any other mode is just logged.
			if(camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
					camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)){

				camera.autoFocus(this);
				WebServiceClient.logDebug("Autofocus supported (" + camera.getParameters().getFocusMode() + "), started");
				
			}else{
				WebServiceClient.logDebug("Autofocus not supported: " + camera.getParameters().getFocusMode());
			}		
			
		}
		catch(Exception ex){
			WebServiceClient.logDebug("Error setting Camera preview holder " + ex.toString());
		}
	}
	
	/**
	 * Set the camera instance and Id
	 * @param cam
	 * @param camId
	 */
	public void setCamera(Camera cam, int camId){
		camera = cam;
		cameraId = camId;
		
		initHolder();
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Stores the outcome of the autofocus pass requested in startPreview.
		autoFocusSuccess = success;
		WebServiceClient.logDebug("AutoFocus = " + success);
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		// Not implemented
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This is where the first preview starts, after initHolder registered this view as the
		// callback.
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Not implemented
		
	}

}
