/*
 * Holds the helpers shared by the car and driver steps, and the driver step built on them. A step
 * binds EditTexts found by tag to the candidate's JSON keys and checks the keys that the taxi
 * settings mark as required. It then writes the trimmed texts and a copy of the chosen attributes
 * into Candidate. The driver step adds date pickers backed by Calendars kept in
 * Candidate.candidateDates. It also adds a referral code check: confirmInput starts a server check
 * and returns false, and the reply handler moves the host activity on when the code proves
 * correct.
 */
package ru.zenrenix.www.ui.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.Storage.Candidate.driverFields
import ru.zenrenix.www.Storage.Candidate.get
import ru.zenrenix.www.Storage.Candidate.set
import ru.zenrenix.www.ui.CandidateInfoAct
import ru.zenrenix.www.view.CandidateAttributesList
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** A step's text fields: its layout's EditTexts tagged with the candidate's JSON keys. */
internal fun candidateFields(view: View, keys: List<String>): Map<String, EditText> =
        keys.associateWith { view.findViewWithTag<EditText>(it) }.onEach { (key, edit) -> edit.setText(Candidate.candidate[key]) }

/** Marks the required fields left empty; true when there are none. */
internal fun Map<String, EditText>.requiredFilled(): Boolean {
    // A field is missing only if its key is in candidateRequiredFields and its text is blank,
    // whitespace-only included; the taxi settings must already hold that list.
    val empty = filter { (key, edit) -> key in Candidate.taxiSettings().candidateRequiredFields!! && edit.text.isBlank() }.values
    empty.forEach { it.error = it.context.getString(R.string.cand_required) }
    // Focus goes to the first missing field in the keys list's order, since associateWith and
    // filter keep insertion order.
    empty.firstOrNull()?.requestFocus()
    return empty.isEmpty()
}

/** Puts the fields' texts into the candidate. */
internal fun Map<String, EditText>.fill() = forEach { (key, edit) -> Candidate.candidate[key] = edit.text.toString().trim() }

/** Whether the attributes a step asks for (when the taxi service requires them) are chosen. */
internal fun attributesChosen(list: CandidateAttributesList, required: String): Boolean =
        (required !in Candidate.taxiSettings().candidateRequiredFields!! || list.selectedAttrList.isNotEmpty())
                .also { if (!it) Core.showToast(R.string.cand_choose_attributes) }

/**
 * Copies the selection into a new list, so later changes in the view do not reach what Candidate
 * stores.
 */
internal fun chosen(list: CandidateAttributesList) = Data<ArrayList<Attribute>>().apply { data = ArrayList(list.selectedAttrList) }

/**
 * The driver step: his data, his attributes, a referral code (checked by the server before the
 * car step).
 */
class CandidateDriverFragment : CommonFragment() {
    private lateinit var fields: Map<String, EditText>
    private lateinit var attributes: CandidateAttributesList

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_candidate_driver, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fields = candidateFields(view, driverFields)
        // Tapping either date field opens a picker for that key.
        listOf("birthdate", "driver_license_expire_date").forEach { key -> fields.getValue(key).setOnClickListener { pickDate(key) } }
        attributes = view.findViewById(R.id.layoutAttributes)
        Candidate.candidateAttrs.driverAttrs?.data?.let { attributes.selectedAttrList.addAll(it) }
        attributes.setList(Candidate.driverAttrs ?: ArrayList())
    }

    private fun pickDate(key: String) {
        // The Calendar is kept per key in Candidate, so a reopened picker starts at the last
        // chosen date; the first time it starts at the current date.
        val date = Candidate.candidateDates.dates.getOrPut(key) { Calendar.getInstance() }
        DatePickerDialog(requireContext(), { _, year, month, day ->
            date.set(year, month, day)
            // Locale.US keeps Western digits whatever the device locale; for example, 5 March 1990
            // is written as 05.03.1990.
            fields.getValue(key).setText(SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date.time))
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show()
    }

    fun confirmInput(): Boolean {
        if (!fields.requiredFilled())
            return false
        if (!attributesChosen(attributes, "driver_attributes")) {
            (activity as CandidateInfoAct).scrollToDriverAttributes()
            return false
        }
        val code = fields.getValue("referral_code")
        // A blank code, or one the server has already accepted, needs no check.
        if (code.text.isNotBlank() && !Candidate.candidate.correctReferralCode) {
            // a correct code goes on to the car step
            Candidate.setReferralCodeHandler(Handler(Looper.getMainLooper()) {
                // The safe cast covers a fragment no longer attached to the activity when the
                // reply arrives; returning true marks the message handled.
                if (Candidate.candidate.correctReferralCode) (activity as? CandidateInfoAct)?.nextClickFromDriverFragment()
                else code.error = code.context.getString(R.string.cand_wrong_referral_code)
                true
            })
            Candidate.checkReferralCode(code.text.toString().trim())
            // Returns false while the check is pending; moving on happens in the handler above,
            // not through the caller.
            return false
        }
        return true
    }

    fun fillDriverInfo() {
        fields.fill()
        Candidate.candidateAttrs.driverAttrs = chosen(attributes)
    }
}
