package ru.zenrenix.www.ui

import android.os.Bundle
import android.view.View
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.CandidateState
import ru.zenrenix.www.interfaces.ResultListener
import ru.zenrenix.www.ui.delegates.ToolbarDelegate

/**
 * Becoming a driver: the taxi service's conditions, then the application (CandidateInfoAct) and
 * its state on the server. The application is kept on the device: with one, its state is asked
 * for; without, the registration settings are loaded.
 */
class ConditionOfAdmissionAct : CommonAct(), ResultListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.condition_of_admission)
        ToolbarDelegate(this, R.id.centered_toolbar).setTitle(R.string.cand_title)
        findViewById<View>(R.id.btn_apply).setOnClickListener { CandidateInfoAct.CandidateInfo.show(this) }
        Candidate.setConditionAct(this)
        Candidate.setCandidateListener(this)
        // nothing kept yet, or unreadable: a new application
        Candidate.loadCandidateState()
        if (Candidate.isErrorCandidateState()) Candidate.reCreateCandidate()
        check()
    }

    override fun onResume() {
        super.onResume()
        showState()
    }

    override fun onDestroy() {
        if (Candidate.conditionOfAdmission == this) {
            Candidate.conditionOfAdmission = null
            Candidate.setCandidateListener(null)
        }
        super.onDestroy()
    }

    private fun check() {
        setViewVisibility(R.id.progressBar, true)
        if (Candidate.candidate.token.isEmpty()) Candidate.getSettingsFromServer() else Candidate.getCandidateInfo()
    }

    /** The settings or the state have come. */
    fun stopProgressBar() {
        setViewVisibility(R.id.progressBar, false)
        showState()
    }

    override fun onResult(code: Int, data: Any?) {
        // the server no longer knows the application: a new one
        if (code == Candidate.GET_CANDIDATE_ERROR) check() else stopProgressBar()
    }

    private fun showState() {
        val candidate = Candidate.candidate
        setTextInTextView(R.id.tv_state, when {
            Candidate.isRejectedCandidate() -> getString(R.string.cand_state_rejected, candidate.rejectionReason)
            Candidate.isConfirmedCandidate() -> getString(R.string.cand_state_confirmed, candidate.driverId)
            candidate.state == CandidateState.NEW.state -> getString(R.string.cand_state_new)
            else -> ""
        })
        // a new application once the settings are here, or a new try after a rejection
        setViewVisibility(R.id.btn_apply, Candidate.taxiSettingsOrNull() != null && (candidate.state.isEmpty() || Candidate.isRejectedCandidate()))
    }
}
