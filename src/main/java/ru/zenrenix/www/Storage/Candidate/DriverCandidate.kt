package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The keys of the candidate's fields on the driver step. */
val driverFields = listOf("city", "full_name", "birthdate", "gender", "passport", "driver_license",
        "driver_license_type", "driver_license_expire_date", "address", "phone", "referral_code")

/** The keys of the candidate's fields on the car step. */
val carFields = listOf("car_mark", "car_color", "car_model", "gos_number", "production_year")

/**
 * The candidate for drivers: the application's fields and its state on the server. The steps and
 * CandidateInfoAct read and set the fields by their JSON keys (get, set below).
 */
class DriverCandidate : Serializable {
    @SerializedName("auth_token")
    var token = ""
    var id = 0
    var state = ""
    @SerializedName("driver_id")
    var driverId = ""
    var password = ""
    @SerializedName("taxi_phone")
    var taxiPhone = ""
    @SerializedName("is_deleted")
    var isDeleted = ""
    var city = ""
    @SerializedName("full_name")
    var fullName = ""
    var birthdate = ""
    var gender = ""
    var passport = ""
    var driver_license = ""
    var driver_license_type = ""
    var driver_license_expire_date = ""
    var address = ""
    var phone = ""
    @SerializedName("car_mark")
    var carMark = ""
    @SerializedName("car_color")
    var carColor = ""
    @SerializedName("car_model")
    var carModel = ""
    @SerializedName("gos_number")
    var gosNumber = ""
    @SerializedName("production_year")
    var productionYear = ""
    @SerializedName("rejection_reason")
    var rejectionReason = ""
    @SerializedName("referral_code")
    var referralCode = ""
    @SerializedName("correct_referral_code")
    var correctReferralCode = false
}

/** The candidate's field with this JSON key, as text. */
operator fun DriverCandidate.get(key: String): String = field(key).get(this).toString()

/** Sets the candidate's text field with this JSON key. */
operator fun DriverCandidate.set(key: String, value: String) = field(key).set(this, value)

private fun field(key: String) = DriverCandidate::class.java.declaredFields
        .first { (it.getAnnotation(SerializedName::class.java)?.value ?: it.name) == key }.apply { isAccessible = true }
