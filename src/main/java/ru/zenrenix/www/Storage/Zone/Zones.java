package ru.zenrenix.www.Storage.Zone;

import java.util.ArrayList;

/**
 * Tariff zones
 */
public class Zones extends ArrayList<Zone> {

    /**
     * Zone by id; null if there is none
     */
    public Zone getById(int id) {
        for (Zone zone : this)
            if (zone.id == id)
                return zone;
        return null;
    }
}
