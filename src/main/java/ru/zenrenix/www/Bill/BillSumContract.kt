/*
 * The view that BillPresenter fills with the bill's rows.
 */
package ru.zenrenix.www.Bill

import ru.zenrenix.www.core.presentation.BaseView

/**
 * Bill screen
 */
interface BillSumContract : BaseView {
    fun updatePrices(items: BillItems)
}
