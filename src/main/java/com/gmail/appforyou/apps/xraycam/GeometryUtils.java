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
}
