package ru.zenrenix.www.interfaces;

import ru.zenrenix.www.Storage.Photo.PhotoTask;

/**
 * Изменилась одна строка списка
 */
public interface UpdateRowListener {
    void updateRow(PhotoTask task);
}
