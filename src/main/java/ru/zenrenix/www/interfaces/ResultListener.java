package ru.zenrenix.www.interfaces;

/**
 * Request result: code and answer data
 */
public interface ResultListener {
    void onResult(int code, Object result);
}
