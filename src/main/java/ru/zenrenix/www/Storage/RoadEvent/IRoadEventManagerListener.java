package ru.zenrenix.www.Storage.RoadEvent;

import android.content.Context;

import ru.zenrenix.www.misc.RoutePoint;

/**
 * Карта просит создать событие на дороге в точке или показать событие
 */
public interface IRoadEventManagerListener {
    boolean createRoadEvent(Context context, RoutePoint point);

    boolean showRoadEvent(Context context, RoadEventInfo info);
}
