package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.architecture.ArchBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Surfaces the streets: lane paving by district, stone kerbs against yards,
 * lantern strings between built lots, yard columns and plazas.
 */
public final class KaifengStreets {
    /** Height of a lantern string above the floor. */
    public static final int STRING = 4;
    /** Shortest and longest span of a lantern string, in cells. */
    static final int STRING_MIN = 4;
    static final int STRING_MAX = 12;

    private KaifengStreets() {}

    /** Block states the streets place on every column. */
    private static final class B {
        static final BlockState AIR = Blocks.AIR.defaultBlockState();
        static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
        static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
        static final BlockState MUD = Blocks.PACKED_MUD.defaultBlockState();
        static final BlockState COARSE = Blocks.COARSE_DIRT.defaultBlockState();
        static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
        static final BlockState BRICKS = Blocks.STONE_BRICKS.defaultBlockState();
        static final BlockState MOSSY = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();
        static final BlockState BLACK = Blocks.BLACKSTONE.defaultBlockState();
        static final BlockState COBBLE = Blocks.COBBLESTONE.defaultBlockState();
        static final BlockState KERB = Blocks.STONE_BRICKS.defaultBlockState();
        static final BlockState CHAIN_X = Blocks.IRON_CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.X);
        static final BlockState CHAIN_Z = Blocks.IRON_CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Z);
        /** Red paper lantern hung beneath a string's chain. */
        static final BlockState HANGING = ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState()
                .setValue(LanternBlock.HANGING, true);
        static final BlockState BLUE = ArchBlocks.BLUESTONE_PAVING.get().defaultBlockState();
        static final BlockState COURT = ArchBlocks.COURTYARD_BRICK.get().defaultBlockState();
        static final BlockState POST = ArchBlocks.RED_LACQUER_FENCE.get().defaultBlockState();
        static final BlockState PILLAR = ArchBlocks.RED_LACQUER_PILLAR.get().defaultBlockState();
        static final BlockState LANTERN = ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState()
                .setValue(LanternBlock.HANGING, false);
        static final BlockState WELL = Blocks.STONE_BRICK_WALL.defaultBlockState();
        static final BlockState WATER = Blocks.WATER.defaultBlockState();
    }

    /**
     * Clears everything up to 24 blocks above the floor and puts dirt under
     * the floor where the block there is not solid.
     */
    private static void clear(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor) {
        // Only non-air blocks are replaced, so a column already clear costs reads but no writes;
        // flag 2 sends the change to clients without neighbour updates.
        for (int y = floor + 1; y <= floor + 24; y++) {
            if (!level.getBlockState(p.set(x, y, z)).isAir()) {
                level.setBlock(p, B.AIR, 2);
            }
        }
        // The paving must not stand over a void.
        if (!level.getBlockState(p.set(x, floor - 1, z)).isSolid()) {
            level.setBlock(p, B.DIRT, 2);
        }
    }

    /** Position hash in 0..99, shared by {@link #lanePave} and {@link #yardPave}. */
    private static int mix(int lx, int lz) { return Math.floorMod(lx * 73 + lz * 151 + (lx ^ lz) * 7, 100); }

    /** The lane surface by district; gravel outside any district. */
    static BlockState lanePave(int lx, int lz) {
        String d = KaifengLayout.district(lx, lz);
        int m = mix(lx, lz);
        // The hash is taken before the null check, but a cell outside any district always gets
        // gravel whatever the hash.
        if (d == null) return B.GRAVEL;
        return switch (d) {
            // Each case splits the 0..99 hash into bands; in the poorest districts 12% of cells
            // are blackstone, 43% coarse dirt and 45% packed mud.
            case "Forsaken Quarter", "Mud Lanes", "Wall Lanes" -> m < 12 ? B.BLACK : m < 55 ? B.COARSE : B.MUD;
            case "Furnace Area", "Imperial Artisan Court", "Kiln Lanes" -> m < 30 ? B.GRAVEL : m < 80 ? B.MUD : B.BRICKS;
            case "Velvet Shade", "Prosperity Haven", "Kaifeng Prefecture", "Jinming Ward" -> m < 8 ? B.MOSSY : B.BLUE;
            case "Sangjia Wazi", "Pan Tower Ward", "Xiangguo Ward" -> m < 60 ? B.BLUE : m < 85 ? B.COURT : B.BRICKS;
            default -> m < 45 ? B.MUD : m < 70 ? B.COARSE : m < 88 ? B.COBBLE : B.BRICKS;
        };
    }

    /** A courtyard's floor by district; grass outside any district. */
    static BlockState yardPave(int lx, int lz) {
        String d = KaifengLayout.district(lx, lz);
        int m = mix(lx, lz);
        if (d == null) {
            return B.GRASS;
        }
        return switch (d) {
            case "Forsaken Quarter", "Mud Lanes", "Wall Lanes" -> m < 50 ? B.COARSE : B.MUD;
            case "Furnace Area", "Imperial Artisan Court", "Kiln Lanes" -> m < 60 ? B.MUD : B.GRAVEL;
            case "Velvet Shade", "Jinming Ward" -> m < 75 ? B.GRASS : B.COURT;
            default -> m < 82 ? B.COURT : B.GRASS;
        };
    }

    /** Paints one lane column: the surface, kerbs, and whatever the verge holds. */
    public static void lane(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor,
                            int lx, int lz) {
        // The Pan Tower walk is painted by KaifengQuarters.
        if (KaifengQuarters.panWalk(lx, lz)) {
            KaifengQuarters.panWalkPaint(level, p, x, z, floor, lx, lz);
            return;
        }

        clear(level, p, x, z, floor);
        // Water banks get smooth stone and willows; elsewhere a kerb, shop
        // frontage or district paving, and the lantern strings.
        boolean bank = bank(lx, lz);
        // A bank cell never gets a kerb, and the kerb test runs only off the banks.
        boolean kerb = !bank && kerb(lx, lz);
        level.setBlock(p.set(x, floor, z),
                bank ? B.SMOOTH : kerb ? B.KERB : frontage(lx, lz) ? B.COURT : lanePave(lx, lz), 2);
        if (bank) {
            KaifengTrees.column(level, p, x, z, floor, lx, lz, KaifengTrees.Kind.WILLOW, 70, KaifengStreets::willowSpot);
        } else {
            lanternString(level, p, x, z, floor, lx, lz);
        }
    }

    /** Shop frontage: past the inner city, not beyond the outer line, with an outer road 2 or 7 cells off. */
    private static boolean frontage(int lx, int lz) {
        if (!KaifengOuter.pastInner(lx, lz) || KaifengOuter.outward(lx, lz) > 0) return false;
        // Only offsets 2 and 7 are tried, since d steps by 5; cells 3 to 6 off an outer road are
        // not frontage unless a road also lies 2 or 7 off.
        for (int d = 2; d <= 7; d += 5) if (KaifengOuter.road(lx + d, lz) || KaifengOuter.road(lx - d, lz)
                || KaifengOuter.road(lx, lz + d) || KaifengOuter.road(lx, lz - d)) return true;
        return false;
    }

    /** An earthen lane cell next to a yard gets a stone kerb. */
    private static boolean kerb(int lx, int lz) {
        BlockState pave = lanePave(lx, lz);
        // Only earthen or cobble paving takes a kerb; blue paving, bricks and gravel never do, so
        // a kerb follows the district surface.
        if (pave != B.MUD && pave != B.COARSE && pave != B.COBBLE) return false;
        return KaifengLots.planAt(lx + 1, lz).yard(lx + 1, lz) || KaifengLots.planAt(lx - 1, lz).yard(lx - 1, lz)
                || KaifengLots.planAt(lx, lz + 1).yard(lx, lz + 1) || KaifengLots.planAt(lx, lz - 1).yard(lx, lz - 1);
    }

    /** What a string column holds: an end post, a plain chain, or a chain with a hanging lantern. */
    public enum Part { POST, CHAIN, LANTERN }

    /** One lantern-string column: its part and the axis the string runs along. */
    public record Strand(Part part, boolean alongX) {}

    /**
     * The string at a column, or {@code null}. Strings run along every tenth
     * line in X and in Z; a string along X takes precedence.
     */
    public static Strand stringAt(int lx, int lz) {
        // floorMod puts the string lines at 0, 10, 20 and also at -10, -20, so the grid has no
        // seam at the origin.
        boolean onX = Math.floorMod(lz, 10) == 0;   // a string running along X
        boolean onZ = Math.floorMod(lx, 10) == 0;
        if (onX) {
            Strand s = strand(lx, lz, true);
            if (s != null) return s;
        }
        // A column on both lines that fails as an X string may still carry a Z string.
        return onZ ? strand(lx, lz, false) : null;
    }

    private static Strand strand(int lx, int lz, boolean alongX) {
        if (!open(lx, lz)) return null;
        int a = reach(lx, lz, alongX, -1), b = reach(lx, lz, alongX, 1);
        // a and b each count the built end cell, so the open run between the two ends holds a + b
        // - 1 cells; for example a = 3 and b = 4 give a span of 6, inside the 4 to 12 allowed.
        if (a < 0 || b < 0 || a + b - 1 < STRING_MIN || a + b - 1 > STRING_MAX) return null;   // no built ends, or span out of range
        boolean lane = false;   // must actually pass through the street
        // A run wholly across lots and yards is rejected; at least one cell between the ends must
        // be lane ground.
        for (int k = -a + 1; k < b && !lane; k++) {
            lane = KaifengLayout.cell(alongX ? lx + k : lx, alongX ? lz : lz + k) == KaifengLayout.Cell.GROUND;
        }
        if (!lane) return null;
        // A string along Z yields where it meets a string along X.
        if (!alongX) for (int k = -a + 1; k < b; k++) {
            // Each X-line crossing on the run is tested, so a Z string is dropped over its whole
            // length, not only at the crossing cell.
            if (Math.floorMod(lz + k, 10) == 0 && strand(lx, lz + k, true) != null) return null;
        }
        // a == 1 or b == 1 means the next cell is built, so the posts stand on the last open
        // cells, hard against the buildings.
        if (a == 1 || b == 1) return new Strand(Part.POST, alongX);   // post at each end of the run
        int along = alongX ? lx : lz;
        // Lanterns hang only on even cells at least two in from each post, so they never hang next
        // to a post.
        return new Strand((a > 2 && b > 2 && Math.floorMod(along, 2) == 0) ? Part.LANTERN : Part.CHAIN, alongX);
    }

    /** Distance to the nearest built lot cell in one direction, or -1 if a closed cell comes first or none lies within 12. */
    private static int reach(int lx, int lz, boolean alongX, int dir) {
        for (int k = 1; k <= STRING_MAX; k++) {
            int sx = alongX ? lx + dir * k : lx, sz = alongX ? lz : lz + dir * k;
            // A built cell ends the search before the open check, so the end may itself be closed.
            if (KaifengLots.builtAt(sx, sz)) return k;
            if (!open(sx, sz)) return -1;
        }
        return -1;
    }

    /** Open to a string: ground off the water banks, or an unbuilt cell of a built, unruined lot. */
    private static boolean open(int lx, int lz) {
        var c = KaifengLayout.cell(lx, lz);
        if (c == KaifengLayout.Cell.GROUND) return !bank(lx, lz);
        // Built cells and anything that is neither ground nor lot are closed; an unbuilt cell is
        // open only inside a built lot that is not a ruin.
        if (c != KaifengLayout.Cell.LOT || KaifengLots.builtAt(lx, lz)) return false;
        KaifengLots.Plan plan = KaifengLots.planAt(lx, lz);
        return plan.built() && !plan.ruin();
    }

    /** Paints one string at its node column. */
    private static void lanternString(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        Strand s = stringAt(lx, lz);
        if (s == null) return;
        if (s.part() == Part.POST) {   // fence post topped with a pillar
            // Fence from floor + 1 to floor + 3 under a pillar at floor + 4, which is STRING, the
            // height the chains hang at.
            for (int y = floor + 1; y < floor + STRING; ++y) {
                level.setBlock(p.set(x, y, z), B.POST, 2);
            }
            level.setBlock(p.set(x, floor + STRING, z), B.PILLAR, 2);
            return;
        }
        level.setBlock(p.set(x, floor + STRING, z), s.alongX() ? B.CHAIN_X : B.CHAIN_Z, 2);
        if (s.part() == Part.LANTERN) {
            // The hanging lantern goes one block under the chain so it hangs from it.
            level.setBlock(p.set(x, floor + STRING - 1, z), B.HANGING, 2);
        }
    }

    /** A lot's yard column: infill row houses, paving, corner lanterns, lantern strings, trees and props. */
    public static void yard(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        clear(level, p, x, z, floor);
        KaifengLots.Plan plan = KaifengLots.planAt(lx, lz);
        // An infill strip becomes a row house along its longer side; high marks
        // a strip flush with the lot's far edge.
        int[] box = plan.infillAt(lx, lz);
        if (box != null) {
            // Ties go to X, so a square strip is treated as running along X.
            boolean alongX = box[2] - box[0] >= box[3] - box[1];
            // high is true only when the strip reaches the lot's far edge in the axis across its
            // length; the row house gets 0 for that side and 1 otherwise.
            boolean high = alongX ? box[3] == plan.z1() : box[2] == plan.x1();
            KaifengRowHouse.paint(level, p, x, z, floor, lx, lz, box, high ? 0 : 1);
            return;
        }
        // Unbuilt lots skip the district yard table: coarse dirt in the two poorest named
        // districts, grass elsewhere, and grass where no district lies.
        BlockState pave = plan.built() ? yardPave(lx, lz)
                : KaifengLayout.district(lx, lz) instanceof String d
                && (d.equals("Forsaken Quarter") || d.equals("Furnace Area")) ? B.COARSE : B.GRASS;
        level.setBlock(p.set(x, floor, z), pave, 2);
        if ((lx == plan.x0() || lx == plan.x1()) && (lz == plan.z0() || lz == plan.z1())
                && KaifengLots.plots(lx, lz, lx, lz).isEmpty()) {
            level.setBlock(p.set(x, floor + 1, z), B.POST, 2);
            level.setBlock(p.set(x, floor + 2, z), B.POST, 2);
            level.setBlock(p.set(x, floor + 3, z), B.LANTERN, 2);
        }
        // Ruins and unbuilt lots carry no strings, matching open, which only admits cells of
        // built, unruined lots.
        if (plan.built() && !plan.ruin()) {
            lanternString(level, p, x, z, floor, lx, lz);
        }
        if (!plan.built()) {
            // Unbuilt lots grow oaks.
            KaifengTrees.column(level, p, x, z, floor, lx, lz, KaifengTrees.Kind.OAK, 60,
                    (a, b) -> !KaifengLots.planAt(a, b).built()
                            && KaifengLots.planAt(a, b).yard(a - 3, b - 3)
                            && KaifengLots.planAt(a, b).yard(a + 3, b + 3));
            return;
        }
        if (plan.ruin()) {
            return;
        }
        String d = KaifengLayout.district(lx, lz);
        boolean blossom = "Velvet Shade".equals(d) || "Prosperity Haven".equals(d);
        KaifengTrees.column(level, p, x, z, floor, lx, lz, blossom ? KaifengTrees.Kind.CHERRY : KaifengTrees.Kind.OAK,
                70, KaifengStreets::courtyardTree);
        // Occasional props, kept clear of plots and infill strips.
        int m = Math.floorMod(lx * 31 + lz * 17 + lx * lz, 41);
        if (m < 3 && KaifengLots.plots(lx - 1, lz - 1, lx + 1, lz + 1).isEmpty()
                && near(plan, lx, lz) == null) {
            BlockState prop = switch (m) {
                case 0 -> Blocks.BARREL.defaultBlockState();
                // a smithing table in the furnace districts; a full cauldron elsewhere
                case 1 -> ("Furnace Area".equals(d) || "Imperial Artisan Court".equals(d))
                        ? Blocks.SMITHING_TABLE.defaultBlockState()
                        : Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3);
                default -> Blocks.HAY_BLOCK.defaultBlockState();
            };
            level.setBlock(p.set(x, floor + 1, z), prop, 2);
        }
    }

    /** A courtyard tree spot: in a built, unruined yard, two cells clear of plots and infill strips. */
    private static boolean courtyardTree(int a, int b) {
        KaifengLots.Plan plan = KaifengLots.planAt(a, b);
        return plan.built() && !plan.ruin() && plan.yard(a - 2, b - 2) && plan.yard(a + 2, b + 2)
                && KaifengLots.plots(a - 2, b - 2, a + 2, b + 2).isEmpty() && near(plan, a, b) == null;
    }

    /** The infill strip within two cells of {@code (a,b)}, or {@code null}. */
    private static int[] near(KaifengLots.Plan plan, int a, int b) {
        for (int[] box : plan.infill()) {
            // The box is read as {x0, z0, x1, z1} with inclusive bounds, widened by two on every
            // side.
            if (a >= box[0] - 2 && a <= box[2] + 2 && b >= box[1] - 2 && b <= box[3] + 2) return box;
        }
        return null;
    }

    /** A plaza column: chequered paving with a smooth border, lantern posts inside it, and a well. */
    public static void plaza(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor,
                             int lx, int lz) {
        clear(level, p, x, z, floor);
        KaifengLayout.AnchorLot a = KaifengLayout.plazaAt(lx, lz);
        if (a == null) {
            // Outside the anchor plazas, squares past the inner city are painted by KaifengQuarters.
            int[] sq = KaifengOuter.pastInner(lx, lz) ? KaifengQuarters.squareAt(lx, lz) : null;
            if (sq != null) KaifengQuarters.square(level, p, x, z, floor, lx, lz, sq);
            return;
        }
        int dx = lx - a.x(), dz = lz - a.z();
        // Chequered paving inside a smooth border ring; lantern posts stand on
        // the ring just inside it, off the corners.
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        // The smooth ring is at Chebyshev distance plaza() from the anchor, giving a square
        // border; within it dx + dz parity makes the chequer.
        BlockState c = ring == a.plaza() ? B.SMOOTH : ((dx + dz & 1) == 0 ? B.BLUE : B.COURT);
        level.setBlock(p.set(x, floor, z), c, 2);
        // Posts stand one ring inside the border, every sixth cell by dx + dz; the inequality
        // keeps them off the ring's corners, where both offsets equal the ring.
        if (ring == a.plaza() - 1 && Math.floorMod(dx + dz, 6) == 0
                && ((Math.abs(dx) == ring) != (Math.abs(dz) == ring))) {
            level.setBlock(p.set(x, floor + 1, z), B.POST, 2);
            level.setBlock(p.set(x, floor + 2, z), B.POST, 2);
            level.setBlock(p.set(x, floor + 3, z), B.LANTERN, 2);
        }
        // A three-by-three well five cells off the anchor: water two deep over
        // stone brick, ringed by a wall on solid footing.
        int wx = dx, wz = dz + 5;
        if (Math.abs(wx) <= 1 && Math.abs(wz) <= 1) {
            if (wx == 0 && wz == 0) {
                // Only the centre takes water, at the floor and one below, over stone brick so the
                // water does not run out underneath.
                level.setBlock(p.set(x, floor, z), B.WATER, 2);
                level.setBlock(p.set(x, floor - 1, z), B.WATER, 2);
                level.setBlock(p.set(x, floor - 2, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            } else {
                if (!level.getBlockState(p.set(x, floor - 1, z)).isSolid()) {
                    level.setBlock(p, Blocks.STONE_BRICKS.defaultBlockState(), 2);
                }
                level.setBlock(p.set(x, floor + 1, z),
                        KaifengHall.wall(B.WELL, Math.abs(wz) == 1, Math.abs(wx) == 1 && Math.abs(wz) == 1), 2);
            }
        }
    }

    /** Within two cells of water along either axis. */
    static boolean bank(int lx, int lz) {
        for (int k = 1; k <= 2; k++) {
            // Only the four axis directions out to two cells are tested, so water reached only on
            // a diagonal does not make a bank.
            if (KaifengLayout.waterDepth(lx + k, lz) > 0 || KaifengLayout.waterDepth(lx - k, lz) > 0
                    || KaifengLayout.waterDepth(lx, lz + k) > 0 || KaifengLayout.waterDepth(lx, lz - k) > 0) {
                return true;
            }
        }
        return false;
    }

    /** A bankside willow spot: dry lane ground on a {@link #bank}, well inside the city. */
    private static boolean willowSpot(int lx, int lz) {
        return KaifengLayout.cell(lx, lz) == KaifengLayout.Cell.GROUND && bank(lx, lz)
                && KaifengLayout.waterDepth(lx, lz) == 0 && KaifengLayout.outward(lx, lz) < -30;
    }
}
