package ru.zenrenix.www

/**
 * Result of a request that Rx subjects send out: success and the list received
 */
class SubjectWrapper(val success: Boolean, val list: List<Any?>? = null)
