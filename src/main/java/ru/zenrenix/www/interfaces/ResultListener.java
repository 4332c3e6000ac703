package ru.zenrenix.www.interfaces;

/**
 * Результат запроса: код и данные ответа
 */
public interface ResultListener {
    void onResult(int code, Object result);
}
