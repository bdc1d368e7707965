/* Stand-in for OpenCV 3.0's library loader: the natives of bytedeco's OpenCV are the library. */
package org.opencv.android;

import android.content.Context;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    /** Loads the native library; true when it is there. */
    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The separate OpenCV Manager app is not here: the callback gets a failure status. */
    public static void initAsync(String version, Context context, LoaderCallbackInterface callback) {
        // Calls back at once here, where OpenCV's version returns a boolean and answers later.
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
    }
}
