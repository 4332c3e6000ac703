/*
 * Pages parking buttons through ParkingAdapter in a ViewPager. The adapter is built on the first
 * update after view creation and rebuilt only when Core's parking count changes; otherwise the
 * existing adapter refreshes its buttons. The fragment is the adapter's click and long-click
 * listener. A tap asks a HomeFragment parent to show that parking's orders; a long tap requests
 * parking info and opens the crews list.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.ui.CrewsListAct;

/**
 * Parkings page by page (ParkingAdapter). A tap opens the parking's orders, a long tap
 * the crews on it.
 */
public class ParkFragment extends CommonFragment implements View.OnLongClickListener {
    private ViewPager pager;
    private ParkingAdapter adapter;
    /**
     * Parking count of the last built adapter; -1 before any build.
     */
    private int parkCount = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_park, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.park_pager);
        // A new view means a new pager, so the old adapter is dropped and the next update builds
        // one.
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void update() {
        // update can arrive before the view is created.
        if (pager == null)
            return;
        // Another parking count changes the pages: rebuild the adapter; else update the buttons
        if (adapter == null || parkCount != Core.getParkingList().size()) {
            parkCount = Core.getParkingList().size();
            // Any orientation other than landscape counts as portrait.
            boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            // The two size arguments swap with orientation: 4 and 3 in portrait, 3 and 4 in
            // landscape. This fragment is passed in as the buttons' listener.
            adapter = new ParkingAdapter(getContext(), portrait ? 4 : 3, portrait ? 3 : 4, this);
            pager.setAdapter(adapter);
        } else {
            adapter.updateParkButtons();
        }
    }

    @Override
    public void onClick(View v) {
        // Only a HomeFragment parent reacts; each button's tag must hold a ParkingItem.
        if (getParentFragment() instanceof HomeFragment)
            ((HomeFragment) getParentFragment()).orders(((ParkingItem) v.getTag()).id);
    }

    @Override
    public boolean onLongClick(View v) {
        int parkId = ((ParkingItem) v.getTag()).id;
        // The id is stored in Core and the info request is sent before the crews screen opens.
        Core.setCrewsListParkId(parkId);
        Network.getInstance().sendParkInfoReq(parkId);
        CrewsListAct.show(getActivity());
        // Returning true consumes the long tap, so onClick does not fire as well.
        return true;
    }
}
