package ru.zenrenix.www.interfaces;

/**
 * Update of the data on screen
 */
public interface UpdateListener {
    void update();
}
