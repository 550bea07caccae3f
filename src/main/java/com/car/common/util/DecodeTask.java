package com.car.common.util;

/** A job for a {@link DecodeThread}. */
public interface DecodeTask {
    void execute();

    void cancel();
}
