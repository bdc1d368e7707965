/*
 * Tests the camera screen, ActivityXrayCam, through a camera view that reads the picture named by
 * the camera.image property on every frame. A test can therefore swap or clear that property
 * between frames to move or remove a face. Tests step time with frames, draw the screen to a
 * bitmap and measure it. They read button gray levels, where the red scan band starts on row 100,
 * and the centre of the pixels that differ from the raw picture, which locates the overlay.
 */
package com.gmail.appforyou.apps.xraycam;

import static com.gmail.appforyou.apps.xraycam.RulesTest.field;
import static com.gmail.appforyou.apps.xraycam.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land")
public class XRayCamTest {
	static final String FACE = "src/test/resources/face.jpg";
	/** The normal and pressed buttons' gray levels. */
	static final int NORMAL = 217, PRESSED = 89;

	@After
	public void noCamera() {
		System.clearProperty("camera.image");
	}

	static ActivityXrayCam camera(String picture) throws Exception {
		if (picture == null) {
			// Cleared rather than set, since System.setProperty throws on a null value.
			System.clearProperty("camera.image");
		} else {
			System.setProperty("camera.image", picture);
		}
		ActivityXrayCam activity = (ActivityXrayCam) launch().get();
		// The first frame arrives 50 ms after the view starts, so one step gives the screen
		// content.
		frames(1);
		return activity;
	}

	static View view(ActivityXrayCam activity) {
		return activity.findViewById(R.id.surface_view);
	}

	/** The picture as the camera delivers it, for comparing with the screen. */
	static Bitmap picture(String path) {
		Mat rgba = new Mat();
		// imread gives BGR, converted to RGBA as the camera view converts each frame, so screen
		// and picture compare channel for channel.
		Imgproc.cvtColor(Imgcodecs.imread(path), rgba, Imgproc.COLOR_BGR2RGBA);
		Bitmap bitmap = Bitmap.createBitmap(rgba.width(), rgba.height(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(rgba, bitmap);
		return bitmap;
	}

	/** Centre and count of the pixels left of the buttons that differ from the picture. */
	static double[] changed(Bitmap screen, Bitmap picture) {
		double x = 0, y = 0, n = 0;
		for (int j = 0; j < picture.getHeight(); j++) {
			for (int i = 0; i < 550; i++) {
				int a = screen.getPixel(i, j), b = picture.getPixel(i, j);
				// A pixel counts when its summed channel differences exceed 12: (100, 100, 100)
				// against (105, 104, 104) sums to 13 and counts.
				if (Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
						+ Math.abs(Color.blue(a) - Color.blue(b)) > 12) {
					x += i;
					y += j;
					n++;
				}
			}
		}
		// With no changed pixel, n is 0 and both centres come out NaN.
		return new double[] { x / n, y / n, n };
	}

	/** Where the scan band begins on row 100, or -1 without a band. */
	static int band(Bitmap screen) {
		for (int x = 0; x < 550; x++) {
			int pixel = screen.getPixel(x, 100);
			if (Color.red(pixel) - Color.blue(pixel) > 60) {
				return x;
			}
		}
		return -1;
	}

	static int gray(Bitmap screen, int x, int y) {
		// Green alone stands for the level, which holds for gray pixels whose channels are equal.
		return Color.green(screen.getPixel(x, y));
	}

	static File photoFolder() {
		return new File(Environment.getExternalStorageDirectory(), "XRayCam");
	}

	@Test
	public void launcherStartsCameraScreenWhoseFramesGoThroughPipeline() throws Exception {
		ActivityXrayCam activity = camera(null);
		assertNotNull(activity.frameProcessor);
		Bitmap screen = screen(activity);
		assertEquals(128, gray(screen, 100, 400));
		assertTrue(band(screen) > 0);
		// (562, 193) lies on the shutter button and (562, 3) on the gallery button, as the
		// pressed-button test below shows.
		assertEquals(NORMAL, gray(screen, 562, 193));
		assertEquals(NORMAL, gray(screen, 562, 3));
	}

	@Test
	public void overlayCoversFaceAndFollowsIt() throws Exception {
		ActivityXrayCam activity = camera(FACE);
		frames(3);
		Bitmap screen = screen(activity);
		double[] face = changed(screen, picture(FACE));
		assertEquals(-1, band(screen));
		assertTrue("overlay drawn", face[2] > 10000);
		assertEquals(130, face[0], 30);
		assertEquals(275, face[1], 30);
		Mat warped = (Mat) field(field(activity.frameProcessor, "overlay"), "warpedImage");
		frames(1);
		// The warped overlay taken one frame ago must be empty now, so each frame releases it.
		assertTrue("last frame's overlay released", warped.empty());

		// The same picture moved 40 pixels to the right.
		Mat moved = new Mat();
		// Dropping the right 40 columns and padding 40 replicated ones on the left keeps the
		// picture 640 wide but moves it 40 to the right.
		Core.copyMakeBorder(Imgcodecs.imread(FACE).colRange(0, 600), moved, 0, 0, 40, 0, Core.BORDER_REPLICATE);
		// Written beside the photo folder, not in it, so it never counts as a saved photo.
		String shifted = new File(photoFolder().getParentFile(), "moved.png").getPath();
		Imgcodecs.imwrite(shifted, moved);
		System.setProperty("camera.image", shifted);
		frames(3);
		double[] followed = changed(screen(activity), picture(shifted));
		assertEquals(face[0] + 40, followed[0], 6);
		assertEquals(face[1], followed[1], 6);
	}

	@Test
	public void scanLineMovesTenPerFrameWrapsAndRestartsAfterFace() throws Exception {
		ActivityXrayCam activity = camera(null);
		int first = band(screen(activity));
		frames(1);
		assertEquals(first + 10, band(screen(activity)));
		int last;
		int now = first + 10;
		// Stops on the first frame whose band is not right of the last one, which is where it
		// wraps.
		do {
			last = now;
			frames(1);
			now = band(screen(activity));
		} while (now > last);
		assertTrue("wrapped to the left edge", now < 10);

		System.setProperty("camera.image", FACE);
		// Two frames with the face remove the band; then one frame without it brings the band back
		// at its first position.
		frames(2);
		assertEquals(-1, band(screen(activity)));
		System.clearProperty("camera.image");
		frames(1);
		assertEquals(first, band(screen(activity)));
	}

	@Test
	public void buttonTapShowsPressedImageForOneFrame() throws Exception {
		ActivityXrayCam activity = camera(null);
		Bitmap screen = screen(activity);
		// The shutter button's normal image spans x 559 to 638 and y 190 to 289, with frame gray
		// just outside it; the gallery button at the top ends above y 60.
		assertEquals(NORMAL, gray(screen, 559, 190));
		assertEquals(NORMAL, gray(screen, 638, 289));
		assertEquals(128, gray(screen, 558, 240));
		assertEquals(128, gray(screen, 600, 290));
		assertEquals(NORMAL, gray(screen, 638, 0));
		assertEquals(128, gray(screen, 600, 60));

		touch(view(activity), 600, 240);
		frames(1);
		assertEquals(PRESSED, gray(screen(activity), 562, 193));
		assertEquals(NORMAL, gray(screen(activity), 562, 3));
		frames(1);
		assertEquals(NORMAL, gray(screen(activity), 562, 193));

		touch(view(activity), 600, 30);
		frames(1);
		assertEquals(PRESSED, gray(screen(activity), 562, 3));
		assertEquals(NORMAL, gray(screen(activity), 562, 193));
		frames(1);
		assertEquals(NORMAL, gray(screen(activity), 562, 3));
	}

	@Test
	public void shutterSavesTurnedFrameWithoutButtons() throws Exception {
		ActivityXrayCam activity = camera(FACE);
		// Saved at once, with no frame step, from the frame that camera() already let through.
		touch(view(activity), 600, 240);

		File[] saved = photoFolder().listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("image_\\d{8}_\\d{6}\\.jpg"));
		Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(480, photo.getWidth());
		assertEquals(640, photo.getHeight());
		// The frame's (600, 240), under the shutter button, turned 90 degrees.
		int expected = picture(FACE).getPixel(600, 240), got = photo.getPixel(480 - 1 - 240, 600);
		// The saved photo is the 640x480 frame turned clockwise to 480x640: frame (x, y) lands at
		// (480 - 1 - y, x), here (239, 600); 20 per channel absorbs JPEG loss.
		assertEquals(Color.red(expected), Color.red(got), 20);
		assertEquals(Color.blue(expected), Color.blue(got), 20);

		Uri uri = Uri.fromFile(saved[0]);
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(uri, scan.getData());
		assertEquals(activity.getString(R.string.save_photo), ShadowToast.getTextOfLatestToast());

		touch(view(activity), 600, 30);
		frames(2);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(uri.toString(), open.getStringExtra("path"));
	}

	@Test
	public void shutterSavesNothingBeforeFirstFrameOrWithoutFolder() throws Exception {
		// No frame step after launch, so no frame has arrived and the shutter must save nothing
		// and show no toast.
		ActivityXrayCam activity = (ActivityXrayCam) launch().get();
		touch(view(activity), 600, 240);
		assertFalse(photoFolder().exists());
		assertNull(ShadowToast.getLatestToast());

		// A plain file named XRayCam keeps the folder from being made, so the save fails with a
		// toast.
		assertTrue(photoFolder().createNewFile());
		frames(1);
		touch(view(activity), 600, 240);
		assertTrue(photoFolder().isFile());
		assertEquals(activity.getString(R.string.failed_create_dir), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void galleryOpensLastPhotoOrImageViewer100msLater() throws Exception {
		ActivityXrayCam activity = camera(null);
		touch(view(activity), 600, 30);
		frames(1);
		// The gallery acts 100 ms after the touch: nothing after one 50 ms step, the intent after
		// two.
		assertNull(shadowOf(activity).getNextStartedActivity());
		frames(1);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// With no photo saved yet, a generic image viewer is asked for instead of ActivityView.
		assertEquals("image/*", viewer.getType());

		touch(view(activity), 600, 240);
		touch(view(activity), 600, 30);
		frames(2);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityView.class.getName(), open.getComponent().getClassName());
		assertEquals(Uri.fromFile(photoFolder().listFiles()[0]).toString(), open.getStringExtra("path"));
	}

	@Test
	public void lastPhotoSurvivesRecreation() throws Exception {
		System.setProperty("camera.image", FACE);
		ActivityController<?> controller = launch();
		frames(1);
		Bundle empty = new Bundle();
		controller.saveInstanceState(empty);
		assertFalse(empty.containsKey("path_foto"));

		touch(view((ActivityXrayCam) controller.get()), 600, 240);
		// recreate saves and restores the state, so the shot's path must come through the Bundle
		// to the new instance.
		ActivityXrayCam recreated = (ActivityXrayCam) controller.recreate().get();
		frames(1);
		touch(view(recreated), 600, 30);
		frames(2);
		Intent open = shadowOf(recreated).getNextStartedActivity();
		assertEquals(Uri.fromFile(photoFolder().listFiles()[0]).toString(), open.getStringExtra("path"));
	}

	@Test
	public void backShowsInterstitialThenFinishes() throws Exception {
		ActivityXrayCam activity = camera(null);
		assertTrue(activity.interstitialAd.isLoaded());
		activity.onBackPressed();
		assertFalse(activity.interstitialAd.isLoaded());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsFramesResumeRestartsDestroyReleases() throws Exception {
		ActivityController<?> controller = launch();
		ActivityXrayCam activity = (ActivityXrayCam) controller.get();
		frames(1);
		int before = band(screen(activity));
		controller.pause();
		// Three steps while paused leave the band in place, so no frame was delivered.
		frames(3);
		assertEquals(before, band(screen(activity)));
		controller.resume();
		frames(1);
		int resumed = band(screen(activity));
		frames(1);
		assertEquals(resumed + 10, band(screen(activity)));
		controller.pause().stop().destroy();

		// OpenCV never loaded: onResume never ran.
		Robolectric.buildActivity(ActivityXrayCam.class).create().destroy();
	}
}
