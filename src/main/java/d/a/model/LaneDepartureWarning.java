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
}
