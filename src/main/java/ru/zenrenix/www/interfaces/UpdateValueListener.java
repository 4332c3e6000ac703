package ru.zenrenix.www.interfaces;

/**
 * Обновление с новым значением (рейтинг, приоритет, принтер...)
 */
public interface UpdateValueListener {
    void update(Object value);
}
