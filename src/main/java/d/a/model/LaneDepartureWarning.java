/*
 * Pairs two lane lines with a warning level. getLeftLine/setLeftLine use the start field,
 * getRightLine/setRightLine use the end field and getState/setState use the level field, so each
 * alias pair shares storage.
 */
package d.a.model;

public class LaneDepartureWarning {
    LaneLine end;
    LaneLine start;
    int level;

    public void setLevel(int level) {
        this.level = level;
    }

    public LaneLine getEnd() {

        return end;
    }

    public int getLevel() {
        return level;
    }

    public LaneLine getStart() {

        return start;
    }

    public void setEnd(LaneLine end) {

        this.end = end;
    }

    public void setStart(LaneLine start) {
        this.start = start;
    }

    public LaneLine getLeftLine() {
        return start;
    }

    public void setLeftLine(LaneLine line) {
        this.start = line;
    }

    public LaneLine getRightLine() {
        return end;
    }

    public void setRightLine(LaneLine line) {
        this.end = line;
    }

    public int getState() {
        return level;
    }

    public void setState(int state) {
        this.level = state;
    }
}
