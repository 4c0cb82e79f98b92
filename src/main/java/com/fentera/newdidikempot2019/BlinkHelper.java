/*
 * Reposts one Runnable on a main-thread Handler every 500 ms, running the toggle first each time.
 * start and stop both remove the pending beat.
 */
package com.fentera.newdidikempot2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread at a steady beat, from start() until stop(). The screens use
 * it to blink the position while playback is paused.
 */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starts the beat; a call while running restarts it, so there is only ever one beat. */
    public void start() {
        handler.removeCallbacks(beat);
        // The first toggle comes one interval after start, not at once.
        handler.postDelayed(beat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(beat);
    }
}
