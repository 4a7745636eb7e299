// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.util;

public class Ease {
    public static float inQuad(float t) {
        return t * t;
    }

    public static float outQuad(float t) {
        return 1 - (1 - t) * (1 - t);
    }

    public static float inOutSine(float t) {
        return (float) (-(Math.cos(Math.PI * t) - 1) / 2);
    }

    public static float inOutExpo(float t) {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        return (float) (t < 0.5 ? Math.pow(2, 20 * t - 10) / 2 : (2 - Math.pow(2, -20 * t + 10)) / 2);
    }
}
