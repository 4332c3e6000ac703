package ru.zenrenix.www.Bill

import ru.zenrenix.www.core.presentation.BaseView

/**
 * Экран счёта
 */
interface BillSumContract : BaseView {
    fun updatePrices(items: BillItems)
}
