package ru.zenrenix.www.Storage.Candidate

import java.util.Calendar

/** The dates picked on the driver step, by field key; a picker opens on the last one picked. */
class CandidateDates {
    val dates = HashMap<String, Calendar>()
}
