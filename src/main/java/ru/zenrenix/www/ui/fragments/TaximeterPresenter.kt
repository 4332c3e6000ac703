/*
 * Attaching a view starts a once-per-second timer and an Orders.updateSubject subscription. Each
 * tick pushes readings built from Core's TaximeterData and, while a bill is awaited, the elapsed
 * waiting time. Button actions change TaximeterData, then refresh state and readings. calcOrder
 * starts the wait, and onOrdersChanged shows the bill when it arrives or goes home when the order
 * is gone. The timer and subscription stop themselves once the view fragment is no longer added.
 */
package ru.zenrenix.www.ui.fragments

import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import ru.zenrenix.www.Core
import ru.zenrenix.www.EverySecTimer
import ru.zenrenix.www.Orders
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.Utils

/**
 * Drives the taximeter screen from TaximeterData: readings every second, start, pause, stop,
 * the tariff's services and the order's calculation (the server sends the bill)
 */
class TaximeterPresenter {
    private var view: TaximeterCalcContract? = null
    private var updates: Disposable? = null
    /**
     * -1 means no bill is awaited; from 0 upward it counts seconds since calcOrder.
     */
    private var waitingBillSec = -1

    private val timer = object : EverySecTimer() {
        override fun onTick() {
            if (!isAttached())
                return
            updateByTaximeterData()
            if (waitingBillSec >= 0)
                // Pre-increment: the first tick after calcOrder shows one second, "00:01" through
                // sec2String.
                view?.updateProgressRoute(Core.getString(R.string.waiting_calc_order) + " " + Utils.sec2String((++waitingBillSec).toLong()))
        }
    }

    fun attachTaximeterCalc(view: TaximeterCalcContract) {
        this.view = view
        // Any earlier subscription is disposed so reattaching does not deliver each event twice.
        updates?.dispose()
        updates = Orders.updateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { onOrdersChanged() }
        timer.start()
    }

    /**
     * Screen closed: the timer and the subscription are no longer needed
     */
    private fun isAttached(): Boolean {
        // True when view is null, is not a Fragment, or is an added Fragment. Only a Fragment that
        // is no longer added counts as detached, and that also stops the timer and the
        // subscription.
        if ((view as? Fragment)?.isAdded != false)
            return true
        timer.stop()
        updates?.dispose()
        return false
    }

    private fun onOrdersChanged() {
        // Without taximeter data the event is ignored before the attachment check.
        val taximeter = Core.getTaximeterData() ?: return
        if (!isAttached())
            return
        if (!taximeter.isExistOrder) {
            view?.navigateToHome()
        } else if (waitingBillSec >= 0 && taximeter.bill != null) {
            waitingBillSec = -1
            view?.showBill()
        }
    }

    fun updateByTaximeterData() {
        val taximeter = Core.getTaximeterData() ?: return
        val state = taximeter.taximeterState
        // The checks run in order: inited, then stopped (paused or stopped depending on
        // isUsePause), then stopping mode, else started.
        val caption = when {
            state.isInited -> R.string.taximeter_inited
            state.isStoped -> if (taximeter.isUsePause) R.string.taximeter_paused else R.string.taximeter_stopped
            taximeter.isStoppingMode -> R.string.taximeter_stopping
            else -> R.string.taximeter_started
        }
        val scripts = taximeter.scriptList
        view?.updateByTaximeterData(TaximeterItems(
            Core.getString(caption),
            taximeter.fixedSum > 0,
            Utils.amnt2Str(taximeter.sum) + " " + ServerSettings.getCurrencyName(),
            Utils.sec2String(taximeter.tripTimeSec),
            taximeter.tripDistance,
            taximeter.speed,
            scripts.isNotEmpty(),
            scripts))
    }

    /**
     * The two middle flags are always opposite: one is isUsePause and the other its negation.
     */
    fun updateByTaximeterState(startPausing: Boolean) {
        val taximeter = Core.getTaximeterData() ?: return
        view?.updateByState(taximeter.taximeterState, taximeter.isUsePause, !taximeter.isUsePause,
            taximeter.isStoppingMode, startPausing)
    }

    fun startOrPause() {
        Core.getTaximeterData()?.startOrPause()
        // State is refreshed before readings after each action.
        updateByTaximeterState(true)
        updateByTaximeterData()
    }

    fun setStopMode() {
        Core.getTaximeterData()?.setStopMode()
        updateByTaximeterState(false)
        updateByTaximeterData()
    }

    /**
     * One service: at once; several: to choose from
     */
    fun clickService() {
        val scripts = Core.getTaximeterData()?.scriptList ?: return
        if (scripts.size == 1)
            // A single service runs directly, with a null view passed to its listener.
            scripts[0].listener.onClick(null)
        else
            view?.openListTariffButton(scripts)
        updateByTaximeterData()
    }

    /**
     * Calculation: a combined order after confirmation; wait for the bill from the server
     */
    fun calcOrder(combinedConfirmed: Boolean) {
        val taximeter = Core.getTaximeterData() ?: return
        val order = taximeter.order ?: return
        // A combined order (bundle id above 0) first gets a confirmation dialog; calcOrder must be
        // called again with true to calculate.
        if (order.orderBundleId > 0 && !combinedConfirmed) {
            view?.showProgressOrDialog(true, false)
            return
        }
        taximeter.calc()
        // Starts the waiting count that onTick displays and onOrdersChanged ends when the bill
        // arrives.
        waitingBillSec = 0
        updateByTaximeterState(false)
        view?.showProgressOrDialog(false, true)
    }
}
