package ru.zenrenix.www.misc;

/**
 * Taximeter state: ready to start, counting, stopped (or paused)
 */
public enum TaximeterState {
    Inited, Started, Stoped;

    public boolean isInited() {
        return this == Inited;
    }

    public boolean isStarted() {
        return this == Started;
    }

    public boolean isStoped() {
        return this == Stoped;
    }
}
