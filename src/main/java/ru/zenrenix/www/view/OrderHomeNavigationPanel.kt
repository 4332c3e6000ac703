/*
 * Builds a navigation panel whose items forward clicks to a listener, and keeps badges on two of
 * the items in step with counts from `Orders`. `createItems` builds the items and attaches their
 * click handlers. `subject` starts two subscriptions that write the counts into the badges on the
 * main thread. Detaching the view disposes both subscriptions. Attaching the view again restarts
 * them only after `subject` has already run once.
 */
package ru.zenrenix.www.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.www.Orders
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.Utils

class OrderHomeNavigationPanel : CommonNavigationPanel {
    /**
     * Must be set before any item is clicked, since every item handler dereferences it with `!!`
     * and throws on null.
     */
    var onClickListener: OnPanelClickListener? = null
    private var queuesSizeSubscribe: Disposable? = null
    private var myPriorsSizeSubscribe: Disposable? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The alarm item gets either a long-press or a plain click handler, chosen once here from
     * `ServerSettings`. Its listener call reports which kind of press it was.
     */
    public override fun createItems(): ArrayList<Item>{
        val items = ArrayList<Item>()

        items.add(Item(BACK, R.string.btn_back, R.drawable.ic_arrow_back, View.OnClickListener { onClickListener!!.onClickBack() }))
        items.add(Item(QUEUE, R.string.menu_in_queue, R.drawable.ic_format_list_bulleted_black_24dp, View.OnClickListener { onClickListener!!.onClickQueue() }))
        items.add(Item(PRIOR, R.string.menu_my_prior, R.drawable.ic_access_time, View.OnClickListener { onClickListener!!.onClickPrior() }))

        if (ServerSettings.isUseLongPressAlarm())
            items.add(Item(ALARM, R.string.btn_alarm, R.drawable.ic_alarm_24, View.OnLongClickListener { onClickListener!!.onClickAlarm(true); true }))
        else
            items.add(Item(ALARM, R.string.btn_alarm, R.drawable.ic_alarm_24, View.OnClickListener { onClickListener!!.onClickAlarm(false) }))

        selectedItem = BACK

        return items
    }

    /**
     * Disposes any earlier subscriptions first, so a repeated call never leaves two streams
     * writing the same badge. On an error a badge is set to 0, which hides it, and that stream
     * stops.
     */
    fun subject() {
        queuesSizeSubscribe?.dispose()
        myPriorsSizeSubscribe?.dispose()
        queuesSizeSubscribe = Orders.queuesSizeSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ integer -> setTextToQueueBadge(integer) }, { setTextToQueueBadge(0) })
        myPriorsSizeSubscribe = Orders.myPriorsSizeSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ integer -> setTextToPriorBadge(integer) }, { setTextToPriorBadge(0) })
    }

    /**
     * The null check means attaching before `subject` was ever called subscribes nothing. Only the
     * queue subscription is checked, because both are disposed together.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attached again after a detach: the badges follow the counts again
        if (queuesSizeSubscribe?.isDisposed == true) subject()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        queuesSizeSubscribe?.dispose()
        myPriorsSizeSubscribe?.dispose()
    }

    /**
     * The animation is passed only in long-press mode. The access setting decides whether the
     * button is shown.
     */
    fun updateAlarmButton(animation: AnimLongClickView?) {
        val visibility = if (ServerSettings.isAccessAlarmButton()) View.VISIBLE else View.GONE
        if (ServerSettings.isUseLongPressAlarm())
            updateButton(ALARM, animation, visibility)
        else
            updateButton(ALARM, null, visibility)
    }

    /**
     * Any count of 0 or below hides the badge. A count of 5 shows whatever `getBigCounterStr("5")`
     * returns.
     */
    private fun setTextToQueueBadge(count: Int) {
        setTextBadge(QUEUE, Utils.getBigCounterStr(count.toString()), if (count > 0) View.VISIBLE else View.GONE)
    }

    private fun setTextToPriorBadge(count: Int) {
        setTextBadge(PRIOR, Utils.getBigCounterStr(count.toString()), if (count > 0) View.VISIBLE else View.GONE)
    }

    interface OnPanelClickListener {
        fun onClickBack()
        fun onClickQueue()
        fun onClickPrior()
        fun onClickAlarm(isLong: Boolean)
    }

    companion object {
        /**
         * These ids tie each item to its later badge and button updates.
         */
        const val BACK = 1
        const val QUEUE = 2
        const val PRIOR = 3
        const val ALARM = 4
    }
}
