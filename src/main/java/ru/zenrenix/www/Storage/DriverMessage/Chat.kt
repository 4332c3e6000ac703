package ru.zenrenix.www.Storage.DriverMessage

import android.content.Context
import java.io.Serializable
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.News.NewsItem

/**
 * One chat: its messages with one opponent, the unread counter and the mute flag
 */
class Chat(@JvmField val opponent: Opponent) : Serializable {
    private val messages = ArrayList<ChatMessage>()

    /** No sound and no popup */
    var mute = false
    val isMute get() = mute
    var hasNew = false
    var hasNewCount = 0

    fun getOpponent() = opponent

    fun size() = messages.size
    val isEmpty get() = messages.isEmpty()
    operator fun get(position: Int): ChatMessage? = messages.getOrNull(position)

    val isDisp get() = opponent.kind == SenderKind.disp
    val isSystem get() = opponent.kind == SenderKind.system
    val isAll get() = opponent.kind == SenderKind.all
    val isClient get() = opponent.kind == SenderKind.client
    val isNews get() = opponent.kind == SenderKind.news
    val isHistory get() = opponent.kind == SenderKind.history

    /** History message: in order of server id, pages come from newest to oldest */
    fun add(msg: ChatMessage) {
        val i = messages.indexOfFirst { it.msgId > msg.msgId }
        if (i < 0) messages.add(msg) else messages.add(i, msg)
    }

    fun addIncoming(msg: ChatMessage) {
        messages.add(msg)
        hasNew = true
        hasNewCount++
    }

    fun addSend(msg: ChatMessage) {
        messages.add(msg)
    }

    /** all - all messages, otherwise the marked ones */
    fun deleteMsg(all: Boolean) {
        if (all) messages.clear() else messages.removeAll { it.del }
    }

    /** Delete messages older than ageSec seconds */
    fun deleteMsgByTime(ageSec: Long) {
        val before = System.currentTimeMillis() - ageSec * 1000
        messages.removeAll { it.time < before }
    }

    /** Id of the last received message; -1 - none */
    val lastMessageId get() = messages.lastOrNull { it.incoming }?.msgId ?: -1

    /** The client has read the message */
    fun setReadMsg(msgId: Int) {
        messages.firstOrNull { it.msgId == msgId }?.delivered = true
    }

    fun setMessageIdByGuid(msgId: Int, guid: String) {
        messages.firstOrNull { it.guid == guid }?.msgId = msgId
    }

    /** Sent messages delivered; true - something changed */
    fun messageDelivered(): Boolean {
        val sent = messages.filter { !it.incoming && !it.delivered }
        sent.forEach { it.delivered = true }
        return sent.isNotEmpty()
    }

    val lastText: CharSequence? get() = messages.lastOrNull()?.text
    val lastTimeStr get() = messages.lastOrNull()?.timeStr ?: ""
    val lastTime get() = messages.lastOrNull()?.time ?: 0L
    val newCountStr get() = if (hasNewCount > 0) hasNewCount.toString() else ""

    val iconByOpponent
        get() = when (opponent.kind) {
            SenderKind.disp -> R.drawable.ic_disp
            SenderKind.all -> R.drawable.ic_all_driver
            SenderKind.system -> R.drawable.ic_setting
            SenderKind.news -> R.drawable.ic_about
            SenderKind.client, SenderKind.history -> R.drawable.ic_candidate_phone
            else -> R.drawable.ic_star_black_24dp
        }

    fun getTitleRow(context: Context): String = when (opponent.kind) {
        SenderKind.disp -> context.getString(R.string.opponent_name_disp)
        SenderKind.all -> context.getString(R.string.opponent_name_all)
        SenderKind.system -> context.getString(R.string.opponent_name_system)
        SenderKind.news -> context.getString(R.string.news)
        SenderKind.client, SenderKind.history ->
            opponent.senderName.ifEmpty { context.getString(R.string.order_str_fiz_person) }
        else -> opponent.senderName
    }

    /** The client is written to only about the current order; the system and history - never */
    fun isCanSendMessage(currentOrderId: Int) = when (opponent.kind) {
        SenderKind.system, SenderKind.history, SenderKind.news -> false
        SenderKind.client -> opponent.orderId == currentOrderId
        else -> true
    }

    companion object {
        private const val serialVersionUID = 1L

        /** Chat of a past order; messages are loaded from the server */
        fun history(orderId: Int, label: String) = Chat(Opponent(SenderKind.history, label, orderId))

        /** News row in the chat list: the last news item and the unread count */
        @JvmStatic
        fun news(context: Context, unreadCount: Int, lastNews: NewsItem?) =
            Chat(Opponent(SenderKind.news, "", 0)).apply {
                hasNewCount = unreadCount
                if (lastNews != null) addSend(ChatMessage().apply {
                    setSend(context, "", lastNews.header)
                    if (lastNews.changeTimeSec > 0) setTime(context, lastNews.changeTimeSec * 1000L)
                })
            }
    }
}
