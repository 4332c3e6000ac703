package ru.zenrenix.www.misc;

/**
 * Состояние таксометра: готов к пуску, считает, остановлен (или на паузе)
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
