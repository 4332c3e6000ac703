package ru.zenrenix.www.Storage.Candidate

/**
 * The application's state: the server's (new, confirmed, rejected) and the device's own (stopped
 * waiting, unreadable).
 */
enum class CandidateState(val state: String) {
    REJECTED("rejected"), NEW("new"), CONFIRMED("confirmed"), STOPPED("stopped"), ERROR("error")
}
