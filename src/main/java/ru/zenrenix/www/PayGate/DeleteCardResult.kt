package ru.zenrenix.www.PayGate

/**
 * Ответ платёжного шлюза на удаление карты
 */
class DeleteCardResult(val success: Boolean, val isInternalError: Boolean)
