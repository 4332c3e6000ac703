package ru.zenrenix.www.interfaces;

/**
 * Результат сетевой операции или состояние соединения
 */
public interface NetworkResultListener {
    void onResult(boolean isConnected);
}
