/*
 * Shows the shift list held by ShiftManager under a title row that cannot be tapped, and starts
 * the tapped shift on the server; update rebuilds the adapter from the current list.
 */
package ru.zenrenix.www.Storage.Shift;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.fragments.CommonFragment;

/**
 * Choice of a shift from the list the server sent; the chosen shift starts on the server
 */
public class ShiftListFragment extends CommonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = view.findViewById(R.id.linearLayout);
        View header = getLayoutInflater().inflate(R.layout.simple_list_1row, list, false);
        setTextInTextView(header.findViewById(R.id.text), getString(R.string.s_select_shift));
        list.addHeaderView(header, null, false);
        // Position 0 is the header
        list.setOnItemClickListener((parent, v, position, id) ->
                ShiftManager.startShift(ShiftManager.getShiftList().get(position - 1).shiftID));
        // Fills the list once on creation; later changes come through update.
        update();
    }

    @Override
    public void update() {
        // Update can run before the view exists or after it is gone, and then does nothing; a
        // fresh adapter over ShiftManager's current list picks up a list that was replaced there.
        if (getView() != null)
            ((ListView) getView().findViewById(R.id.linearLayout)).setAdapter(
                    new ArrayAdapter<>(getContext(), R.layout.simple_list_1row, R.id.text, ShiftManager.getShiftList()));
    }
}
