package com.syrobex.murimcraft.client.province;

import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.Province;

import org.jspecify.annotations.Nullable;

/**
 * The macro region under any horizontal position, read from the province mask and its outer
 * ring mask, and the colours the province map paints for it.
 *
 * <p>A query blends the four nearest mask cells, so a border is an interpolated edge rather than
 * a staircase of nearest-pixel cells.
 *
 * <p>Beyond the inner mask the outer ring mask gives the region, offset by {@link #OUTER}.
 * Past a noisy edge between {@link #WORLD_NEAR} and {@link #WORLD_FAR} nothing is known.
 */
public final class ProvinceRaster {
    /** Open sea. */
    static final int SEA = 0xFF1C3340;
    static final int SEA_LINE = 0xFF203A48;
    /** Beyond the known world. */
    static final int OUTSIDE = 0xFF141017;
    /** A fief without a wash colour. */
    static final int FREE = 0xFF6A6252;
    static final int GROUND = 0xFF4A4438;
    /** Outer ring ground without a realm colour. */
    static final int WILD = 0xFF3C382F;
    /** Wasteland in the outer ring. */
    static final int WASTE = 0xFF4A4232;
    /** Water in the outer wasteland. */
    static final int WASTE_SEA = 0xFF18262E;
    /** Region ids at or beyond this are the outer ring, not a province. */
    static final int OUTER = 100;
    /** No region known here. */
    private static final int NONE = -1;
    /** Within this normalised radius the world is always known. */
    static final double WORLD_NEAR = 0.86;
    /** Beyond this normalised radius nothing is known. */
    static final double WORLD_FAR = 0.985;
    /** Border tint between dry regions. */
    static final int EDGE = 0xFF120E0A;

    private ProvinceRaster() {}

    /**
     * The inner mask and the outer ring mask with their sizes and radii, plus the colour tables:
     * {@code wash}/{@code stripe} per fief, {@code realm} per outer ring region.
     */
    public record Source(byte[] grid, int side, double radius,
            byte[] outer, int outerSide, double outerRadius,
            int[] wash, int[] stripe, int[] realm) {}

    /** Region id under a world position, or {@link #NONE} where nothing is known at all. */
    public static int region(Source s, double x, double z) {
        // Checked first, so a point past the noisy world edge is unknown even where a mask still
        // has a cell for it.
        if (!known(x, z, s.outerRadius())) {
            return NONE;
        }
        // The inner mask covers only the square of half-width radius; outside it, or where its
        // blended cell reads -1, the outer ring mask decides.
        if (Math.abs(x) < s.radius() && Math.abs(z) < s.radius()) {
            // Maps x from [-radius, radius) to [0, side) cells, e.g. radius 1000 and side 500 put
            // x = 0 at cell coordinate 250.
            int v = majority(s.grid(), s.side(), (x + s.radius()) / (2.0 * s.radius()) * s.side(),
                    (z + s.radius()) / (2.0 * s.radius()) * s.side());
            if (v >= 0) {
                return v;
            }
        }
        int o = majority(s.outer(), s.outerSide(),
                (x + s.outerRadius()) / (2.0 * s.outerRadius()) * s.outerSide(),
                (z + s.outerRadius()) / (2.0 * s.outerRadius()) * s.outerSide());
        // Outer ring ids are shifted by OUTER so they never collide with province ids; a -1 from
        // outside the outer grid means unknown.
        return o >= 0 ? OUTER + o : NONE;
    }

    /**
     * Whether a position lies in the known world: always within {@link #WORLD_NEAR}, never beyond
     * {@link #WORLD_FAR}, and in between decided by noise, so the edge is never a circle.
     */
    static boolean known(double x, double z, double outer) {
        // Normalised radius: 1.0 is the outer mask radius, so WORLD_NEAR and WORLD_FAR are
        // fractions of it.
        double r = Math.hypot(x, z) / outer;
        if (r <= WORLD_NEAR) {
            return true;
        }
        if (r > WORLD_FAR) {
            return false;
        }
        double a = Math.atan2(z, x);
        double c = Math.cos(a);
        double sn = Math.sin(a);
        // The first term samples noise on a small circle by angle, so the edge varies with
        // direction and joins up seamlessly at the +/-pi seam; the second adds finer detail scaled
        // to 6% of the outer radius.
        double n = 0.65 * Geography.noise(450737L, 30 + c * 2.2, 30 + sn * 2.2)
                + 0.35 * Geography.noise(450738L, x / (outer * 0.06), z / (outer * 0.06));
        // Noise at 0.2 or below keeps the edge at WORLD_NEAR; at 0.8 or above it pushes it to 0.86
        // + 0.125 = 0.985, exactly WORLD_FAR.
        return r <= WORLD_NEAR + 0.125 * Math.clamp((n - 0.2) / 0.6, 0.0, 1.0);
    }

    /**
     * The id carrying the most bilinear weight among the four nearest cells. A cell centre sits
     * at index + .5, hence the shift by .5; cells outside the grid read -1.
     */
    static int majority(byte[] g, int side, double u, double v) {
        // After this shift, u = 3.5 sits on the centre of cell 3 and gives that cell full weight.
        u -= 0.5;
        v -= 0.5;
        int i0 = (int) Math.floor(u);
        int j0 = (int) Math.floor(v);
        double fx = u - i0;
        double fy = v - j0;
        int a = cell(g, side, i0, j0);
        int b = cell(g, side, i0 + 1, j0);
        int c = cell(g, side, i0, j0 + 1);
        int d = cell(g, side, i0 + 1, j0 + 1);
        double wa = (1 - fx) * (1 - fy);
        double wb = fx * (1 - fy);
        double wc = (1 - fx) * fy;
        double wd = fx * fy;
        // Each sum adds the weight of every corner sharing that id, so two matching corners at 0.3
        // each beat a single corner at 0.4.
        double sa = wa + (b == a ? wb : 0) + (c == a ? wc : 0) + (d == a ? wd : 0);
        double sb = wb + (a == b ? wa : 0) + (c == b ? wc : 0) + (d == b ? wd : 0);
        double sc = wc + (a == c ? wa : 0) + (b == c ? wb : 0) + (d == c ? wd : 0);
        double sd = wd + (a == d ? wa : 0) + (b == d ? wb : 0) + (c == d ? wc : 0);
        // Ties keep the earlier corner in the order a, b, c, d, since only a strictly greater
        // weight replaces the best.
        int best = a;
        double bestW = sa;
        if (sb > bestW) {
            best = b;
            bestW = sb;
        }
        if (sc > bestW) {
            best = c;
            bestW = sc;
        }
        if (sd > bestW) {
            best = d;
        }
        return best;
    }

    private static int cell(byte[] g, int side, int i, int j) {
        if (i < 0 || j < 0 || i >= side || j >= side) {
            return -1;
        }
        // Bytes are signed, so a stored value of 128 or more reads back negative and is treated
        // like a cell outside the grid.
        return g[i + j * side];
    }

    /**
     * An area rendered into an ARGB grid from region lookups, with borders drawn between
     * differing neighbours.
     */
    public static int[] paint(Source s, double x0, double z0, double bpp, int w, int h) {
        // All ids are resolved first, because the border pass needs each pixel's right and lower
        // neighbours.
        int[] id = new int[w * h];
        for (int j = 0; j < h; j++) {
            // Sample at pixel centres: bpp is world blocks per pixel.
            double z = z0 + (j + 0.5) * bpp;
            for (int i = 0; i < w; i++) {
                id[i + j * w] = region(s, x0 + (i + 0.5) * bpp, z);
            }
        }
        int[] out = new int[w * h];
        int sea = Province.SEA.ordinal();
        for (int j = 0; j < h; j++) {
            double z = z0 + (j + 0.5) * bpp;
            for (int i = 0; i < w; i++) {
                int r = id[i + j * w];
                double x = x0 + (i + 0.5) * bpp;
                int c = colour(s, r, x, z, bpp);
                // The last column and row compare against themselves, so no border is drawn at the
                // image edge.
                int right = i + 1 < w ? id[i + 1 + j * w] : r;
                int down = j + 1 < h ? id[i + (j + 1) * w] : r;
                // Only the right and lower neighbours are checked, so each border is one pixel
                // wide on the upper or left side.
                int other = right != r ? right : down != r ? down : r;
                if (other != r && (r == NONE || other == NONE)) {
                    // Edge of the known world.
                    c = 0xFF6E5E40;
                } else if (other != r) {
                    // Sea plus the two outer ring waters count as water here; see wet.
                    boolean water = wet(r, sea) || wet(other, sea);
                    // Sea borders are drawn on the land side only; dry borders get the dark edge.
                    c = water ? (wet(r, sea) ? c : mix(c, 0xFFD8CFA8, 0.25F)) : mix(c, EDGE, 0.6F);
                }
                out[i + j * w] = c;
            }
        }
        return out;
    }

    /**
     * Tints an existing image in place: unknown areas darkened, fief and realm tints, and,
     * when {@code borders} is set, region and fief borders.
     */
    public static void overlay(Source s, int[] img, double x0, double z0, double bpp, int w, int h,
            boolean borders, int@Nullable [] lands, int@Nullable [] stripes) {
        // Same two-pass scheme as paint: ids first, then tinting with neighbour lookups.
        int[] id = new int[w * h];
        for (int j = 0; j < h; j++) {
            double z = z0 + (j + 0.5) * bpp;
            for (int i = 0; i < w; i++) {
                id[i + j * w] = region(s, x0 + (i + 0.5) * bpp, z);
            }
        }
        int sea = Province.SEA.ordinal();
        for (int j = 0; j < h; j++) {
            double z = z0 + (j + 0.5) * bpp;
            for (int i = 0; i < w; i++) {
                int at = i + j * w;
                int r = id[at];
                int c = img[at];
                if (r == NONE) {
                    img[at] = mix(c, OUTSIDE, 0.78F);
                    continue;
                }
                // Land tint per fief, striped where a stripe colour is set; the outer ring takes its realm colour.
                if (lands != null && r < OUTER && r < lands.length && lands[r] != 0) {
                    int tint = lands[r];
                    double x = x0 + (i + 0.5) * bpp;
                    if (stripes != null && stripes[r] != 0
                            && Math.floorMod((long) Math.floor((x + z) / (bpp * 6.0)), 2L) == 1L) {
                        tint = stripes[r];
                    }
                    c = mix(c, tint, 0.34F);
                } else if (lands != null && r >= OUTER
                        && r - OUTER < s.realm().length) {
                    c = mix(c, s.realm()[r - OUTER], 0.22F);
                }
                int right = i + 1 < w ? id[at + 1] : r;
                int down = j + 1 < h ? id[at + w] : r;
                // Left and up are read only for the pale second line, which puts a light pixel
                // opposite the dark one.
                int left = i > 0 ? id[at - 1] : r;
                int up = j > 0 ? id[at - w] : r;
                int other = right != r ? right : down != r ? down : r;
                if (other != r && other == NONE) {
                    c = 0xFF6E5E40;
                } else if (borders && other != r && !wet(r, sea) && !wet(other, sea)) {
                    // Border between two dry regions.
                    c = mix(c, EDGE, 0.72F);
                } else if (borders && (left != r || up != r) && !wet(r, sea) && left != NONE && up != NONE
                        && !wet(left != r ? left : up, sea)) {
                    // Pale line on the other side of a dry border.
                    c = mix(c, 0xFFF0E6C8, 0.28F);
                }
                img[at] = c;
            }
        }
    }

    private static boolean wet(int region, int sea) {
        // Outer ring ids 9 and 11 are the ones colour paints as SEA and WASTE_SEA.
        return region == sea || region == OUTER + 9
                || region == OUTER + 11;
    }

    static int colour(Source s, int r, double x, double z, double bpp) {
        if (r == NONE) {
            return OUTSIDE;
        }
        if (r >= OUTER) {
            int v = r - OUTER;
            // Realm colours take priority; only ids past the realm table fall back to the fixed
            // outer colours.
            if (v < s.realm().length) {
                return s.realm()[v];
            }
            return switch (v) {
                case 9 -> SEA;
                case 10 -> WASTE;
                case 11 -> WASTE_SEA;
                default -> WILD;
            };
        }
        if (r == Province.SEA.ordinal()) {
            // One band in nine gets SEA_LINE, giving sparse slanted lines that scale with zoom
            // through bpp.
            return Math.floorMod((long) Math.floor((x * 0.6 + z) / (bpp * 7.0)), 9L) == 0 ? SEA_LINE : SEA;
        }
        // A province id past the wash table gets FREE, and the stripe table is not read for it.
        if (r >= s.wash().length) {
            return FREE;
        }
        // Alternate diagonal bands in the stripe colour where one is set.
        int stripe = s.stripe()[r];
        if (stripe != 0 && Math.floorMod((long) Math.floor((x + z) / (bpp * 6.0)), 2L) == 1L) {
            return stripe;
        }
        return s.wash()[r];
    }

    /** Blend two opaque ARGB colours; {@code t = 0} keeps {@code a}. */
    public static int mix(int a, int b, float t) {
        // Alpha from both inputs is dropped and the result is always opaque.
        int r = Math.round(((a >> 16) & 0xFF) * (1F - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1F - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1F - t) + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }
}
