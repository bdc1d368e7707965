/* Stand-in for OpenCV 3.0's base loader callback. */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private final Context context;

    /** Called before the activity has a context: the context is only kept. */
    public BaseLoaderCallback(Context context) {
        this.context = context;
    }

    /** Any status but SUCCESS is a failure that closes the activity. */
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            // Logs and finishes at once, where OpenCV's callback shows an alert dialog for most
            // failures and finishes the activity from its button.
            Log.e("OpenCVLoader", "OpenCV failed to load, status " + status);
            ((Activity) context).finish();
        }
    }
}
