package ru.zenrenix.www.Storage.DriverMessage

/**
 * A chat message as the conversation screen shows it
 */
interface PersonalMessage {
    val text: String
    val timeStr: String
    /** Имя отправителя */
    val name: String?
    val incoming: Boolean
    val delivered: Boolean
    /** Отмечено на удаление */
    var del: Boolean
}
