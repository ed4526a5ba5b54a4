/*
 * Robolectric tests of the camera screen. openCamera grants the permissions and mounts storage,
 * then opens the screen from the drawer and fires the preview surface's callbacks itself. It reads
 * the fragment's private camera to confirm that the preview is running, then waits for the frame
 * overlay to load. The tests check the saved photo with the frame drawn over it, a capture while
 * storage is unmounted, and the warning shown when the permissions are refused.
 */
package com.ixtadex.aicn.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.ixtadex.aicn.AppHarness;
import com.ixtadex.aicn.Classes.CameraPreview;
import com.ixtadex.aicn.network.WebServiceClient;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import nl.recreatieapps.OasisPuntWest.R;

@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {
	@Rule
	public final AppHarness app = new AppHarness();

	/** Opens the camera screen; the device creates the preview's surface, and the frame loads. */
	private ImageView openCamera() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// Storage has to be mounted before the start, because the photo is written to the public
		// pictures folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.start();
		app.pickDrawerItem("Camera");
		CameraFragment screen = (CameraFragment) app.current();

		// the device creates the preview's surface
		CameraPreview preview = (CameraPreview) app.main.findViewById(R.id.fragment_camera_preview);
		// Robolectric does not create surfaces on its own, so each callback registered on the fake
		// holder is given surfaceCreated by hand, which is what starts the preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		// camera is a private field of the fragment, so it is read by reflection.
		Camera camera = ReflectionHelpers.getField(screen, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		ImageView overlay = (ImageView) app.main.findViewById(R.id.fragment_camera_overlay);
		AppHarness.idleUntil(() -> overlay.getDrawable() != null);
		return overlay;
	}

	@Test
	public void photoIsSavedWithTheFrameOverIt() {
		ImageView overlay = openCamera();
		AppHarness.click(app.main.findViewById(R.id.fragment_camera_button));
		AppHarness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Succes!", ShadowToast.getTextOfLatestToast());
		// The button being enabled again shows that the capture has finished and that another
		// photo can be taken.
		assertTrue(app.main.findViewById(R.id.fragment_camera_button).isEnabled());

		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), WebServiceClient.mediaFolderName).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		Bitmap result = BitmapFactory.decodeFile(saved[0].getPath());
		Bitmap frame = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
		// The saved photo takes the frame's size, whatever size the camera image had.
		assertEquals(frame.getWidth(), result.getWidth());
		assertEquals(frame.getHeight(), result.getHeight());
		// the frame's border is drawn over the photo (JPEG keeps the colour only roughly)
		int edge = result.getPixel(2, 2), border = frame.getPixel(2, 2);
		// The masks compare only the lowest byte (blue) and the next one (green), each allowed to
		// differ by less than 16, since JPEG compression changes the colour slightly.
		assertTrue(Math.abs((edge & 0xFF) - (border & 0xFF)) < 16 && Math.abs((edge >> 8 & 0xFF) - (border >> 8 & 0xFF)) < 16);
	}

	@Test
	public void aPhotoThatCannotBeStoredIsNotReportedSavedAndTheCameraGoesOn() {
		openCamera();
		// Storage is unmounted after the camera has opened, so the preview runs but the save
		// fails; no success toast appears, and the button stays usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AppHarness.click(app.main.findViewById(R.id.fragment_camera_button));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(app.main.findViewById(R.id.fragment_camera_button).isEnabled());
	}

	@Test
	public void refusedPermissionShowsTheWarning() {
		app.start();
		String[] asked = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
		// The results are called directly with every permission set to -1, the value of
		// PERMISSION_DENIED, so the refusal happens without any permission dialog.
		app.main.onRequestPermissionsResult(123, asked, new int[] {-1, -1, -1});
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals("Waarschuwing", shadowOf(warning).getTitle().toString());
	}
}
