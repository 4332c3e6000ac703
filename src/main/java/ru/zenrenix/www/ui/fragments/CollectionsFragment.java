/*
 * Shows a radio list built from a CollectionStorage, whose source each nested subclass picks:
 * order filters or distribution parameters. The fragment is the storage's update listener only
 * between onResume and onPause. Each update replaces the adapter with one built from the storage's
 * current items. Disabled items appear as upper-case header text with no radio button or icon. A
 * radio tap runs the item's own listener and then rebuilds the list, so the checked marks follow
 * the storage.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.CollectionStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * Choice of one item from the server's set: order filters or distributions
 */
public abstract class CollectionsFragment extends CommonFragment {

    protected abstract CollectionStorage getStorage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and refreshed at once, since changes made while paused were not
        // delivered.
        getStorage().setUpdateListener(this);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        getStorage().setUpdateListener(null);
    }

    @Override
    public void update() {
        // Without a view there is nothing to draw into.
        if (getView() == null)
            return;
        ListView list = getView().findViewById(R.id.linearLayout);
        list.setAdapter(new ArrayAdapter<TMDriverClasses.ListItem>(getContext(), R.layout.row_radio, getStorage().getListItems(getActivity())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given; every view in it is set below, so no
                // state from a previous item remains.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.row_radio, parent, false);
                TMDriverClasses.ListItem item = getItem(position);
                RadioButton rb = row.findViewById(R.id.radioButton);
                // An unavailable item is a header
                rb.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                row.findViewById(R.id.icon).setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                setViewVisibility(row.findViewById(R.id.tv_text), !item.enabled);
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.icon);
                setTextInTextView(row.findViewById(R.id.tv_text), item.name.toUpperCase());
                rb.setText(item.name);
                rb.setChecked(item.checked);
                rb.setOnClickListener(v -> {
                    item.listener.onClick(v);
                    // Rebuilding after the item's listener lets the checked marks reflect whatever
                    // that listener changed in the storage.
                    update();
                });
                return row;
            }
        });
    }

    public static class FiltersFragment extends CollectionsFragment {
        @Override
        protected CollectionStorage getStorage() {
            return OrderFilterStorage.getInstance();
        }
    }

    public static class DistribsFragment extends CollectionsFragment {
        @Override
        protected CollectionStorage getStorage() {
            return DistribOrdersParamsStorage.getInstance();
        }
    }
}
