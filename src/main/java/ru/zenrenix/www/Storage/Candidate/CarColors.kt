package ru.zenrenix.www.Storage.Candidate

/** The car colours the taxi service offers (records with names). */
class CarColors {
    var data: ArrayList<Attribute>? = null
}
