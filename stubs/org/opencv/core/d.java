/* Stand-in for OpenCV 3.0's Rect under the app's shortened names: x, y, width, height. */
package org.opencv.core;

public class d {
    public int a, b, c, d;

    public d() {
    }

    /** The rectangle spanned by two corners in any order. */
    public d(c p1, c p2) {
        a = (int) Math.min(p1.a, p2.a);
        b = (int) Math.min(p1.b, p2.b);
        c = (int) Math.max(p1.a, p2.a) - a;
        d = (int) Math.max(p1.b, p2.b) - b;
    }

    public d a() {
        d copy = new d();
        copy.a = a;
        copy.b = b;
        copy.c = c;
        copy.d = d;
        return copy;
    }

    public c b() {
        return new c(a, b);
    }

    public c c() {
        return new c(a + c, b + d);
    }

    /** Contains: x <= p.x < x + width, likewise y. */
    public boolean a(c p) {
        return a <= p.a && p.a < a + c && b <= p.b && p.b < b + d;
    }
}
