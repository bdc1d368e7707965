/*
 * Tests the photo viewer as a user reaches it. The camera screen shoots a photo of the picture
 * that camera.image names, and its gallery button opens ActivityView on that file. The tests then
 * read the shown bitmap, touch it in photo pixels or press back. The property is cleared after
 * each test, so a test that sets none gets the plain gray frame.
 */
package com.gmail.appforyou.apps.xraycam;

import static com.gmail.appforyou.apps.xraycam.StartApp.*;
import static com.gmail.appforyou.apps.xraycam.XRayCamTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land")
public class ActivityViewTest {
	@After
	public void noCamera() {
		System.clearProperty("camera.image");
	}

	/** The viewer as the gallery button opens it, on a photo that the camera screen saved. */
	static ActivityView viewer(String picture) throws Exception {
		ActivityXrayCam camera = camera(picture);
		// The shutter touch saves the current frame and the gallery touch opens it; the gallery's
		// intent starts only after the two frames below.
		touch(view(camera), 600, 240);
		touch(view(camera), 600, 30);
		frames(2);
		return open(shadowOf(camera).getNextStartedActivity());
	}

	static ActivityView open(Intent intent) {
		ActivityView activity = Robolectric.buildActivity(ActivityView.class, intent).setup().get();
		frames(1);
		return activity;
	}

	static Bitmap shown(ActivityView activity) {
		ImageView image = activity.findViewById(R.id.imageView);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Touches the photo at its pixel (x, y), wherever the ImageView shows it. */
	static void touchPhoto(ActivityView activity, float x, float y) {
		ImageView image = activity.findViewById(R.id.imageView);
		float[] point = { x, y };
		// The image matrix maps photo pixels to view coordinates, the reverse of
		// ShareTouchListener's inverted matrix, so the touch lands back on photo pixel (x, y).
		image.getImageMatrix().mapPoints(point);
		touch(image, point[0], point[1]);
	}

	@Test
	public void showsEachPhotoWithShareButtonTopRight() throws Exception {
		Bitmap face = shown(viewer(FACE));
		assertEquals(480, face.getWidth());
		assertEquals(640, face.getHeight());
		int share = face.getPixel(475, 5);
		assertTrue(Color.blue(share) > 150 && Color.red(share) < 60);
		// Row 60 lies below the button, so it must not carry the button's colour.
		assertNotEquals(face.getPixel(475, 60), share);

		frames(20);
		Bitmap plain = shown(viewer(null));
		// The button looks the same on either photo, while pixel (240, 100) shows the face on one
		// and gray on the other.
		assertEquals(face.getPixel(475, 5), plain.getPixel(475, 5), 0);
		assertNotEquals(face.getPixel(240, 100), plain.getPixel(240, 100));
	}

	@Test
	public void shareButtonSharesThePhotoAndElsewhereNothing() throws Exception {
		ActivityView activity = viewer(FACE);
		ImageView image = activity.findViewById(R.id.imageView);
		float[] scale = new float[9];
		image.getImageMatrix().getValues(scale);
		// At scale 1, view and photo coordinates would coincide, and a touch mapped the wrong way
		// could still pass.
		assertTrue("the photo is shown scaled", scale[0] < 1);

		touchPhoto(activity, 240, 320);
		// (370, 5) is in the top rows but left of the button, so neither touch may start anything.
		touchPhoto(activity, 370, 5);
		assertNull(shadowOf(activity).getNextStartedActivity());

		touchPhoto(activity, 475, 5);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(activity.imageUri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
	}

	@Test
	public void missingFileWarnsAndBackLeavesAtOnce() {
		Intent intent = new Intent().putExtra("path", "file:///sdcard/XRayCam/none.jpg");
		ActivityView activity = open(intent);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(R.string.not_file_exist), shadowOf(alert).getMessage());
		assertEquals(activity.getString(android.R.string.yes), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(1);
		assertFalse(alert.isShowing());

		activity.onBackPressed();
		// With no photo shown, back finishes without any interstitial being created.
		assertNull(activity.interstitialAd);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backShowsInterstitialThenFinishes() throws Exception {
		ActivityView activity = viewer(FACE);
		assertTrue(activity.interstitialAd.isLoaded());
		activity.onBackPressed();
		assertFalse(activity.interstitialAd.isLoaded());
		assertTrue(activity.isFinishing());
	}
}
