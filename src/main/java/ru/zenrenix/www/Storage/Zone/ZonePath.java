package ru.zenrenix.www.Storage.Zone;

import java.io.Serializable;

/**
 * Стоимость проезда из зоны в зону (для группы экипажей groupId; 0 — для всех)
 */
public class ZonePath implements Serializable {
    public int fromZone;
    public int toZone;
    public int groupId;
    public float cost;
}
