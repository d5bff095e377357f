/*
 * Repeats a task on the main looper every INTERVAL_MS until stopped: start posts the first tick
 * one interval later, each tick runs the task and reposts itself while running holds, and stop
 * clears the flag and removes any pending tick.
 */
package com.elravia.new_music_Lalgerino2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
public class BlinkTimer {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start while running is ignored, so ticks never double up.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
