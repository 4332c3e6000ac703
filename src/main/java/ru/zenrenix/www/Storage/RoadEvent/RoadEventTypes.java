/*
 * Looks a type up by id with a linear scan; the first match wins, and null means no match.
 */
package ru.zenrenix.www.Storage.RoadEvent;

import java.util.ArrayList;

/**
 * Road event types
 */
public class RoadEventTypes extends ArrayList<RoadEventType> {

    public RoadEventType getById(int id) {
        for (RoadEventType type : this)
            if (type.getId() == id)
                return type;
        return null;
    }
}
