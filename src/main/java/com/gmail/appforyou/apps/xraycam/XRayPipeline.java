package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;

import org.opencv.android.q;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * For each frame: detect on a rotated copy, correct implausible eye and mouth positions, map them
 * back, then draw the overlay, or a scan line when that fails.
 */
public class XRayPipeline {
    private org.opencv.core.c nosePoint, mouthPoint, leftEyePoint, rightEyePoint;
    private org.opencv.core.d faceRect;
    /**
     * Never reassigned here, so scalePoint only flips.
     */
    private double scale = 1.0f;
    private Mat result;
    private FeatureDetector detector;
    private MaskOverlay overlay;
    private ScanLineOverlay effect;
    private Mat rawFrame, grayFrame;
    private static final org.opencv.core.e redColor = new org.opencv.core.e(255, 0, 0, 0);
    private static final org.opencv.core.e greenColor = new org.opencv.core.e(0, 255, 0, 0);

    public XRayPipeline(Activity activity) {
        this.result = new Mat();
        this.detector = new FeatureDetector(activity);
        this.overlay = new MaskOverlay(activity);
        this.effect = new ScanLineOverlay();
    }

    /**
     * The flip has to come before the scaling. A null point stays null, so missing features stay
     * missing.
     */
    private org.opencv.core.c scalePoint(org.opencv.core.c point) {
        return point == null ? null : GeometryUtils2.scalePoint(GeometryUtils2.flipPoint(point, grayFrame.b()), scale);
    }

    private void updateFrames(Mat frame) {

        // The buffers are allocated from the first frame's size and reused afterwards.
        if (grayFrame == null) {
            rawFrame = new Mat(frame.b(), frame.h(), frame.k());
            grayFrame = new Mat(frame.b(), frame.h(), frame.k());
        }

        // Transpose, then flip, to rotate the frame for detection.
        Core.a(frame, rawFrame);
        Core.a(rawFrame, grayFrame, 1);
    }

    /**
     * Works in detector coordinates, before scalePoint. The reference is the nose a value, or the
     * face center when there is no nose. A lone left eye must not lie above it in a, a lone right
     * eye not below, or that eye is dropped.
     */
    private void trackFeatures() {
        org.opencv.core.c faceCenter = GeometryUtils.center(faceRect);
        double noseX = nosePoint != null ? nosePoint.a : faceCenter.a;

        if (leftEyePoint == null || rightEyePoint == null) {
            if (leftEyePoint != null) {
                if (noseX - leftEyePoint.a < 0) {
                    leftEyePoint = null;
                }
            } else if (rightEyePoint != null) {
                if (rightEyePoint.a - noseX < 0) {
                    rightEyePoint = null;
                }
            }

        } else {
            double leftDistance = noseX - leftEyePoint.a;
            double rightDistance = rightEyePoint.a - noseX;

            // Both eyes are corrected when their span is under a fifth of face.c, either lies on
            // the wrong side, or the two distances differ by more than a quarter of the larger.
            // With the nose at 100, eyes at 80 and 150 (20 against 50) trigger it; 70 and 140 (30
            // against 40, limit 10) do not.
            if (leftDistance + rightDistance < faceRect.c / 5
                    || leftDistance < 0
                    || rightDistance < 0
                    || Math.abs(rightDistance - leftDistance) > Math.max(leftDistance, rightDistance) / 4.0) {
                if (leftDistance < 0 && rightDistance < 0) {
                    leftEyePoint = rightEyePoint = null;
                } else {
                    // Each expected eye spot is halfway between the nose and a face edge. The eye
                    // nearer its spot is kept, and the other is mirrored across the nose.
                    double leftAlpha = (faceRect.a + noseX) / 2.0;
                    double rightAlpha = (faceRect.a + noseX + faceRect.c - 1) / 2.0;
                    if (Math.abs(leftAlpha - leftEyePoint.a) < Math.abs(rightAlpha - rightEyePoint.a)) {
                        rightEyePoint.a = noseX + (noseX - leftEyePoint.a);
                        rightEyePoint.b = leftEyePoint.b;
                    } else {
                        leftEyePoint.a = noseX - (rightEyePoint.a - noseX);
                        leftEyePoint.b = rightEyePoint.b;
                    }
                }
            }
        }

        // A mouth more than a tenth of face.c from the nose in a moves to the mean of the nose and
        // the eye midpoint. With fewer than two eyes it moves onto the nose.
        if (mouthPoint != null) {
            if (nosePoint != null) {
                if (Math.abs(nosePoint.a - mouthPoint.a) > faceRect.c / 10) {
                    if (leftEyePoint != null && rightEyePoint != null) {
                        mouthPoint.a = (nosePoint.a + (leftEyePoint.a + rightEyePoint.a) / 2.0) / 2.0;
                    } else {
                        mouthPoint.a = nosePoint.a;
                    }
                }
            } else if (leftEyePoint != null && rightEyePoint != null
                    && Math.abs(mouthPoint.a - (leftEyePoint.a + rightEyePoint.a) / 2.0) > faceRect.c / 10) {
                mouthPoint.a = (leftEyePoint.a + rightEyePoint.a) / 2.0;
            }
        }
    }

    public Mat process(q frame) {
        int status;

        result = frame.a();
        updateFrames(frame.b());
        status = detector.detect(grayFrame);

        // Missing cascades: the frame is returned with neither a scan line nor an overlay.
        if (status == -1)
            return result;
        else if (status == 1) {
            // A face with no features counts as no face.
            if (detector.rightEye == null
                && detector.leftEye == null
                && detector.mouth == null
                && detector.nose == null) {
                status = 0;
            }
        }

        if (status == 1) {
            effect.reset();

            nosePoint = detector.nose == null ? null : detector.nose.a();
            mouthPoint = detector.mouth == null ? null : detector.mouth.a();
            leftEyePoint = detector.leftEye == null ? null : detector.leftEye.a();
            rightEyePoint = detector.rightEye == null ? null : detector.rightEye.a();
            faceRect = detector.face.a();

            // Runs before the conversion so faceRect and the points share the detector's frame.
            trackFeatures();

            // Both corners get the same conversion as the points, so render gets faceRect in the
            // same frame as them.
            org.opencv.core.c p1 = faceRect.b();
            org.opencv.core.c p2 = faceRect.c();

            p1 = scalePoint(p1);
            p2 = scalePoint(p2);

            faceRect = new org.opencv.core.d(p1, p2);
            nosePoint = scalePoint(nosePoint);
            mouthPoint = scalePoint(mouthPoint);
            leftEyePoint = scalePoint(leftEyePoint);
            rightEyePoint = scalePoint(rightEyePoint);

            status = overlay.render(result, leftEyePoint, rightEyePoint, nosePoint, mouthPoint, faceRect);
        }

        // Covers no face, no features, and render refusing the position; smoothing then restarts
        // on the next successful frame.
        if (status != 1) {
            effect.drawScanLine(result);
            overlay.reset();
        }

        return result;
    }

    public void release() {
        overlay.release();
        result.g();
        if (grayFrame != null) grayFrame.g();
        if (rawFrame != null) rawFrame.g();
    }
}
