package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/** The taxi service's terms for applications: the fields it requires and its phone. */
class TaxiSettings {
    /** DriverCandidate's JSON keys, and "driver_attributes" / "car_attributes" */
    @SerializedName("candidate_required_fields")
    var candidateRequiredFields: List<String>? = null
    @SerializedName("disp_phone")
    var dispPhone = ""
}

/** The records the settings refer to: photo views, driver and car attributes (ids). */
class TaxiAttrs {
    @SerializedName("photo_views")
    var photoViews: Data<ArrayList<Attribute>>? = null
    @SerializedName("driver_attributes")
    var driverAttrs: Data<ArrayList<Attribute>>? = null
    @SerializedName("car_attributes")
    var carAttrs: Data<ArrayList<Attribute>>? = null
}
