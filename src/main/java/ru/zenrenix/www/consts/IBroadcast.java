package ru.zenrenix.www.consts;

/**
 * Константы рассылок о сообщениях водителя; классы, которые их используют, реализуют его.
 */
public interface IBroadcast {
}
