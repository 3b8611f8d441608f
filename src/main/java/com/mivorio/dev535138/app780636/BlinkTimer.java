/*
 * Each tick runs the action, then reposts itself, so one chain of ticks runs until stop() removes
 * the pending post.
 */
package com.mivorio.dev535138.app780636;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second between start() and stop(). */
public class BlinkTimer {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Guards against a second chain; the first tick runs on the next main-loop pass, not after
        // 500 ms.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
