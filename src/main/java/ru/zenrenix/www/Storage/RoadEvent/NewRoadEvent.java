package ru.zenrenix.www.Storage.RoadEvent;

import ru.zenrenix.www.misc.RoutePoint;

/**
 * A new road event from the driver: type (-1: not chosen), comment, point
 */
public class NewRoadEvent {
    public int typeId = -1;
    public String comment;
    public RoutePoint point;
}
