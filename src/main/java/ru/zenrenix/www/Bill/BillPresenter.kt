/*
 * Turns the current order's bill into BillItems for the view. loadDataAndUpdate subscribes to
 * order updates on the main thread and draws the bill at once. Each signal rebuilds the items from
 * the taximeter's bill, and detach ends the subscription.
 */
package ru.zenrenix.www.Bill

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import ru.zenrenix.www.Core
import ru.zenrenix.www.Orders
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.Utils

/**
 * Shows the current order's bill and updates it when the server sends a new one (payment)
 */
class BillPresenter(private val view: BillSumContract) {
    private var updates: Disposable? = null

    fun loadDataAndUpdate() {
        // Drops an earlier subscription, so repeated calls leave a single listener.
        updates?.dispose()
        updates = Orders.updateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { update() }
        update()
    }

    private fun update() {
        // If there is no taximeter data or no bill yet, the view keeps what it already shows.
        val bill = Core.getTaximeterData()?.bill ?: return
        // The receipt is printed by hand while auto print is on and the bill is not yet fiscal
        // printed. A missing auto payment status is passed as None, with isUseAutoPayment false.
        view.updatePrices(BillItems(
            bill.cashSum,
            Utils.amnt2Str(bill.cashlessSum),
            bill.bonusSum,
            bill.bankCardSum,
            bill.cashlessSum,
            Utils.amnt2Str(bill.sum) + " " + ServerSettings.getCurrencyName(),
            showingPrint,
            ServerSettings.autoPrintCheck() && !bill.fiscalPrinted,
            bill.autoPayment != null,
            bill.needCloseDialog,
            bill.paid,
            true,
            ServerSettings.isCanRecvOrderBankCardOnlinePayment(),
            bill.autoPayment ?: Bill.AutoPaymentStatus.None))
    }

    fun detach() {
        updates?.dispose()
    }

    companion object {
        /** Receipt is printing: leave the state of the payment rows alone */
        @JvmField
        var showingPrint = false
    }
}
