package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A garden ward's pond and plum trees.
 *
 * <p>Everything here is a pure function of the plan (cached per ward).
 * Ward space: local {@code lx,lz} in {@code [-32,31]}; world is local plus
 * the ward's centre (the city centre plus a multiple of 64).
 */
public final class TangGarden {

    private TangGarden() {
    }

    /** The pond water's reach. */
    public static final int WATER2 = 49;   // (7 blocks)^2
    /** The rim's reach. */
    public static final int RIM2 = 64;     // (8 blocks)^2
    /** The ring around the pond that stands at the pond's level. */
    public static final int PAVE2 = 100;   // (10 blocks)^2, ring beyond the pond

    /**
     * An unreachable coordinate; when set as pondX it marks that there is no pond.
     */
    static final int NONE = Integer.MIN_VALUE;  // no pond
    // The plums' distance from the ward's x centre, one on each side.
    static final int PLUM_X = 26;

    public record Layout(int wi, int wj, boolean[] lot, int pondX, int pondZ) {
        public boolean lot(int lx, int lz) {
            // Cells outside the 64x64 ward read as not lot, so probes near the border fail safely.
            final int px = lx + 32, pz = lz + 32;
            return px >= 0 && pz >= 0 && px < 64 && pz < 64 && lot[pz * 64 + px];
        }

        public boolean hasPond() {
            return pondX != NONE;
        }

        /** Squared distance from the pond centre ({@code MAX} when there is no
         *  pond, so every threshold test reads false). */
        public int pond(int lx, int lz) {
            if (!hasPond()) {
                return Integer.MAX_VALUE;
            }
            return (lx - pondX) * (lx - pondX) + (lz - pondZ) * (lz - pondZ);
        }
    }

    /** A cached layout with the plan it was made for. */
    private record Cached(TangCity.Plan plan, Layout layout) {}

    private static final Map<Long, Cached> CACHE = new ConcurrentHashMap<>();

    public static Layout layout(TangCity.Plan plan, int wi, int wj) {
        // Different plans or wards can collide on one key, so a hit is also checked against wi,
        // wj and the plan below.
        final long key = (((long) plan.centreX() * 31 + plan.centreZ()) * 1_000_003L + plan.diameter()) * 4099L
                + (wi & 0xFF) * 256L + (wj & 0xFF);
        final Cached hit = CACHE.get(key);
        if (hit != null && hit.layout().wi() == wi && hit.layout().wj() == wj && plan.equals(hit.plan())) {
            return hit.layout();
        }
        // Clearing everything keeps the map small; any layout is just rebuilt on demand, since
        // make is pure.
        if (CACHE.size() > 512) {      // soft bound
            CACHE.clear();
        }
        final Layout made = make(plan, wi, wj);
        CACHE.put(key, new Cached(plan, made));
        return made;
    }

    private static Layout make(TangCity.Plan plan, int wi, int wj) {
        final int w = 64, half = w / 2;
        final boolean[] lot = new boolean[w * w];
        // mx, mz is the ward centre, and the lot index runs from local -32 to +31.
        final int mx = plan.centreX() + wi * w, mz = plan.centreZ() + wj * w;
        for (int pz = 0; pz < w; pz++) {
            for (int px = 0; px < w; px++) {
                lot[pz * w + px] = TangCity.kind(plan, mx + px - half, mz + pz - half) == TangGround.Kind.LOT;
            }
        }
        // The ward's trees, in ward space: the pond keeps clear of them.
        final List<int[]> trunks = new ArrayList<>();
        for (TangCity.Tree t : plan.trees()) {
            if (Math.abs(t.x() - mx) <= half && Math.abs(t.z() - mz) <= half) {
                trunks.add(new int[]{t.x() - mx, t.z() - mz});
            }
        }
        // The pond goes as near (8, -10) as it fits; if it fits nowhere the
        // ward has none.
        Layout probe = new Layout(wi, wj, lot, NONE, NONE);
        int bestX = NONE, bestZ = NONE, bestD = Integer.MAX_VALUE;
        // The search range keeps the 11-block clearance disk inside the ward.
        for (int pz = -half + 11; pz <= half - 12; pz++) {
            for (int px = -half + 11; px <= half - 12; px++) {
                // Strict less-than keeps the first cell found, scanning z then x, when distances
                // tie.
                int d = (px - 8) * (px - 8) + (pz + 10) * (pz + 10);
                if (d < bestD && fits(probe, trunks, px, pz)) {
                    bestD = d;
                    bestX = px;
                    bestZ = pz;
                }
            }
        }
        return new Layout(wi, wj, lot, bestX, bestZ);
    }

    private static boolean fits(Layout g, List<int[]> trunks, int px, int pz) {
        for (int j = -11; j <= 11; j++) {
            for (int i = -11; i <= 11; i++) {
                // The whole 11-block disk must be lot, which covers the pond, rim and paved ring.
                if (i * i + j * j <= 121 && !g.lot(px + i, pz + j)) {
                    return false;
                }
            }
        }
        for (int[] t : trunks) {
            // keep 11 blocks from every trunk
            if ((t[0] - px) * (t[0] - px) + (t[1] - pz) * (t[1] - pz) <= 121) {
                return false;
            }
        }
        return true;
    }

    /** Whether {@code x,z} lies on a lot of a garden ward. */
    public static boolean garden(TangCity.Plan plan, int x, int z) {
        final int dx = x - plan.centreX();
        final int dz = z - plan.centreZ();
        final int wi = TangCity.wardOf(dx), wj = TangCity.wardOf(dz);
        if (plan.ward(wi, wj) != TangCity.Ward.GARDEN) {
            return false;
        }
        // Local coordinates come from subtracting the ward's 64-block offset from the
        // city-relative ones.
        return layout(plan, wi, wj).lot(dx - wi * 64, dz - wj * 64);
    }

    /** The eight-block band of a local z, {@code 0..7}. */
    static int band(int pz) {
        // The clamp keeps out-of-ward z values in bands 0 or 7.
        return Math.clamp(Math.floorDiv(pz + 32, 8), 0, 7);
    }

    /** {@code floorMod(pz+32, 8)}: the row within its band. */
    static int row(int pz) {
        return Math.floorMod(pz + 32, 8);
    }

    /**
     * How far a lot cell rises above the terrain: one step per band toward
     * -z. The pond and the ring around it stand at the pond centre's band.
     */
    public static int raise(Layout g, int px, int pz) {
        final int wo = 7 - band(pz);
        // Squared distance up to 100 is the paved ring, PAVE2, so the pond and ring sit level at
        // one height.
        if (g.pond(px, pz) <= PAVE2) {
            return 7 - band(g.pondZ());
        }
        return wo;
    }

    /** On the diagonal path. */
    static boolean path(int px, int pz) {
        return Math.abs(px - pz) <= 1;
    }

    /**
     * The ground level at {@code x,z}, raised on garden lots.
     */
    public static int top(TangCity.Plan plan, TangTerrain.Levels lv, int x, int z) {
        final int y = TangTerrain.level(plan, lv, x, z);
        final int px = x - plan.centreX(), pz = z - plan.centreZ();
        final int wi = TangCity.wardOf(px), wj = TangCity.wardOf(pz);
        if (plan.ward(wi, wj) != TangCity.Ward.GARDEN) {
            return y;
        }
        final Layout g = layout(plan, wi, wj);
        final int lx = px - wi * 64, lz = pz - wj * 64;
        return g.lot(lx, lz) ? y + raise(g, lx, lz) : y;
    }

    /** Whether {@code x,z} is pond water. */
    public static boolean water(TangCity.Plan plan, int x, int z) {
        final int px = x - plan.centreX(), pz = z - plan.centreZ();
        final int wi = TangCity.wardOf(px), wj = TangCity.wardOf(pz);
        if (plan.ward(wi, wj) != TangCity.Ward.GARDEN) {
            return false;
        }
        final Layout g = layout(plan, wi, wj);
        final int lx = px - wi * 64, lz = pz - wj * 64;
        return g.lot(lx, lz) && g.pond(lx, lz) <= WATER2;
    }

    /** The plum trees: a slot on each side at {@code x = ±PLUM_X} in every
     *  even band where it fits. Returns the offset {@code {ox,oz}} of the
     *  cell from the tree's centre, or {@code null}. */
    static int[] plum(Layout g, int px, int pz) {
        for (int s = -1; s <= 1; s += 2) {
            final int cx = s * PLUM_X;
            final int ox = px - cx;
            if (Math.abs(ox) <= 2) {
                // The tree centre is row 2 of its band, so the 5x5 spans rows 0..4 and stays
                // inside the band.
                final int cz = pz - row(pz) + 2;   // row 2 of the band
                final int oz = pz - cz;
                // The four corners of the 5x5 are left out, giving a rounded crown.
                if (Math.abs(oz) <= 2 && !(Math.abs(ox) == 2 && Math.abs(oz) == 2)
                        && band(cz) % 2 == 0 && plumFits(g, cx, cz)) {
                    return new int[]{ox, oz};
                }
            }
        }
        return null;
    }

    private static boolean plumFits(Layout g, int cx, int cz) {
        for (int j = -2; j <= 2; j++) {
            for (int i = -2; i <= 2; i++) {
                final int px = cx + i, pz = cz + j;
                // the whole 5x5 lies on lot, in one band, clear of the pond
                // and the path
                if (!g.lot(px, pz) || band(pz) != band(cz) || g.pond(px, pz) <= 121 || path(px, pz)) {
                    return false;
                }
            }
        }
        return true;
    }
}
