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
}
