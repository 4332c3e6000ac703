package ru.zenrenix.www.Storage.RoadEvent;

import ru.zenrenix.www.misc.RoutePoint;

/**
 * Новое событие на дороге от водителя: тип (-1 — не выбран), комментарий, точка
 */
public class NewRoadEvent {
    public int typeId = -1;
    public String comment;
    public RoutePoint point;
}
