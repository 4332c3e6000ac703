/*
 * Holds road events and their types, filled by setRoadEvents and pushed to one map listener. The
 * map calls createRoadEvent on a long press, which opens a dialog whose OK button sends a new
 * event. It calls showRoadEvent to open an event's details. Types are filled before events because
 * each event looks up its title among them.
 */
package ru.zenrenix.www.Storage.RoadEvent;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.view.DialogRoadEventView;
import ru.zenrenix.www.view.RoadEventInfoView;

/**
 * Road events from the server: keeps them and their types, gives them to the map; creates a new
 * event on a long press on the map and shows an event when it is tapped
 */
public class RoadEventManager implements IRoadEventManagerListener {
    private static final RoadEventManager instance = new RoadEventManager();

    public interface UpdateRoadEvents {
        void updateEvents(ArrayList<RoadEventInfo> roadEvents);
    }

    /**
     * Both lists are cleared and refilled in place, so the list given to the listener is the same
     * object that later calls change.
     */
    private final RoadEventTypes types = new RoadEventTypes();
    private final ArrayList<RoadEventInfo> events = new ArrayList<>();
    private UpdateRoadEvents eventListener;

    public static RoadEventManager getInstance() {
        return instance;
    }

    /**
     * The listener gets the current events at once
     */
    public void setEventListener(UpdateRoadEvents listener) {
        // The new listener is filled at once, so the map shows the current events without waiting
        // for the next server message.
        eventListener = listener;
        if (listener != null)
            listener.updateEvents(events);
    }

    /**
     * Server message "road_events": types and all current events
     */
    public void setRoadEvents(JSONObject m) {
        types.clear();
        JSONArray list = m.optJSONArray("types");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject type = list.optJSONObject(i);
            types.add(new RoadEventType(type.optInt("id"), type.optString("name")));
        }
        events.clear();
        list = m.optJSONArray("events");
        for (int i = 0; list != null && i < list.length(); i++)
            events.add(new RoadEventInfo(list.optJSONObject(i), types));
        if (eventListener != null)
            eventListener.updateEvents(events);
    }

    @Override
    public boolean createRoadEvent(Context context, RoutePoint point) {
        // With no types there is nothing to choose, and an empty point has no place. Returning
        // false tells the caller that no dialog was opened.
        if (types.isEmpty() || point.isEmptyCoords())
            return false;
        final DialogRoadEventView view = new DialogRoadEventView(context);
        view.set(types, point);
        view.show(new AlertDialog.Builder(context).setTitle(R.string.road_event_new)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    NewRoadEvent event = view.getInfo();
                    // An event without a chosen type is dropped without any message.
                    if (event.typeId >= 0)
                        Network.getInstance().sendNewRoadEvent(event);
                }));
        return true;
    }

    @Override
    public boolean showRoadEvent(Context context, RoadEventInfo info) {
        RoadEventInfoView view = new RoadEventInfoView(context);
        view.set(info);
        view.show(new AlertDialog.Builder(context));
        return true;
    }
}
