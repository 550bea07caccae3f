/*
 * Rectangle stored as four edges; width is right minus left and height is bottom minus top.
 */
package d.a.model;

public class BoundingBox {
    int left;
    int top;
    int right;
    int bottom;

    public int getBottom() {
        return bottom;
    }

    public int getRight() {
        return right;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setRight(int right) {

        this.right = right;
    }

    public void setLeft(int left) {

        this.left = left;
    }

    public void setTop(int top) {

        this.top = top;
    }

    public int getX() {
        return left;
    }

    /**
     * Moves the box and keeps its width by shifting right first, using the old left: left 10,
     * right 30, setX(50) gives right 70 and left 50.
     */
    public void setX(int x) {
        right += x - left;
        left = x;
    }

    public int getY() {
        return top;
    }

    public void setY(int y) {
        bottom += y - top;
        top = y;
    }

    public int getWidth() {
        return right - left;
    }

    /**
     * Resizes by moving only the right edge, so left stays put; setHeight does the same with
     * bottom.
     */
    public void setWidth(int width) {
        right = left + width;
    }

    public int getHeight() {
        return bottom - top;
    }

    public void setHeight(int height) {
        bottom = top + height;
    }
}
