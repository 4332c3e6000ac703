package ru.zenrenix.www.Storage.DriverMessage

/**
 * A chat message as the conversation screen shows it
 */
interface PersonalMessage {
    val text: String
    val timeStr: String
    /** Sender's name */
    val name: String?
    val incoming: Boolean
    val delivered: Boolean
    /** Marked for deletion */
    var del: Boolean
}
