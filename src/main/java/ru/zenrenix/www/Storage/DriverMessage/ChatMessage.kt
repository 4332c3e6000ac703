package ru.zenrenix.www.Storage.DriverMessage

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.io.Serializable
import java.util.Date

/**
 * One chat message: incoming, or sent by the driver (delivered once the server confirms)
 */
class ChatMessage : PersonalMessage, Serializable {
    override var text = ""
        private set
    /** Message time, ms */
    var time = 0L
        private set
    override var timeStr = ""
        private set
    override var name: String? = null
        private set
    override var incoming = false
        private set
    override var delivered = false
    @Transient
    override var del = false
    /** Id on the server; -1 - unknown */
    var msgId = -1
    /** GUID of a sent message, by which its server id comes */
    var guid: String? = null
        private set
    /** What to tell the server about a received message; null - nothing */
    @Transient
    var state: ChatMessageState? = null
        private set

    fun setSend(context: Context, guid: String, text: String) {
        this.guid = guid
        this.text = text
        setTime(context, System.currentTimeMillis())
    }

    fun setIncoming(context: Context, text: String, msgId: Int, senderName: String) {
        this.text = text
        this.msgId = msgId
        name = senderName
        incoming = true
        delivered = true
        // receipt of a message with a server id is confirmed
        state = if (msgId > 0) ChatMessageState.cmdDelivered else null
        setTime(context, System.currentTimeMillis())
    }

    /** Today - time only, otherwise date and time */
    fun setTime(context: Context, time: Long) {
        this.time = time
        val date = Date(time)
        timeStr = DateFormat.getTimeFormat(context).format(date)
        if (!DateUtils.isToday(time)) timeStr = DateFormat.getDateFormat(context).format(date) + " " + timeStr
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
