/*
 * Holds the on/off state of the map's overlay layers as static flags. Terrain, places, roads,
 * quests, provinces and waypoints start on, and territory starts off. Each toggle flips one flag
 * and increments version, so comparing a saved version against version() shows whether any layer
 * changed since it was saved.
 */
package com.syrobex.murimcraft.client.map;

public final class MapLayers {
    private static boolean provinces = true;
    private static boolean territory = false;
    private static boolean waypoints = true;
    private static boolean terrain = true;
    private static boolean places = true;
    private static boolean roads = true;
    private static boolean quests = true;
    /**
     * Starts at 0 and is never reset; only equality with a previously saved value carries meaning.
     */
    private static int version;

    private MapLayers() {
    }

    public static boolean provinces() {
        return provinces;
    }

    public static boolean territory() {
        return territory;
    }

    public static boolean waypoints() {
        return waypoints;
    }

    /** Bumps on every toggle. */
    public static int version() {
        return version;
    }

    public static boolean terrain() {
        return terrain;
    }

    public static boolean places() {
        return places;
    }

    public static boolean roads() {
        return roads;
    }

    public static boolean quests() {
        return quests;
    }

    /**
     * The flag and version change together. Toggling the same layer twice restores the flag but
     * still leaves version two higher, so it counts as a change.
     */
    public static void toggleTerrain() {
        terrain = !terrain;
        version++;
    }

    public static void togglePlaces() {
        places = !places;
        version++;
    }

    public static void toggleRoads() {
        roads = !roads;
        version++;
    }

    public static void toggleQuests() {
        quests = !quests;
        version++;
    }

    public static void toggleProvinces() {
        provinces = !provinces;
        version++;
    }

    public static void toggleTerritory() {
        territory = !territory;
        version++;
    }

    public static void toggleWaypoints() {
        waypoints = !waypoints;
        version++;
    }
}
