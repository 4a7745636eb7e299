// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.util;

import org.joml.Vector3f;

public class ARGB {
    public static int alpha(int c) {
        return c >>> 24;
    }

    public static int red(int c) {
        return c >> 16 & 0xFF;
    }

    public static int green(int c) {
        return c >> 8 & 0xFF;
    }

    public static int blue(int c) {
        return c & 0xFF;
    }

    public static int color(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    public static int color(int r, int g, int b) {
        return color(255, r, g, b);
    }

    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    public static int color(float alpha, int rgb) {
        return color(Math.round(Mth.clamp(alpha, 0f, 1f) * 255), rgb);
    }

    public static int opaque(int rgb) {
        return rgb | 0xFF000000;
    }

    public static int scaleRGB(int c, float k) {
        return color(alpha(c), Mth.clamp((int) (red(c) * k), 0, 255), Mth.clamp((int) (green(c) * k), 0, 255),
                Mth.clamp((int) (blue(c) * k), 0, 255));
    }

    public static Vector3f vector3fFromRGB24(int rgb) {
        return new Vector3f(red(rgb) / 255f, green(rgb) / 255f, blue(rgb) / 255f);
    }

    public static int lerp(float t, int a, int b) {
        return color(Mth.lerpInt(t, alpha(a), alpha(b)), Mth.lerpInt(t, red(a), red(b)),
                Mth.lerpInt(t, green(a), green(b)), Mth.lerpInt(t, blue(a), blue(b)));
    }
}
