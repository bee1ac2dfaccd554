/*
 * Drives a repeating callback on the main thread: start posts loop once, and loop runs the tick
 * and reposts itself every 500 ms until stop removes it. Calling start again while running adds no
 * second chain.
 */
package com.lormelin.korayavcinewsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every 500 ms between start() and stop(); the screens use
 * it to blink the time text while paused.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500L;

    /**
     * Bound to the main looper, so tick runs on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /** Touches no views, so it may be built in a field initialiser. */
    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing if already running. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Stops ticking. */
    public void stop() {
        running = false;
        // Removes the pending loop; a later start begins a fresh chain.
        handler.removeCallbacks(loop);
    }
}
