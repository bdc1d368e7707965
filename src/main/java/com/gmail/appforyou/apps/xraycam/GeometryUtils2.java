package com.gmail.appforyou.apps.xraycam;

public class GeometryUtils2 {
    /**
     * Returns the index of the entry with the largest c * d, the first one on ties. Returns -1
     * when the array is empty or no area exceeds 0.
     */
    public static int largestIndex(org.opencv.core.d objects[]) {
        int maxArea = 0, index = 0, tempIndex = -1;
        int tempArea;

        for (org.opencv.core.d object : objects) {
            tempArea = object.c * object.d;

            if (tempArea > maxArea) {
                tempIndex = index;
                maxArea = tempArea;
            }

            ++index;
        }

        return tempIndex;
    }

    /**
     * Returns a new point and leaves the input unchanged.
     */
    public static org.opencv.core.c scalePoint(org.opencv.core.c point, double scale) {
        org.opencv.core.c newPoint = new org.opencv.core.c();

        newPoint.a = point.a * scale;
        newPoint.b = point.b * scale;

        return newPoint;
    }

    // Swaps the coordinates and mirrors the new y axis, undoing the frame rotation.
    public static org.opencv.core.c flipPoint(org.opencv.core.c point, int maxHeight) {
        // E.g. point (10, 30) with maxHeight 480 becomes (30, 469).
        org.opencv.core.c temp = new org.opencv.core.c();

        temp.a = point.b;
        temp.b = point.a;
        temp.b = maxHeight - temp.b - 1;

        return temp;
    }
}
