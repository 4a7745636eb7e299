// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.util;

import java.util.stream.IntStream;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float EPSILON = 1.0E-5F;

    /**
     * Exact sine from Math.sin, whereas the game's Mth.sin reads a 65536-entry lookup table, so
     * results there are slightly quantised and can differ in low digits.
     */
    public static float sin(float v) {
        return (float) Math.sin(v);
    }

    public static float sin(double v) {
        return (float) Math.sin(v);
    }

    /**
     * Exact cosine, unlike the game's Mth.cos, which reads the same lookup table as sin shifted by
     * a quarter turn.
     */
    public static float cos(float v) {
        return (float) Math.cos(v);
    }

    public static float cos(double v) {
        return (float) Math.cos(v);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    /**
     * Plain Math.atan2, whereas the game's Mth.atan2 is its own table-assisted approximation, so
     * results can differ slightly in low digits.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int floor(float v) {
        return (int) Math.floor(v);
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static long lfloor(double v) {
        return (long) Math.floor(v);
    }

    public static int ceil(float v) {
        return (int) Math.ceil(v);
    }

    public static int ceil(double v) {
        return (int) Math.ceil(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static long clamp(long v, long min, long max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double clampedLerp(double t, double a, double b) {
        return t < 0 ? a : t > 1 ? b : lerp(t, a, b);
    }

    public static float clampedLerp(float t, float a, float b) {
        return t < 0 ? a : t > 1 ? b : lerp(t, a, b);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static int lerpInt(float t, int a, int b) {
        return a + floor(t * (b - a));
    }

    public static int lerpDiscrete(float t, int a, int b) {
        int d = b - a;
        return a + floor(t * (d - 1)) + (t > 0 ? 1 : 0);
    }

    public static double inverseLerp(double v, double a, double b) {
        return (v - a) / (b - a);
    }

    public static float inverseLerp(float v, float a, float b) {
        return (v - a) / (b - a);
    }

    public static float rotLerp(float t, float a, float b) {
        return a + t * wrapDegrees(b - a);
    }

    public static float wrapDegrees(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static int wrapDegrees(int deg) {
        int i = deg % 360;
        if (i >= 180) i -= 360;
        if (i < -180) i += 360;
        return i;
    }

    public static float degreesDifference(float a, float b) {
        return wrapDegrees(b - a);
    }

    public static float degreesDifferenceAbs(float a, float b) {
        return Math.abs(degreesDifference(a, b));
    }

    public static float approach(float v, float target, float step) {
        step = Math.abs(step);
        return v < target ? clamp(v + step, v, target) : clamp(v - step, target, v);
    }

    public static float approachDegrees(float v, float target, float step) {
        float d = degreesDifference(v, target);
        return approach(v, v + d, step);
    }

    public static int square(int v) {
        return v * v;
    }

    public static long square(long v) {
        return v * v;
    }

    public static float square(float v) {
        return v * v;
    }

    public static double square(double v) {
        return v * v;
    }

    public static double lengthSquared(double x, double y) {
        return x * x + y * y;
    }

    public static double length(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }

    public static double lengthSquared(double x, double y, double z) {
        return x * x + y * y + z * z;
    }

    public static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static int sign(double v) {
        return v == 0 ? 0 : v > 0 ? 1 : -1;
    }

    public static boolean equal(float a, float b) {
        return Math.abs(b - a) < EPSILON;
    }

    public static boolean equal(double a, double b) {
        return Math.abs(b - a) < EPSILON;
    }

    public static float frac(float v) {
        return v - floor(v);
    }

    public static double frac(double v) {
        return v - lfloor(v);
    }

    public static int positiveModulo(int a, int b) {
        return Math.floorMod(a, b);
    }

    public static float positiveModulo(float a, float b) {
        return (a % b + b) % b;
    }

    public static double positiveModulo(double a, double b) {
        return (a % b + b) % b;
    }

    public static int nextInt(RandomSource random, int min, int max) {
        return min >= max ? min : random.nextInt(max - min + 1) + min;
    }

    public static float nextFloat(RandomSource random, float min, float max) {
        return min >= max ? min : random.nextFloat() * (max - min) + min;
    }

    public static double nextDouble(RandomSource random, double min, double max) {
        return min >= max ? min : random.nextDouble() * (max - min) + min;
    }

    public static int randomBetweenInclusive(RandomSource random, int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    public static float randomBetween(RandomSource random, float min, float max) {
        return random.nextFloat() * (max - min) + min;
    }

    /** A position hash, stable for the same coordinates. */
    public static long getSeed(int x, int y, int z) {
        long h = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        h = h * h * 42317861L + h * 11L;
        return h >> 16;
    }

    public static int hsvToRgb(float hue, float saturation, float value) {
        int rgb = java.awt.Color.HSBtoRGB(hue, saturation, value);
        return rgb & 0xFFFFFF;
    }

    /** Values from a centre outwards (centre, centre+step, centre-step, ...) kept within [min, max). */
    public static IntStream outFromOrigin(int origin, int min, int max, int step) {
        if (step < 1) throw new IllegalArgumentException("step must be positive");
        if (origin < min || origin >= max) return IntStream.empty();
        IntStream.Builder b = IntStream.builder();
        b.add(origin);
        for (int k = step; origin + k < max || origin - k >= min; k += step) {
            if (origin + k < max) b.add(origin + k);
            if (origin - k >= min) b.add(origin - k);
        }
        return b.build();
    }

    public static int smallestEncompassingPowerOfTwo(int v) {
        int i = v - 1;
        i |= i >> 1;
        i |= i >> 2;
        i |= i >> 4;
        i |= i >> 8;
        i |= i >> 16;
        return i + 1;
    }

    public static float map(float v, float a0, float a1, float b0, float b1) {
        return lerp(inverseLerp(v, a0, a1), b0, b1);
    }

    public static double map(double v, double a0, double a1, double b0, double b1) {
        return lerp(inverseLerp(v, a0, a1), b0, b1);
    }

    public static float invSqrt(float v) {
        return (float) (1.0 / Math.sqrt(v));
    }

    public static double invSqrt(double v) {
        return 1.0 / Math.sqrt(v);
    }

    public static double atan(double v) {
        return Math.atan(v);
    }
}
