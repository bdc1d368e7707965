/* Stand-in for OpenCV 3.0's MatOfRect under the app's shortened names, held on bytedeco's RectVector. */
package org.opencv.core;

import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.RectVector;

public class b {
    public final RectVector rects = new RectVector();

    public b() {
    }

    public d[] n() {
        d[] array = new d[(int) rects.size()];
        for (int i = 0; i < array.length; i++) {
            Rect r = rects.get(i);
            array[i] = new d();
            array[i].a = r.x();
            array[i].b = r.y();
            array[i].c = r.width();
            array[i].d = r.height();
        }
        return array;
    }
}
