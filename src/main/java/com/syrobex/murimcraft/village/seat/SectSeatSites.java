package com.syrobex.murimcraft.village.seat;

import com.syrobex.murimcraft.world.geo.Anchor;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.Province;
import com.syrobex.murimcraft.world.geo.WorldScale;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>The seven sect seats, each at its province's anchor ({@code Geography}).
 */
public final class SectSeatSites {

    public static final List<String> SECTS =
            List.of("mount_hua", "shaolin", "wudang", "namgung", "emei", "qingcheng", "kunlun");

    /** The anchor of each sect in {@link #SECTS}, by index. */
    private static final Anchor[] ANCHORS = {
            Anchor.MOUNT_HUA, Anchor.SHAOLIN, Anchor.WUDANG, Anchor.NAMGUNG,
            Anchor.EMEI, Anchor.QINGCHENG, Anchor.KUNLUN};

    /**
     * Margin and spacing are given as base distances scaled by WorldScale.
     */
    public static final int CULT_MARGIN = WorldScale.of(3500);

    public static final int SPACING = WorldScale.of(1500);

    private static final Map<Long, int[][]> MEMO = new ConcurrentHashMap<>();

    private SectSeatSites() {
    }

    /** All seven seats, {@code {x, z}}, in {@link #SECTS} order, memoised per seed. */
    public static int[][] positions(long seed) {
        int[][] m = MEMO.get(seed);
        if (m != null) return m;
        int[][] c = compute(seed);
        // Clearing the whole memo past 32 seeds keeps it bounded; another thread may recompute,
        // giving the same result.
        if (MEMO.size() > 32) MEMO.clear(); // keep the memo bounded
        MEMO.put(seed, c);
        return c;
    }

    /** The seat's province, by sect id. Null for an unknown id. */
    public static Province home(String sect) {
        int i = index(sect);
        return i < 0 ? null : ANCHORS[i].province;
    }

    /** Which seat index a sect name owns, or -1. */
    public static int index(String sect) {
        return SECTS.indexOf(sect);
    }

    static int[][] compute(long seed) {
        int n = SECTS.size();
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++)
            out[i] = new int[]{Geography.anchorX(seed, ANCHORS[i]),
                    Geography.anchorZ(seed, ANCHORS[i])};
        return out;
    }

    /**
     * The first seat (in {@link #SECTS} order) within {@code reach} blocks of the column.
     *
     * @return seat index, or -1 when no seat is in reach.
     */
    public static int near(long seed, int x, int z, int reach) {
        int[][] p = positions(seed);
        for (int i = 0; i < p.length; i++) {
            int dx = x - p[i][0], dz = z - p[i][1];
            // The box test is a cheap rejection before the long-based distance check, which cannot
            // overflow.
            if (Math.abs(dx) <= reach && Math.abs(dz) <= reach
                    && (long) dx * dx + (long) dz * dz <= (long) reach * reach)
                return i;
        }
        return -1;
    }
}
