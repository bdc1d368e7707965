/* Stand-in for OpenCV 3.0's Core functions under the app's shortened names; bytedeco's OpenCV does the work. */
package org.opencv.core;

import static org.bytedeco.opencv.global.opencv_core.*;

public class Core {
    public static void a(Mat src1, double alpha, Mat src2, double beta, double gamma, Mat dst) {
        addWeighted(src1.mat, alpha, src2.mat, beta, gamma, dst.mat);
    }

    public static void a(Mat src1, Mat src2, Mat dst) {
        add(src1.mat, src2.mat, dst.mat);
    }

    public static void a(Mat src, Mat dst) {
        transpose(src.mat, dst.mat);
    }

    public static void a(Mat src, Mat dst, int flipCode) {
        flip(src.mat, dst.mat, flipCode);
    }
}
