/*
 * Repeats a task on the main looper: start posts the tick at once, the tick runs the task and
 * reposts itself 500 ms later, and stop removes the pending tick.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every 500 ms on the main thread, from start() until stop(). */
public final class Blinker {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clearing any pending tick first keeps a second start from running two loops.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
