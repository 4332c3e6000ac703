package ru.zenrenix.www.interfaces;

/**
 * Обновление данных на экране
 */
public interface UpdateListener {
    void update();
}
