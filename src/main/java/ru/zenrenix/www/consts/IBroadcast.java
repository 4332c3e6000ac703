package ru.zenrenix.www.consts;

/**
 * Constants of broadcasts about driver messages; the classes that use them implement it.
 */
public interface IBroadcast {
}
