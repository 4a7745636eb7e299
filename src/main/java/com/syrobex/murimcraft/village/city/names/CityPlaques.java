package com.syrobex.murimcraft.village.city.names;

import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CityStreets;
import com.syrobex.murimcraft.village.city.CityStyle;
import com.syrobex.murimcraft.village.city.CityTerraces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Where {@link StreetPlaqueBlock} stands, derived.
 *
 * <p>A plaque's position is a pure function of the layout. Plaques go where another paved street joins a
 * named street, spaced along it, and never on rings, walls, squares, lanes, alleys, paths or short streets.</p>
 */
public final class CityPlaques {

    /** The least distance along a street from one plaque to the next. */
    public static final int SPACING = 40;

    /** (x, z) in the layout's frame, and the street it names. */
    public record Plaque(int x, int z, int street, boolean normalX) {}

    /**
     * Keyed by identity, not equality, since a layout is memoised per instance; an equal but
     * separate layout is built again.
     */
    private static final Map<CityPlanner.Layout, List<Plaque>> MEMO =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private CityPlaques() {
    }

    public static List<Plaque> of(CityPlanner.Layout l) {
        List<Plaque> hit = MEMO.get(l);
        if (hit != null) return hit;
        List<Plaque> built = build(l);
        // Cleared whole past 16 layouts, like the city memo. A racing build may return a list
        // other than the cached one, but both hold the same plaques.
        if (MEMO.size() > 16) MEMO.clear();
        MEMO.putIfAbsent(l, built);
        return built;
    }

    /** The cell kinds that count as paved. */
    static boolean paving(byte k) {
        // Only kinds 4, 13, 5 and 12 count as paved.
        return k == 4 || k == 13 || k == 5 || k == 12;
    }

    static List<Plaque> build(CityPlanner.Layout l) {
        List<Plaque> out = new ArrayList<>();
        for (CityPlanner.Street s : l.streets()) {
            String kind = s.kind();
            if (s.w() <= 0 || s.d() <= 0
                    || kind.equals("ring") || kind.equals("wall") || kind.equals("square")
                    || kind.equals("lane") || kind.equals("alley") || kind.equals("path")) continue;
            // Plain streets only get plaques when their whole line is long enough.
            if (kind.equals("street") || kind.equals("postern street")) {
                int root = l.lineOf(s.id());
                // Plain streets count the length of their whole joined line, not this segment:
                // under 48 cells, none.
                if (CityStreets.length(l.streets(), l.line(), root) < 48) continue;
            }
            // A square street runs along x.
            boolean ew = s.w() >= s.d();
            int len = ew ? s.w() : s.d();
            if (len < 8) continue;

            // Every position along the run where another paved street joins it.
            List<Integer> at = new ArrayList<>();
            int a0 = ew ? s.x() : s.z();
            for (int i = 0; i < len; i++) {
                int along = a0 + i;
                boolean end = i == 0 || i == len - 1;
                // Ends look past the end of the run; the rest look to either side.
                if (end ? joins(l, s, along, ew, i == 0 ? -1 : 1)
                        : sideJoin(l, s, along, ew)) at.add(i);
            }
            // Ends always get one, except a far end too close to the last; elsewhere they are kept SPACING
            // apart, alternating sides of the street.
            int last = Integer.MIN_VALUE / 2;
            int side = 0;
            for (int i : at) {
                boolean end = i == 0 || i == len - 1;
                // Middle joins under SPACING from the last are dropped; the far end only when
                // under 8 from the last; the near end always passes.
                if (!end && i - last < SPACING || (end && i == len - 1 && i - last < 8)) continue;
                int along = a0 + clampInset(i, len);
                // Tries one side, then the other; the side counter advances only on the first try,
                // so sides keep alternating.
                int[] cell = edge(l, s, along, ew, side++ % 2 == 0);
                if (cell == null) cell = edge(l, s, along, ew, side % 2 == 0);
                if (cell == null) continue;
                out.add(new Plaque(cell[0], cell[1], s.id(), !ew));
                // Spacing runs from the join index, not the inset position.
                last = i;
            }
        }
        return List.copyOf(out);
    }

    /** Moves an end position one cell inward, where the run is long enough. */
    private static int clampInset(int i, int len) {
        // Ends sit one cell in so the plaque isn't on the corner cell; a run of 1 stays at 0.
        if (i == 0) return Math.min(1, len - 1);
        if (i == len - 1) return Math.max(0, len - 2);
        return i;
    }

    /** Whether the cell just past this end of the run, on its centre line, is another paved street. */
    private static boolean joins(CityPlanner.Layout l, CityPlanner.Street s, int along, boolean ew, int dir) {
        int mid = ew ? s.z() + s.d() / 2 : s.x() + s.w() / 2;
        int x = ew ? along + dir : mid;
        int z = ew ? mid : along + dir;
        int t = l.streetAt(x, z);
        return t >= 0 && t != s.id() && paving(l.at(x, z));
    }

    /** Whether the cell just outside either side of the run at this position is another paved street. */
    private static boolean sideJoin(CityPlanner.Layout l, CityPlanner.Street s, int along, boolean ew) {
        for (int k = 0; k < 2; k++) {
            int x = ew ? along : (k == 0 ? s.x() - 1 : s.x() + s.w());
            int z = ew ? (k == 0 ? s.z() - 1 : s.z() + s.d()) : along;
            int t = l.streetAt(x, z);
            if (t >= 0 && t != s.id() && paving(l.at(x, z))) return true;
        }
        return false;
    }

    private static int[] edge(CityPlanner.Layout l, CityPlanner.Street s, int along, boolean ew, boolean low) {
        int x = ew ? along : (low ? s.x() : s.x() + s.w() - 1);
        int z = ew ? (low ? s.z() : s.z() + s.d() - 1) : along;
        if (l.streetAt(x, z) != s.id() || !paving(l.at(x, z))) return null;
        int bx = ew ? x : x + (low ? -1 : 1);
        int bz = ew ? z + (low ? -1 : 1) : z;
        // The cell behind the edge must be neither paved nor one of the excluded kinds.
        if (paving(l.at(bx, bz)) || l.at(bx, bz) == 6
                || l.at(bx, bz) == 3 || l.at(bx, bz) == 20) return null;
        return new int[]{x, z};
    }

    /**
     * Stand them.
     *
     * <p>A plaque goes one above the terraced floor, only inside {@code clip}, and only where that block and
     * the one above it are air.</p>
     */
    public static void place(WorldGenLevel level, CityPlanner.Layout l, String cityKey, CityStyle style,
                             int originX, int originZ, int floor, long worldSeed, BoundingBox clip) {
        StreetPlaqueBlock block = StreetPlaqueBlock.BLOCK.get();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Plaque p : of(l)) {
            int wx = originX + p.x();
            int wz = originZ + p.z();
            // The terrace offset is taken from the world seed at the plaque's own column.
            int y = floor + CityTerraces.offset(worldSeed, wx, wz) + 1;
            // Only blocks inside the clip box are written, so each piece places just its own
            // share.
            if (!clip.isInside(wx, y, wz)) continue;
            pos.set(wx, y, wz);
            // Needs two air blocks, so existing blocks are never overwritten.
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) continue;
            level.setBlock(pos, block.defaultBlockState()
                    .setValue(StreetPlaqueBlock.AXIS, p.normalX() ? Direction.Axis.X : Direction.Axis.Z), 2);
            if (level.getBlockEntity(pos) instanceof StreetPlaqueBlockEntity be) {
                be.bind(cityKey, p.street(), style.key());
            }
        }
    }
}
