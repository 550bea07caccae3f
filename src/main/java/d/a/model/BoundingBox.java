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
}
