package ru.zenrenix.www.interfaces;

/**
 * Нажатие на сообщение (Core.showMessage)
 */
public interface IOnClickListener {
    void onClick();
}
