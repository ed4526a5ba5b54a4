package com.ixtadex.aicn.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.CameraHelper;
import com.ixtadex.aicn.Classes.CameraPreview;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ImageLoadTask;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.network.WebServiceClient;
import com.ixtadex.aicn.settings.Section;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Camera preview with the park's photo frame over it. The photo taken is saved with the frame
 * (ImageLoadTask.saveWithOverlay). The camera is held only while the screen is resumed; without
 * camera permission, or with the camera in use, the preview stays empty and nothing is taken.
 */
public class CameraFragment extends AnimatedFragment {
	private static final int cameraId = 0;

	private RelativeLayout rootView;
	private FragmentActivity activity;
	private CameraPreview preview;
	private ImageView overlayImage;
	private Button photoButton;
	private Camera camera;
	private String overlayUrl;

	public static final CameraFragment newInstance() {
		return new CameraFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();

		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_camera, container, false);

		MainActivity.setupHeaderImage(activity, rootView);
		MainActivity.setupBackground(activity, rootView, Section.Camera);

		String title = StartFragment.sectionTitle(activity, Section.Camera);
		MainActivity.setDrawerSelection(activity, title);

		TypedValue outValue = new TypedValue();
		getResources().getValue(R.dimen.global_alpha, outValue, true);
		float alpha = outValue.getFloat();

		preview = (CameraPreview) rootView.findViewById(R.id.fragment_camera_preview);
		overlayImage = (ImageView) rootView.findViewById(R.id.fragment_camera_overlay);
		final View topPadding = rootView.findViewById(R.id.fragment_camera_overlay_top);
		final View bottomPadding = rootView.findViewById(R.id.fragment_camera_overlay_bottom);

		// The frame is fetched at the preview's width ("pframe.png?w=<width>", the cache keys it on
		// the width) and centred in the preview's height, once the preview has its size.
		preview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (preview.getWidth() <= 0)
					return;
				preview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				overlayUrl = "pframe.png?w=" + preview.getWidth() + "&app=" + WebServiceClient.appId;
				ImageLoadTask.loadAndResize(activity, overlayUrl, topPadding, bottomPadding, overlayImage, preview.getHeight());
			}
		});

		photoButton = (Button) rootView.findViewById(R.id.fragment_camera_button);
		ViewStyler.styleButton(photoButton, GlobalPreferences.getButtonBackgroundColor(activity), GlobalPreferences.getButtonTextColor(activity), alpha);
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		camera = CameraHelper.openCamera(cameraId);
		if (CameraHelper.isCameraAvailable(camera))
			preview.setCamera(camera, cameraId);
		photoButton.setEnabled(true);
	}

	@Override
	public void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		super.onPause();
	}

	/**
	 * Takes a picture only when the camera is open and the frame has loaded (saveWithOverlay saves
	 * nothing without it). The preview stops on the picture, and the button is off, until
	 * onPhotoSaved.
	 */
	private void takePhoto() {
		if (camera == null || overlayImage.getDrawable() == null)
			return;

		photoButton.setEnabled(false);
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);

				// Turned like the preview (CameraPreview shows it at 90 degrees) and scaled to the
				// preview's width, which is the frame's width.
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				float scale = (float) preview.getWidth() / picture.getHeight();
				matrix.postScale(scale, scale);
				Bitmap photo = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);

				ImageLoadTask.saveWithOverlay(activity, overlayUrl, photo, CameraFragment.this);
			}
		});
	}

	/**
	 * Called by ImageLoadTask.saveWithOverlay once the framed photo is stored, or could not be
	 * written: the preview goes on.
	 */
	public void onPhotoSaved() {
		if (camera != null)
			camera.startPreview();
		photoButton.setEnabled(true);
	}
}
