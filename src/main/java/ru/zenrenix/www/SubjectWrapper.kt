package ru.zenrenix.www

/**
 * Результат запроса, который рассылают Rx-субъекты: успех и полученный список
 */
class SubjectWrapper(val success: Boolean, val list: List<Any?>? = null)
