package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName
import ru.zenrenix.www.Storage.Photo.PhotoTaskList

/**
 * The application's chosen attributes (sent with it) and, on the device only, its photos.
 */
class CandidateAttrs {
    @SerializedName("driver_attributes")
    var driverAttrs: Data<ArrayList<Attribute>>? = null
    @SerializedName("car_attributes")
    var carAttrs: Data<ArrayList<Attribute>>? = null
    /** The photo views the photos are for, in the order of photoTasks */
    @Transient
    var photoViews: ArrayList<Attribute>? = null
    @Transient
    var photoTasks: PhotoTaskList? = null
    /** 0: the server's application has driver attributes; -1: reset */
    @Transient
    var selectedDriverItemId = -1
}
