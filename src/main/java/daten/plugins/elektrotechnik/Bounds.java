/*
 * Tracks the smallest axis-aligned box around every point given: the constructor seeds a zero-size
 * box and each set call can only widen it, e.g. (1,2) then (3,0) gives x 1..3 and y 0..2.
 */
package daten.plugins.elektrotechnik;

public class Bounds {

    public Bounds(double x, double y) {
        minx = x;
        maxx = x;
        miny = y;
        maxy = y;
    }

    public double minx, maxx, miny, maxy;

    public void set(double x, double y) {
        setX(x);
        setY(y);
    }

    public void setX(double x) {
        if (x < minx)
            minx = x;
        if (x > maxx)
            maxx = x;
    }

    public void setY(double y) {
        if (y < miny)
            miny = y;
        if (y > maxy)
            maxy = y;
    }

    public void set(Bounds b) {
        if (b.minx < minx)
            minx = b.minx;
        if (b.maxx > maxx)
            maxx = b.maxx;
        if (b.miny < miny)
            miny = b.miny;
        if (b.maxy > maxy)
            maxy = b.maxy;
    }

}
