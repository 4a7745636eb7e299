/*
 * Maps a rectangle on a table face into table-local space and turns it into flat quads, with no
 * drawing calls involved. Axes chooses how the face's two coordinates land on table-local X and Z.
 * localX and localZ map one point. footprint and rect bound the four mapped corners. addMarker
 * clamps a part of the face, bounds it with rect, and emits a top quad and up to four side quads
 * into the caller's list.
 */
package com.syrobex.murimcraft.client.war;

import java.util.List;

/** Pure table-local geometry helpers, free of rendering calls. */
public final class WarMapMesh {
    private WarMapMesh() {}

    /**
     * For each component, along passes the value through when positive, mirrors it as 1 minus the
     * value when negative, and drops it when zero. The side components act on the first input and
     * the face components on the second.
     */
    public record Axes(int sideX, int sideZ, int faceX, int faceZ) {}

    /**
     * With Axes(1,0,0,-1) and input (0.25, 0.1), localX gives 0.25 + 0 = 0.25 and localZ gives 0 +
     * (1 − 0.1) = 0.9.
     */
    public static float localX(Axes a, float localX, float localZ) {
        return along(a.sideX(), localX) + along(a.faceX(), localZ);
    }

    public static float localZ(Axes a, float localX, float localZ) {
        return along(a.sideZ(), localX) + along(a.faceZ(), localZ);
    }

    /** [minX,minZ,maxX,maxZ] footprint in table-local units for the rotated face. */
    public static float[] footprint(Axes a, float power, float length) {
        // The seeds are the float extremes, so the first mapped corner replaces all four of them.
        float minX = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        // Maps all four corners and takes their min and max, so the bounds hold whichever way the
        // axes flip.
        float[] xs = {0, power, 0, power};
        float[] zs = {0, 0, length, length};
        for (int i = 0; i < 4; i++) {
            float x = localX(a, xs[i], zs[i]);
            float z = localZ(a, xs[i], zs[i]);
            minX = Math.min(minX, x); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxZ = Math.max(maxZ, z);
        }
        return new float[]{minX, minZ, maxX, maxZ};
    }

    /** A box over part of a {@code width}×{@code length} face, clamped to it, from {@code y0} to {@code y1}. */
    public static void addMarker(List<Quad> out, Axes a, float width, float length,
                                 float du, float dv, float partW, float partD,
                                 float y0, float y1, int argb) {
        // du runs along the width, dv along the length.
        float u0 = Math.clamp(du, 0f, width), v0 = Math.clamp(dv, 0f, length);
        float u1 = Math.clamp(du + partW, 0f, width), v1 = Math.clamp(dv + partD, 0f, length);
        // Clamping can collapse the box. For example, a du past the width gives u0 = u1 = width,
        // and nothing is added.
        if (u1 - u0 < 0.001f || v1 - v0 < 0.001f || y1 - y0 < 0.001f) return;
        // The box is bounded after mapping, so its sides line up with the table-local axes.
        Rect r = rect(a, u0, v0, u1, v1);
        out.add(top(r, y1, argb));                                     // top
        vertical(out, r.minX(), r.minZ(), r.minX(), r.maxZ(), y0, y1, -1, 0, argb); // -X
        vertical(out, r.maxX(), r.minZ(), r.maxX(), r.maxZ(), y0, y1, 1, 0, argb); // +X
        vertical(out, r.minX(), r.minZ(), r.maxX(), r.minZ(), y0, y1, 0, -1, argb); // -Z
        vertical(out, r.minX(), r.maxZ(), r.maxX(), r.maxZ(), y0, y1, 0, 1, argb); // +Z
    }

    public record Quad(float x0, float y0, float z0,
                       float x1, float y1, float z1,
                       float x2, float y2, float z2,
                       float x3, float y3, float z3,
                       float nx, float ny, float nz,
                       int color, boolean top) {}

    private static Quad top(Rect r, float y, int argb) {
        return new Quad(r.minX(), y, r.minZ(), r.minX(), y, r.maxZ(), r.maxX(), y, r.maxZ(),
                r.maxX(), y, r.minZ(), 0, 1, 0, argb, true);
    }

    private static void vertical(List<Quad> out, float x0, float z0, float x1, float z1,
                                 float y0, float y1, float px, float pz, int argb) {
        float dx = x1 - x0, dz = z1 - z0;
        if (Math.hypot(dx, dz) < 0.0001 || y1 - y0 < 0.0001f) return;
        // The normal is the edge direction turned a quarter: an edge from (0,0) to (0,1) gives
        // (1,0). If the requested side is −X, the dot product is −1, so the ends swap and the
        // normal becomes (−1,0).
        float nx = dz, nz = -dx;
        // Flip the edge so its normal faces the requested side
        if (nx * px + nz * pz < 0f) { float tx = x0, tz = z0; x0 = x1; z0 = z1; x1 = tx; z1 = tz; nx = -nx; nz = -nz; }
        // Scales the normal to unit length. A zero-length normal is dropped instead of being
        // divided by zero.
        float len = (float) Math.hypot(nx, nz);
        if (len < 1e-6f) return;
        out.add(new Quad(x0, y0, z0, x0, y1, z0, x1, y1, z1, x1, y0, z1, nx/len, 0, nz/len, argb, false));
    }

    private record Rect(float minX, float minZ, float maxX, float maxZ) {}

    private static Rect rect(Axes a, float u0, float v0, float u1, float v1) {
        float ax = localX(a, u0, v0), az = localZ(a, u0, v0);
        float bx = localX(a, u1, v0), bz = localZ(a, u1, v0);
        float cx = localX(a, u1, v1), cz = localZ(a, u1, v1);
        float dx = localX(a, u0, v1), dz = localZ(a, u0, v1);
        return new Rect(Math.min(Math.min(ax, bx), Math.min(cx, dx)),
                        Math.min(Math.min(az, bz), Math.min(cz, dz)),
                        Math.max(Math.max(ax, bx), Math.max(cx, dx)),
                        Math.max(Math.max(az, bz), Math.max(cz, dz)));
    }

    private static float along(int component, float value) {
        if (component > 0) return value;
        if (component < 0) return 1f - value;
        return 0f;
    }
}
