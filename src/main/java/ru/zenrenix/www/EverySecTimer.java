/*
 * Repeats onTick on the main looper every periodMs, which is 1000 ms by default, until stop is
 * called. start and startNow first cancel any pending tick, so only one chain of ticks runs at a
 * time.
 */
package ru.zenrenix.www;

import android.os.Handler;
import android.os.Looper;

/**
 * Periodic timer on the main thread (onTick may change views)
 */
public abstract class EverySecTimer {
    private final long periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean launched = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next tick is queued before onTick runs, so onTick may call stop and cancel it.
            handler.postDelayed(this, periodMs);
            onTick();
        }
    };

    public EverySecTimer() {
        this(1000);
    }

    public EverySecTimer(long periodMs) {
        this.periodMs = periodMs;
    }

    public abstract void onTick();

    /**
     * First onTick call after one period
     */
    public void start() {
        stop();
        launched = true;
        handler.postDelayed(tick, periodMs);
    }

    /**
     * First onTick call at once
     */
    public void startNow() {
        stop();
        launched = true;
        handler.post(tick);
    }

    public void stop() {
        launched = false;
        handler.removeCallbacks(tick);
    }

    public boolean isLaunched() {
        return launched;
    }
}
