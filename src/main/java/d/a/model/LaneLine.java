/*
 * One lane line, stored as a points array, a count and the cr flag. The default array has two null
 * slots, and count is set independently of it.
 */
package d.a.model;

import android.graphics.Point;

/*
车道线
 */
public class LaneLine {
    Point[] points = new Point[2];
    int count;

    public int getCount() {
        return count;
    }

    public Point[] getPoints() {
        return points;
    }

    public void setCount(int count) {

        this.count = count;
    }

    public void setPoints(Point[] points) {
        this.points = points;
    }

    int cr;     // 1: the lane line is detected

    public int getCr() {
        return cr;
    }

    public void setCr(int cr) {
        this.cr = cr;
    }
}
