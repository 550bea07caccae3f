package com.media.tool;

import android.graphics.Bitmap;

/**
 * Stand-in for the vendor MediaTool SDK's callback interfaces (not served by any registry),
 * with the members the app implements.
 */
public class MediaCallbacks {
    /** progress of a MediaProcess job */
    public interface ProcessListener {
        void onProcessUpdate(int msgType, int percent, Bitmap frame);

        void onProcessFinished();
    }

    /** state of a GLMediaPlayer */
    public interface PlayerCallback {
        void onPlaybackStarted();

        void onPlayerEvent(int evt, int arg1, int arg2, Object arg3);

        void onStopped();

        void onCompletion();

        void onSeekComplete();

        void onPrepared();

        void onFirstFrame();

        void onBufferUpdate(boolean isAudio, int size);
    }
}
