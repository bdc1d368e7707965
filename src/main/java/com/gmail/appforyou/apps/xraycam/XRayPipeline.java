package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;

import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

/**
 * For each frame: detect on a rotated copy, correct implausible eye and mouth positions, map them
 * back, then draw the overlay, or a scan line when that fails.
 */
public class XRayPipeline {
    private Point nosePoint, mouthPoint, leftEyePoint, rightEyePoint;
    private Rect faceRect;
    /**
     * Never reassigned here, so scalePoint only flips.
     */
    private double scale = 1.0f;
    private Mat result;
    private FeatureDetector detector;
    private MaskOverlay overlay;
    private ScanLineOverlay effect;
    private Mat rawFrame, grayFrame;
    private static final Scalar redColor = new Scalar(255, 0, 0, 0);
    private static final Scalar greenColor = new Scalar(0, 255, 0, 0);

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
    private Point scalePoint(Point point) {
        return point == null ? null : GeometryUtils.scalePoint(GeometryUtils.flipPoint(point, grayFrame.width()), scale);
    }

    private void updateFrames(Mat frame) {

        // The buffers are allocated from the first frame's size and reused afterwards.
        if (grayFrame == null) {
            rawFrame = new Mat(frame.width(), frame.height(), frame.type());
            grayFrame = new Mat(frame.width(), frame.height(), frame.type());
        }

        // Transpose, then flip, to rotate the frame for detection.
        Core.transpose(frame, rawFrame);
        Core.flip(rawFrame, grayFrame, 1);
    }

    /**
     * Works in detector coordinates, before scalePoint. The reference is the nose x value, or the
     * face center when there is no nose. A lone left eye must not lie above it in x, a lone right
     * eye not below, or that eye is dropped.
     */
    private void trackFeatures() {
        Point faceCenter = GeometryUtils.center(faceRect);
        double noseX = nosePoint != null ? nosePoint.x : faceCenter.x;

        if (leftEyePoint == null || rightEyePoint == null) {
            if (leftEyePoint != null) {
                if (noseX - leftEyePoint.x < 0) {
                    leftEyePoint = null;
                }
            } else if (rightEyePoint != null) {
                if (rightEyePoint.x - noseX < 0) {
                    rightEyePoint = null;
                }
            }

        } else {
            double leftDistance = noseX - leftEyePoint.x;
            double rightDistance = rightEyePoint.x - noseX;

            // Both eyes are corrected when their span is under a fifth of face.width, either lies
            // on the wrong side, or the two distances differ by more than a quarter of the larger.
            // With the nose at 100, eyes at 80 and 150 (20 against 50) trigger it; 70 and 140 (30
            // against 40, limit 10) do not.
            if (leftDistance + rightDistance < faceRect.width / 5
                    || leftDistance < 0
                    || rightDistance < 0
                    || Math.abs(rightDistance - leftDistance) > Math.max(leftDistance, rightDistance) / 4.0) {
                if (leftDistance < 0 && rightDistance < 0) {
                    leftEyePoint = rightEyePoint = null;
                } else {
                    // Each expected eye spot is halfway between the nose and a face edge. The eye
                    // nearer its spot is kept, and the other is mirrored across the nose.
                    double leftSpot = (faceRect.x + noseX) / 2.0;
                    double rightSpot = (faceRect.x + noseX + faceRect.width - 1) / 2.0;
                    if (Math.abs(leftSpot - leftEyePoint.x) < Math.abs(rightSpot - rightEyePoint.x)) {
                        rightEyePoint.x = noseX + (noseX - leftEyePoint.x);
                        rightEyePoint.y = leftEyePoint.y;
                    } else {
                        leftEyePoint.x = noseX - (rightEyePoint.x - noseX);
                        leftEyePoint.y = rightEyePoint.y;
                    }
                }
            }
        }

        // A mouth more than a tenth of face.width from the nose in x moves to the mean of the nose
        // and the eye midpoint. With fewer than two eyes it moves onto the nose.
        if (mouthPoint != null) {
            if (nosePoint != null) {
                if (Math.abs(nosePoint.x - mouthPoint.x) > faceRect.width / 10) {
                    if (leftEyePoint != null && rightEyePoint != null) {
                        mouthPoint.x = (nosePoint.x + (leftEyePoint.x + rightEyePoint.x) / 2.0) / 2.0;
                    } else {
                        mouthPoint.x = nosePoint.x;
                    }
                }
            } else if (leftEyePoint != null && rightEyePoint != null
                    && Math.abs(mouthPoint.x - (leftEyePoint.x + rightEyePoint.x) / 2.0) > faceRect.width / 10) {
                mouthPoint.x = (leftEyePoint.x + rightEyePoint.x) / 2.0;
            }
        }
    }

    public Mat process(CvCameraViewFrame frame) {
        int status;

        result = frame.rgba();
        updateFrames(frame.gray());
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

            nosePoint = detector.nose == null ? null : detector.nose.clone();
            mouthPoint = detector.mouth == null ? null : detector.mouth.clone();
            leftEyePoint = detector.leftEye == null ? null : detector.leftEye.clone();
            rightEyePoint = detector.rightEye == null ? null : detector.rightEye.clone();
            faceRect = detector.face.clone();

            // Runs before the conversion so faceRect and the points share the detector's frame.
            trackFeatures();

            // Both corners get the same conversion as the points, so render gets faceRect in the
            // same frame as them.
            Point p1 = faceRect.tl();
            Point p2 = faceRect.br();

            p1 = scalePoint(p1);
            p2 = scalePoint(p2);

            faceRect = new Rect(p1, p2);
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
        result.release();
        if (grayFrame != null) grayFrame.release();
        if (rawFrame != null) rawFrame.release();
    }
}
