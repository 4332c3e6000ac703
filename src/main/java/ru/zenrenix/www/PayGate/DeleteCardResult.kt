package ru.zenrenix.www.PayGate

/**
 * Payment gateway's answer to a card deletion
 */
class DeleteCardResult(val success: Boolean, val isInternalError: Boolean)
