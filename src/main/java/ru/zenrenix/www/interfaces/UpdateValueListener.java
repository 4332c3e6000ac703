package ru.zenrenix.www.interfaces;

/**
 * Update with a new value (rating, priority, printer...)
 */
public interface UpdateValueListener {
    void update(Object value);
}
