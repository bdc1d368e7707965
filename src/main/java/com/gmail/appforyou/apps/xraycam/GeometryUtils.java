package com.gmail.appforyou.apps.xraycam;

import org.opencv.core.c;
import org.opencv.core.d;

public class GeometryUtils {
	/**
	 * Euclidean distance between two points. Identical points give 0.
	 */
	public static double distance(c point1, c point2) {
		double xdiff = point1.a - point2.a;
		double ydiff = point1.b - point2.b;
		return Math.sqrt(xdiff * xdiff + ydiff * ydiff);
	}
	
	public static c center(d bounds) {
		c pt = new c();
		pt.a = bounds.a + bounds.c / 2;
		pt.b = bounds.b + bounds.d / 2;
		return pt;
	}
}
