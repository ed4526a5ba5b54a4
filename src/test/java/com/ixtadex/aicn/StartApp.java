package com.ixtadex.aicn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: launches the app as a user would, with Robolectric as the Android host, against
 * the backend stand-in, and writes the screen it shows to target/start-screen.png. The picture needs
 * Robolectric's native graphics, which its native runtime has for x86_64 Linux, macOS and Windows;
 * elsewhere the screen is drawn with the plain graphics shadows, which leave the picture empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	public static void main(String[] args) {
		if (!(System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").matches("aarch64|arm.*")))
			System.setProperty("robolectric.graphicsMode", "NATIVE");
		System.exit(new JUnitCore().run(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// The native graphics set up the runtime's JNI class references on the first native call that
		// needs them. When that call comes from one of the app's image loading threads, the lookup can
		// fail ("Class not found: java/nio/FloatBuffer") and abort the JVM, so one decode, the call those
		// threads make, is done here on the main thread before the app starts.
		File empty = File.createTempFile("start", ".png");
		try (FileInputStream in = new FileInputStream(empty)) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		}
		empty.delete();
		AppHarness app = new AppHarness();
		try {
			View screen = app.start().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File file = new File("target/start-screen.png").getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Start screen written to " + file);
		} finally {
			app.stop();
		}
	}
}
