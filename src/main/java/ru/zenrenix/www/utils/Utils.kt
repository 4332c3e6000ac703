package ru.zenrenix.www.utils

/**
 * The value, or IllegalArgumentException when it is null (for Java callers)
 */
fun <T> requireNotNull(value: T?): T = kotlin.requireNotNull(value)
