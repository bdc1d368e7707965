/*
 * Helpers for the Robolectric tests in this package, which import them statically. The launcher
 * activity is found through the package manager, and time advances in steps of the camera view's
 * 50 ms frame delay. The window's view tree is drawn into a bitmap, and touches are lone down
 * events. The one test here writes the launched screen to a PNG file.
 */
package com.gmail.appforyou.apps.xraycam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android does, through the manifest's launcher intent, lets the stand-in camera
 * run for a moment on the picture that -Dcamera.image names, and writes the screen to a PNG
 * (-Dscreen, target/screen.png by default). Left out of the plain test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land")
public class StartApp {

	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Throws ClassNotFoundException if the manifest names an absent class, and asSubclass
		// throws ClassCastException if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	static void frames(int count) {
		// Posted work such as camera frames runs only as the main looper idles here; frames(n)
		// idles n × 50 ms, e.g. frames(20) idles one second, about one frame per step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * count));
	}

	/** What the screen shows. */
	static Bitmap screen(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		return shot;
	}

	/** A finger put down on the view at (x, y). */
	static void touch(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void run() throws Exception {
		Activity activity = launch().get();
		frames(20);
		Bitmap shot = screen(activity);
		// The absolute path is printed because a relative one resolves against the working
		// directory.
		File out = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen written to " + out);
	}
}
