/* Stand-in for OpenCV 3.0's Mat under the app's shortened names; the work is done by bytedeco's OpenCV. */
package org.opencv.core;

public class Mat {
    public final org.bytedeco.opencv.opencv_core.Mat mat;

    Mat(org.bytedeco.opencv.opencv_core.Mat mat) {
        this.mat = mat;
    }

    public Mat() {
        this(new org.bytedeco.opencv.opencv_core.Mat());
    }

    public Mat(int rows, int cols, int type) {
        this(new org.bytedeco.opencv.opencv_core.Mat(rows, cols, type));
    }

    public Mat(f size, int type) {
        this((int) size.b, (int) size.a, type);
    }

    /** copyTo: dst is made or remade to fit. */
    public void a(Mat dst) {
        mat.copyTo(dst.mat);
    }

    /** Submatrix sharing this matrix's data. */
    public Mat a(int rowStart, int rowEnd, int colStart, int colEnd) {
        return new Mat(new org.bytedeco.opencv.opencv_core.Mat(mat,
                new org.bytedeco.opencv.opencv_core.Range(rowStart, rowEnd),
                new org.bytedeco.opencv.opencv_core.Range(colStart, colEnd)));
    }

    public Mat a(d rect) {
        return a(rect.b, rect.b + rect.d, rect.a, rect.a + rect.c);
    }

    /** Sets every element. */
    public void a(e value) {
        mat.put(value.scalar());
    }

    public void g() {
        mat.release();
    }

    public f i() {
        return new f(mat.cols(), mat.rows());
    }

    public int l() {
        return mat.rows();
    }

    public int m() {
        return mat.cols();
    }

    public int b() {
        return mat.cols();
    }

    public int h() {
        return mat.rows();
    }

    public int k() {
        return mat.type();
    }
}
