package ru.zenrenix.www.Storage.Priority

import android.app.Activity
import android.widget.ArrayAdapter
import io.reactivex.functions.Consumer
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Logger
import ru.zenrenix.www.utils.Utils

// Получатели данных о приоритетах от сервера и слушатели диалогов покупки (PriorityStorage)

object DriverPriorityErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) = Logger.error(t)
}

object DynPrioritiesErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) = Logger.error(t)
}

object SellPrioritiesErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) = Logger.error(t)
}

/** История пришла: запоминается и показывается; повторять запрос после переподключения не нужно */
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

/** Запрос истории за unixTime повторяется, когда связь с сервером восстановлена */
class HistDynPrioritiesConsumer(private val unixTime: Int) : Consumer<Boolean> {
    override fun accept(connected: Boolean) {
        if (connected)
            Network.getInstance().sendReqHistDynPriorities(unixTime)
    }
}

/** Строки диалога покупки: название и цена */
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
