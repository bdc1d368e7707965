/*
 * Tests the image rules by calling FeatureDetector, XRayPipeline, MaskOverlay and GeometryUtils
 * directly, with a freshly set up ActivityXrayCam as their Context. Private fields and
 * trackFeatures are reached by reflection through field and set. Renaming those members therefore
 * breaks these tests at run time rather than at compile time.
 */
package com.gmail.appforyou.apps.xraycam;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the camera screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Activity activity = Robolectric.buildActivity(ActivityXrayCam.class).setup().get();

	static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void set(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	/** A gray frame turned upright as XRayPipeline turns it. */
	static Mat upright(String path) {
		Mat gray = new Mat();
		// Transposing and then flipping around the vertical axis turns the image 90 degrees
		// clockwise, so a picture 640 wide and 480 high comes out 480 wide and 640 high.
		Core.transpose(Imgcodecs.imread(path, Imgcodecs.IMREAD_GRAYSCALE), gray);
		Core.flip(gray, gray, 1);
		return gray;
	}

	@Test
	public void detectorStatusIsOneOnFaceZeroWithoutAndMinusOneWithoutCascades() throws Exception {
		FeatureDetector detector = new FeatureDetector(activity);
		assertEquals(1, detector.detect(upright(XRayCamTest.FACE)));
		assertNotNull(detector.face);
		assertNotNull(detector.nose);
		assertNotNull(detector.mouth);
		assertTrue(detector.leftEye.x < detector.nose.x && detector.nose.x < detector.rightEye.x);
		assertTrue(detector.nose.y < detector.mouth.y);

		// A uniform gray frame at the upright size has nothing to find, and this second detect
		// must also clear the points that the first one left.
		Mat plain = new Mat(640, 480, CvType.CV_8UC1, new Scalar(128));
		assertEquals(0, detector.detect(plain));
		assertNull(detector.face);
		assertNull(detector.nose);
		assertNull(detector.leftEye);

		// A plain file where the cascades are copied: none loads.
		File cascades = activity.getDir("cascade", Context.MODE_PRIVATE);
		// The folder's files go first, since File.delete fails on a folder that is not empty.
		for (File copied : cascades.listFiles()) {
			copied.delete();
		}
		assertTrue(cascades.delete() && cascades.createNewFile());
		assertEquals(-1, new FeatureDetector(activity).detect(plain));
	}

	/** trackFeatures on the given points (x only, y = 50; null stays missing) in a face 200 wide. */
	private Point[] track(Double nose, Double mouth, Double leftEye, Double rightEye) throws Exception {
		XRayPipeline pipeline = new XRayPipeline(activity);
		set(pipeline, "faceRect", new Rect(0, 0, 200, 200));
		String[] names = { "nosePoint", "mouthPoint", "leftEyePoint", "rightEyePoint" };
		Double[] xs = { nose, mouth, leftEye, rightEye };
		// Each point's y is 50 plus its index, so a mirrored eye shows by taking the other eye's
		// y.
		for (int i = 0; i < 4; i++) {
			set(pipeline, names[i], xs[i] == null ? null : new Point(xs[i], 50 + i));
		}
		Method trackFeatures = XRayPipeline.class.getDeclaredMethod("trackFeatures");
		trackFeatures.setAccessible(true);
		trackFeatures.invoke(pipeline);
		Point[] points = new Point[4];
		for (int i = 0; i < 4; i++) {
			points[i] = (Point) field(pipeline, names[i]);
		}
		return points;
	}

	@Test
	public void trackFeaturesDropsOrMirrorsImplausibleEyes() throws Exception {
		// A lone eye on the wrong side of the nose is dropped, on its side kept.
		assertNull(track(100.0, null, 120.0, null)[2]);
		assertNotNull(track(100.0, null, 80.0, null)[2]);
		assertNull(track(100.0, null, null, 80.0)[3]);
		assertNotNull(track(null, null, null, 120.0)[3]);
		// With no nose, in this face 200 wide whose middle is 100, a right eye at 120 is kept and
		// one at 90 dropped.
		assertNull(track(null, null, null, 90.0)[3]);

		// 20 against 50: the right eye is nearer its spot (149.5), the left is mirrored onto it.
		Point[] mirrored = track(100.0, null, 80.0, 150.0);
		assertEquals(50, mirrored[2].x, 1e-9);
		assertEquals(mirrored[3].y, mirrored[2].y, 1e-9);
		assertEquals(150, mirrored[3].x, 1e-9);
		Point[] kept = track(100.0, null, 70.0, 140.0);
		assertEquals(70, kept[2].x, 1e-9);
		assertEquals(140, kept[3].x, 1e-9);
		Point[] nearLeft = track(100.0, null, 50.0, 170.0);
		// Left eye 50 off the nose, right eye 70 off: the left is kept and the right is mirrored
		// to 100 + 50 = 150.
		assertEquals(150, nearLeft[3].x, 1e-9);
		// Each eye is on the wrong side of the nose, so both are dropped.
		Point[] both = track(100.0, null, 120.0, 80.0);
		assertNull(both[2]);
		assertNull(both[3]);
	}

	@Test
	public void trackFeaturesMovesAStrayMouth() throws Exception {
		// The expected x is the mean of the nose x and the eyes' midpoint, here (100 + 105) / 2 =
		// 102.5, or whichever of the two exists; a mouth at 115 is left alone.
		assertEquals(102.5, track(100.0, 130.0, 70.0, 140.0)[1].x, 1e-9);
		assertEquals(100, track(100.0, 130.0, null, null)[1].x, 1e-9);
		assertEquals(115, track(100.0, 115.0, 70.0, 140.0)[1].x, 1e-9);
		assertEquals(105, track(null, 130.0, 70.0, 140.0)[1].x, 1e-9);
		assertEquals(130, track(null, 130.0, null, null)[1].x, 1e-9);
	}

	/** The overlay size that render gives the features, from a fresh start. */
	private Size size(Point leftEye, Point rightEye, Point nose, Point mouth, Rect face) throws Exception {
		// A new overlay for each call keeps one case's previousSize from reaching the next.
		MaskOverlay overlay = new MaskOverlay(activity);
		overlay.render(new Mat(480, 640, CvType.CV_8UC4), leftEye, rightEye, nose, mouth, face);
		return (Size) field(overlay, "previousSize");
	}

	@Test
	public void overlaySizeFallsBackToFaceAndIsClamped() throws Exception {
		Rect face = new Rect(0, 0, 340, 300);
		// No features: 1.3 face widths by 0.95 face heights.
		Size size = size(null, null, null, null, face);
		// 442 = 1.3 × 340 and 285 = 0.95 × 300.
		assertEquals(442, size.width, 1e-6);
		assertEquals(285, size.height, 1e-6);

		// Eyes 120 apart (template 120) and a nose 65 below them (template 65): the template size.
		Point left = new Point(100, 220), right = new Point(100, 100);
		size = size(left, right, new Point(165, 160), null, face);
		assertEquals(440, size.width, 1e-6);
		assertEquals(290, size.height, 1e-6);
		// The mouth's spans when there is no nose: 135 below the eyes, 60 across.
		size = size(left, right, null, new Point(235, 160), face);
		assertEquals(440, size.width, 1e-6);
		assertEquals(290, size.height, 1e-6);
		// Eyes alone: the width from the face, the height from the eye span.
		size = size(left, right, null, null, face);
		assertEquals(442, size.width, 1e-6);
		assertEquals(290, size.height, 1e-6);

		// A height more than 20% off 0.95 face heights falls back to it.
		size = size(new Point(100, 300), new Point(100, 20), new Point(165, 160), null, face);
		// Eyes 280 apart against the template's 120 scale 290 to about 677, far outside 228 to
		// 342, so 285 is used.
		assertEquals(285, size.height, 1e-6);
		// The width may be at most 1.2 times the height factor.
		size = size(left, right, new Point(100 + 65 * 1.5, 160), null, face);
		// The nose 97.5 below the eyes is 1.5 times the template's 65, but the width factor stops
		// at 1.2 times the height factor of 1.
		assertEquals(440 * 1.2, size.width, 1e-6);
		assertEquals(290, size.height, 1e-6);
	}

	@Test
	public void geometryPicksLargestAndTurnsPointsBack() {
		assertEquals(-1, GeometryUtils.largestIndex(new Rect[0]));
		// A zero-width rectangle alone gives -1, just as an empty array does.
		assertEquals(-1, GeometryUtils.largestIndex(new Rect[] { new Rect(5, 5, 0, 10) }));
		// Areas 6, 9 and 9: the first of the tied largest wins.
		assertEquals(1, GeometryUtils.largestIndex(new Rect[] { new Rect(0, 0, 2, 3), new Rect(0, 0, 3, 3), new Rect(9, 9, 3, 3) }));

		Point point = new Point(10, 30);
		Point flipped = GeometryUtils.flipPoint(point, 480);
		assertEquals(30, flipped.x, 0);
		// The result fits (y, 480 - 1 - x): (10, 30) becomes (30, 469).
		assertEquals(469, flipped.y, 0);
		Point scaled = GeometryUtils.scalePoint(point, 2);
		assertEquals(20, scaled.x, 0);
		assertEquals(60, scaled.y, 0);
		// scalePoint returns a new point and leaves its argument unchanged.
		assertEquals(10, point.x, 0);
	}
}
