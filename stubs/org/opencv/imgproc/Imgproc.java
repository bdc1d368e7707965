/* Stand-in for OpenCV 3.0's Imgproc under the app's shortened names; bytedeco's OpenCV does the work. */
package org.opencv.imgproc;

import static org.bytedeco.opencv.global.opencv_imgproc.*;

import org.bytedeco.opencv.opencv_core.Point;
import org.opencv.core.Mat;
import org.opencv.core.c;
import org.opencv.core.e;
import org.opencv.core.f;

public class Imgproc {
    public static void a(Mat src, Mat dst, int code) {
        cvtColor(src.mat, dst.mat, code);
    }

    public static void a(Mat src, Mat dst, f dsize, double fx, double fy, int interpolation) {
        resize(src.mat, dst.mat, dsize.size(), fx, fy, interpolation);
    }

    public static void a(Mat img, c pt1, c pt2, e color, int thickness) {
        rectangle(img.mat, new Point((int) pt1.a, (int) pt1.b), new Point((int) pt2.a, (int) pt2.b),
                color.scalar(), thickness, LINE_8, 0);
    }

    public static void a(Mat src, Mat dst, f ksize) {
        blur(src.mat, dst.mat, ksize.size());
    }
}
