package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Fits an overlay bitmap and its mask onto detected face features, smoothing size and position
 * across frames until reset.
 */
@SuppressWarnings("Duplicates")
public class MaskOverlay {
    private final double imageWeight = 0.6;
    /**
     * Negative, unlike imageWeight; render applies the mask with this weight before applying the
     * image.
     */
    private final double maskWeight = -0.5;
    /**
     * A new size or center gets 20% weight against 80% from the previous frame.
     */
    private final double blendRatio = 0.2;
    private final double jitterRatio = 0.2;
    private final double widthTolerance = 0.2;
    private final double slackRatio = 0.1;
    private final double eyeTolerance = 0.2;
    private final double maxRatio = 1.2;
    private final double defaultWidthRatio = 1.3;
    private final double heightRatio = 0.95;

    private org.opencv.core.f previousSize = new org.opencv.core.f();
    private org.opencv.core.c previousCenter = new org.opencv.core.c();

    private double templateCols;
    private double templateRows;

    /**
     * Template feature positions in the bitmap before density scaling. updateScale divides by
     * differences of these values, e.g. templateNose.b minus templateRightEye.b (60). Moving two
     * points onto the same value in a compared field makes a divisor zero.
     */
    private org.opencv.core.c templateLeftEye = new org.opencv.core.c(215, 205);
    private org.opencv.core.c templateRightEye = new org.opencv.core.c(215, 85);
    private org.opencv.core.c templateNose = new org.opencv.core.c(280, 145);
    private org.opencv.core.c templateMouth = new org.opencv.core.c(350, 145);

    private Mat overlayImage;
    private Mat overlayMask;
    private Mat warpedImage;
    private Mat warpedMask;

    public MaskOverlay(Activity activity) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img);

        overlayImage = new Mat(bitmap.getWidth(), bitmap.getHeight(), org.opencv.core.a.d);
        Utils.a(bitmap, overlayImage);

        bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_mask);

        overlayMask = new Mat(bitmap.getWidth(), bitmap.getHeight(), org.opencv.core.a.d);
        Utils.a(bitmap, overlayMask);

        // BitmapFactory.decodeResource scales drawables to the screen density, so the template
        // points get the same factor. Density 2.0 turns the left eye (215, 205) into (430, 410).
        float scale = activity.getResources().getDisplayMetrics().density;

        templateLeftEye.a *= scale;
        templateLeftEye.b *= scale;
        templateRightEye.a *= scale;
        templateRightEye.b *= scale;
        templateMouth.a *= scale;
        templateMouth.b *= scale;
        templateNose.a *= scale;
        templateNose.b *= scale;

        templateCols = overlayImage.m();
        templateRows = overlayImage.l();

        // Starts with no previous size or center, so the first render is not smoothed.
        reset();
    }

    /**
     * Derives per-axis scale factors from the spacing of the features, falls back to face
     * proportions, clamps the factors, and resizes the image and mask to match.
     */
    private void updateScale(org.opencv.core.c leftEye, org.opencv.core.c rightEye, org.opencv.core.c nose, org.opencv.core.c mouth, org.opencv.core.d face) {
        double widthSum = 0, heightSum = 0, xCenter = -1;

        if (leftEye != null && rightEye != null)
            xCenter = (leftEye.a + rightEye.a) / 2;
        else if (leftEye != null)
            xCenter = leftEye.a;
        else if (rightEye != null)
            xCenter = rightEye.a;

        int widthFeatures = 0;

        if (xCenter >= 0) {
            // Despite the name, this is the midpoint of the template eyes' a values: 215 at
            // density 1. The nose lies 65 from it and the mouth 135.
            double templateEyeDistance = (templateLeftEye.a + templateRightEye.a) / 2;

            if (nose != null) {
                // Detected offset over template offset; a nose 130 from the eye midpoint gives
                // 2.0.
                widthSum += Math.abs((nose.a - xCenter) / (templateNose.a - templateEyeDistance));
                widthFeatures++;
            }

            if (mouth != null) {
                widthSum += Math.abs((mouth.a - xCenter) / (templateMouth.a - templateEyeDistance));
                widthFeatures++;
            }
        }

        // With no eye, or neither nose nor mouth, the width comes from the face: 1.3 times face.c.
        if (widthFeatures == 0) {
            widthSum = (face.c * defaultWidthRatio) / templateCols;
            widthFeatures = 1;
        }

        if (widthFeatures > 1) {
            widthSum /= widthFeatures;
        }

        int heightFeatures = 0;

        // Nose spans are preferred over mouth spans, and the eye-to-eye span is the last
        // feature-based choice. At density 1 the template spans are 60 from eye to nose or mouth
        // and 120 from eye to eye.
        if ((leftEye != null || rightEye != null) && nose != null) {
            if (rightEye != null) {
                heightSum += Math.abs((nose.b - rightEye.b) / (templateNose.b - templateRightEye.b));
                heightFeatures++;
            }

            if (leftEye != null) {
                heightSum += Math.abs((leftEye.b - nose.b) / (templateLeftEye.b - templateNose.b));
                heightFeatures++;
            }
        } else if ((leftEye != null || rightEye != null) && mouth != null) {
            if (rightEye != null) {
                heightSum += Math.abs((mouth.b - rightEye.b) / (templateMouth.b - templateRightEye.b));
                heightFeatures++;
            }

            if (leftEye != null) {
                heightSum += Math.abs((leftEye.b - mouth.b) / (templateLeftEye.b - templateMouth.b));
                heightFeatures++;
            }
        } else if (leftEye != null && rightEye != null) {
            heightSum = Math.abs((leftEye.b - rightEye.b) / (templateLeftEye.b - templateRightEye.b));
            heightFeatures = 1;
        } else {
            heightSum = (face.d * heightRatio) / templateRows;
            heightFeatures = 1;
        }

        if (heightFeatures > 1) {
            heightSum /= heightFeatures;
        }

        // Rejects a height estimate that sizes the overlay more than 20% away from 0.95 face.d.
        // For face.d = 200 the target is 190, and 152 to 228 is accepted.
        if (Math.abs(templateRows * heightSum - face.d * heightRatio) > eyeTolerance * face.d * heightRatio) {
            heightSum = (face.d * heightRatio) / templateRows;
        }

        // Caps the larger factor at 1.2 times the smaller; 1.5 and 1.0 become 1.2 and 1.0.
        if (Math.max(widthSum, heightSum) / Math.min(widthSum, heightSum) > maxRatio) {
            if (widthSum > heightSum) {
                widthSum = heightSum * maxRatio;
            } else {
                heightSum = widthSum * maxRatio;
            }
        }

        org.opencv.core.f size = new org.opencv.core.f();

        size.a = widthSum * overlayImage.m();
        size.b = heightSum * overlayImage.l();

        // Smooth small size changes against the previous frame to reduce jitter.
        if (previousSize.b > 0
                && Math.abs(previousSize.b - size.b) < jitterRatio * face.d
                && Math.abs(previousSize.a - size.a) < jitterRatio * face.c) {
            // Only reached after a render since reset, because reset zeroes previousSize.
            size.a = previousSize.a * (1.0d - blendRatio) + size.a * blendRatio;
            size.b = previousSize.b * (1.0d - blendRatio) + size.b * blendRatio;
        }

        // The last call's Mats are released and new ones made; the blended size is what becomes
        // previousSize.
        if (warpedImage != null)
            warpedImage.g();
        warpedImage = new Mat(size, org.opencv.core.a.d);
        Imgproc.a(overlayImage, warpedImage, size, 0, 0, 0);

        previousSize = size;

        if (warpedMask != null)
            warpedMask.g();
        warpedMask = new Mat(size, org.opencv.core.a.d);
        Imgproc.a(overlayMask, warpedMask, size, 0, 0, 0);
    }

    /**
     * Each detected feature, minus its template point at the current warped scale, estimates the
     * point render uses as the overlay's minimum corner. The estimates are averaged, and with no
     * features the result is (0, 0). This reads warpedImage, so it must run after updateScale.
     */
    private org.opencv.core.c computeCenter(org.opencv.core.c leftEye, org.opencv.core.c rightEye, org.opencv.core.c nose, org.opencv.core.c mouth, org.opencv.core.d face) {
        org.opencv.core.c newCenter = new org.opencv.core.c();
        int totalFeatures = 0;

        newCenter.a = 0;
        newCenter.b = 0;

        final double scaleX = warpedImage.m() / (double) overlayImage.m();
        final double scaleY = warpedImage.l() / (double) overlayImage.l();

        if (leftEye != null) {
            totalFeatures++;
            newCenter.a += (leftEye.a - templateLeftEye.a * scaleX);
            newCenter.b += (leftEye.b - templateLeftEye.b * scaleY);
        }

        if (rightEye != null) {
            totalFeatures++;
            newCenter.a += (rightEye.a - templateRightEye.a * scaleX);
            newCenter.b += (rightEye.b - templateRightEye.b * scaleY);
        }

        if (nose != null) {
            totalFeatures++;
            newCenter.a += (nose.a - templateNose.a * scaleX);
            newCenter.b += (nose.b - templateNose.b * scaleY);
        }

        if (mouth != null) {
            totalFeatures++;
            newCenter.a += (mouth.a - templateMouth.a * scaleX);
            newCenter.b += (mouth.b - templateMouth.b * scaleY);
        }

        if (totalFeatures > 1) {
            newCenter.a /= totalFeatures;
            newCenter.b /= totalFeatures;
        }

        // previousCenter.a > 0 stands for "a previous center exists". Moves under 10% of face.c
        // are blended 80/20; larger ones jump.
        if (previousCenter.a > 0
                && GeometryUtils.distance(newCenter, previousCenter) < slackRatio * face.c) {
            newCenter.a = previousCenter.a * (1.0 - blendRatio) + newCenter.a * blendRatio;
            newCenter.b = previousCenter.b * (1.0 - blendRatio) + newCenter.b * blendRatio;
        }

        previousCenter = newCenter;

        return newCenter;
    }

    /**
     * Returns -1 and leaves image untouched when the overlay would cross the image edge. The
     * smoothing state is still updated by the two calls before the check.
     */
    public int render(Mat image, org.opencv.core.c leftEye, org.opencv.core.c rightEye, org.opencv.core.c nose, org.opencv.core.c mouth, org.opencv.core.d face) {
        updateScale(leftEye, rightEye, nose, mouth, face);

        org.opencv.core.c newCenter = computeCenter(leftEye, rightEye, nose, mouth, face);

        int minY = (int) newCenter.b;
        int maxY = (int) newCenter.b + warpedImage.l();
        int minX = (int) newCenter.a;
        int maxX = (int) newCenter.a + warpedImage.m();

        if (minY < 0 || maxY > image.l() - 1 || minX < 0 || maxX > image.m() - 1)
            return -1;

        Mat roi = image.a(minY, maxY, minX, maxX);

        Core.a(roi, 1.0, warpedMask, maskWeight, 0, roi);
        Core.a(roi, 1.0, warpedImage, imageWeight, 0, roi);

        return 1;
    }

    public void reset() {
        previousCenter.a = 0;
        previousCenter.b = 0;

        previousSize.b = 0;
        previousSize.a = 0;
    }

    /**
     * The warped Mats stay null until the first render.
     */
    public void release() {
        overlayImage.g();
        overlayMask.g();

        if (warpedImage != null)
            warpedImage.g();

        if (warpedMask != null)
            warpedMask.g();
    }
}
