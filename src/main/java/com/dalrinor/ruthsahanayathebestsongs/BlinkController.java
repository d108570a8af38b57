/*
 * A runnable on the main looper calls the toggle and then reposts itself every 500 ms, until stop
 * removes it.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread twice a second until stopped: a paused time blinks. */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable toggle) {
        tick = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps repeated start calls from running two chains; the first toggle
        // comes one interval after start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
