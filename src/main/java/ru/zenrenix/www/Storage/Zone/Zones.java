package ru.zenrenix.www.Storage.Zone;

import java.util.ArrayList;

/**
 * Тарифные зоны
 */
public class Zones extends ArrayList<Zone> {

    /**
     * Зона по id; null, если такой нет
     */
    public Zone getById(int id) {
        for (Zone zone : this)
            if (zone.id == id)
                return zone;
        return null;
    }
}
