/*
 * Builds the car step of the candidate form. Its text fields are keyed by carFields, and the
 * colour field gets a drop-down of the taxi service's colour names. The attributes list is
 * pre-ticked with the candidate's earlier choices. confirmInput validates the step and fillCarInfo
 * writes the fields and the chosen attributes back into Candidate, both through the helpers shared
 * with the driver step.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.carFields
import ru.zenrenix.www.view.CandidateAttributesList

/**
 * The car step: the car's data (colour from the taxi service's list) and attributes.
 */
class CandidateCarFragment : CommonFragment() {
    private lateinit var fields: Map<String, EditText>
    private lateinit var attributes: CandidateAttributesList

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_candidate_car, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fields = candidateFields(view, carFields)
        (fields.getValue("car_color") as AutoCompleteTextView).setAdapter(ArrayAdapter(requireContext(),
                android.R.layout.simple_dropdown_item_1line, Candidate.carColors?.data?.map { it.attrRecord?.name ?: "" } ?: emptyList()))
        attributes = view.findViewById(R.id.carAttributes)
        // Earlier choices go into the selection before setList receives the options.
        Candidate.candidateAttrs.carAttrs?.data?.let { attributes.selectedAttrList.addAll(it) }
        attributes.setList(Candidate.carAttrs ?: ArrayList())
    }

    /**
     * && stops at the first false, so with blank required fields the attribute check and its toast
     * are skipped.
     */
    fun confirmInput() = fields.requiredFilled() && attributesChosen(attributes, "car_attributes")

    fun fillCarInfo() {
        fields.fill()
        Candidate.candidateAttrs.carAttrs = chosen(attributes)
    }
}
