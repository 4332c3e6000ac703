/*
 * Keeps one process-wide driver-candidate registration and runs its Retrofit exchanges with the
 * server. getSettingsFromServer loads car colors and settings, and the settings reply starts the
 * attribute and photo-view lookups that attach records to lists taken from the settings
 * relationships. createCandidate posts a filtered copy of the shared candidate, stores the
 * returned token, id and state in a local file, then uploads photo views one request at a time.
 * Outcomes go out on afterCreateCandidateChannel and through the registered ResultListener. The
 * shared candidate is changed from network callbacks, and makeCandidate needs settings loaded
 * first because taxiSettings() throws without them.
 */
package ru.zenrenix.www.Storage.Candidate

import android.os.Handler
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Retrofit.TMApiService
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.interfaces.ResultListener
import ru.zenrenix.www.ui.ConditionOfAdmissionAct
import ru.zenrenix.www.utils.Utils

object Candidate {
    /**
     * Result codes passed as the first argument of candidateListener.onResult;
     * CREATE_CANDIDATE_RESULT (1) is also the success value sent on afterCreateCandidateChannel.
     */
    const val CREATE_CANDIDATE_RESULT = 1
    const val GET_CANDIDATE_NEW_STATE = 2
    const val GET_CANDIDATE_REJECTED_STATE = 3
    const val GET_CANDIDATE_CONFIRM_STATE = 4
    const val GET_CANDIDATE_ERROR = 5
    /**
     * Full attribute list from the server; fillDriverAndCarAttributes copies each record into
     * driverAttrs and carAttrs by matching id.
     */
    var attributes: ArrayList<Attribute>? = null
    var candidateFromTM: DriverCandidate? = null
    var settings: SettingsResponse? = null
    var driverAttrs: ArrayList<Attribute>? = null
    var carAttrs: ArrayList<Attribute>? = null
    /**
     * Photo views taken from the settings relationships; set back to null once the last photo
     * upload succeeds.
     */
    var taxiPhotoViews: ArrayList<Attribute>? = null
    /**
     * One-shot: referralCodeResult posts message 0 and then drops the handler, so each referral
     * check needs setReferralCodeHandler to be called again.
     */
    private var referralCodeHandler: Handler? = null
    var carColors: CarColors? = null

    private val tmApiService: TMApiService by lazy { Core.getTmApiService() }
    /**
     * The one shared candidate, changed in place by fillCandidateInfo and loadCandidateState;
     * reCreateCandidate blanks it by copying from a new instance rather than replacing it.
     */
    val candidate by lazy { DriverCandidate() }
    val candidateDates by lazy { CandidateDates() }
    val candidateAttrs by lazy { CandidateAttrs() }

    /**
     * Index of the photo whose upload is in flight; the upload callback reads it to mark that task
     * and to decide whether anything after it is left.
     */
    private var sendingPhotoIndex = 0
    private const val CANDIDATE_FILE = "candidate.txt"

    // Emits 1 on success, 0 when the server did not respond and -1 on a server error
    val afterCreateCandidateChannel = BroadcastChannel<Int>(1)
    /**
     * Main dispatcher, so channel sends started from Retrofit callbacks run on the main thread;
     * launching keeps the callback from suspending when the one-slot channel buffer is full.
     */
    val scope = CoroutineScope(Dispatchers.Main)

    var listener: ResultListener? = null
    internal var conditionOfAdmission: ConditionOfAdmissionAct? = null

    /**
     * Built once from the candidate at object initialisation; makeCandidate uses only its key set
     * to decide which fields to drop.
     */
    val jsonDriver = Gson().toJsonTree(candidate).asJsonObject
    private var candidateListener: ResultListener? = null

    /**
     * Only a 200 reply is used; any other code or a transport failure goes to onFail, which closes
     * the admission screen. A reply without taxi settings or required fields goes to
     * onEmptySettings instead.
     */
    private fun getSettings() {
        tmApiService.settings.enqueue(object : Callback<Data<SettingsResponse>> {
            override fun onResponse(call: Call<Data<SettingsResponse>>, response: Response<Data<SettingsResponse>>?) {
                when {
                    response != null && 200 == response.code() -> {
                        settings = response.body()?.data!!

                        if (settings?.taxiSettings != null && settings?.taxiSettings?.candidateRequiredFields != null) {

                            if (settings?.relationships != null) {
                                taxiPhotoViews = settings?.relationships?.photoViews?.data
                                driverAttrs = settings?.relationships?.driverAttrs?.data
                                carAttrs = settings?.relationships?.carAttrs?.data

                                // Attribute and photo-view requests are both asynchronous, so
                                // their replies may arrive in either order.
                                getAttributes()

                                if (taxiPhotoViews != null) {
                                    getPhotoViews()
                                }
                            }

                            // The dispatcher phone from settings replaces the stored one only when
                            // it is non-empty.
                            if (settings?.taxiSettings!!.dispPhone.isNotEmpty()) {
                                candidate.taxiPhone = settings?.taxiSettings!!.dispPhone
                            }

                            when {
                                // A rejected or deleted candidate is saved and reported; an empty
                                // state means nothing has been submitted yet, so only the progress
                                // bar is stopped.
                                candidate.state == CandidateState.REJECTED.state || (candidate.isDeleted == "true") -> {
                                    saveCandidateInfo(candidate)
                                    candidateListener?.onResult(GET_CANDIDATE_REJECTED_STATE, 0)
                                }
                                candidate.state.isEmpty() -> conditionOfAdmission?.stopProgressBar()
                            }
                        } else
                            onEmptySettings()
                    }
                    else -> onFail()
                }
            }

            override fun onFailure(call: Call<Data<SettingsResponse>>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * A non-200 reply leaves carColors as it was without notice; only a transport failure calls
     * onFail.
     */
    private fun getColors() {
        tmApiService.colors.enqueue(object : Callback<CarColors> {
            override fun onResponse(call: Call<CarColors>, response: Response<CarColors>?) {
                if (response != null && 200 == response.code())
                    carColors = response.body()
            }

            override fun onFailure(call: Call<CarColors>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * The record list replaces attributes completely on every 200 reply.
     */
    private fun getAttributes() {
        tmApiService.attributes.enqueue(object : Callback<Data<ArrayList<Attribute>>> {
            override fun onResponse(call: Call<Data<ArrayList<Attribute>>>, response: Response<Data<ArrayList<Attribute>>>?) {
                if (response != null && 200 == response.code()) {
                    attributes = response.body()?.data!!

                    if (attributes != null)
                        fillDriverAndCarAttributes()
                }
            }

            override fun onFailure(call: Call<Data<ArrayList<Attribute>>>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * Copies attrRecord into the matching-id entries. The scope test checks the text form of
     * scopes for "driver" or "car", so an attribute whose scopes hold both updates both lists, and
     * a null scopes (text "null") matches neither.
     */
    private fun fillDriverAndCarAttributes() {
        attributes!!.forEach { attr ->

            if (attr.attrRecord?.scopes.toString().contains("driver"))
                driverAttrs!!.find { field -> attr.id == field.id }?.attrRecord = attr.attrRecord

            if (attr.attrRecord?.scopes.toString().contains("car"))
                carAttrs!!.find{ field -> attr.id == field.id}?.attrRecord = attr.attrRecord
        }
    }

    /**
     * Records land in taxiPhotoViews by id; ids the local list lacks are ignored.
     */
    private fun getPhotoViews() {
        tmApiService.photoViews.enqueue(object : Callback<Data<ArrayList<Attribute>>> {
            override fun onResponse(call: Call<Data<ArrayList<Attribute>>>, response: Response<Data<ArrayList<Attribute>>>?) {
                if (response != null && 200 == response.code()) {
                    response.body()?.data!!.forEach { attr ->
                        taxiPhotoViews!!.find { field -> attr.id == field.id }?.attrRecord = attr.attrRecord
                    }
                }
            }

            override fun onFailure(call: Call<Data<ArrayList<Attribute>>>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * Uploads photos one at a time: the loop skips tasks without isNeedSend, sends the first
     * flagged one and breaks. Each callback marks that task with setSending and calls
     * sendPhotoViews again, which rescans from index 0, so earlier tasks are passed over only
     * through their isNeedSend flag.
     */
    fun sendPhotoViews() {
        var i = 0
        val candidatePhotoViews = CandidatePhotoViews()
        val photoView = PhotoView()
        photoView.attributes = PhotoViewData()

        candidatePhotoViews.relationships = photoView
        sendingPhotoIndex = 0

        // Needs photoViews and photoTasks set with photoTasks at least as long as photoViews;
        // either being null throws.
        while (i < candidateAttrs.photoViews!!.size) {
            sendingPhotoIndex = i

            if (!candidateAttrs.photoTasks!![i].isNeedSend)
                i++
            else {

                val photoData = Photo()
                val photo = PhotoStorage.getInstance().candidatePhotos
                // Base64.DEFAULT wraps the encoded text with line breaks.
                val base64Photo = Base64.encodeToString(photo, Base64.DEFAULT)

                photoData.photo = base64Photo
                candidatePhotoViews.attrPhoto = photoData
                // The view for index i goes into the relationships part of the request body.
                candidatePhotoViews.relationships?.attributes!!.view = candidateAttrs.photoViews!![i]

                val data = Data<CandidatePhotoViews>()
                data.data = candidatePhotoViews

                // The candidate token authenticates the upload, so this needs createCandidate to
                // have stored it first.
                tmApiService.sendPhotoViews(candidate.token, data).enqueue(object : Callback<Data<CandidatePhotoViews>> {
                    override fun onResponse(call: Call<Data<CandidatePhotoViews>>, response: Response<Data<CandidatePhotoViews>>?) {
                        when {
                            response != null -> when {
                                // Only 201 counts as success here.
                                201 == response.code() -> {
                                    // Upload counts as finished when no photo after the one in
                                    // flight needs sending. For example, with 3 views all to send
                                    // the final emission happens after index 2 succeeds.
                                    if (candidateAttrs.photoTasks!!.drop(sendingPhotoIndex + 1).none { it.isNeedSend }) {
                                        // Loop over every task index.
                                        for (j in 0 until candidateAttrs.photoTasks!!.size)
                                            candidateAttrs.photoTasks!![j].isSending

                                        // Clearing these makes photoViewsSize return 0 and resets
                                        // the task list kept by PhotoStorage.
                                        taxiPhotoViews = null
                                        candidateAttrs.photoViews = null
                                        candidateAttrs.photoTasks = null

                                        PhotoStorage.getInstance().refreshCandidateTaskList(null)

                                        // Success (1) is emitted only here, after the last flagged
                                        // photo.
                                        scope.launch {
                                            afterCreateCandidateChannel.send(CREATE_CANDIDATE_RESULT)
                                        }
                                    } else {
                                        candidateAttrs.photoTasks!![sendingPhotoIndex].setSending()
                                        sendPhotoViews()
                                    }
                                }
                                else -> {
                                    // A non-201 reply marks the task, shows the server's first
                                    // error detail and emits -1 without moving on to the remaining
                                    // photos.
                                    candidateAttrs.photoTasks!![sendingPhotoIndex].setSending()
                                    var reason = Core.getString(R.string.s_reason_internal_error)

                                    val errorBody = response.errorBody()
                                    if (null != errorBody) {
                                        // A body that is not JSON becomes an empty object, so
                                        // optJSONArray gives null and the default internal-error
                                        // reason stays.
                                        val errorJson = try { JSONObject(errorBody.string()) } catch (e: JSONException) { JSONObject() }
                                        val errors = errorJson.optJSONArray("errors")
                                        if (null != errors) {
                                            val detail = errors.get(0) as JSONObject
                                            reason = detail.get("detail")?.toString()
                                        }
                                    }
                                    Core.showToast("Error: $reason")

                                    scope.launch {
                                        afterCreateCandidateChannel.send(-1)
                                    }
                                }
                            }
                        }
                    }

                    // A transport failure emits -1 but still continues with the next photo, so
                    // several -1 values can be sent in one upload run.
                    override fun onFailure(call: Call<Data<CandidatePhotoViews>>, t: Throwable) {
                        scope.launch {
                            afterCreateCandidateChannel.send(-1)
                        }
                        candidateAttrs.photoTasks!![sendingPhotoIndex].setSending()
                        sendPhotoViews()
                    }
                })
                // Stops the scan so only one upload request is in flight.
                break
                }
            }
        }

    /**
     * On 201 the token, state and is_deleted are read from the newDriver JSON and the id from the
     * envelope, then saved to file before anything else. A NEW candidate notifies the listener and
     * starts photo uploads when views exist; the channel result is sent here only when there are
     * no photo views. Example: photoViews null and state NEW, so the listener and the channel both
     * get 1.
     */
    fun createCandidate() {
        val data = Data<NewCandidate>()
        data.data = makeCandidate()

        tmApiService.createCandidate(data).enqueue(object : Callback<Data<NewCandidate>> {
            override fun onResponse(call: Call<Data<NewCandidate>>, response: Response<Data<NewCandidate>>?) {
                when {
                    response != null -> when {
                        201 == response.code() -> {
                            // These !! reads throw if the 201 body lacks any of the keys.
                            candidate.token = response.body()!!.data?.newDriver?.get("auth_token")!!.asString
                            candidate.id = response.body()!!.data!!.id
                            candidate.state = response.body()!!.data?.newDriver?.get("state")!!.asString
                            candidate.isDeleted = response.body()!!.data?.newDriver?.get("is_deleted")!!.asString

                            saveCandidateInfo(candidate)

                            val photoViewsEmpty = candidateAttrs.photoViews == null
                            if (candidate.state == CandidateState.NEW.state) {
                                candidateListener?.onResult(CREATE_CANDIDATE_RESULT, 0)

                                if (!photoViewsEmpty)
                                    sendPhotoViews()
                            }

                            if (photoViewsEmpty)
                                scope.launch {
                                    afterCreateCandidateChannel.send(CREATE_CANDIDATE_RESULT)
                                }
                        }
                        else -> {
                            // Any other code shows the first error detail and emits -1.
                            var reason = Core.getString(R.string.s_reason_internal_error)

                            val errorBody = response.errorBody()
                            if (null != errorBody) {
                                val errorJson = try { JSONObject(errorBody.string()) } catch (e: JSONException) { JSONObject() }
                                val errors = errorJson.optJSONArray("errors")
                                if (null != errors) {
                                    val error = errors.get(0) as JSONObject
                                    reason = error.get("detail").toString()
                                }
                            }
                            Core.showToast("Error: $reason")

                            scope.launch {
                                afterCreateCandidateChannel.send(-1)
                            }
                        }
                    }
                }
            }

            // Transport failure emits 0, which keeps it apart from the -1 of a server error.
            override fun onFailure(call: Call<Data<NewCandidate>>, t: Throwable) {
                scope.launch {
                    afterCreateCandidateChannel.send(0)
                }
                Core.showToast(R.string.server_is_not_responding)
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * Keeps only the fields listed in candidateRequiredFields, plus "id" (once the candidate has
     * one) and "referral_code".
     * Every other key from jsonDriver is removed from the serialized candidate.
     */
    private fun makeCandidate(): NewCandidate {
        val createCandidate = NewCandidate()
        // Values come from the candidate as it is now; jsonDriver only supplies the key set to
        // filter.
        val converted = Gson().toJsonTree(candidate).asJsonObject
        val fields = taxiSettings().candidateRequiredFields!!

        if (jsonDriver != null) {
            for (key in jsonDriver.keySet())
                if (!fields.contains(key) &&
                        key != "id" &&
                        key != "referral_code")
                    converted.remove(key)


            // Example: with required fields ["phone", "city"], only phone, city, id and
            // referral_code survive, and id is dropped too while it is still 0.
            if (candidate.id == 0)
                converted.remove("id")
        }
        createCandidate.newDriver = converted
        createCandidate.attrs = candidateAttrs
        createCandidate.id = candidate.id
        return createCandidate
    }

    /**
     * Restores from file only when the saved token is non-empty or the saved state is STOPPED;
     * otherwise the in-memory values stay. Any exception, such as a missing file or a failed cast,
     * sets ERROR and may fill the password from Preferences.
     */
    fun loadCandidateState(): String {
        try {
            val candidate_ = Utils.loadFileBySerializable(CANDIDATE_FILE) as DriverCandidate
            if (candidate_.token.isNotEmpty() || CandidateState.STOPPED.state == candidate_.state) {
                candidate.token = candidate_.token
                candidate.id = candidate_.id
                candidate.state = candidate_.state
                candidate.driverId = candidate_.driverId
                candidate.password = candidate_.password
                candidate.taxiPhone = candidate_.taxiPhone
                candidate.isDeleted = candidate_.isDeleted
            }
        } catch (e: Exception) {
            // The stored hash is used only when the password is empty and the hash text is not
            // "0".
            if (candidate.password.isEmpty() && Preferences.getPasswordHash().toString() != "0")
                candidate.password = Preferences.getPasswordHash().toString()

            candidate.state = CandidateState.ERROR.state
        }
        return candidate.state
    }

    /**
     * Saves the object it is given, which need not be the shared candidate; reCreateCandidate
     * passes a blank instance.
     */
    fun saveCandidateInfo(_candidate: DriverCandidate) {
        Utils.saveFileBySerializable(CANDIDATE_FILE, _candidate)
    }

    /**
     * Null leaves the shared candidate unchanged. Fields not copied here, such as taxiPhone and
     * correctReferralCode, keep their current values.
     */
    fun fillCandidateInfo(tmCandidate: DriverCandidate?) {
        if (tmCandidate != null) {
            candidate.token = tmCandidate.token
            candidate.id = tmCandidate.id
            candidate.state = tmCandidate.state
            candidate.city = tmCandidate.city
            candidate.fullName = tmCandidate.fullName
            candidate.birthdate = tmCandidate.birthdate
            candidate.gender = tmCandidate.gender
            candidate.passport = tmCandidate.passport
            candidate.driver_license = tmCandidate.driver_license
            candidate.driver_license_type = tmCandidate.driver_license_type
            candidate.driver_license_expire_date = tmCandidate.driver_license_expire_date
            candidate.address = tmCandidate.address
            candidate.phone = tmCandidate.phone
            candidate.carMark = tmCandidate.carMark
            candidate.carColor = tmCandidate.carColor
            candidate.carModel = tmCandidate.carModel
            candidate.gosNumber = tmCandidate.gosNumber
            candidate.productionYear = tmCandidate.productionYear
            candidate.rejectionReason = tmCandidate.rejectionReason
            candidate.driverId = tmCandidate.driverId
            candidate.password = tmCandidate.password
            candidate.isDeleted = tmCandidate.isDeleted
            candidate.referralCode = tmCandidate.referralCode

            // A deleted candidate with no reason gets the localized deleted text as its rejection
            // reason.
            if (candidate.rejectionReason.isEmpty() && candidate.isDeleted == "true") {
                candidate.rejectionReason = Core.getString(R.string.candidate_is_deleted)
            }
        }
    }

    /**
     * Stores the new password as decimal text only when the login is non-empty and equals
     * driverId, then saves to file.
     */
    fun reSavePassword(login: String, newPassword: Int) {
        if (login.isNotEmpty()) {
            if (login == candidate.driverId) {
                candidate.password = newPassword.toString()
                saveCandidateInfo(candidate)
            }
        }
    }

    /**
     * On 200 the newDriver JSON is parsed into a DriverCandidate and copied into the shared one,
     * together with attributes. Rejected or deleted leads to a settings reload, whose reply then
     * reports REJECTED; NEW and CONFIRMED with a driverId go to the listener. 401 or 404 resets
     * the candidate; any other code only shows a toast with the code.
     */
    fun getCandidateInfo() {
        tmApiService.getCandidate(candidate.token, candidate.id.toString()).enqueue(object : Callback<Data<NewCandidate>> {
            override fun onResponse(call: Call<Data<NewCandidate>>, response: Response<Data<NewCandidate>>?) {
                when {
                    response != null -> when {
                        200 == response.code() -> {
                            candidateFromTM = Gson().fromJson(response.body()!!.data?.newDriver?.toString(), DriverCandidate::class.java)

                            if (candidateFromTM != null) {

                                if (response.body()?.data?.attrs != null) {
                                    candidateAttrs.driverAttrs = response.body()?.data?.attrs?.driverAttrs

                                    if (null != response.body()?.data?.attrs?.driverAttrs?.data && response.body()?.data?.attrs!!.driverAttrs!!.data!!.isNotEmpty()) {
                                        // 0 marks that the server returned driver attributes;
                                        // reCreateCandidate sets it back to -1.
                                        candidateAttrs.selectedDriverItemId = 0
                                    }
                                }
                                if (response.body()?.data?.attrs != null) {
                                    candidateAttrs.carAttrs = response.body()?.data?.attrs?.carAttrs
                                }

                                // The id comes from the response envelope, not from the newDriver
                                // JSON.
                                candidateFromTM!!.id = response.body()?.data?.id ?: 0
                                fillCandidateInfo(candidateFromTM)
                            }
                            if (candidate.state == CandidateState.REJECTED.state || (candidate.isDeleted == "true"))
                                getSettingsFromServer()
                            else when {
                                candidate.state == CandidateState.NEW.state -> candidateListener?.onResult(GET_CANDIDATE_NEW_STATE, 0)
                                // CONFIRMED without a driverId gives no callback and no save.
                                candidate.state == CandidateState.CONFIRMED.state && candidate.driverId.isNotEmpty() -> {
                                    saveCandidateInfo(candidate)
                                    candidateListener?.onResult(GET_CANDIDATE_CONFIRM_STATE, 0)
                                }
                            }
                        }
                        401 == response.code() || 404 == response.code() -> {
                            Core.showToast(R.string.candidate_is_deleted)
                            reCreateCandidate()
                            candidateListener?.onResult(GET_CANDIDATE_ERROR, 0)
                        }
                        else -> {
                            var reason = Core.getString(R.string.s_reason_internal_error)

                            val errorBody = response.errorBody()
                            if (null != errorBody) {
                                val errorJson = try { JSONObject(errorBody.string()) } catch (e: JSONException) { JSONObject() }
                                val errors = errorJson.optJSONArray("errors")
                                if (null != errors) {
                                    val error = errors.get(0) as JSONObject
                                    reason = error.get("detail").toString()
                                }
                            }
                            Core.showToast("Error: ${response.code()} $reason")
                        }
                    }
                }
            }

            override fun onFailure(call: Call<Data<NewCandidate>>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * correctReferralCode changes only on a 200 reply carrying checkedCode; the handler is
     * notified on every outcome, and on failure before onFail runs.
     */
    fun checkReferralCode(code: String) {
        tmApiService.checkReferralCode(code).enqueue(object : Callback<Data<AttributeReferralCode>> {
            override fun onResponse(call: Call<Data<AttributeReferralCode>>, response: Response<Data<AttributeReferralCode>>?) {
                if (response != null && 200 == response.code())
                    response.body()!!.data!!.checkedCode?.let { candidate.correctReferralCode = it.isCorrect }

                referralCodeResult()
            }

            override fun onFailure(call: Call<Data<AttributeReferralCode>>, t: Throwable) {
                referralCodeResult()
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    fun referralCodeResult() {
        referralCodeHandler?.sendEmptyMessage(0)
        referralCodeHandler = null
    }

    fun setReferralCodeHandler(h: Handler) {
        referralCodeHandler = h
    }

    fun setCandidateListener(listener: ResultListener?) {
        candidateListener = listener
    }

    /**
     * Both requests start together and their replies come back in no fixed order.
     */
    fun getSettingsFromServer() {
        getColors()
        getSettings()
    }

    fun setConditionAct(act: ConditionOfAdmissionAct) {
        conditionOfAdmission = act
    }

    /**
     * Ends the registered admission activity when there is one; this singleton keeps the reference
     * until setConditionAct replaces it.
     */
    fun onFail() {
        Core.showToast(R.string.connecting_failed)
        conditionOfAdmission?.finish()
    }

    fun onEmptySettings() {
        Core.showToast(R.string.empty_candidate_settings)
        conditionOfAdmission?.finish()
    }

    /**
     * Gson mapping of the settings reply: "attributes" becomes taxiSettings and "relationships"
     * holds the attribute and photo-view lists.
     */
    class SettingsResponse {

        @SerializedName("type")
        var type = ""

        @SerializedName("attributes")
        var taxiSettings: TaxiSettings? = null

        @SerializedName("relationships")
        var relationships: TaxiAttrs? = null
    }

    fun taxiSettingsOrNull(): TaxiSettings? {
        return settings?.taxiSettings
    }

    /**
     * Throws if settings have not been loaded. taxiSettingsOrNull() is the null-returning variant.
     */
    fun taxiSettings(): TaxiSettings {
        return settings!!.taxiSettings!!
    }

    fun photoViewsSize(): Int {
        // 0 before settings load and after a finished photo upload.
        return taxiPhotoViews?.size ?: 0
    }

    /**
     * The stored phone wins, then the dispatcher phone from settings, then an empty string.
     */
    fun getTaxiPhone(): String {
        return when {
            candidate.taxiPhone.isNotEmpty() -> candidate.taxiPhone
            else -> settings?.taxiSettings?.dispPhone ?: ""
        }
    }

    /**
     * Deletion counts as rejection whatever the state is.
     */
    fun isRejectedCandidate(): Boolean {
        return candidate.state == CandidateState.REJECTED.state || candidate.isDeleted == "true"
    }

    fun isConfirmedCandidate(): Boolean {
        return candidate.state == CandidateState.CONFIRMED.state
    }

    /**
     * A confirmed candidate is never moved back; any other state is saved as STOPPED, which
     * loadCandidateState restores even without a token.
     */
    fun setStoppedWaitCandidateState() {
        if (candidate.state != CandidateState.CONFIRMED.state) {
            candidate.state = CandidateState.STOPPED.state
            saveCandidateInfo(candidate)
        }
    }

    fun isStoppedWaitCandidateState(): Boolean {
        return candidate.state == CandidateState.STOPPED.state
    }

    fun isErrorCandidateState(): Boolean {
        return candidate.state == CandidateState.ERROR.state
    }

    /**
     * The local blank candidate shadows the shared property: its empty values are copied into the
     * shared one, attribute selections are cleared and the blank instance is written to file, so
     * the next loadCandidateState finds no token.
     */
    fun reCreateCandidate() {
        val candidate = DriverCandidate()
        fillCandidateInfo(candidate)
        candidateAttrs.selectedDriverItemId = -1
        candidateAttrs.driverAttrs = null
        candidateAttrs.carAttrs = null
        candidateAttrs.photoTasks = null
        saveCandidateInfo(candidate)
    }
}
