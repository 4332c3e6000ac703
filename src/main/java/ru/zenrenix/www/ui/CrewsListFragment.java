/*
 * Fragment version of the crew list that owns its ListView and adapter instead of a list base
 * class. onCreateView creates a handler and registers it with Network. onResume restarts the
 * 5-second polling timer and registers the same handler again, and onPause stops the timer and
 * clears the handler, so updates arrive only while the fragment is resumed. Each Network message
 * calls update, which refreshes the adapter and shows the no-data text when the crew list is null
 * or empty. The adapter reads Core.getParkingCrews() on every call instead of holding its own
 * list.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.fragments.CommonFragment;

public class CrewsListFragment extends CommonFragment {

    private ListView listView;
    private TextView noData;
    private CrewListAdapter crewListAdapter;
    private ArrayList<TMDriverClasses.CarListItem> list = null;
    private Handler crewsHandler;

    // Requests the park's crew list every 5 seconds while connected
    private EverySecTimer timer = new EverySecTimer(5 * 1000) {
        @Override
        public void onTick() {
            if (Network.getInstance().isConnectionServer()) {
                Network.getInstance().sendParkInfoReq(Core.getCrewsListParkId());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The handler is kept in crewsHandler so onResume can register the same instance again
        // after onPause cleared it.
        Network.getInstance().setParkingCrewsHandler(crewsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Network.getInstance().setParkingCrewsHandler(this);
                update();
            }
        });

        View view = inflater.inflate(R.layout.fragment_crew_list, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noData = view.findViewById(R.id.tv_no_data);
        listView = view.findViewById(R.id.lv_crews);
        crewListAdapter = new CrewListAdapter();
        listView.setAdapter(crewListAdapter);
        // At first only a null list shows the no-data text; an empty non-null list keeps it hidden
        // until update runs.
        setViewVisibility(noData, Core.getParkingCrews() == null);
    }

    /**
     * Returns null for an out-of-range position or a missing list, so a tap with position -1 does
     * nothing.
     */
    protected Object getListItem(int position) {
        return (Core.getParkingCrews() != null && position >= 0 && position < Core.getParkingCrews().size()) ?
                Core.getParkingCrews().get(position) : null;
    }

    protected void configureView(int position, View view) {
        TMDriverClasses.CarListItem carListItem = (TMDriverClasses.CarListItem) getListItem(position);
        if (carListItem != null) {
            ((TextView) view.findViewById(R.id.text)).setText(carListItem.toString());
        }
    }

    protected int getListCount() {
        return (Core.getParkingCrews() != null) ? Core.getParkingCrews().size() : 0;
    }

    /**
     * Does nothing unless there is a crew at that position and driver messages are enabled.
     */
    protected void onClickItem(int position, View view) {
        TMDriverClasses.CarListItem carListItem = (TMDriverClasses.CarListItem) getListItem(position);
        if (carListItem != null && ServerSettings.isDriverMessages()) {
            DrvMessages.showDriverChat(getActivity(), carListItem.name);
        }
    }

    public void onResume() {
        super.onResume();
        timer.start();
        // The handler is set again here because onPause cleared it.
        Network.getInstance().setParkingCrewsHandler(crewsHandler); // onPause took it away
    }

    public void onPause() {
        super.onPause();
        timer.stop();
        Network.getInstance().setParkingCrewsHandler(null);
    }

    @Override
    public void update() {
        // Relies on onViewCreated having set crewListAdapter and noData.
        crewListAdapter.notifyDataSetChanged();
        noData.setVisibility(Core.getParkingCrews() == null || Core.getParkingCrews().size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the activity version, CrewsListAct, rather than hosting this fragment. Returns false
     * when it cannot be started.
     */
    public static boolean show(Context context) {
        try {
            Intent intent = new Intent(context, CrewsListAct.class);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
        }
        return false;
    }

    protected int getRowLayoutResource() {
        return R.layout.simple_list_1row;
    }

    protected int getTextNotDataResource() {
        return R.string.s_no_crews;
    }

    private class CrewListAdapter extends BaseAdapter {
        /**
         * A single listener is shared by all rows and reads the position from the tag that getView
         * sets. A tag that is not an Integer gives -1, which getListItem turns into null, so the
         * tap is ignored.
         */
        private View.OnClickListener itemOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = -1;
                if (view.getTag() instanceof Integer) {
                    position = (Integer) view.getTag();
                }
                onClickItem(position, view);
            }
        };

        @Override
        public int getCount() {
            return (Core.getParkingCrews() != null) ? Core.getParkingCrews().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (Core.getParkingCrews() != null && position >= 0 && position < Core.getParkingCrews().size()) ?
                    Core.getParkingCrews().get(position) : null;
        }

        @Override
        public long getItemId(int i) {
            // The position itself serves as the row id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The row is inflated without a parent, and the left padding is applied only to
                // new rows; recycled rows keep theirs.
                view = getLayoutInflater().inflate(getRowLayoutResource(), null);
                view.setPadding(Math.round(getResources().getDimension(R.dimen.standard_margin)), 0, 0, 0);
            }
            // The tag is reset on every bind because a recycled row may now show a different
            // position.
            view.setTag(position);
            view.setOnClickListener(itemOnClickListener);

            configureView(position, view);
            return view;
        }
    }
}
