package com.car.common.util;

/** A {@link DecodeTask} that a {@link DecodeThread} can find already queued. */
public interface QueueTask {
    boolean isSameTask(DecodeTask task);
}
