/* Stand-in for OpenCV 3.0's camera view listener under the app's shortened names. */
package org.opencv.android;

import org.opencv.core.Mat;

public interface s {
    void a(int width, int height);

    void a();

    Mat a(q frame);
}
