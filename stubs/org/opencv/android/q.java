/* Stand-in for OpenCV 3.0's camera frame under the app's shortened names. */
package org.opencv.android;

import org.opencv.core.Mat;

public interface q {
    Mat a();

    Mat b();
}
