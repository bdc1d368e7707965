package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Mat;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Finds one face in the image passed to detect, then searches fixed sub-regions of it for the
 * nose, the mouth and each eye. Results stay in the public fields until the next detect call.
 */
public class FeatureDetector {
    public org.opencv.core.c nose, mouth, leftEye, rightEye;
    public org.opencv.core.d face;

    private Mat image;

    private CascadeClassifier faceCascade, noseCascade, mouthCascade, eyeCascade;

    private float minSizeRatio = 0.2f;

    private int minSize = 0;
    private int maxSize = 0;

    private double scale = 1.0f;

    /**
     * Copies the raw resource to a file in the app's private "cascade" directory, because
     * CascadeClassifier loads from a file path. Returns null if the copy throws or a() reports a
     * failed load, so callers must null-check the result.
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

            if (classifier.a()) {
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
     * The window starts a quarter of face.c in and a third of face.d down. For face.c = face.d =
     * 120: offset (30, 40), window 60 by 56 (80 minus 24), and detections must be 20 to 40 in
     * size.
     */
    private org.opencv.core.c detectNose(org.opencv.core.d face) {
        int min = face.c / 6;
        int max = face.c / 3;

        org.opencv.core.b objects = new org.opencv.core.b();
        org.opencv.core.d boundingRect = new org.opencv.core.d();

        boundingRect.a = face.a + face.c / 4;
        boundingRect.b = face.b + face.d / 3;
        boundingRect.c = face.c * 2 / 4;
        boundingRect.d = face.d * 2 / 3 - face.d * 1 / 5;

        Mat faceROI = image.a(boundingRect.b, boundingRect.b + boundingRect.d - 1, boundingRect.a, boundingRect.a + boundingRect.c - 1);

        noseCascade.a(faceROI, objects, 1.1, 1, 2, new org.opencv.core.f(min, min), new org.opencv.core.f(max, max));

        org.opencv.core.d[] array = objects.n();
        // -1 means nothing was found, so the nose is reported as null.
        int index = GeometryUtils2.largestIndex(array);

        if (index == -1)
            return null;

        org.opencv.core.c nose = new org.opencv.core.c();
        copy(nose, array, index, boundingRect);

        return nose;
    }

    // Moves the chosen detection from ROI to image coordinates and stores its center in the point.
    private void copy(org.opencv.core.c nose, org.opencv.core.d[] faces, int index, org.opencv.core.d roi) {
        // The rectangle inside faces is shifted in place, so that array entry holds image
        // coordinates afterwards.
        org.opencv.core.d tmp = faces[index];

        tmp.a += roi.a;
        tmp.b += roi.b;

        nose.a = tmp.a + tmp.c / 2;
        nose.b = tmp.b + tmp.d / 2;
    }

    /**
     * Returns the detection nearest the image center, or null when there is none.
     */
    private org.opencv.core.d detectFace() {

        // The limits are computed from the first image only and reused; a later image of another
        // size keeps them. If height * 0.2 rounds to 0, minSize stays 0 and this repeats on the
        // next call. E.g. height 480, width 640 gives minSize 96 and maxSize 480.
        if (minSize == 0) {
            int height = image.h();
            int width = image.b();

            if (Math.round(height * minSizeRatio) > 0) {
                minSize = Math.round(height * minSizeRatio);
            }

            maxSize = Math.min(height, width);
        }

        org.opencv.core.b faces = new org.opencv.core.b();

        faceCascade.a(image, faces, 1.1, 2, 2, new org.opencv.core.f(minSize, minSize), new org.opencv.core.f(maxSize, maxSize));

        org.opencv.core.d[] array = faces.n();

        // Pick the face whose center lies closest to the image center.
        int index = -1;
        // Because the search starts at the larger image side, a detection farther than that from
        // the center is never picked.
        double minDistance = Math.max(image.b(), image.h());

        for (int i = 0; i < array.length; i++) {
            double xDiff = array[i].a + array[i].c / 2 - image.b() / 2;
            double yDiff = array[i].b + array[i].d / 2 - image.h() / 2;
            double diff = Math.sqrt(xDiff * xDiff + yDiff * yDiff);

            if (diff < minDistance) {
                minDistance = diff;
                index = i;
            }
        }

        return index != -1 ? array[index] : null;
    }

    /**
     * The window is the band from two thirds to eleven twelfths of face.d, inset a fifth of
     * face.c. For face.c = face.d = 120: offset (24, 80), window 72 by 30, sizes 15 to 30.
     */
    private org.opencv.core.c detectMouth(org.opencv.core.d face) {
        int min = face.d / 8;
        int max = face.d / 4;

        org.opencv.core.b objects = new org.opencv.core.b();
        org.opencv.core.d boundingRect = new org.opencv.core.d();

        boundingRect.a = face.a + face.c / 5;
        boundingRect.b = face.b + face.d * 8 / 12;
        boundingRect.c = face.c * 3 / 5;
        boundingRect.d = face.d * 3 / 12;

        Mat faceROI = image.a(boundingRect.b, boundingRect.b + boundingRect.d - 1, boundingRect.a, boundingRect.a + boundingRect.c - 1);

        mouthCascade.a(faceROI, objects, 1.1, 1, 2, new org.opencv.core.f(min, min), new org.opencv.core.f(max, max));

        org.opencv.core.d[] array = objects.n();
        int index = GeometryUtils2.largestIndex(array);

        if (index == -1)
            return null;

        org.opencv.core.c mouth = new org.opencv.core.c();
        copy(mouth, array, index, boundingRect);

        return mouth;
    }

    /**
     * Upper half of the face and the first three fifths of face.c; this window overlaps the
     * right-eye window by a fifth.
     */
    private org.opencv.core.c detectLeftEye(org.opencv.core.d face) {
        int min = face.c / 6;
        int max = face.c / 3;

        org.opencv.core.b objects = new org.opencv.core.b();
        org.opencv.core.d boundingRect = new org.opencv.core.d();

        boundingRect.a = face.a;
        boundingRect.b = face.b;
        boundingRect.c = face.c * 3 / 5;
        boundingRect.d = face.d / 2;

        Mat faceROI = image.a(boundingRect.b, boundingRect.b + boundingRect.d - 1, boundingRect.a, boundingRect.a + boundingRect.c - 1);

        eyeCascade.a(faceROI, objects, 1.1, 1, 2, new org.opencv.core.f(min, min), new org.opencv.core.f(max, max));

        org.opencv.core.d[] array = objects.n();
        int index = GeometryUtils2.largestIndex(array);

        if (index == -1)
            return null;

        org.opencv.core.c lefttEye = new org.opencv.core.c();
        copy(lefttEye, array, index, boundingRect);

        return lefttEye;
    }

    /**
     * Starts two fifths across, so the two eye windows together cover all of face.c and share the
     * middle fifth.
     */
    private org.opencv.core.c detectRightEye(org.opencv.core.d face) {
        int min = face.c / 6;
        int max = face.c / 3;

        org.opencv.core.b objects = new org.opencv.core.b();
        org.opencv.core.d boundingRect = new org.opencv.core.d();

        boundingRect.a = face.a + face.c * 2 / 5;
        boundingRect.b = face.b;
        boundingRect.c = face.c * 3 / 5;
        boundingRect.d = face.d / 2;

        Mat faceROI = image.a(boundingRect.b, boundingRect.b + boundingRect.d - 1, boundingRect.a, boundingRect.a + boundingRect.c - 1);

        eyeCascade.a(faceROI, objects, 1.1, 1, 2, new org.opencv.core.f(min, min), new org.opencv.core.f(max, max));

        org.opencv.core.d[] array = objects.n();
        int index = GeometryUtils2.largestIndex(array);

        if (index == -1)
            return null;

        org.opencv.core.c rightEye = new org.opencv.core.c();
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
