package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.Objdetect;

/**
 * Finds one face in the image passed to detect, then searches fixed sub-regions of it for the
 * nose, the mouth and each eye. Results stay in the public fields until the next detect call.
 */
public class FeatureDetector {
    public Point nose, mouth, leftEye, rightEye;
    public Rect face;

    private Mat image;

    private CascadeClassifier faceCascade, noseCascade, mouthCascade, eyeCascade;

    private float minSizeRatio = 0.2f;

    private int minSize = 0;
    private int maxSize = 0;

    private double scale = 1.0f;

    /**
     * Copies the raw resource to a file in the app's private "cascade" directory, because
     * CascadeClassifier loads from a file path. Returns null if the copy throws or empty() reports
     * a failed load, so callers must null-check the result.
     */
    private CascadeClassifier loadCascade(int res, String name, Activity activity) {
        CascadeClassifier classifier = null;

        try {
            InputStream input = activity.getResources().openRawResource(res);
            File dir = activity.getDir("cascade", Context.MODE_PRIVATE);
            File file = new File(dir, name);
            FileOutputStream output = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int size;

            try {
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
            } finally {
                input.close();
                output.close();
            }

            classifier = new CascadeClassifier(file.getAbsolutePath());

            if (classifier.empty()) {
                Log.e("XRayCam", "Failed to load cascade classifier");
                classifier = null;
            } else {
                Log.i("XRayCam", "Loaded cascade classifier from " + file.getAbsolutePath());
            }

            dir.delete();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("XRayCam", "Failed to load cascade. Exception thrown: " + e);
        }

        return classifier;
    }

    /**
     * Any of these may be null afterwards; detect then returns -1 for every frame.
     */
    public FeatureDetector(Activity activity) {
        faceCascade = loadCascade(R.raw.lbpcascade_frontalface, "lbpcascade_frontalface.xml", activity);
        noseCascade = loadCascade(R.raw.haarcascade_mcs_nose, "haarcascade_mcs_nose.xml", activity);
        mouthCascade = loadCascade(R.raw.haarcascade_mcs_mouth, "haarcascade_mcs_mouth.xml", activity);
        eyeCascade = loadCascade(R.raw.haarcascade_eye, "haarcascade_eye.xml", activity);
    }

    /**
     * The window starts a quarter of face.width in and a third of face.height down. For
     * face.width = face.height = 120: offset (30, 40), window 60 by 56 (80 minus 24), and
     * detections must be 20 to 40 in size.
     */
    private Point detectNose(Rect face) {
        int min = face.width / 6;
        int max = face.width / 3;

        MatOfRect objects = new MatOfRect();
        Rect boundingRect = new Rect();

        boundingRect.x = face.x + face.width / 4;
        boundingRect.y = face.y + face.height / 3;
        boundingRect.width = face.width * 2 / 4;
        boundingRect.height = face.height * 2 / 3 - face.height * 1 / 5;

        Mat faceROI = image.submat(boundingRect.y, boundingRect.y + boundingRect.height - 1, boundingRect.x, boundingRect.x + boundingRect.width - 1);

        noseCascade.detectMultiScale(faceROI, objects, 1.1, 1, Objdetect.CASCADE_SCALE_IMAGE, new Size(min, min), new Size(max, max));

        Rect[] array = objects.toArray();
        // -1 means nothing was found, so the nose is reported as null.
        int index = GeometryUtils.largestIndex(array);

        if (index == -1)
            return null;

        Point nose = new Point();
        copy(nose, array, index, boundingRect);

        return nose;
    }

    // Moves the chosen detection from ROI to image coordinates and stores its center in the point.
    private void copy(Point point, Rect[] detections, int index, Rect roi) {
        // The rectangle inside detections is shifted in place, so that array entry holds image
        // coordinates afterwards.
        Rect tmp = detections[index];

        tmp.x += roi.x;
        tmp.y += roi.y;

        point.x = tmp.x + tmp.width / 2;
        point.y = tmp.y + tmp.height / 2;
    }

    /**
     * Returns the detection nearest the image center, or null when there is none.
     */
    private Rect detectFace() {

        // The limits are computed from the first image only and reused; a later image of another
        // size keeps them. If height * 0.2 rounds to 0, minSize stays 0 and this repeats on the
        // next call. E.g. height 480, width 640 gives minSize 96 and maxSize 480.
        if (minSize == 0) {
            int height = image.height();
            int width = image.width();

            if (Math.round(height * minSizeRatio) > 0) {
                minSize = Math.round(height * minSizeRatio);
            }

            maxSize = Math.min(height, width);
        }

        MatOfRect faces = new MatOfRect();

        faceCascade.detectMultiScale(image, faces, 1.1, 2, Objdetect.CASCADE_SCALE_IMAGE, new Size(minSize, minSize), new Size(maxSize, maxSize));

        Rect[] array = faces.toArray();

        // Pick the face whose center lies closest to the image center.
        int index = -1;
        // Because the search starts at the larger image side, a detection farther than that from
        // the center is never picked.
        double minDistance = Math.max(image.width(), image.height());

        for (int i = 0; i < array.length; i++) {
            double xDiff = array[i].x + array[i].width / 2 - image.width() / 2;
            double yDiff = array[i].y + array[i].height / 2 - image.height() / 2;
            double diff = Math.sqrt(xDiff * xDiff + yDiff * yDiff);

            if (diff < minDistance) {
                minDistance = diff;
                index = i;
            }
        }

        return index != -1 ? array[index] : null;
    }

    /**
     * The window is the band from two thirds to eleven twelfths of face.height, inset a fifth of
     * face.width. For face.width = face.height = 120: offset (24, 80), window 72 by 30, sizes 15
     * to 30.
     */
    private Point detectMouth(Rect face) {
        int min = face.height / 8;
        int max = face.height / 4;

        MatOfRect objects = new MatOfRect();
        Rect boundingRect = new Rect();

        boundingRect.x = face.x + face.width / 5;
        boundingRect.y = face.y + face.height * 8 / 12;
        boundingRect.width = face.width * 3 / 5;
        boundingRect.height = face.height * 3 / 12;

        Mat faceROI = image.submat(boundingRect.y, boundingRect.y + boundingRect.height - 1, boundingRect.x, boundingRect.x + boundingRect.width - 1);

        mouthCascade.detectMultiScale(faceROI, objects, 1.1, 1, Objdetect.CASCADE_SCALE_IMAGE, new Size(min, min), new Size(max, max));

        Rect[] array = objects.toArray();
        int index = GeometryUtils.largestIndex(array);

        if (index == -1)
            return null;

        Point mouth = new Point();
        copy(mouth, array, index, boundingRect);

        return mouth;
    }

    /**
     * Upper half of the face and the first three fifths of face.width; this window overlaps the
     * right-eye window by a fifth.
     */
    private Point detectLeftEye(Rect face) {
        int min = face.width / 6;
        int max = face.width / 3;

        MatOfRect objects = new MatOfRect();
        Rect boundingRect = new Rect();

        boundingRect.x = face.x;
        boundingRect.y = face.y;
        boundingRect.width = face.width * 3 / 5;
        boundingRect.height = face.height / 2;

        Mat faceROI = image.submat(boundingRect.y, boundingRect.y + boundingRect.height - 1, boundingRect.x, boundingRect.x + boundingRect.width - 1);

        eyeCascade.detectMultiScale(faceROI, objects, 1.1, 1, Objdetect.CASCADE_SCALE_IMAGE, new Size(min, min), new Size(max, max));

        Rect[] array = objects.toArray();
        int index = GeometryUtils.largestIndex(array);

        if (index == -1)
            return null;

        Point leftEye = new Point();
        copy(leftEye, array, index, boundingRect);

        return leftEye;
    }

    /**
     * Starts two fifths across, so the two eye windows together cover all of face.width and share
     * the middle fifth.
     */
    private Point detectRightEye(Rect face) {
        int min = face.width / 6;
        int max = face.width / 3;

        MatOfRect objects = new MatOfRect();
        Rect boundingRect = new Rect();

        boundingRect.x = face.x + face.width * 2 / 5;
        boundingRect.y = face.y;
        boundingRect.width = face.width * 3 / 5;
        boundingRect.height = face.height / 2;

        Mat faceROI = image.submat(boundingRect.y, boundingRect.y + boundingRect.height - 1, boundingRect.x, boundingRect.x + boundingRect.width - 1);

        eyeCascade.detectMultiScale(faceROI, objects, 1.1, 1, Objdetect.CASCADE_SCALE_IMAGE, new Size(min, min), new Size(max, max));

        Rect[] array = objects.toArray();
        int index = GeometryUtils.largestIndex(array);

        if (index == -1)
            return null;

        Point rightEye = new Point();
        copy(rightEye, array, index, boundingRect);

        return rightEye;
    }

    /**
     * Returns -1 if any cascade failed to load, leaving the fields from the previous call. Returns
     * 0 if no face was found, with all fields null. Returns 1 if a face was found, though any
     * single feature may still be null.
     */
    public int detect(Mat image) {
        // Stored first, because the detect helpers read the image field rather than a parameter.
        this.image = image;

        if (eyeCascade == null || faceCascade == null || mouthCascade == null || noseCascade == null)
            return -1;

        face = detectFace();

        if (face != null) {
            nose = detectNose(face);
            mouth = detectMouth(face);
            leftEye = detectLeftEye(face);
            rightEye = detectRightEye(face);

            return 1;
        }

        nose = mouth = leftEye = rightEye = null;

        return 0;
    }
}
