// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.util;

public record Interval(float min, float max) {
    public static Interval of(float min, float max) {
        return new Interval(min, max);
    }
}
