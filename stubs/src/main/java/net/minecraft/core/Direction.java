// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

public enum Direction {
    DOWN, EAST, NORTH, SOUTH, UP, WEST;
    public static class Axis {
    }
    public static class Plane {
    }
}
