/*
 * Runs the given runnable every 500 ms on the main looper while the running flag is set. start()
 * posts the first tick one interval later, and each tick posts itself again. stop() clears the
 * flag and removes any pending tick.
 */
package com.miritix.felakuti;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that was already taken off the queue when stop() ran finds the flag cleared
            // here, so it neither runs the runnable nor posts itself again.
            if (!running) {
                return;
            }
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starting a running blinker does nothing, so ticks never double up. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
