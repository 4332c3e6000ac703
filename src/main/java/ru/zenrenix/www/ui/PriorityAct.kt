/*
 * Shows the driver's priority, the day's priority history and a button to buy priority. While
 * resumed, the screen is PriorityStorage's view listener, and the storage pushes data through
 * three callbacks: the value, the history rows and whether the history is shown. The button's
 * visibility is decided again on each resume.
 */
package ru.zenrenix.www.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.view.View
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Priority.DriverPriority
import ru.zenrenix.www.Storage.Priority.HistoryDynPriorities
import ru.zenrenix.www.Storage.Priority.PriorityStorage
import ru.zenrenix.www.utils.Utils

/**
 * The driver's priority, its history for the day (if the server shows it) and buying priority
 */
class PriorityAct : CommonAct(), PriorityStorage.UpdatePriorityViewListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.priority)
        setTextInTextView(R.id.textTop, getString(R.string.priority))
        findViewById<View>(R.id.imageViewBack).setOnClickListener { finish() }
        // The purchase itself runs in the dialog that PriorityStorage shows.
        findViewById<View>(R.id.btn_improve).setOnClickListener { PriorityStorage.showSellPrioritiesDialog(this) }
    }

    override fun onResume() {
        super.onResume()
        // The button shows only after a successful authorization and when there is priority to
        // sell.
        setViewVisibility(R.id.btn_improve, Core.getSuccessAuth() && PriorityStorage.isExistSellPriorities())
        // Set after the button check and cleared in onPause, so callbacks arrive only while the
        // screen is in front.
        PriorityStorage.updatePriorityViewListener = this
    }

    override fun onPause() {
        super.onPause()
        PriorityStorage.updatePriorityViewListener = null
    }

    override fun updateDriverPriority(driverPriority: DriverPriority?) {
        // With no priority, or no common value, 0 is shown.
        setTextInTextView(R.id.tv_priority, (driverPriority?.commonPriority ?: 0).toString())
    }

    override fun updateHistDynPriorities(historyDynPriorities: HistoryDynPriorities?) {
        // Each row is "date   priority   comment". No history gives an empty list, and the adapter
        // is replaced on each call.
        val rows = historyDynPriorities?.map { Utils.unixDate2Text(this, it.time.toLong()) + "   " + it.priority + "   " + it.comment } ?: listOf()
        findViewById<ListView>(R.id.lv_history).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    override fun updatePrioritySettings(canShowHistDynPriority: Boolean) {
        // The list is hidden when the server does not allow showing the history.
        setViewVisibility(R.id.lv_history, canShowHistDynPriority)
    }

    companion object {
        fun show(context: Context) {
            context.startActivity(Intent(context, PriorityAct::class.java))
        }
    }
}
