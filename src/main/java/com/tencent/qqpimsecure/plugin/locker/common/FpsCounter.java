/*
 * While started, recordFrame counts frames and keeps the first and last timestamps; getFps divides
 * the intervals by the time between the first and last frame.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.graphics.Canvas;

/**
 * Counts the frames drawn since start, to tell whether drawing keeps up.
 */
public class FpsCounter {
    private boolean running;
    private int frames;
    private long firstFrame = -1;
    private long lastFrame;

    public void start() {
        running = true;
        // Clearing the count and the first frame makes each run measured on its own.
        frames = 0;
        firstFrame = -1;
    }

    public void recordFrame(Canvas canvas, long now) {
        if (!running) {
            return;
        }
        if (firstFrame < 0) {
            firstFrame = now;
        }
        frames++;
        lastFrame = now;
    }

    /**
     * Frames per second since the first frame, or -1 while less than a second has been counted.
     */
    public int getFps() {
        long span = lastFrame - firstFrame;
        if (!running || firstFrame < 0 || span < 1000) {
            return -1;
        }
        // n frames have n - 1 intervals: 61 frames over 1000 ms give 60.
        return (int) ((frames - 1) * 1000L / span);
    }

    public void stop() {
        running = false;
    }
}
