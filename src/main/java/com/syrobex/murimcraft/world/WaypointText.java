package com.syrobex.murimcraft.world;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * A waypoint written into chat in the map mods' share form,
 * {@code [name:"Name", x:1, y:64, z:2]}, so a player with a map mod can pick it up.
 */
public final class WaypointText {

    private WaypointText() {}

    /** A waypoint without a height: the map mod puts it on the surface. */
    public static String of(String name, int x, int z) {
        // Coordinates are ints and need no escaping; only the name is cleaned.
        return "[name:\"" + clean(name) + "\", x:" + x + ", z:" + z + "]";
    }

    /**
     * With a height, the map mod places the waypoint at y as given.
     */
    public static String of(String name, int x, int y, int z) {
        return "[name:\"" + clean(name) + "\", x:" + x + ", y:" + y + ", z:" + z + "]";
    }

    /** The waypoint as a grey suffix to append to a chat line. */
    public static Component suffix(String waypoint) {
        return Component.literal(" " + waypoint).withStyle(ChatFormatting.GRAY);
    }

    /** A quote or bracket in the name would end the field early, so those are dropped. */
    private static String clean(String name) {
        // For example, Gate "East" [2] becomes Gate East 2.
        return name.replace("\"", "").replace("[", "").replace("]", "");
    }
}
