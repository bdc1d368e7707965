package com.gmail.appforyou.apps.xraycam;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class GeometryUtils {
	/**
	 * Euclidean distance between two points. Identical points give 0.
	 */
	public static double distance(Point point1, Point point2) {
		double xdiff = point1.x - point2.x;
		double ydiff = point1.y - point2.y;
		return Math.sqrt(xdiff * xdiff + ydiff * ydiff);
	}
	
	public static Point center(Rect bounds) {
		Point pt = new Point();
		pt.x = bounds.x + bounds.width / 2;
		pt.y = bounds.y + bounds.height / 2;
		return pt;
	}

	/**
	 * Returns the index of the entry with the largest width * height, the first one on ties.
	 * Returns -1 when the array is empty or no area exceeds 0.
	 */
	public static int largestIndex(Rect objects[]) {
		int maxArea = 0, index = 0, tempIndex = -1;
		int tempArea;

		for (Rect object : objects) {
			tempArea = object.width * object.height;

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
	public static Point scalePoint(Point point, double scale) {
		Point newPoint = new Point();

		newPoint.x = point.x * scale;
		newPoint.y = point.y * scale;

		return newPoint;
	}

	// Swaps the coordinates and mirrors the new y axis, undoing the frame rotation.
	public static Point flipPoint(Point point, int maxHeight) {
		// E.g. point (10, 30) with maxHeight 480 becomes (30, 469).
		Point temp = new Point();

		temp.x = point.y;
		temp.y = point.x;
		temp.y = maxHeight - temp.y - 1;

		return temp;
	}
}
