/*
 * Home panel with four items (park, free, prior and alarm), whose ids 1 to 4 also match their
 * container positions in the row. Each tap goes to the host's OnPanelClickListener, which must be
 * assigned before the first tap because every handler dereferences it with !!. subject ties the
 * free and prior badges to order count streams, and attach and detach pause and resume those
 * subscriptions.
 */
package ru.zenrenix.www.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.www.Orders
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.Logger
import ru.zenrenix.www.utils.Utils

class HomeNavigationPanel : CommonNavigationPanel {
    companion object {
        const val PARK = 1
        const val FREE = 2
        const val PRIOR = 3
        const val ALARM = 4
    }

    private var freeSizeSubscribe: Disposable? = null
    private var priorSizeSubscribe: Disposable? = null

    var onClickListener: OnPanelClickListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun createItems(): ArrayList<Item> {
        val items = ArrayList<Item>()

        items.add(Item(PARK,
                R.string.btn_parks, R.drawable.ic_local_parking,
                OnClickListener { onClickListener!!.onClickPark() }))

        items.add(Item(FREE,
                R.string.free, R.drawable.ic_format_list_bulleted_black_24dp,
                OnClickListener { onClickListener!!.onClickFree() }))

        items.add(Item(PRIOR,
                R.string.prior, R.drawable.ic_access_time,
                OnClickListener { onClickListener!!.onClickPrior() }))

        // This is read only while the items are built; updateAlarmButton rebinds the listeners if
        // the setting changes later.
        if (ServerSettings.isUseLongPressAlarm()) {
            items.add(Item(ALARM,
                    R.string.btn_alarm, R.drawable.ic_alarm_24,
                    OnLongClickListener {
                        onClickListener!!.onClickAlarm(true)
                        return@OnLongClickListener true
                    }))
        } else {
            items.add(Item(ALARM,
                    R.string.btn_alarm, R.drawable.ic_alarm_24,
                    OnClickListener { onClickListener!!.onClickAlarm(false) }))
        }

        // Only records the selection; the base class then paints every button inactive, so park is
        // highlighted once updateSelectedItem() runs.
        selectedItem = PARK

        return items
    }

    /**
     * Disposing first means a second call replaces the subscriptions instead of adding to them.
     * Counts arrive on the main thread; on an error the badge is hidden with a zero count, and
     * that stream ends.
     */
    fun subject() {
        freeSizeSubscribe?.dispose()
        priorSizeSubscribe?.dispose()
        freeSizeSubscribe = Orders.freeSizeSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { count -> setTextToFreeBadge(count) }, Consumer { setTextToFreeBadge(0) } )

        priorSizeSubscribe = Orders.priorsSizeSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { count -> setTextToPriorBadge(count) }, Consumer { setTextToPriorBadge(0) })
    }

    /**
     * A panel whose subject was never called has null subscriptions, so attaching alone starts
     * nothing.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attached again after a detach: the badges follow the counts again
        if (freeSizeSubscribe?.isDisposed == true) subject()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        freeSizeSubscribe?.dispose()
        priorSizeSubscribe?.dispose()
    }

    fun updateSelectedItem() {
        updateSelectedItem(selectedItem)
    }

    /**
     * Zero or a negative count hides the badge; any positive count shows it.
     */
    private fun setTextToFreeBadge(count: Int) {
        setTextBadge(FREE, Utils.getBigCounterStr(count.toString()), if (count > 0) View.VISIBLE else View.GONE)
    }

    private fun setTextToPriorBadge(count: Int) {
        setTextBadge(PRIOR, Utils.getBigCounterStr(count.toString()), if (count > 0) View.VISIBLE else View.GONE)
    }

    fun updateAlarmButton(animView: AnimLongClickView?) {
        val visibility = if (ServerSettings.isAccessAlarmButton()) View.VISIBLE else View.GONE
        Logger.info("updateAlarmButton = ${ServerSettings.isAccessAlarmButton()}")
        // In tap mode no animView is passed, so one set earlier stays on the button.
        if (ServerSettings.isUseLongPressAlarm()) {
            updateButton(ALARM, animView, visibility)
        } else {
            updateButton(ALARM, null, visibility)
        }
        // The press mode follows the server's setting, which may come after the items were built.
        items?.find { it.id == ALARM }?.let { item ->
            val longPress = ServerSettings.isUseLongPressAlarm()
            // In long-press mode the click listener is cleared, so taps on the button and on its
            // container do nothing.
            item.onClickListener = if (longPress) null else OnClickListener { onClickListener!!.onClickAlarm(false) }
            item.button?.setOnClickListener(item.onClickListener)
            item.button?.setOnLongClickListener(if (longPress) OnLongClickListener { onClickListener!!.onClickAlarm(true); true } else null)
        }
    }

    fun updateParkButton(isMoveToOrder: Boolean) {
        updateButton(
                PARK,
                if (isMoveToOrder) R.string.menu_navigation else R.string.btn_parks,
                if (isMoveToOrder) R.drawable.ic_navigation else R.drawable.ic_local_parking
        )
    }

    /**
     * Returns true while the park item shows the parks label, and false after
     * updateParkButton(true) switches it to navigation or when there are no items.
     */
    fun isParkButton(): Boolean {
        items?.forEach { item -> if (item.id == PARK) { return item.text == R.string.btn_parks } }
        return false
    }

    interface OnPanelClickListener {
        fun onClickPark()
        fun onClickFree()
        fun onClickPrior()
        fun onClickAlarm(isLongPress: Boolean)
    }
}
