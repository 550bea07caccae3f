package com.media.tool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the vendor MediaTool SDK's MediaProcess (a native transcoder, not served by any registry):
 * keeps the job's settings and copies the input file to the output file, reporting progress.
 */
public class MediaProcess {
    public static final int MSG_PROGRESS = 1;

    private String inputFile, outFile;
    private MediaCallbacks.ProcessListener listener;
    private volatile boolean stopped;

    public MediaProcess(int mode) {
    }

    public void setInputFile(String path) {
        inputFile = path;
    }

    public void setOutFile(String path) {
        outFile = path;
    }

    public void setOutClip(int startMs, int endMs) {
    }

    public void setOutResolution(int width, int height) {
    }

    public void setOutAudio(boolean keepAudio, String mixAudio, int mixStartMs, int mixEndMs) {
    }

    public void setListener(MediaCallbacks.ProcessListener l) {
        listener = l;
    }

    /** Runs the job to its end; 0 when done, -1 on failure or stop. */
    public int start() {
        stopped = false;
        try (InputStream in = new FileInputStream(inputFile); OutputStream out = new FileOutputStream(outFile)) {
            long total = Math.max(1, in.available()), done = 0;
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (stopped) {
                    return -1;
                }
                out.write(buf, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProcessUpdate(MSG_PROGRESS, (int) (done * 100 / total), null);
                }
            }
        } catch (IOException e) {
            return -1;
        }
        if (listener != null) {
            listener.onProcessFinished();
        }
        return 0;
    }

    public void stop() {
        stopped = true;
    }

    public void destroy() {
        listener = null;
    }
}
