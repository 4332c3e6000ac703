package ru.zenrenix.www.Storage.Candidate

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** A candidate as the REST API sends and takes it: id, fields, chosen attributes. */
class NewCandidate {
    var id = 0
    @SerializedName("attributes")
    var newDriver: JsonObject? = null
    @SerializedName("relationships")
    var attrs: CandidateAttrs? = null
}
