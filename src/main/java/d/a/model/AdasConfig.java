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
}
