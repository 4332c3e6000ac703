package ru.zenrenix.www.interfaces;

/**
 * Result of a network operation or the connection state
 */
public interface NetworkResultListener {
    void onResult(boolean isConnected);
}
