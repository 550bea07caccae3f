/*
 * Holds a display setting made of an index, an x/y offset and the cr flag. getX/setX and getY/setY
 * are aliases for the offset fields, and getShowDistance reads cr, so each pair of accessors
 * shares one field.
 */
package d.a.model;

public class AdasConfig {
    int index;
    float offsetX;
    float offsetY;

    public int getIndex() {
        return index;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    int cr;     // the DVR's "cr": whether the distances to the cars ahead are shown

    public float getX() {
        return offsetX;
    }

    public void setX(float x) {
        this.offsetX = x;
    }

    public float getY() {
        return offsetY;
    }

    public void setY(float y) {
        this.offsetY = y;
    }

    public void setCr(int cr) {
        this.cr = cr;
    }

    public int getShowDistance() {
        return cr;
    }
}
