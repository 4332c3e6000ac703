package ru.zenrenix.www.interfaces;

/**
 * Tap on a message (Core.showMessage)
 */
public interface IOnClickListener {
    void onClick();
}
