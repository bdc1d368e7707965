/* Stand-in for OpenCV 3.0's Scalar under the app's shortened names. */
package org.opencv.core;

import org.bytedeco.opencv.opencv_core.Scalar;

public class e {
    private final double v0, v1, v2, v3;

    public e(double v0, double v1, double v2, double v3) {
        this.v0 = v0;
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    public Scalar scalar() {
        return new Scalar(v0, v1, v2, v3);
    }
}
