package com.altaro.quranpak;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread twice a second from start until stop, to blink a view.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
