package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.architecture.ArchBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The palace court inside its wall ({@link KaifengLayout.Cell#PALACE_IN}): a run of walled courts
 * along the axis, the throne hall's court in the middle with the vaults and the service court
 * beside it, the quarters behind, and a garden at the back. Each court is paved, closed by a low
 * wall with a gate in the middle of its south side, and may hold a hall.
 */
public final class KaifengPalace {

    private KaifengPalace() {
    }

    /** One court: its box in layout coordinates and the hall standing in it, if any. */
    public record Court(String id, int x0, int z0, int x1, int z1, KaifengHall.@Nullable Spec hall) {
        /**
         * Both edges count as inside. The boxes in COURTS touch but never overlap, so each column
         * has at most one court.
         */
        boolean holds(int lx, int lz) {
            return lx >= x0 && lx <= x1 && lz >= z0 && lz <= z1;
        }
    }

    private static final int A = KaifengLayout.AXIS;
    /** The courts' wall height, and the half width of their gates. */
    private static final int COURT_WALL = 4;
    private static final int GATE_HALF = 3;

    /** The courts, from the front of the palace to the back. */
    public static final List<Court> COURTS = List.of(
            new Court("front", 442, 700, 785, 829,
                    spec("front_gate_hall", A - 24, 800, A + 24, 822, 1, 2, 2, 6, 3, 1, "yellow", 4)),
            new Court("core", A - 90, 520, A + 90, 699,
                    spec("throne_hall", A - 45, 560, A + 45, 640, 3, 5, 2, 8, 4, 2, "yellow", 5)),
            new Court("vaults", 442, 520, A - 91, 699, null),
            new Court("service", A + 91, 520, 785, 699, null),
            new Court("quarters", A - 90, 300, A + 90, 519,
                    spec("rear_hall", A - 35, 360, A + 35, 420, 2, 4, 2, 7, 3, 1, "yellow", 4)),
            new Court("inner_quarters_w", 442, 300, A - 91, 519, null),
            new Court("inner_quarters_e", A + 91, 300, 785, 519, null),
            new Court("garden", 442, 233, 785, 299, null));

    private static KaifengHall.Spec spec(String id, int x0, int z0, int x1, int z1, int plat, int inset,
                                         int stages, int colH, int upper, int skirt, String glaze, int bay) {
        return new KaifengHall.Spec(id, x0, z0, x1, z1, plat, inset, stages, colH, upper, skirt, glaze, bay, true);
    }

    /** The court holding a column, or null. */
    public static @Nullable Court courtAt(int lx, int lz) {
        // The first court in list order wins. This is a linear scan, run once per painted column
        // and again for every tree test.
        for (Court c : COURTS) if (c.holds(lx, lz)) return c;
        return null;
    }

    /** Paints one column of the palace court. */
    public static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Clears the 28 blocks above the floor before painting, so ground or plants left by the
        // world don't stand in walls, paving or halls.
        for (int y = floor + 1; y <= floor + 28; y++) {
            if (!level.getBlockState(p.set(x, y, z)).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
        }
        Court c = courtAt(lx, lz);
        if (c == null) {
            level.setBlock(p.set(x, floor, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
            return;
        }
        // Distance to the nearest edge of the court's box; 0 means the column is on the court's
        // border. Example: in front, lx 443 with lz 760 gives 1.
        int ring = Math.min(Math.min(lx - c.x0(), c.x1() - lx), Math.min(lz - c.z0(), c.z1() - lz));
        // The gate is cut only in the z1 edge, 2 * GATE_HALF + 1 = 7 columns wide around the
        // integer midpoint. Example: front gives (442 + 785) / 2 = 613, so the gate spans 610 to
        // 616.
        boolean gate = lz == c.z1() && Math.abs(lx - (c.x0() + c.x1()) / 2) <= GATE_HALF;
        if (ring == 0 && !gate) {
            // The court's wall: red with a brick foot and a tiled cap.
            for (int y = floor - 1; y <= floor + COURT_WALL; y++) {
                BlockState b = y <= floor ? KaifengPaint.brick(lx, lz, y)
                        : y == floor + COURT_WALL ? Blocks.DEEPSLATE_TILES.defaultBlockState()
                        : Blocks.DYED_TERRACOTTA.red().defaultBlockState();
                level.setBlock(p.set(x, y, z), b, 2);
            }
            return;
        }
        // Comes after the wall test, so the garden keeps its border wall.
        if ("garden".equals(c.id())) {
            garden(level, p, x, z, floor, lx, lz);
            return;
        }
        // The paving: a smooth way on the axis, courtyard brick elsewhere.
        boolean way = Math.abs(lx - A) <= 4;
        level.setBlock(p.set(x, floor, z), way ? Blocks.SMOOTH_STONE.defaultBlockState()
                : ArchBlocks.COURTYARD_BRICK.get().defaultBlockState(), 2);
        KaifengHall.Spec h = c.hall();
        // The hall paints over the paving only inside its own box.
        if (h != null && lx >= h.x0() && lx <= h.x1() && lz >= h.z0() && lz <= h.z1()) {
            KaifengHall.paint(level, p, x, z, floor, lx, lz, h);
        }
    }

    /** The rear garden: grass, a gravel walk round it, and trees off the walk. */
    private static void garden(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Relies on the garden being the last entry of COURTS.
        Court g = COURTS.getLast();
        int ring = Math.min(Math.min(lx - g.x0(), g.x1() - lx), Math.min(lz - g.z0(), g.z1() - lz));
        // && binds before ||. The walk is a loop 3 to 5 columns in from the wall plus a 5-wide
        // path along the axis.
        boolean walk = ring >= 3 && ring <= 5 || Math.abs(lx - A) <= 2;
        level.setBlock(p.set(x, floor, z), walk ? Blocks.GRAVEL.defaultBlockState()
                : Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        if (!walk) {
            KaifengTrees.column(level, p, x, z, floor, lx, lz, KaifengTrees.Kind.CHERRY, 30,
                    (a, b) -> {
                        // The test is called with other columns' coordinates, so it looks the
                        // court up again rather than using g.
                        Court c = courtAt(a, b);
                        if (c == null || !"garden".equals(c.id())) return false;
                        int r = Math.min(Math.min(a - c.x0(), c.x1() - a), Math.min(b - c.z0(), c.z1() - b));
                        // Trees are allowed only in the garden, at least 9 in from its wall and
                        // more than 8 off the axis.
                        return r >= 9 && Math.abs(a - A) > 8;
                    });
        }
    }
}
