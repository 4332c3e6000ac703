/*
 * Lets the driver pick a car before the shift. It shows the cars held by AvailableCarStorage under
 * a prompt row and hands the tapped car to that storage's choose().
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Cars.AvailableCarStorage;
import ru.zenrenix.www.Storage.Cars.Car;
import ru.zenrenix.www.ui.fragments.CommonFragment;

/**
 * Choice of a car before the shift among the free ones sent by the server
 */
public class AvailableCarsFragment extends CommonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's ListView has the id linearLayout.
        ListView list = view.findViewById(R.id.linearLayout);
        View header = getLayoutInflater().inflate(R.layout.simple_list_1row, list, false);
        setTextInTextView(header.findViewById(R.id.text), getString(R.string.s_select_car));
        // The header is added as not selectable, so tapping it fires no click; it still takes
        // position 0, so the first car is at position 1 and maps to index 0 of the car list.
        list.addHeaderView(header, null, false);
        // Each car is shown by its toString() in the row's text view.
        list.setAdapter(new ArrayAdapter<Car>(getContext(), R.layout.simple_list_1row, R.id.text, AvailableCarStorage.INSTANCE.getCars()));
        // Position 0 is the header
        list.setOnItemClickListener((parent, v, position, id) ->
                AvailableCarStorage.INSTANCE.choose(AvailableCarStorage.INSTANCE.getCars().get(position - 1)));
    }
}
