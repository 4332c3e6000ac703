/*
 * Builds the four-tab bottom bar on top of CommonNavigationPanel. createItems supplies the tabs
 * and selects HOME. Each tap first marks its tab as selected, then forwards to the optional
 * OnPanelClickListener. The messages badge is fed only after subject() is called, and that
 * subscription ends when the view leaves the window.
 */
package ru.zenrenix.www.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.utils.Utils

/**
 * Bottom bar of the main screen: orders, home, messages, more
 */
class MainNavigationPanel : CommonNavigationPanel {
    companion object {
        /**
         * These are tab ids. The same values are passed to updateSelectedItem, setTextBadge and
         * updateBackground to pick a tab.
         */
        const val ORDERS = 1
        const val HOME = 2
        const val CHATS = 3
        const val MENU = 4
    }

    var onClickListener: OnPanelClickListener? = null
    private var chatSubscribe: Disposable? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun createItems(): ArrayList<Item> {
        val items = ArrayList<Item>()
        items.add(Item(ORDERS, R.string.menu_orders, R.drawable.ic_format_list_bulleted_black_24dp,
                OnClickListener { updateSelectedItem(ORDERS); onClickListener?.onClickOrders() }))
        items.add(Item(HOME, R.string.menu_home, R.drawable.ic_home_black_24dp,
                OnClickListener { updateSelectedItem(HOME); onClickListener?.onClickHome() }))
        items.add(Item(CHATS, R.string.btn_messages, R.drawable.ic_message_send,
                OnClickListener { updateSelectedItem(CHATS); onClickListener?.onClickMessages() }))
        items.add(Item(MENU, R.string.menu_more, R.drawable.ic_more,
                OnClickListener { updateSelectedItem(MENU); onClickListener?.onClickMore() }))
        selectedItem = HOME
        return items
    }

    /**
     * Messages badge: unread messages and news
     */
    fun subject() {
        // Counts move to the main thread before touching the view. A count above zero shows the
        // badge with the text from Utils.getBigCounterStr, and zero hides it.
        chatSubscribe = Core.unreadMessageSizeSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { count -> setTextBadge(CHATS, Utils.getBigCounterStr(count.toString()), if (count > 0) View.VISIBLE else View.GONE) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // If subject() was never called, chatSubscribe is null and nothing is disposed.
        chatSubscribe?.dispose()
    }

    /**
     * Blinking of the orders tab (there is an order, but the order screen is not open)
     */
    fun blinkOrder(isBlink: Boolean) {
        updateBackground(ORDERS, isBlink)
    }

    interface OnPanelClickListener {
        fun onClickOrders()
        fun onClickHome()
        fun onClickMessages()
        fun onClickMore()
    }
}
