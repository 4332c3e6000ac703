package ru.zenrenix.www.Storage.Priority

/**
 * Driver's priority sent by the server
 */
class DriverPriority(val commonPriority: Int)
