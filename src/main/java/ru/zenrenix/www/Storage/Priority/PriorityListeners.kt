package ru.zenrenix.www.Storage.Priority

import android.app.Activity
import android.widget.ArrayAdapter
import io.reactivex.functions.Consumer
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Logger
import ru.zenrenix.www.utils.Utils

// Receivers of priority data from the server and listeners of the purchase dialogs (PriorityStorage)

object DriverPriorityErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) = Logger.error(t)
}

object DynPrioritiesErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) = Logger.error(t)
}

object SellPrioritiesErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) = Logger.error(t)
}

/** History arrived: it is kept and shown; no need to repeat the request after reconnecting */
object DynPrioritiesReceiver : Consumer<HistoryDynPriorities> {
    override fun accept(history: HistoryDynPriorities) {
        PriorityStorage.networkStateSubscribe?.dispose()
        PriorityStorage.historyDynPriorities = history
        PriorityStorage.lastTimeHistoryDynPriority = history.unixTime
        PriorityStorage.updatePriorityViewListener?.updateHistDynPriorities(history)
    }
}

object SellPrioritiesReceiver : Consumer<SellPriorities> {
    override fun accept(priorities: SellPriorities) {
        PriorityStorage.sellPriorities = priorities
        PriorityStorage.save()
    }
}

/** The history request for unixTime is repeated when the connection to the server is restored */
class HistDynPrioritiesConsumer(private val unixTime: Int) : Consumer<Boolean> {
    override fun accept(connected: Boolean) {
        if (connected)
            Network.getInstance().sendReqHistDynPriorities(unixTime)
    }
}

/** Purchase dialog rows: name and price */
class SellPriorityAdapter(activity: Activity, priorities: SellPriorities?) : ArrayAdapter<String>(
    activity, android.R.layout.select_dialog_singlechoice,
    priorities?.map { it.name + " — " + Utils.amnt2Str(it.price.toFloat()) + " " + ServerSettings.getCurrencyName() } ?: listOf()
)

class SellPrioritiesDialogListener(private val priorities: SellPriorities?, private val activity: Activity) : DialogMsg.IDialogSpinnerListener {
    override fun onResult(ok: Boolean, index: Int): Boolean {
        if (ok && priorities != null && index in priorities.indices)
            PriorityStorage.showConfirmPriorityDialog(activity, priorities[index])
        return true
    }
}

class ConfirmPriorityListener(private val priority: SellPriority) : DialogMsg.IDialogQuestionListener {
    override fun onResult(ok: Boolean) {
        if (ok)
            PriorityStorage.buyPriority(priority)
    }
}
