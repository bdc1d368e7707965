/* Stand-in for OpenCV 3.0's CascadeClassifier under the app's shortened names; bytedeco's OpenCV does the work. */
package org.opencv.objdetect;

import org.opencv.core.Mat;
import org.opencv.core.b;
import org.opencv.core.f;

public class CascadeClassifier {
    private final org.bytedeco.opencv.opencv_objdetect.CascadeClassifier classifier;

    public CascadeClassifier(String file) {
        classifier = new org.bytedeco.opencv.opencv_objdetect.CascadeClassifier(file);
    }

    /** True when nothing was loaded. */
    public boolean a() {
        return classifier.empty();
    }

    /** detectMultiScale. */
    public void a(Mat image, b objects, double scaleFactor, int minNeighbors, int flags, f minSize, f maxSize) {
        classifier.detectMultiScale(image.mat, objects.rects, scaleFactor, minNeighbors, flags,
                minSize.size(), maxSize.size());
    }
}
