package ru.zenrenix.www.Storage.Candidate

/** The JSON:API envelope {"data": ...} of the candidate REST API. */
class Data<T> {
    var data: T? = null
}
