/*
 * Splits the screen into a calculation child, with its own new TaximeterPresenter, and an order
 * info child. update forwards to every child fragment.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.zenrenix.www.R;

/**
 * The current order while the client is in the car: the taximeter and the order card
 */
public class TaximeterFragment extends CommonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_taximeter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Children are added only on first creation; after a state restore the fragment manager's
        // restored children are kept instead of being replaced.
        if (savedInstanceState == null)
            myFragmentManager.beginTransaction()
                    .replace(R.id.taximeter_calc_container, new TaximeterCalcFragment(new TaximeterPresenter()))
                    .replace(R.id.taximeter_order_container, new OrderInfoFragment())
                    .commit();
    }

    @Override
    public void update() {
        // Every child must be a CommonFragment, or the cast throws.
        for (Fragment f : myFragmentManager.getFragments())
            ((CommonFragment) f).update();
    }
}
