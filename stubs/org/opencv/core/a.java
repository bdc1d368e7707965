/* Stand-in for OpenCV 3.0's CvType under the app's shortened names. */
package org.opencv.core;

public class a {
    /** CV_8UC4: four 8-bit channels. */
    public static final int d = 24;
}
