package ru.zenrenix.www.Storage.RoadEvent;

import android.content.Context;

import ru.zenrenix.www.misc.RoutePoint;

/**
 * The map asks to create a road event at a point or to show an event
 */
public interface IRoadEventManagerListener {
    boolean createRoadEvent(Context context, RoutePoint point);

    boolean showRoadEvent(Context context, RoadEventInfo info);
}
