/*
 * Three buttons forward to the host CandidateInfoAct's driver, car and photo methods. The photo
 * button is visible only when Candidate reports at least one photo view.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.ui.CandidateInfoAct

/**
 * The application's contents: its steps (driver, car, photos when the taxi service wants them).
 */
class WorksheetFragment : CommonFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_worksheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The host must be CandidateInfoAct; the cast throws otherwise.
        val act = activity as CandidateInfoAct
        view.findViewById<View>(R.id.btnDriver).setOnClickListener { act.putDriverInfo() }
        view.findViewById<View>(R.id.btnCar).setOnClickListener { act.putCarInfo() }
        view.findViewById<View>(R.id.btnPhoto).setOnClickListener { act.putPhotoInfo() }
        // A photo view count of 0 keeps the photo step off screen.
        setViewVisibility(view.findViewById(R.id.btnPhoto), Candidate.photoViewsSize() > 0)
    }
}
