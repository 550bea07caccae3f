/*
 * A File path that also carries a start and end position, set together by setRange; both are 0
 * until then, and nothing checks their order or states their unit.
 */
package com.car.control.share;

import java.io.File;

class AudioFile extends File {
    private long start = 0;
    private long end   = 0;

    public AudioFile(String path) {
        super(path);
    }

    public void setRange(long start, long end) {
        this.start = start;
        this.end   = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public AudioFile(String path, String name) {
        super(path, name);
    }
}
