package ru.zenrenix.www.Storage.Zone;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Zones and transfer costs with their versions, as they are kept in a file
 */
public class PreservingZones implements Serializable {
    public int zonesVersion;
    public Zones zones;
    public int zonePathsVersion;
    public ArrayList<ZonePath> zonePaths;

    public PreservingZones(int zonesVersion, Zones zones, int zonePathsVersion, ArrayList<ZonePath> zonePaths) {
        this.zonesVersion = zonesVersion;
        this.zones = zones;
        this.zonePathsVersion = zonePathsVersion;
        this.zonePaths = zonePaths;
    }
}
