/*
 * Holds the driver's priority state in one singleton and pushes every change to whichever
 * listeners are attached. Three network subjects are subscribed when the object is first accessed,
 * with work on the io scheduler and results delivered on the Android main thread. The
 * driver-priority stream stores the new value, then notifies the view and common-priority
 * listeners. Sell priorities are saved to and restored from a serialized file and feed the
 * purchase dialogs, whose numeric result becomes a toast or an error message. The history of
 * dynamic priorities is requested when a view listener first attaches and again after a purchase.
 */
package ru.zenrenix.www.Storage.Priority

import android.app.Activity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Date
import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.R
import ru.zenrenix.www.interfaces.UpdateValueListener
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Utils

object PriorityStorage {

    internal var driverPriority: DriverPriority? = null
    private set

    internal var sellPriorities: SellPriorities? = null

    var rating = 0f
        set(value) {
            field = value

            updateRatingValueListener?.update(field)
        }

    var canShowHistDynPriority: Boolean = false
        set(value) {
            field = value

            updatePriorityViewListener?.updatePrioritySettings(field)
        }

    /**
     * These subscriptions are created in the object initializer, so they start on first use of
     * PriorityStorage. driverPriority is assigned before notifying, so the commonPriority passed
     * to the listener is already the new value.
     */
    private val driverPrioritySubscribe = Network.getInstance().driverPrioritySubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
        driverPriority = it
        updatePriorityViewListener?.updateDriverPriority(it)
        updateCommonPriorityListener?.update(commonPriority)
    }, DriverPriorityErrorHandler)
    private val dynPrioritiesSubscribe = Network.getInstance().dynPrioritySubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(DynPrioritiesReceiver, DynPrioritiesErrorHandler)
    private val sellPrioritiesSubscribe = Network.getInstance().sellPrioritiesSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(SellPrioritiesReceiver, SellPrioritiesErrorHandler)
    internal var networkStateSubscribe: Disposable? = null

    /**
     * A null driverPriority, for example after clearData, means priorities are not in use.
     */
    val isUsePriority: Boolean
        get() = driverPriority != null

    /**
     * Gives 0 when no sell priorities have been loaded or received.
     */
    val version: Int
        get() = sellPriorities?.version ?: 0

    private val commonPriority: Int
        get() = driverPriority?.commonPriority ?: 0

    private const val FILE_NAME_PRIORITIES = "Priorities.dat"

    fun isExistSellPriorities(): Boolean {
        // A null list compares unequal to false, so both a missing list and an empty list return
        // false.
        return sellPriorities?.isEmpty() == false
    }

    internal var historyDynPriorities: HistoryDynPriorities? = null
    internal var lastTimeHistoryDynPriority: Int = 0

    var updateCommonPriorityListener: UpdateValueListener? = null
        set(value) {
            field = value

            // A newly set listener at once receives the current common priority, which is 0 when
            // none is known yet.
            value?.update(commonPriority)
        }

    var updateRatingValueListener: UpdateValueListener? = null

    var updatePriorityViewListener: UpdatePriorityViewListener? = null
        set(value) {
            // The history is requested when the first listener is attached
            if (field == null && value != null) {
                sendReqHistDynPriorities(Core.getServerCurrentTime())
            }
            field = value

            // The new listener is primed with the current settings, driver priority and history,
            // and the last two may be null.
            value?.updatePrioritySettings(canShowHistDynPriority)
            field?.updateDriverPriority(driverPriority)
            field?.updateHistDynPriorities(historyDynPriorities)
        }

    /**
     * sellPriorities and the listeners are kept. Assigning rating and canShowHistDynPriority goes
     * through their setters, so attached listeners are told 0 and false.
     */
    fun clearData() {
        driverPriority = null
        historyDynPriorities = null
        rating = 0F
        canShowHistDynPriority = false
    }

    internal fun buyPriority(priority: SellPriority) {
        Network.getInstance().sendBuyPriority(priority.id)
    }

    internal fun save() {
        Utils.saveFileBySerializable(FILE_NAME_PRIORITIES, sellPriorities)
    }

    fun load() {
        // The safe cast leaves sellPriorities null when the loaded object is not a SellPriorities.
        sellPriorities = Utils.loadFileBySerializable(FILE_NAME_PRIORITIES) as? SellPriorities
    }

    fun showSellPrioritiesDialog(activity: Activity) {
        // The property is read once into a local, so the adapter and the dialog listener work on
        // the same list.
        val sellPriorities = sellPriorities
        val adapter = SellPriorityAdapter(activity, sellPriorities)
        val msg = activity.getString(R.string.select_priority) + "\n" + activity.getString(R.string.your_balance) + ": " + Utils.amnt2Str(Core.getDriverBalanceSum().toFloat())

        DialogMsg(activity).showSpinner(msg, adapter, SellPrioritiesDialogListener(sellPriorities, activity))
    }

    internal fun showConfirmPriorityDialog(activity: Activity, priority: SellPriority) {
        val msg = activity.getString(R.string.confirm_buy_priority, priority.name)
        DialogMsg(activity).showMessageWithOkAndCancel(R.string.s_confirm_operation, msg, ConfirmPriorityListener(priority))
    }

    fun showBuyResult(resultCode: Byte) {
        if (resultCode.toInt() == 0)
            Core.showToast(R.string.priority_buy_success)
        else {
            // For example, code 3 selects the not-enough-money text, which is appended to the
            // generic error prefix. Any code outside 1 to 4 shows the unknown error.
            val msgRess = when (resultCode.toInt()) {
                1 -> R.string.priority_buy_driver_not_found
                2 -> R.string.priority_buy_priority_not_found
                3 -> R.string.priority_buy_not_money
                4 -> R.string.priority_buy_crew_group_not_found
                else -> R.string.unknown_error
            }

            Core.showMessage(Core.getString(R.string.priority_buy_error) + Core.getString(msgRess))
        }

        // After either outcome, the history is requested again for the time of the history already
        // held, but only while a view is attached and history display is enabled.
        if (canShowHistDynPriority && updatePriorityViewListener != null && historyDynPriorities != null) {
            sendReqHistDynPriorities(historyDynPriorities!!.unixTime)
        }
    }

    private fun sendReqHistDynPriorities(date: Date) {
        sendReqHistDynPriorities(Utils.date2UnixTime(date))
    }

    fun sendReqHistDynPriorities(unixTime: Int) {
        // A HistDynPrioritiesConsumer holding the requested time is subscribed to network state
        // before the request itself is sent.
        networkStateSubscribe = Network.getInstance().networkStateSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(HistDynPrioritiesConsumer(unixTime))
        Network.getInstance().sendReqHistDynPriorities(unixTime)
    }

    /**
     * Called by the setter above when a view attaches, and afterwards from main-thread updates.
     */
    interface UpdatePriorityViewListener {
        fun updateDriverPriority(driverPriority: DriverPriority?)
        fun updateHistDynPriorities(historyDynPriorities: HistoryDynPriorities?)
        fun updatePrioritySettings(canShowHistDynPriority: Boolean)
    }
}
