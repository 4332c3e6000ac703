/*
 * Runs a multi-step candidate form: a worksheet screen that submits the request, plus driver, car
 * and photo steps shown one fragment at a time in R.id.fragment_container. chooseFragment sets
 * currentTag and rebinds the shared header (Next text and click action, back arrow, title,
 * rejection text) for a step. addFragment or replaceFragment then commits that step's fragment
 * under currentTag, so the choose call must come first. Step fragments go on the back stack named
 * by their tag plus "_TRANSACTION", which onBackPressed strips to rebind the header for the step
 * it returns to. Submitting calls Candidate.createCandidate, and its result code arrives through
 * Candidate.afterCreateCandidateChannel, read by a coroutine started at construction.
 */
package ru.zenrenix.www.ui

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.get
import ru.zenrenix.www.Storage.Candidate.carFields
import ru.zenrenix.www.Storage.Candidate.driverFields
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.ui.fragments.CandidateCarFragment
import ru.zenrenix.www.ui.fragments.CandidateDriverFragment
import ru.zenrenix.www.ui.fragments.CandidatePhotoFragment
import ru.zenrenix.www.ui.fragments.WorksheetFragment

/**
 *
 * Candidate info activity.
 */
class CandidateInfoAct : AppCompatActivity() {
    // static
    class CandidateInfo {
        /**
         * Returns true when the start request went through and false when no activity matched the
         * intent, so callers can react without catching.
         */
        companion object {
            @JvmStatic
            fun show(context: Context) = try {
                context.startActivity(Intent(context, CandidateInfoAct::class.java))
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
    }

    //region Init Fragments.
    private val myFragmentManager by lazy { supportFragmentManager }
    /**
     * These lazy instances are used only when the fragment manager holds no fragment under the
     * matching tag, as after a fresh start.
     */
    private val driverFragment by lazy { CandidateDriverFragment() }
    private val worksheetFragment by lazy { WorksheetFragment() }
    private val carFragment by lazy { CandidateCarFragment() }
    private val photoFragment by lazy { CandidatePhotoFragment() }
    //endregion
    val TAG_DRIVER_INFO = "TAG_DRIVER_INFO"
    /**
     * These strings double as fragment tags and, with "_TRANSACTION" appended, as back-stack entry
     * names.
     */
    val TAG_CAR_INFO = "TAG_CAR_INFO"
    val TAG_WORKSHEET = "TAG_WORKSHEET"
    val TAG_PHOTO = "TAG_PHOTO"

    /**
     * Written only by chooseFragment and read by inTransaction as the fragment tag, so it must
     * name the step being committed.
     */
    private var currentTag = ""
    private var createCandidateObserver: Disposable? = null

    /**
     * Bound to the main thread so the channel handler can touch views; cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    //region Init
    init {
        // Runs on the main thread until the activity is destroyed. A result of 1 or -1 closes
        // the activity. A result of 0 dismisses the progress dialog and re-enables Next for
        // another attempt.
        scope.launch {
            // Codes are 1 or -1 to leave the screen and 0 to allow another submit; any other value
            // is ignored.
            Candidate.afterCreateCandidateChannel.consumeEach {
                when (it) {
                    1, -1 -> {
                        progressBar?.cancel();super.finish()
                    }
                    0 -> {
                        // Next was disabled by the worksheet click listener, so it is turned back
                        // on here for a retry.
                        this@CandidateInfoAct.progressBar?.cancel();findViewById<Button>(
                            R.id.btnNext
                ).isEnabled = true
                    }
        }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Preferences.getTheme())
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.hide()
        // init looks up views, so it must follow setContentView.
        setContentView(R.layout.candidate_info)
        init()
    }

    override fun onDestroy() {
        // The result is for the screen on show: a destroyed one stops listening
        scope.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Runs after the pop. A count of 0 before means nothing was popped, and the press is left
        // to the base behaviour.
        fun checkPopBack(cntBefore: Int) = if (cntBefore > 0) {
            val fragTag = when (myFragmentManager.backStackEntryCount) {
                // With no entries left, the worksheet is on screen again.
                0 -> TAG_WORKSHEET
                else -> myFragmentManager.getBackStackEntryAt(myFragmentManager.backStackEntryCount - 1).name
                    ?.let { if (it.isNotEmpty()) it.replace("_TRANSACTION", "") else "" } ?: ""
            }
            // Example: with entries for driver and car, popping car leaves
            // "TAG_DRIVER_INFO_TRANSACTION" on top, which becomes TAG_DRIVER_INFO, so the header
            // gets the driver's title and Next action back.
            if (fragTag == TAG_WORKSHEET) putWorksheetInfo() else chooseFragment(fragTag)
        } else Unit

        val cntBefore = myFragmentManager.backStackEntryCount
        // The count must be read before this call, since it changes the back stack.
        super.onBackPressed()
        checkPopBack(cntBefore)
    }
    //endregion

    //region Functions
    fun putDriverInfo() = replaceFragment(chooseFragment(TAG_DRIVER_INFO))

    fun putCarInfo() = replaceFragment(chooseFragment(TAG_CAR_INFO))

    fun putPhotoInfo() = replaceFragment(chooseFragment(TAG_PHOTO))

    /**
     * Pops every step entry at once, so the worksheet is reached in one move. Example: after
     * driver, car and photo, three entries are popped.
     */
    private fun putWorksheetInfo() {
        val backStackCount = myFragmentManager.backStackEntryCount
        repeat(backStackCount) { myFragmentManager.popBackStackImmediate() }
        // Since currentTag is the worksheet here, this replace is not added to the back stack, and
        // a later Back from the worksheet has nothing to pop.
        replaceFragment(chooseFragment(TAG_WORKSHEET))
        checkEnabledNextButton()
    }

    /**
     * Next is enabled only when both field checks and both attribute checks pass.
     */
    private fun checkEnabledNextButton() {
        if (fieldsAreFilled(TAG_DRIVER_INFO) && fieldsAreFilled(TAG_CAR_INFO) && attrsAreFilled(
                TAG_DRIVER_INFO
            ) && attrsAreFilled(TAG_CAR_INFO)
        ) {
            // With photo slots present, Next needs every slot ready. Example: 3 slots and 2 ready
            // keep it disabled, and a null photoTasks keeps it disabled too.
            if (Candidate.photoViewsSize() > 0) {
                findViewById<Button>(R.id.btnNext).isEnabled = false
                Candidate.candidateAttrs.photoTasks?.let {
                    findViewById<Button>(R.id.btnNext).isEnabled =
                        it.readyPhotoCount == Candidate.photoViewsSize()
                }
            } else findViewById<Button>(R.id.btnNext).isEnabled = true
        }
        else findViewById<Button>(R.id.btnNext).isEnabled = false
    }

    fun init() {
        // Starts disabled; later steps may enable it.
        findViewById<Button>(R.id.btnNext).isEnabled = false
        // After recreation the fragment manager has already restored the worksheet under its tag,
        // so it is not added a second time; the step on screen gets its buttons and title again.
        if (myFragmentManager.findFragmentByTag(TAG_WORKSHEET) == null) {
            chooseFragment(TAG_WORKSHEET)
            addFragment(worksheetFragment)
        } else chooseFragment(myFragmentManager.findFragmentById(R.id.fragment_container)?.tag ?: TAG_WORKSHEET)
        // On the worksheet, Next is evaluated only when the state is empty. Otherwise it stays
        // disabled as set above; a restored step keeps the Next that chooseFragment gave it.
        if (Candidate.candidate.state.length == 0 && currentTag == TAG_WORKSHEET) checkEnabledNextButton()
        // Overrides the visibility that chooseFragment gave, so the rejection text shows only when
        // the state is non-empty.
        findViewById<TextView>(R.id.textRejected).apply {
            visibility = if (Candidate.candidate.state.isNotEmpty()) View.VISIBLE else View.GONE
            text = Candidate.candidate.rejectionReason
        }
    }

    /**
     * Returns the fragment already registered under newTag, else the lazy instance for it. newTag
     * must be one of the four tags, or the result is null and the final !! throws.
     */
    private fun chooseFragment(newTag: String): Fragment {
        var fragment = myFragmentManager.findFragmentByTag(newTag)
        currentTag = newTag
        if (newTag == TAG_WORKSHEET) {
            findViewById<Button>(R.id.btnNext).apply {
                text = Core.getString(R.string.post_request)
                setOnClickListener {
                    this@CandidateInfoAct.findViewById<Button>(R.id.btnNext).isEnabled = false
                    // The dialog stays until a result code comes through the channel handler in
                    // init.
                    startProgressBar(); Candidate.createCandidate()
                }
            }
            // This back arrow calls the base behaviour directly, skipping the header rebinding in
            // the overridden onBackPressed.
            findViewById<AppCompatImageView>(R.id.imageViewBack).apply { setOnClickListener { super.onBackPressed() } }
            findViewById<TextView>(R.id.textTop).apply { text = Core.getString(R.string.worksheet) }
            findViewById<TextView>(R.id.textRejected).apply {
                visibility = View.VISIBLE
                text = Candidate.candidate.rejectionReason
            }
            if (fragment == null) fragment = worksheetFragment
        } else {
            findViewById<Button>(R.id.btnNext).apply {
                // Step screens always start with Next enabled; their own confirmInput calls decide
                // whether to move on.
                isEnabled = true
                text = Core.getString(R.string.next)
            }
            findViewById<TextView>(R.id.textRejected).apply { visibility = View.GONE }
            findViewById<AppCompatImageView>(R.id.imageViewBack).apply {
                setOnClickListener {
                    onBackPressed()
                }
            }
            when (newTag) {
                TAG_DRIVER_INFO -> {
                    findViewById<Button>(R.id.btnNext).apply { setOnClickListener { nextClickFromDriverFragment() } }
                    findViewById<TextView>(R.id.textTop).apply {
                        text = Core.getString(R.string.driver)
                    }
                    if (fragment == null) fragment = driverFragment
                }
                TAG_CAR_INFO -> {
                    findViewById<Button>(R.id.btnNext).apply {
                        setOnClickListener {
                            // The listener keeps the fragment that was found or created when this
                            // step was chosen.
                            if ((fragment as CandidateCarFragment).confirmInput()) {
                                (fragment as CandidateCarFragment).fillCarInfo()
                                // Goes on to the photo step only when PhotoStorage asks for it;
                                // otherwise the car step goes back to the worksheet.
                                if (PhotoStorage.getInstance().isNeedPlanOrExpress()) putPhotoInfo() else putWorksheetInfo()
                            }
                        }
                    }
                    findViewById<TextView>(R.id.textTop).apply {
                        text = Core.getString(R.string.car)
                    }
                    if (fragment == null) fragment = carFragment
                }
                TAG_PHOTO -> {
                    findViewById<Button>(R.id.btnNext).apply {
                        setOnClickListener {
                            if ((fragment as CandidatePhotoFragment).confirmInput()) {
                                this@CandidateInfoAct.findViewById<TextView>(
                                    R.id.textRejected
                                ).visibility = View.GONE
                                (fragment as CandidatePhotoFragment).fillPhotoViews()
                                putWorksheetInfo()
                            } else scrollToBadPhotoView()
                        }
                    }
                    findViewById<TextView>(R.id.textTop).apply {
                        text = Core.getString(R.string.menu_photo_inspection)
                    }
                    if (fragment == null) fragment = photoFragment
                }
            }
        }
        return fragment!!
    }

    fun nextClickFromDriverFragment() {
        // Looks the driver fragment up by tag, so it must already be committed under
        // TAG_DRIVER_INFO.
        val fragment =
            myFragmentManager.findFragmentByTag(TAG_DRIVER_INFO) as CandidateDriverFragment
        if (fragment.confirmInput()) {
            fragment.fillDriverInfo()
            // Clears the referral flag each time the driver step is confirmed.
            Candidate.candidate.correctReferralCode = false
            putCarInfo()
        }
    }

    fun scrollToDriverAttributes() {
        // Posted so the scroll runs after layout, when the attributes view has its final top.
        findViewById<NestedScrollView>(R.id.scrollFragment).post {
            findViewById<NestedScrollView>(R.id.scrollFragment).scrollTo(
                0,
                findViewById<View>(R.id.layoutAttributes).top
            )
        }
    }

    private fun scrollToBadPhotoView() {
        findViewById<RecyclerView>(R.id.recyclerPhotoView).let {
            if (it.adapter != null)
                (it.adapter as CandidatePhotoFragment.PhotoAdapter).let {
                    // A negative position means the bad task is not in the adapter, and no scroll
                    // happens.
                    val idx = it.getPositionById(photoFragment.getFirstBadTaskId())
                    if (idx >= 0) findViewById<NestedScrollView>(R.id.scrollFragment).smoothScrollTo(
                        0,
                        findViewById<RecyclerView>(R.id.recyclerPhotoView).getChildAt(idx).top
                    )
                }
        }
    }
    //endregion

    //region Transaction
    private fun addFragment(fragment: Fragment) {
        myFragmentManager.inTransaction {
            add(R.id.fragment_container, fragment, currentTag)
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        myFragmentManager.inTransaction {
            replace(R.id.fragment_container, fragment, currentTag)
        }
    }

    /**
     * Adds every step other than the worksheet to the back stack; the suffix is what onBackPressed
     * strips.
     */
    private fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        val fragmentTransaction = beginTransaction()
        fragmentTransaction.func()
        if (currentTag != TAG_WORKSHEET) fragmentTransaction.addToBackStack(currentTag + "_TRANSACTION")
        fragmentTransaction.commit()
    }
    //endregion

    fun fieldsAreFilled(type: String): Boolean {
        if (type == TAG_DRIVER_INFO) {
            driverFields.forEach { reqField ->
                Candidate.jsonDriver?.keySet()?.iterator()?.let { it ->
                    while (it.hasNext()) {
                        if (it.next() == reqField) {
                            if (Candidate.taxiSettings().candidateRequiredFields!!.contains(reqField)) {
                                // The candidate's field is found by its JSON key.
                                Candidate.candidate[reqField].let { value ->
                                    if (value.isEmpty()) return false
                                }
                            }
                        }
                    }
                }
            }
        } else if (type == TAG_CAR_INFO) {
            carFields.forEach { reqField ->
                Candidate.jsonDriver?.keySet()?.iterator()?.let { it ->
                    while (it.hasNext()) {
                        if (it.next() == reqField) {
                            if (Candidate.taxiSettings().candidateRequiredFields!!.contains(reqField)) {
                                Candidate.candidate[reqField].let { value ->
                                    if (value.isEmpty()) return false
                                }
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * For a required attribute group, a missing group or one with null data fails the step. A
     * group that is not required passes, as does any other type.
     */
    fun attrsAreFilled(type: String): Boolean {
        if (type == TAG_DRIVER_INFO) {
            if (Candidate.taxiSettings().candidateRequiredFields!!.contains("driver_attributes")) {
                Candidate.candidateAttrs.driverAttrs?.let {
                    if (it.data == null) return false
                } ?: return false
            }
        } else if (type == TAG_CAR_INFO) {
            if (Candidate.taxiSettings().candidateRequiredFields!!.contains("car_attributes")) {
                Candidate.candidateAttrs.carAttrs?.let {
                    if (it.data == null) return false
                } ?: return false
            }
        }
        return true
    }

    //region Progress Bar
    private var progressBar: ProgressDialog? = null
    private var createCandidateChannel: ReceiveChannel<Int>? = null
    /**
     * The dialog cannot be dismissed by the user; the reference is kept so the channel handler can
     * cancel it.
     */
    private fun startProgressBar() =
        ProgressDialog(this).apply {
            progressBar = this
            setMessage(getString(R.string.waitMessage))
            setCancelable(false)
        }.show()
    //endregion
}
