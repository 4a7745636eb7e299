package com.syrobex.murimcraft.client.map;

import com.syrobex.murimcraft.map.SurfaceClass;

import java.util.Arrays;
import java.util.function.IntBinaryOperator;

/**
 * Turns a coarse (step-spaced) lattice of {@code packed{height, SurfaceClass}}
 * samples into one tile's worth of map pixels, on the CPU only.
 *
 * <p>The inputs are <b>smoothed fields</b> sampled with bilinear/bicubic
 * filtering, so coastlines and relief don't show the stair-steps of the
 * underlying samples. The coverage mask is blurred before it is thresholded,
 * so the edge of known land fades out, and higher ground shifts the whole
 * ground colour toward rock and then snow.
 */
public final class MapPainter {
    /** Open water (ARGB). */
    public static final int WATER = 0xFF6290BC;
    public static final int DEEP = 0xFF4E7AA6;
    public static final int RIVER = 0xFF6A9AC8;
    /** Water pixel drawn next to land. */
    public static final int SHORE = 0xFF3E6A96;
    /** Road lane colour. */
    public static final int ROAD = 0xFF8C7A5E;
    /** Higher ground / rock tint. */
    public static final int MOUNTAIN = 0xFFA0A09C;
    /** Tint for the highest ground. */
    private static final int PEAK = 0xFFDADCDC;
    private static final int ROAD_CORE = 0xFF6A5A42;
    private static final int SEA = 127;

    private static final int[] LAND = new int[23];
    static {
        LAND[0] = 0xFFA9B98A;
        LAND[1] = DEEP;
        LAND[2] = WATER;
        LAND[3] = RIVER;
        LAND[4] = 0xFFDCD6B0;
        LAND[5] = 0xFFA9B98A;
        LAND[22] = 0xFFB2C092;
        LAND[6] = 0xFF7F9B70;
        LAND[7] = 0xFF6A8660;
        LAND[8] = 0xFF788F7E;
        LAND[9] = 0xFF7FA06A;
        LAND[10] = 0xFFC2BC8E;
        LAND[11] = 0xFFDCD2AA;
        LAND[12] = 0xFFC09070;
        LAND[13] = 0xFF7E8A6C;
        LAND[14] = 0xFFA0A09C;
        LAND[15] = 0xFFEEF0F2;
        LAND[16] = 0xFFC4D8E8;
        LAND[17] = 0xFFC4B486;
        LAND[18] = 0xFFA89884;
        LAND[19] = 0xFFACA8A0;
        LAND[20] = 0xFFDEBFCB;
        LAND[21] = 0xFFD8703A;
    }

    private MapPainter() {
    }

    /** Drawn base colour for a class (no height tint, no road blend). */
    public static int base(int cls) {
        int k = SurfaceClass.kind(cls);
        // Kinds outside the table fall back to LAND[5]; LAND[0] holds the same colour.
        return k >= 0 && k < LAND.length ? LAND[k] : LAND[5];
    }

    /**
     * A coarse lattice of heights and surface classes. {@code cls < 0} marks a
     * cell without a sample.
     */
    public record Lattice(int x0, int z0, int step, int w, int h,
                          float[] height, int[] cls) {
        public boolean empty() {
            for (int c : cls) {
                if (c >= 0) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Samples a lattice around {@code [minX,maxX]×[minZ,maxZ]} at cell
     * <b>centres</b> through {@code sampler}. A sample holds the class in its
     * low byte and the height in the next byte; a negative sample means no data.
     */
    public static Lattice lattice(IntBinaryOperator sampler, int minX, int minZ,
                                  int maxX, int maxZ, int step) {
        int s = Math.max(1, step);
        // Origin snaps down to a multiple of step, then backs off one cell so the bicubic and blur
        // kernels have a sample left of minX. With step 8 and minX 13 this gives x0 = 8 - 8 = 0.
        int x0 = Math.floorDiv(minX, s) * s - s;
        int z0 = Math.floorDiv(minZ, s) * s - s;
        // Two extra cells past maxX plus one for the truncated division keep the 4-tap bicubic in
        // range on the far side; the minimum of 2 keeps bilinear's i+1 and j+1 valid.
        int w = Math.max(2, (maxX - x0) / s + 3);
        int h = Math.max(2, (maxZ - z0) / s + 3);
        float[] height = new float[w * h];
        int[] cls = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Samples are taken at cell centres (x0 + i*s + s/2), which is why paint subtracts
                // 0.5 when mapping world coordinates to lattice indices.
                int v = sampler.applyAsInt(x0 + i * s + s / 2, z0 + j * s + s / 2);
                int at = j * w + i;
                if (v < 0) {
                    cls[at] = -1;
                    height[at] = Float.NaN;
                } else {
                    cls[at] = v & 0xFF;
                    // Height is only the second byte, so it ranges 0..255; values from a wider
                    // sampler are truncated here.
                    height[at] = (v >> 8) & 0xFF;
                }
            }
        }
        return new Lattice(x0, z0, s, w, h, height, cls);
    }

    /**
     * Interpolate a coarse lattice to this tile's pixels: smoothed-height normals
     * (bicubic), smoothed land coverage (bilinear), and corner-consistent water,
     * so contours and the shoreline are smooth lines, not stair-steps of the
     * underlying samples.
     */
    public static int[] paint(Lattice lat, double originX, double originZ,
                              double bpp, int w, int h) {
        // Height: fill gaps, then a light blur for smoother relief.
        float[] filled = fillMissing(lat);
        float[] smooth = blur(filled, lat.w, lat.h, 1);
        // Coverage: blurred over ~6 blocks so the edge of known land fades out.
        float[] presence = new float[lat.w * lat.h];
        for (int i = 0; i < presence.length; i++) {
            presence[i] = lat.cls[i] >= 0 ? 1f : 0f;
        }
        int fade = Math.max(1, Math.round(6f / lat.step));
        presence = blur(presence, lat.w, lat.h, fade);
        // Water mask, lightly blurred at fine steps to round the shore.
        float[] wet = new float[lat.w * lat.h];
        for (int i = 0; i < wet.length; i++) {
            wet[i] = lat.cls[i] >= 0 && SurfaceClass.water(lat.cls[i]) ? 1f : 0f;
        }
        if (lat.step <= 4) {
            wet = blur(wet, lat.w, lat.h, 1);
        }
        // Road mask: a wide blur gives the paved bed, a tent filter softens the lane.
        float[] roads = new float[lat.w * lat.h];
        for (int i = 0; i < roads.length; i++) {
            roads[i] = lat.cls[i] >= 0 && SurfaceClass.road(lat.cls[i]) ? 1f : 0f;
        }
        float[] paved = blur(roads, lat.w, lat.h, 2);
        if (lat.step <= 8) {
            roads = tent(roads, lat.w, lat.h);
        }

        float[] hp = new float[w * h];
        float[] alpha = new float[w * h];
        int[] cls = new int[w * h];
        float[] road = new float[w * h]; // 0..1 road lane strength
        double inv = 1.0 / lat.step;
        for (int py = 0; py < h; py++) {
            double wz = originZ + (py + 0.5) * bpp;
            for (int px = 0; px < w; px++) {
                double wx = originX + (px + 0.5) * bpp;
                // Subtracting 0.5 lines index 0 up with the first cell centre, matching the s/2
                // offset used when the lattice was sampled.
                double fx = (wx - lat.x0) * inv - 0.5;   // cell centre = index 0
                double fz = (wz - lat.z0) * inv - 0.5;
                int at = py * w + px;
                hp[at] = bicubic(smooth, lat, fx, fz);
                float pres = bilinear(presence, lat, fx, fz);
                // Coverage becomes opaque only between 0.35 and 0.65, so a single known cell
                // blurred into empty ones never reaches full alpha.
                alpha[at] = smoothstep(0.35f, 0.65f, pres);
                int c = nearest(lat, fx, fz);
                boolean isWet = bilinear(wet, lat, fx, fz) > 0.5f;
                // When the nearest cell disagrees with the smoothed water mask, a corner cell of
                // the matching kind is used instead so the shoreline follows the smooth mask
                // rather than cell squares; with no such corner the nearest class is kept.
                if (c >= 0 && SurfaceClass.water(c) != isWet) {
                    int alt = corner(lat, fx, fz, isWet);
                    if (alt >= 0) {
                        c = alt;
                    }
                }
                // Paved beds only appear at steps of 8 or below, the same range where roads get
                // the tent filter; coarser lattices draw lanes only.
                float pave = lat.step <= 8 ? bilinear(paved, lat, fx, fz) : 0f;
                // Lane fades as the paved core firms up.
                road[at] = bilinear(roads, lat, fx, fz) * (1f - smoothstep(0.6f, 0.8f, pave));
                // Above 0.8 the lane factor above is already zero, so switching to class 18 does
                // not drop a visible lane.
                if (c >= 0 && !SurfaceClass.water(c) && pave > 0.8f) {
                    c = 18;
                    road[at] = 0f; // paved bed replaces the lane
                }
                cls[at] = c;
            }
        }

        int[] out = new int[w * h];
        // Relief amplification grows with blocks per pixel, capped at bpp 4: bpp 1 gives 1.85, bpp
        // 4 and up gives 2.9.
        double k = 1.5 + Math.min(4.0, bpp) * 0.35;  // relief amplification
        // fixed light direction for all surfaces and zooms
        double lx = -1.0, ly = 1.35, lz = -1.0;
        double ll = Math.sqrt(lx * lx + ly * ly + lz * lz);
        lx /= ll; ly /= ll; lz /= ll;
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int at = py * w + px;
                int c = cls[at];
                // Pixels without a class or with near-zero coverage get the background colour
                // outright, which skips the hillshade work.
                if (c < 0 || alpha[at] <= 0.001f) {
                    out[at] = 0xFF24202A; // unknown ground
                    continue;
                }
                int kind = SurfaceClass.kind(c);
                boolean water = SurfaceClass.water(c);
                int col;
                if (water) {
                    col = kind == 1 ? DEEP
                            : kind == 3 ? RIVER : WATER;
                    // Water pixels next to land draw as shore.
                    if (landNear(cls, w, h, px, py)) {
                        col = SHORE;
                    }
                } else {
                    // Height is taken relative to 64, so rock tinting starts at raw height 164 and
                    // snow at 234.
                    float y = hp[at] - 64f;
                    col = base(c);
                    // Tint high ground toward rock, then snow.
                    if (kind != 15
                            && kind != 18) {
                        col = mix(col, MOUNTAIN, smoothstep(100f, 160f, y) * 0.6f);
                    }
                    if (kind != 18) {
                        col = mix(col, PEAK, smoothstep(170f, 215f, y) * 0.7f);
                    }
                    // Hillshade from the height gradient.
                    double dx = (sample(hp, w, h, px + 1, py)
                            - sample(hp, w, h, px - 1, py)) / (2 * bpp);
                    double dz = (sample(hp, w, h, px, py + 1)
                            - sample(hp, w, h, px, py - 1)) / (2 * bpp);
                    double nx = -k * dx, nz = -k * dz;
                    double nl = Math.sqrt(nx * nx + 1 + nz * nz);
                    // A flat surface has nl = 1 and dot = ly, so the factor below is exactly 1.0
                    // on level ground; slopes facing the light brighten up to 1.10 and others
                    // darken down to 0.78.
                    double dot = (nx * lx + ly + nz * lz) / nl;
                    col = shade(col, (float) Math.clamp(1.0 + (dot - ly) * 0.9, 0.78, 1.10));
                    // darken the rim of class-18 areas
                    if (kind == 18 && edgeOf(cls, w, h, px, py)) {
                        col = shade(col, 0.7f);
                    }
                }
                // road lane, with a darker core where the lane is strongest
                float lane = smoothstep(water ? 0.36f : 0.25f,
                        water ? 0.48f : 0.34f, road[at]);
                if (lane > 0f) {
                    col = mix(col, ROAD, lane * 0.85f);
                    float core = smoothstep(0.62f, 0.85f, road[at]);
                    if (core > 0f) {
                        col = mix(col, ROAD_CORE, core * 0.4f);
                    }
                }
                // Blending toward the background by alpha fades every colour, including shore and
                // roads, at the edge of known land.
                out[at] = mix(0xFF24202A, col, alpha[at]);
            }
        }
        return out;
    }

    /** True if any of the 8 neighbouring pixels is land. */
    private static boolean landNear(int[] cls, int w, int h, int px, int py) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) {
                    continue;
                }
                int x = px + dx, y = py + dy;
                if (x >= 0 && y >= 0 && x < w && y < h) {
                    int c = cls[y * w + x];
                    if (c >= 0 && !SurfaceClass.water(c)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True if a 4-neighbour pixel has a known class of another kind than 18. */
    private static boolean edgeOf(int[] cls, int w, int h, int px, int py) {
        for (int d = 0; d < 4; d++) {
            int x = px + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int y = py + (d == 2 ? 1 : d == 3 ? -1 : 0);
            if (x >= 0 && y >= 0 && x < w && y < h) {
                int c = cls[y * w + x];
                if (c >= 0 && SurfaceClass.kind(c) != 18) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gaps are filled by averaging the known 4-neighbours, spreading inward at most six cells;
     * anything still unknown, or a lattice with no heights at all, falls back to height 127.
     */
    private static float[] fillMissing(Lattice lat) {
        float[] h = lat.height.clone();
        int w = lat.w, hh = lat.h;
        boolean any = false;
        for (float v : h) {
            if (!Float.isNaN(v)) {
                any = true;
                break;
            }
        }
        if (!any) {
            Arrays.fill(h, (float) SEA);
            return h;
        }
        for (int pass = 0; pass < 6; pass++) {
            boolean changed = false;
            // Each pass reads from the previous array and writes to a copy, so a value filled this
            // pass does not feed other cells until the next pass.
            float[] next = h.clone();
            for (int j = 0; j < hh; j++) {
                for (int i = 0; i < w; i++) {
                    if (!Float.isNaN(h[j * w + i])) {
                        continue;
                    }
                    float sum = 0;
                    int cnt = 0;
                    for (int d = 0; d < 4; d++) {
                        int x = i + (d == 0 ? 1 : d == 1 ? -1 : 0);
                        int y = j + (d == 2 ? 1 : d == 3 ? -1 : 0);
                        if (x >= 0 && y >= 0 && x < w && y < hh && !Float.isNaN(h[y * w + x])) {
                            sum += h[y * w + x];
                            cnt++;
                        }
                    }
                    if (cnt > 0) {
                        next[j * w + i] = sum / cnt;
                        changed = true;
                    }
                }
            }
            h = next;
            if (!changed) {
                break;
            }
        }
        for (int i = 0; i < h.length; i++) {
            if (Float.isNaN(h[i])) {
                h[i] = SEA;
            }
        }
        return h;
    }

    /** Separable triangle ("tent") blur, weights 1,2,1 over 4, edge-clamped. */
    static float[] tent(float[] src, int w, int h) {
        float[] tmp = new float[src.length];
        float[] out = new float[src.length];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                tmp[j * w + i] = (src[j * w + Math.max(0, i - 1)] + 2f * src[j * w + i]
                        + src[j * w + Math.min(w - 1, i + 1)]) * 0.25f;
            }
        }
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                out[j * w + i] = (tmp[Math.max(0, j - 1) * w + i] + 2f * tmp[j * w + i]
                        + tmp[Math.min(h - 1, j + 1) * w + i]) * 0.25f;
            }
        }
        return out;
    }

    /** Separable box blur, radius {@code r} lattice cells (edge-clamped). */
    static float[] blur(float[] src, int w, int h, int r) {
        // A radius of zero or less returns a copy, so callers always get an array they may keep
        // separate from the input.
        if (r <= 0) {
            return src.clone();
        }
        float[] tmp = new float[src.length];
        float[] out = new float[src.length];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                float sum = 0;
                int cnt = 0;
                for (int d = -r; d <= r; d++) {
                    int x = Math.clamp(i + d, 0, w - 1);
                    sum += src[j * w + x];
                    cnt++;
                }
                tmp[j * w + i] = sum / cnt;
            }
        }
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                float sum = 0;
                int cnt = 0;
                for (int d = -r; d <= r; d++) {
                    int y = Math.clamp(j + d, 0, h - 1);
                    sum += tmp[y * w + i];
                    cnt++;
                }
                out[j * w + i] = sum / cnt;
            }
        }
        return out;
    }

    private static float bilinear(float[] grid, Lattice lat, double fx, double fz) {
        int w = lat.w, h = lat.h;
        // The upper clamp of w - 1.001 keeps i + 1 inside the row; positions outside the lattice
        // take the edge value.
        double cx = Math.clamp(fx, 0, w - 1.001), cz = Math.clamp(fz, 0, h - 1.001);
        int i = (int) cx, j = (int) cz;
        float tx = (float) (cx - i), tz = (float) (cz - j);
        float a00 = grid[j * w + i], a10 = grid[j * w + i + 1];
        float a01 = grid[(j + 1) * w + i], a11 = grid[(j + 1) * w + i + 1];
        return (a00 * (1 - tx) + a10 * tx) * (1 - tz) + (a01 * (1 - tx) + a11 * tx) * tz;
    }

    /** Catmull-Rom bicubic — smooth gradients for hillshade normals. */
    private static float bicubic(float[] grid, Lattice lat, double fx, double fz) {
        int w = lat.w, h = lat.h;
        // Floor rather than a cast keeps negative fx in the correct cell, and every tap is
        // clamped, so the lattice needs no margin for correctness.
        int i = (int) Math.floor(fx), j = (int) Math.floor(fz);
        double tx = fx - i, tz = fz - j;
        double[] col = new double[4];
        for (int m = -1; m <= 2; m++) {
            int y = Math.clamp(j + m, 0, h - 1);
            double v0 = grid[y * w + Math.clamp(i - 1, 0, w - 1)];
            double v1 = grid[y * w + Math.clamp(i, 0, w - 1)];
            double v2 = grid[y * w + Math.clamp(i + 1, 0, w - 1)];
            double v3 = grid[y * w + Math.clamp(i + 2, 0, w - 1)];
            col[m + 1] = cubic(v0, v1, v2, v3, tx);
        }
        return (float) cubic(col[0], col[1], col[2], col[3], tz);
    }

    /**
     * Catmull-Rom through v1 at t = 0 and v2 at t = 1; it may overshoot between samples, unlike
     * bilinear.
     */
    private static double cubic(double v0, double v1, double v2, double v3, double t) {
        return v1 + 0.5 * t * (v2 - v0 + t * (2 * v0 - 5 * v1 + 4 * v2 - v3
                + t * (3 * (v1 - v2) + v3 - v0)));
    }

    /** Class of the nearest of the four surrounding cells whose water-ness
     * matches {@code water}, or -1 if none does. */
    private static int corner(Lattice lat, double fx, double fz, boolean water) {
        int i0 = (int) Math.floor(fx), j0 = (int) Math.floor(fz);
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int dj = 0; dj <= 1; dj++) {
            for (int di = 0; di <= 1; di++) {
                int i = i0 + di, j = j0 + dj;
                if (i < 0 || j < 0 || i >= lat.w || j >= lat.h) {
                    continue;
                }
                int c = lat.cls[j * lat.w + i];
                if (c >= 0 && SurfaceClass.water(c) == water) {
                    double dd = (fx - i) * (fx - i) + (fz - j) * (fz - j);
                    if (dd < bestD) {
                        bestD = dd;
                        best = c;
                    }
                }
            }
        }
        return best;
    }

    private static int nearest(Lattice lat, double fx, double fz) {
        // Rounding picks the closest cell centre; positions off the lattice report no class.
        int i = (int) Math.round(fx), j = (int) Math.round(fz);
        if (i < 0 || j < 0 || i >= lat.w || j >= lat.h) {
            return -1;
        }
        return lat.cls[j * lat.w + i];
    }

    private static float sample(float[] grid, int w, int h, int x, int y) {
        return grid[Math.clamp(y, 0, h - 1) * w + Math.clamp(x, 0, w - 1)];
    }

    public static int mix(int a, int b, float t) {
        // Alpha is always forced to opaque, whatever the inputs' alpha.
        float u = Math.clamp(t, 0f, 1f);
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = Math.round(ar + (br - ar) * u), g = Math.round(ag + (bg - ag) * u),
                bl = Math.round(ab + (bb - ab) * u);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    public static int shade(int c, float f) {
        int r = Math.clamp(Math.round(((c >> 16) & 0xFF) * f), 0, 255);
        int g = Math.clamp(Math.round(((c >> 8) & 0xFF) * f), 0, 255);
        int b = Math.clamp(Math.round((c & 0xFF) * f), 0, 255);
        // Unlike mix, shade keeps the input's alpha byte.
        return (c & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    static float smoothstep(float a, float b, float x) {
        // Requires a != b; a zero span would divide by zero.
        float t = Math.clamp((x - a) / (b - a), 0f, 1f);
        return t * t * (3 - 2 * t);
    }
}
