package com.syrobex.murimcraft.fx;

import net.minecraft.util.Mth;

/**
 * The plum crest outline: five petals, each a circular arc around a point on a ring, joined by
 * quadratic bezier notches that bend toward the center.
 */
public final class PlumCrest {
    private PlumCrest() {
    }

    public static final int PETALS = 5;

    static final float PETAL_AT = 0.58f;
    static final float PETAL_R = 0.38f;
    static final float ARC_FROM = -1.7f;
    static final float ARC_TO = 2.9f;
    static final float RIM = 0.85f;
    static final float SWIRL = 0.18f;

    /** Petal direction; petal 0 points up, successive petals a fifth of a turn clockwise. */
    static float petalAngle(int k) {
        return Mth.HALF_PI - Mth.TWO_PI * k / (float) PETALS;
    }

    private static void rim(int k, float t, float[] out) {
        float dir = petalAngle(k);
        // t runs from 0 to 1 and sweeps the arc from ARC_TO back to ARC_FROM, relative to the
        // petal direction.
        float ang = dir + ARC_TO + (ARC_FROM - ARC_TO) * t;
        out[0] = PETAL_AT * Mth.cos(dir) + PETAL_R * Mth.cos(ang);
        out[1] = PETAL_AT * Mth.sin(dir) + PETAL_R * Mth.sin(ang);
    }

    /** Point at normalized position {@code s} along the outline, rotated by {@code turn} radians. */
    public static void at(float s, float turn, float[] out) {
        // Each petal takes a fifth of s; s = 0.3 gives x = 1.5, so petal 1 at t = 0.5.
        float x = Math.clamp(s, 0.0f, 1.0f) * PETALS;
        // s = 1 would give k = 5; it is held at the last petal with t = 1, which lands in the
        // notch end.
        int k = Math.min(PETALS - 1, (int) x);
        float t = x - k;
        // The first 85% of each petal segment is the arc, and the rest is the notch to the next
        // petal.
        if (t < RIM) {
            rim(k, t / RIM, out);
        } else {
            float w = (t - RIM) / (1.0f - RIM);
            float[] a = new float[2], b = new float[2];
            rim(k, 1.0f, a);
            // The notch ends at the start of the next petal's arc; modulo wraps petal 4 back to
            // petal 0.
            rim((k + 1) % PETALS, 0.0f, b);
            float mid = (petalAngle(k) + petalAngle(k + 1)) * 0.5f;
            // The control point sits between the two petals at radius SWIRL, pulling the notch
            // toward the center.
            float cx = SWIRL * Mth.cos(mid), cy = SWIRL * Mth.sin(mid);
            float iw = 1.0f - w;
            out[0] = iw * iw * a[0] + 2.0f * iw * w * cx + w * w * b[0];
            out[1] = iw * iw * a[1] + 2.0f * iw * w * cy + w * w * b[1];
        }
        if (turn != 0.0f) {
            // A standard 2D rotation; u holds the old x so the y update uses the unrotated value.
            float c = Mth.cos(turn), sn = Mth.sin(turn);
            float u = out[0];
            out[0] = u * c - out[1] * sn;
            out[1] = u * sn + out[1] * c;
        }
    }

    // Outline sampled once as a closed polyline for distance queries.
    private static final int SAMPLES = 240;
    /**
     * Sampled once in the static block; distance treats the samples as a closed loop.
     */
    private static final float[] SU = new float[SAMPLES], SV = new float[SAMPLES];

    static {
        float[] p = new float[2];
        for (int i = 0; i < SAMPLES; i++) {
            at(i / (float) SAMPLES, 0.0f, p);
            SU[i] = p[0];
            SV[i] = p[1];
        }
    }

    /** Distance from (u,v) to the nearest plum edge (0 on the boundary); caller thresholds. */
    public static float distance(float u, float v) {
        float best = Float.MAX_VALUE;
        for (int i = 0; i < SAMPLES; i++) {
            int j = (i + 1) % SAMPLES;
            float ax = SU[i], ay = SV[i];
            float dx = SU[j] - ax, dy = SV[j] - ay;
            float len2 = dx * dx + dy * dy;
            // Degenerate segments use their start point to avoid dividing by zero.
            float t = len2 < 1e-9f ? 0.0f : Math.clamp(((u - ax) * dx + (v - ay) * dy) / len2, 0.0f, 1.0f);
            float ex = u - ax - t * dx, ey = v - ay - t * dy;
            best = Math.min(best, ex * ex + ey * ey);
        }
        // Squared distances are compared, and the root is taken once at the end.
        return (float) Math.sqrt(best);
    }
}
