package ru.zenrenix.www;

import android.os.Handler;
import android.os.Looper;

/**
 * Периодический таймер в главном потоке (onTick можно менять вид)
 */
public abstract class EverySecTimer {
    private final long periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean launched = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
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
     * Первый вызов onTick через период
     */
    public void start() {
        stop();
        launched = true;
        handler.postDelayed(tick, periodMs);
    }

    /**
     * Первый вызов onTick сразу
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
