package ru.zenrenix.www.interfaces;

import ru.zenrenix.www.Storage.Photo.PhotoTask;

/**
 * One list row changed
 */
public interface UpdateRowListener {
    void updateRow(PhotoTask task);
}
