/*
 * Plain holder for one browsed file or directory; its path is the directory prefix joined directly
 * to the name, and the media and decode paths both return that same path.
 */
package com.car.control.browser;

// one file of a browsed list (phone files, the DVR's remote files)
public class BrowserItem {
    public String name;
    public boolean isDir;
    /**
     * getPath concatenates without adding a separator, so a non-empty prefix has to end with one;
     * the empty default leaves the path as the bare name.
     */
    public String dirPath = "";
    public long size;
    public long lastModified;
    public boolean selected;
    public int fileType;

    public BrowserItem(String name, boolean isDir) {
        this.name = name;
        this.isDir = isDir;
    }

    public String getPath() {
        return dirPath + name;
    }

    public String getMediaPath() {
        return getPath();
    }

    public String getDecodePath() {
        return getPath();
    }

    @Override
    public String toString() {
        return "BrowserItem{" + getPath() + ", dir=" + isDir + ", size=" + size + ", type=" + fileType + "}";
    }
}
