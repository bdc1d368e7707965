/* Stand-in for OpenCV 3.0's Point under the app's shortened names. */
package org.opencv.core;

public class c {
    public double a, b;

    public c() {
    }

    public c(double x, double y) {
        a = x;
        b = y;
    }

    public c a() {
        return new c(a, b);
    }
}
