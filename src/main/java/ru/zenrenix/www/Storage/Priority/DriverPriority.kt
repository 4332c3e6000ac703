package ru.zenrenix.www.Storage.Priority

/**
 * Приоритет водителя, присланный сервером
 */
class DriverPriority(val commonPriority: Int)
