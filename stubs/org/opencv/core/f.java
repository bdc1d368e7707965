/* Stand-in for OpenCV 3.0's Size under the app's shortened names: width, height. */
package org.opencv.core;

import org.bytedeco.opencv.opencv_core.Size;

public class f {
    public double a, b;

    public f() {
    }

    public f(double width, double height) {
        a = width;
        b = height;
    }

    public Size size() {
        return new Size((int) a, (int) b);
    }
}
