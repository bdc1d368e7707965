/*
 * Draws a template picture and its mask onto a camera frame, sized and placed from detected eye,
 * nose and mouth points. render calls updateScale first, which turns feature distances into scale
 * factors against fixed template positions and resizes the template and mask into warpedImage and
 * warpedMask. computeCenter then reads warpedImage's size to find where the template's top-left
 * corner must go, and the mask is subtracted and the picture added into that frame region.
 * previousSize and previousCenter carry smoothing from one call to the next until reset clears
 * them.
 */
package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

@SuppressWarnings("Duplicates")
public class MaskOverlay {
    /**
     * render subtracts half of the warped mask and then adds 60% of the warped picture; on 8-bit
     * Mats both steps saturate at 0 and 255.
     */
    private final double imageWeight = 0.6;
    private final double maskWeight = -0.5;
    /**
     * The new value gets this weight and the previous one the rest, so a blended value is 80% old
     * and 20% new, for both size and position.
     */
    private final double blendRatio = 0.2;
    /**
     * A size change smaller than this fraction of the face's height, or of its width, counts as
     * jitter and is blended.
     */
    private final double jitterRatio = 0.2;
    private final double widthTolerance = 0.2;
    private final double slackRatio = 0.1;
    private final double eyeTolerance = 0.2;
    /**
     * Caps how much the width and height factors may differ, so the overlay is stretched by at
     * most 20% in one direction.
     */
    private final double maxRatio = 1.2;
    private final double defaultWidthRatio = 1.3;
    private final double heightRatio = 0.95;

    private Size previousSize = new Size();
    private Point previousCenter = new Point();

    /**
     * Width and height of the unscaled template, used to turn face-based pixel sizes into scale
     * factors.
     */
    private double templateCols;
    private double templateRows;

    /**
     * Template feature positions in the bitmap before density scaling. updateScale divides by
     * differences of these values, e.g. templateNose.y minus templateRightEye.y (60). Moving two
     * points onto the same value in a compared field makes a divisor zero.
     */
    private Point templateLeftEye = new Point(215, 205);
    private Point templateRightEye = new Point(215, 85);
    private Point templateNose = new Point(280, 145);
    private Point templateMouth = new Point(350, 145);

    private Mat overlayImage;
    private Mat overlayMask;
    private Mat warpedImage;
    private Mat warpedMask;

    public MaskOverlay(Activity activity) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img);

        overlayImage = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap, overlayImage);

        bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_mask);

        overlayMask = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap, overlayMask);

        // Each template point is multiplied by the display density; at density 2 the nose moves
        // from (280, 145) to (560, 290).
        float scale = activity.getResources().getDisplayMetrics().density;

        templateLeftEye.x *= scale;
        templateLeftEye.y *= scale;
        templateRightEye.x *= scale;
        templateRightEye.y *= scale;
        templateMouth.x *= scale;
        templateMouth.y *= scale;
        templateNose.x *= scale;
        templateNose.y *= scale;

        templateCols = overlayImage.cols();
        templateRows = overlayImage.rows();

        // No previous size or center exists yet, so the first render neither blends nor smooths.
        reset();
    }

    /**
     * widthSum and heightSum end as factors applied to the template's size. Each is the mean over
     * the feature pairs found, and each falls back to the face rectangle when too few features
     * exist.
     */
    private void updateScale(Point leftEye, Point rightEye, Point nose, Point mouth, Rect face) {
        double widthSum = 0, heightSum = 0, xCenter = -1;

        // xCenter stays -1 when no eye is known; an eye with a negative x would also count as
        // missing.
        if (leftEye != null && rightEye != null)
            xCenter = (leftEye.x + rightEye.x) / 2;
        else if (leftEye != null)
            xCenter = leftEye.x;
        else if (rightEye != null)
            xCenter = rightEye.x;

        int widthFeatures = 0;

        if (xCenter >= 0) {
            // The midpoint of the template eyes' x values: 215 at density 1. The nose lies 65 from
            // it and the mouth 135.
            double templateEyeMidpoint = (templateLeftEye.x + templateRightEye.x) / 2;

            if (nose != null) {
                widthSum += Math.abs((nose.x - xCenter) / (templateNose.x - templateEyeMidpoint));
                widthFeatures++;
            }

            if (mouth != null) {
                widthSum += Math.abs((mouth.x - xCenter) / (templateMouth.x - templateEyeMidpoint));
                widthFeatures++;
            }
        }

        // With no eye, or neither nose nor mouth, the width comes from the face: 1.3 times
        // face.width.
        if (widthFeatures == 0) {
            // For face.width = 200 and a 400-column template, 260 / 400 gives 0.65.
            widthSum = (face.width * defaultWidthRatio) / templateCols;
            widthFeatures = 1;
        }

        if (widthFeatures > 1) {
            widthSum /= widthFeatures;
        }

        int heightFeatures = 0;

        // Height pairs an eye with the nose, falling back to the mouth, then to the two eyes, then
        // to the face. With right eye y 100, nose y 220 and the template gap of 60, the factor is
        // 2.0.
        if ((leftEye != null || rightEye != null) && nose != null) {
            if (rightEye != null) {
                heightSum += Math.abs((nose.y - rightEye.y) / (templateNose.y - templateRightEye.y));
                heightFeatures++;
            }

            if (leftEye != null) {
                heightSum += Math.abs((leftEye.y - nose.y) / (templateLeftEye.y - templateNose.y));
                heightFeatures++;
            }
        } else if ((leftEye != null || rightEye != null) && mouth != null) {
            if (rightEye != null) {
                heightSum += Math.abs((mouth.y - rightEye.y) / (templateMouth.y - templateRightEye.y));
                heightFeatures++;
            }

            if (leftEye != null) {
                heightSum += Math.abs((leftEye.y - mouth.y) / (templateLeftEye.y - templateMouth.y));
                heightFeatures++;
            }
        } else if (leftEye != null && rightEye != null) {
            heightSum = Math.abs((leftEye.y - rightEye.y) / (templateLeftEye.y - templateRightEye.y));
            heightFeatures = 1;
        } else {
            heightSum = (face.height * heightRatio) / templateRows;
            heightFeatures = 1;
        }

        if (heightFeatures > 1) {
            heightSum /= heightFeatures;
        }

        // Rejects a height estimate that sizes the overlay more than 20% away from 0.95
        // face.height. For face.height = 200 the target is 190, and 152 to 228 is accepted.
        if (Math.abs(templateRows * heightSum - face.height * heightRatio) > eyeTolerance * face.height * heightRatio) {
            heightSum = (face.height * heightRatio) / templateRows;
        }

        // For a width factor of 1.0 and a height factor of 1.5 the ratio is 1.5, above 1.2, so
        // height becomes 1.2.
        if (Math.max(widthSum, heightSum) / Math.min(widthSum, heightSum) > maxRatio) {
            if (widthSum > heightSum) {
                widthSum = heightSum * maxRatio;
            } else {
                heightSum = widthSum * maxRatio;
            }
        }

        Size size = new Size();

        size.width = widthSum * overlayImage.cols();
        size.height = heightSum * overlayImage.rows();

        // Smooth small size changes against the previous frame to reduce jitter.
        if (previousSize.height > 0
                && Math.abs(previousSize.height - size.height) < jitterRatio * face.height
                && Math.abs(previousSize.width - size.width) < jitterRatio * face.width) {
            size.width = previousSize.width * (1.0d - blendRatio) + size.width * blendRatio;
            size.height = previousSize.height * (1.0d - blendRatio) + size.height * blendRatio;
        }

        // The last call's Mats are released and new ones made; the blended size is what becomes
        // previousSize.
        if (warpedImage != null)
            warpedImage.release();
        // Nearest-neighbour resizing keeps the mask's pixel values unmixed at edges.
        warpedImage = new Mat(size, CvType.CV_8UC4);
        Imgproc.resize(overlayImage, warpedImage, size, 0, 0, Imgproc.INTER_NEAREST);

        previousSize = size;

        if (warpedMask != null)
            warpedMask.release();
        warpedMask = new Mat(size, CvType.CV_8UC4);
        Imgproc.resize(overlayMask, warpedMask, size, 0, 0, Imgproc.INTER_NEAREST);
    }

    /**
     * Returns the top-left corner at which the warped template puts its features onto the detected
     * ones. Each feature gives an estimate: its point minus its scaled template point. With a
     * scale of 0.5 the template nose becomes (140, 72.5), so a nose at (300, 250) suggests (160,
     * 177.5). updateScale must run first, because warpedImage is read here.
     */
    private Point computeCenter(Point leftEye, Point rightEye, Point nose, Point mouth, Rect face) {
        Point newCenter = new Point();
        int totalFeatures = 0;

        newCenter.x = 0;
        newCenter.y = 0;

        final double scaleX = warpedImage.cols() / (double) overlayImage.cols();
        final double scaleY = warpedImage.rows() / (double) overlayImage.rows();

        if (leftEye != null) {
            totalFeatures++;
            newCenter.x += (leftEye.x - templateLeftEye.x * scaleX);
            newCenter.y += (leftEye.y - templateLeftEye.y * scaleY);
        }

        if (rightEye != null) {
            totalFeatures++;
            newCenter.x += (rightEye.x - templateRightEye.x * scaleX);
            newCenter.y += (rightEye.y - templateRightEye.y * scaleY);
        }

        if (nose != null) {
            totalFeatures++;
            newCenter.x += (nose.x - templateNose.x * scaleX);
            newCenter.y += (nose.y - templateNose.y * scaleY);
        }

        if (mouth != null) {
            totalFeatures++;
            newCenter.x += (mouth.x - templateMouth.x * scaleX);
            newCenter.y += (mouth.y - templateMouth.y * scaleY);
        }

        // With no features the result stays (0, 0); one feature is used as it stands.
        if (totalFeatures > 1) {
            newCenter.x /= totalFeatures;
            newCenter.y /= totalFeatures;
        }

        // previousCenter.x > 0 stands for "a previous center exists". Moves under 10% of face.width
        // are blended 80/20; larger ones jump.
        if (previousCenter.x > 0
                && GeometryUtils.distance(newCenter, previousCenter) < slackRatio * face.width) {
            newCenter.x = previousCenter.x * (1.0 - blendRatio) + newCenter.x * blendRatio;
            newCenter.y = previousCenter.y * (1.0 - blendRatio) + newCenter.y * blendRatio;
        }

        previousCenter = newCenter;

        return newCenter;
    }

    public int render(Mat image, Point leftEye, Point rightEye, Point nose, Point mouth, Rect face) {
        updateScale(leftEye, rightEye, nose, mouth, face);

        Point newCenter = computeCenter(leftEye, rightEye, nose, mouth, face);

        // The submat end bounds are exclusive, yet any end above rows minus one or cols minus one
        // is rejected. For 480 rows, a top of 100 and 380 warped rows, maxY is 480, so the call
        // returns -1 and nothing is drawn.
        int minY = (int) newCenter.y;
        int maxY = (int) newCenter.y + warpedImage.rows();
        int minX = (int) newCenter.x;
        int maxX = (int) newCenter.x + warpedImage.cols();

        if (minY < 0 || maxY > image.rows() - 1 || minX < 0 || maxX > image.cols() - 1)
            return -1;

        Mat roi = image.submat(minY, maxY, minX, maxX);

        // roi is a view into image, so both blends change the caller's frame in place.
        Core.addWeighted(roi, 1.0, warpedMask, maskWeight, 0, roi);
        Core.addWeighted(roi, 1.0, warpedImage, imageWeight, 0, roi);

        return 1;
    }

    /**
     * Clears the smoothing state, so the next render sizes and places the overlay from that frame
     * alone.
     */
    public void reset() {
        previousCenter.x = 0;
        previousCenter.y = 0;

        previousSize.height = 0;
        previousSize.width = 0;
    }

    /**
     * Frees every Mat this object holds; render must not be called afterwards.
     */
    public void release() {
        overlayImage.release();
        overlayMask.release();

        if (warpedImage != null)
            warpedImage.release();

        if (warpedMask != null)
            warpedMask.release();
    }
}
