/*
 * The driver's chats as a list, with helpers that look a chat up and add a new one when none
 * matches. Later calls therefore return that same Chat. Lookups compare Opponent objects with
 * equals, except client chats, which match by order id. convert builds a list from the older
 * format of message chains keyed by name.
 */
package ru.zenrenix.www.Storage.DriverMessage

import android.content.Context
import ru.zenrenix.www.R

/**
 * The driver's chats, saved per login
 */
class ChatList : ArrayList<Chat> {
    constructor() : super()
    constructor(capacity: Int) : super(capacity)

    /** Chats with the latest messages first */
    fun sort(): ChatList {
        // Sorts in place and returns this for chaining. A chat without messages has lastTime 0 and
        // goes last.
        sortByDescending { it.lastTime }
        return this
    }

    fun getOrCreateByKind(context: Context, kind: SenderKind): Chat {
        // Only disp, all and system get a localized name. Any other kind is looked up with an
        // empty name and order 0.
        val name = when (kind) {
            SenderKind.disp -> context.getString(R.string.opponent_name_disp)
            SenderKind.all -> context.getString(R.string.opponent_name_all)
            SenderKind.system -> context.getString(R.string.opponent_name_system)
            else -> ""
        }
        return getByOpponentOrCreate(context, Opponent(kind, name, 0))
    }

    fun getByOpponentOrCreate(context: Context, opponent: Opponent): Chat =
        firstOrNull { it.opponent == opponent } ?: Chat(opponent).also { add(it) }

    /**
     * The driver's name is part of the opponent, so each name has its own chat.
     */
    fun getDriverChat(driverName: String) = firstOrNull { it.opponent == Opponent(SenderKind.driver, driverName, 0) }
        ?: Chat(Opponent(SenderKind.driver, driverName, 0)).also { add(it) }

    /** Chat with the client (the last one started) */
    fun getClientChat(): Chat? = lastOrNull { it.isClient }

    fun getClientChat(orderId: Int): Chat? = firstOrNull { it.isClient && it.opponent.orderId == orderId }

    /**
     * An existing chat for the order is returned even if clientName differs. The name is only used
     * when a chat is created.
     */
    fun getClientChat(orderId: Int, clientName: String): Chat = getClientChat(orderId)
        ?: Chat(Opponent(SenderKind.client, clientName, orderId)).also { add(it) }

    fun deleteAllClientChat() {
        // Removes client chats of every order, not only the current one.
        removeAll { it.isClient }
    }

    /**
     * Sums the unread counters of all chats.
     */
    fun getUnreadMessageCount() = sumOf { it.hasNewCount }

    /** true - some sent message's delivery mark changed */
    fun messageDelivered(): Boolean = map { it.messageDelivered() }.contains(true)

    companion object {
        private const val serialVersionUID = 1L

        /** Chats from the old format: message chains by the other party's name */
        fun convert(context: Context, old: MessageChains): ChatList {
            val list = ChatList()
            for ((name, messages) in old) {
                // Chains whose names give equal opponents merge into one chat.
                val chat = list.getByOpponentOrCreate(context, Opponent(context, name))
                // addSend appends in chain order and leaves the unread counters untouched.
                messages.forEach { chat.addSend(it) }
            }
            return list
        }
    }
}
