package ru.zenrenix.www.Storage.RoadEvent;

import java.util.ArrayList;

/**
 * Типы событий на дороге
 */
public class RoadEventTypes extends ArrayList<RoadEventType> {

    public RoadEventType getById(int id) {
        for (RoadEventType type : this)
            if (type.getId() == id)
                return type;
        return null;
    }
}
