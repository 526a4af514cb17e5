package com.mivorio.dev476632.app473538;

import android.os.Handler;

/**
 * Runs its tick every half second on the main thread between start and stop.
 */
public class BlinkTimer {
    private final Handler handler = new Handler();
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500L);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, 500L);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
