/*
 * Collects detected cars along with a grid size, a state and a count. getCarInfos/setCarInfos are
 * aliases for getBlocks/setBlocks. The default array holds five null slots, and count is set
 * separately rather than taken from the array length.
 */
package d.a.model;

public class FcwResults {
    int rows;
    int cols;
    CarInfo[] blocks = new CarInfo[5];

    public void setCols(int cols) {
        this.cols = cols;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getRows() {
        return rows;
    }

    public CarInfo[] getBlocks() {
        return blocks;
    }

    public int getCols() {
        return cols;
    }

    public void setBlocks(CarInfo[] blocks) {
        this.blocks = blocks;
    }

    int state;  // warning level of the nearest car
    int count;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public CarInfo[] getCarInfos() {
        return blocks;
    }

    public void setCarInfos(CarInfo[] carInfos) {
        this.blocks = carInfos;
    }
}
