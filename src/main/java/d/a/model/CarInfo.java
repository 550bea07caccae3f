/*
 * One detected car, with its box, a weight and a distance. getBox/setBox are aliases for
 * getRegion/setRegion, so both pairs read and write the same region field.
 */
package d.a.model;

public class CarInfo {
    BoundingBox region; // 位置
    float weight; //车的权重

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getWeight() {

        return weight;
    }

    public BoundingBox getRegion() {
        return region;
    }

    public void setRegion(BoundingBox region) {
        this.region = region;
    }

    int distance; // m

    public BoundingBox getBox() {
        return region;
    }

    public void setBox(BoundingBox box) {
        this.region = box;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
}
