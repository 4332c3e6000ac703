/*
 * Keeps the zone list and the zone-path costs in memory, each with its own version number, and
 * stores both in a single serialized file. The constructor loads that file. `setZones` and
 * `setZonePaths` each replace their list and then save the whole snapshot, including the other
 * list. `clearZones` resets memory only and writes nothing. A version of -1 is both the starting
 * value and the cleared value.
 */
package ru.zenrenix.www.Storage.Zone;

import java.util.ArrayList;

import ru.zenrenix.www.utils.Utils;

public class ZonesStorage {

    private int zonesVersion = -1;
    private int zonePathsVersion = -1;

    private Zones zones = new Zones();
    private ArrayList<ZonePath> zonePaths = new ArrayList<>();

    public ZonesStorage() {
        load();
    }

    public int getZonesVersion() {
        return zonesVersion;
    }

    public int getZonePathsVersion() {
        return zonePathsVersion;
    }

    public Zones getZones() {
        return zones;
    }

    public void setZones(int version, ArrayList<Zone> list) {
        zones.clear();
        zonesVersion = version;
        zones.addAll(list);

        save();
    }

    public void clearZones() {
        zonesVersion = -1;
        zonePathsVersion = -1;
        zones.clear();
        zonePaths.clear();
    }

    public void setZonePaths(int version, ArrayList<ZonePath> list) {
        zonePaths.clear();
        // A version of zero or below leaves the previous version in place, but the path list is
        // still replaced and saved.
        if (version > 0) zonePathsVersion = version;
        zonePaths.addAll(list);

        save();
    }

    public Zone getZoneById(int zoneId) {
        if (zones != null) {
            return zones.getById(zoneId);
        }
        return null;
    }

    /**
     * Returns the cost of the first path that matches both zone ids, or 0 if none does. When the
     * request and the path both carry a group id above 0, only equal groups match. Otherwise the
     * group is ignored. For example, groupId 0 returns the first from/to match whatever its group,
     * while groupId 3 skips a path with group 5 but accepts one with group 0.
     */
    public float getZonePathCost(int fromZoneId, int toZoneId, int groupId) {
        if (zonePaths == null) return 0;

        for (ZonePath path : zonePaths) {
            if (path.fromZone == fromZoneId && path.toZone == toZoneId) {
                if (groupId > 0 && path.groupId > 0) {
                    if (groupId == path.groupId) {
                        return path.cost;
                    }
                } else {
                    return path.cost;
                }
            }
        }

        return 0;
    }

    private static final String ZONES_FILE = "Zones.dat";

    public void load() {
        final PreservingZones preservingZones = (PreservingZones) Utils.loadFileBySerializable(ZONES_FILE);
        if (preservingZones != null) {
            this.zonesVersion = preservingZones.zonesVersion;
            // Zones are appended to the existing collection, which is still empty when this runs
            // from the constructor. The path list is taken over as the loaded object itself.
            this.zones.addAll(preservingZones.zones);

            this.zonePathsVersion = preservingZones.zonePathsVersion;
            this.zonePaths = preservingZones.zonePaths;
        }
    }

    public void save() {
        Utils.saveFileBySerializable(ZONES_FILE, new PreservingZones(zonesVersion, zones, zonePathsVersion, zonePaths));
    }

}
