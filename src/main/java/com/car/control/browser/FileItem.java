package com.car.control.browser;

/**
 * One entry of the DVR's file list, a browsed item.
 */
public class FileItem extends BrowserItem {

    /**
     * Adds nothing to BrowserItem; the DVR's list entries get their own type.
     */
    public FileItem(String name, boolean isDir) {
        super(name, isDir);
    }
}
