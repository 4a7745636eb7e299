package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.Murimcraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The Kaifeng ordinary-lot layer: each lot is filled from the
 * {@link CityCatalogue} according to its district's profile. Plans and their
 * rects are pure math of the grid, so every chunk reproduces the same answer.
 * The named landmarks, the inner-palace plots and the market stalls are fixed
 * plots beside the draw.
 */
public final class KaifengLots {
    public static final int LOT = 24;
    private static final int PLAN_BITS = 7;

    /** A footprint where a building goes. */
    public record Plot(String template, int x0, int z0, int w, int d, Direction door) {
        boolean overlaps(int ax0, int az0, int ax1, int az1) {
            return x0 <= ax1 && x0 + w - 1 >= ax0
                    && z0 <= az1 && z0 + d - 1 >= az0;
        }

        boolean contains(int lx, int lz) {
            return lx >= x0 && lx < x0 + w && lz >= z0 && lz < z0 + d;
        }
    }

    /**
     * Packing plan for a lot — pure grid math. The yard is the lot's usable
     * rect (built=false means a garden lot); {@code infill} are the open
     * courtyard rects left between the plots.
     */
    public record Plan(int x0, int z0, int x1, int z1, boolean built, boolean ruin,
                       List<Plot> plots, List<int[]> infill) {
        static final Plan NONE = new Plan(0, 0, -1, -1, false, false, List.of(), List.of());

        Plan(int x0, int z0, int x1, int z1, boolean built, boolean ruin, List<Plot> plots) {
            this(x0, z0, x1, z1, built, ruin, plots, List.of());
        }

        boolean yard(int lx, int lz) {
            return lx >= x0 && lx <= x1 && lz >= z0 && lz <= z1;
        }

        /** The courtyard rect containing this point, if any. */
        public int[] infillAt(int lx, int lz) {
            for (int[] b : infill) {
                if (lx >= b[0] && lx <= b[2] && lz >= b[1] && lz <= b[3]) return b;
            }
            return null;
        }
    }

    /** True where a plot or a courtyard rect covers this block. */
    public static boolean builtAt(int lx, int lz) {
        return planAt(lx, lz).infillAt(lx, lz) != null
                || !plots(lx, lz, lx, lz).isEmpty();
    }

    /** Per-district packing: garden chance, front palettes, back-row pool, setback. */
    private record Profile(int garden, String[] front, String fill, int setback) {}

    private record Cached(long key, Plan plan) {}
    private static final AtomicReferenceArray<Cached> PLANS = new AtomicReferenceArray<>(128 * 128);

    /** Every LANE_EVERY lots a lane up to LANE wide may open; otherwise lots
     *  keep an ALLEY margin. */
    public static final int LANE_EVERY = 4;
    public static final int ALLEY = 1;
    public static final int LANE = 4;

    /** Kinds never drawn for ordinary lots. */
    public static final Set<String> TOWER_KINDS =
            Set.of("pagoda", "drum_tower", "bell_tower", "watch_tower");

    /** Pieces taller than this are never drawn for ordinary lots. */
    public static final int TALL = 22;
    private static final int MIN_W = 5;

    public static boolean tall(CityCatalogue.Entry e) {
        return TOWER_KINDS.contains(e.kind()) || e.h() > TALL;
    }

    /** Authored landmark plots, in city-local coordinates. */
    public static final List<Plot> LANDMARKS = List.of(
            plot("murimcraft:city/core/yamen_31x41",
                    431, 1190, 31, 41, Direction.SOUTH),
            plot("murimcraft:city/temple/buddhist_temple_31x47",
                    891, 1158, 31, 47, Direction.SOUTH),
            plot("murimcraft:city/temple/pagoda_11x11",
                    932, 1168, 11, 11, Direction.SOUTH),
            plot("murimcraft:city/craft/smithy_21x19",
                    184, 1628, 21, 19, Direction.SOUTH),
            plot("murimcraft:city/academy/academy_21x31",
                    364, 1578, 21, 31, Direction.SOUTH),
            plot("murimcraft:city/entertainment/village_stage_21x25",
                    1040, 1368, 21, 25, Direction.SOUTH),
            plot("murimcraft:city/entertainment/opera_theatre_25x31",
                    1124, 1296, 25, 31, Direction.SOUTH),
            plot("murimcraft:city/core/drum_tower_15x15",
                    520, 1000, 15, 15, Direction.EAST),
            plot("murimcraft:city/core/bell_tower_13x13",
                    700, 1000, 13, 13, Direction.WEST),
            plot("murimcraft:city/caravanserai/caravanserai_31x31",
                    30, 516, 31, 31, Direction.NORTH),
            plot("murimcraft:city/caravanserai/escort_agency_21x27",
                    170, 1846, 21, 27, Direction.EAST),
            plot("murimcraft:city/noble/garden_villa_31x31",
                    1190, 200, 31, 31, Direction.WEST),
            plot("murimcraft:city/noble/estate_25x45",
                    812, 40, 25, 45, Direction.SOUTH),
            plot("murimcraft:city/noble/estate_31x41",
                    60, 296, 31, 41, Direction.SOUTH),
            plot("murimcraft:city/noble/estate_35x55",
                    300, 600, 35, 55, Direction.SOUTH),
            plot("murimcraft:city/academy/library_15x21",
                    1030, 760, 15, 21, Direction.SOUTH),
            plot("murimcraft:city/core/paifang_11x3",
                    621, 1770, 11, 3, Direction.SOUTH),
            plot("murimcraft:city/core/paifang_9x5",
                    622, 196, 9, 5, Direction.SOUTH));

    /** Market stall rows flanking the central avenue. */
    public static final List<Plot> STALLS = stalls();

    /** Filler plots inside the palace courts, all with south doors. */
    public static final List<Plot> PALACE_PLOTS = palacePlots();
    static final int BLOCK = 96;

    private KaifengLots() {}

    private static Plot plot(String template, int x0, int z0, int w, int d, Direction native_) {
        // East/west doors swap the footprint's width and depth.
        boolean side = native_ == Direction.EAST || native_ == Direction.WEST;
        // The footprint is stored in plot axes, so a side-door template's w and d arrive swapped.
        return new Plot(template, x0, z0, side ? d : w, side ? w : d, native_);
    }

    private static Profile profile(String district) {
        return switch (district) {
            case "Prosperity Haven" -> new Profile(8,
                    new String[]{"middle", "middle", "noble", "market"}, "middle", 1);
            case "Sundries Market" -> new Profile(2,
                    new String[]{"market"}, "market", 0);
            case "Velvet Shade" -> new Profile(14,
                    new String[]{"entertainment", "noble", "market"}, "middle", 1);
            case "Fengqiu Ward" -> new Profile(6,
                    new String[]{"middle", "middle", "market", "temple"}, "middle", 1);
            case "Kaifeng Prefecture" -> new Profile(6,
                    new String[]{"core", "middle", "market"}, "middle", 1);
            case "Nanxun Ward" -> new Profile(4,
                    new String[]{"market", "entertainment", "middle"},
                    "market", 0);
            case "Wansheng Ward" -> new Profile(5,
                    new String[]{"middle", "craft", "market"}, "middle", 0);
            case "Outer Fields" -> new Profile(20,
                    new String[]{"middle", "slum"}, "slum", 1);
            case "Jinming Ward" -> new Profile(16,
                    new String[]{"noble", "noble", "middle"}, "middle", 2);
            case "Eastern Temple Ward" -> new Profile(5,
                    new String[]{"middle", "academy", "temple", "market"}, "middle", 0);
            case "Furnace Area" -> new Profile(4,
                    new String[]{"craft", "craft", "middle", "slum"}, "slum", 0);
            case "Imperial Artisan Court" -> new Profile(4,
                    new String[]{"craft", "academy", "market"}, "middle", 0);
            case "Sangjia Wazi" -> new Profile(2,
                    new String[]{"entertainment", "entertainment", "market"}, "market", 0);
            case "Wuzhang Ward" -> new Profile(5,
                    new String[]{"middle", "market", "craft"}, "middle", 0);
            case "Xiangguo Ward" -> new Profile(3,
                    new String[]{"market", "temple", "market", "middle"}, "market", 0);
            case "Pan Tower Ward" -> new Profile(2,
                    new String[]{"market", "market", "entertainment"}, "market", 0);
            case "Cao Gate Ward" -> new Profile(3,
                    new String[]{"market", "market", "middle", "caravanserai"},
                    "market", 0);
            case "South Gate Avenue" -> new Profile(2,
                    new String[]{"market", "market", "middle"}, "market", 0);
            case "Fairgrounds" -> new Profile(5,
                    new String[]{"entertainment", "market"}, "market", 0);
            case "Chenzhou Ward" -> new Profile(5,
                    new String[]{"middle", "market", "garrison"}, "middle", 0);
            case "Bian Wharves" -> new Profile(3,
                    new String[]{"canal", "canal", "market"}, "market", 0);
            case "Mud Lanes" -> new Profile(0,
                    new String[]{"slum", "slum", "middle"}, "slum", 0);
            case "Forsaken Quarter" -> new Profile(6,
                    new String[]{"slum"}, "slum", 0);
            case "Wall Lanes" -> new Profile(0,
                    new String[]{"slum", "slum", "middle"}, "slum", 0);
            case "Kiln Lanes" -> new Profile(3,
                    new String[]{"craft", "craft", "craft", "market"}, "middle", 0);
            case null, default -> null;
        };
    }

    static int hash(int a, int b, int salt) {
        // The hash mixes the inputs with multiply, xor and shift. It is deterministic, so layouts
        // never depend on world seed or order.
        int h = a * 0x27d4eb2d ^ b * 0x165667b1 ^ salt * 0x5bd1e995;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        return h;
    }

    /**
     * The plan of the lot containing this block. Plain blocks keep the LOT
     * grid; other blocks split into rows across their axis and jogged cells
     * along it, and a merged cell pair shares one lot.
     */
    public static Plan planAt(int lx, int lz) {
        Block b = block(Math.floorDiv(lx, BLOCK), Math.floorDiv(lz, BLOCK));
        int gx, gz;
        if (b.axis == 0) {                    // plain block: the lot grid
            gx = Math.floorDiv(lx, LOT);
            gz = Math.floorDiv(lz, LOT);
        } else {
            boolean ax = b.axis == 1;
            int v = ax ? lz - b.bz * BLOCK : lx - b.bx * BLOCK;
            int r = 0;
            while (r < 3 && b.rows[r + 1] <= v) r++;
            int row = (ax ? b.bz : b.bx) * 4 + r;
            int u = ax ? lx - b.bx * BLOCK : lz - b.bz * BLOCK;
            int i = 0;
            while (i < 3 && b.edges[r][i + 1] <= u) i++;
            // Within a merged pair, the odd cell snaps to its even partner, which owns the lot.
            // For example, cells 2 and 3 both resolve to cell 2.
            if (b.merged[r][i >> 1]) i &= ~1;          // the even cell owns a merged pair
            int cell = (ax ? b.bx : b.bz) * 4 + i;
            gx = ax ? cell : row;
            gz = ax ? row : cell;
        }
        return plan(gx, gz);
    }

    /**
     * Lot geometry of one BLOCK-sized block. Axis 0 is a plain grid block;
     * otherwise rows are the row boundaries across the axis, edges[r] the
     * cell boundaries of row r, and merged[r] marks the cell pairs of row r
     * that share one lot.
     */
    private record Block(int bx, int bz, int axis, int[] rows, int[][] edges, boolean[][] merged) {}

    private static final AtomicReferenceArray<Block> BLOCKS =
            new AtomicReferenceArray<>(32 * 32);
    public static final int SIDEWALK = 6;

    private static Block block(int bx, int bz) {
        // The slot is taken from the low 5 bits of each block coordinate. A hit is accepted only
        // when bx and bz match, so a collision only costs a rebuild.
        int slot = (bx & 31) << 5 | (bz & 31);
        Block hit = BLOCKS.get(slot);
        if (hit != null && hit.bx == bx && hit.bz == bz) return hit;
        Block made = makeBlock(bx, bz);
        BLOCKS.set(slot, made);
        return made;
    }

    private static Block makeBlock(int bx, int bz) {
        int x0 = bx * BLOCK, z0 = bz * BLOCK;
        int cx = x0 + BLOCK / 2, cz = z0 + BLOCK / 2;
        int h = hash(bx, bz, 2203);
        boolean plain = Math.floorMod(h, 100) < 10
                || palaceBox(cx, cz, BLOCK)
                || "Jinming Ward".equals(KaifengLayout.district(cx, cz));
        // A block holding a quarter estate keeps the plain grid.
        for (int i = 0; i < 4 && !plain; i += 2)
            for (int j = 0; j < 4 && !plain; j += 2)
                plain = KaifengQuarters.estate(bx * 4 + i, bz * 4 + j);
        if (plain) {
            return new Block(bx, bz, 0, null, null, null);
        }
        int axis = (h >> 8 & 1) == 0 ? 1 : 2;
        // Chance in 100 that a cell pair merges, by district.
        String d = KaifengLayout.district(cx, cz);
        int join = d == null ? 14 : switch (d) {
            case "Mud Lanes", "Wall Lanes", "Forsaken Quarter" -> 4;
            case "Prosperity Haven", "Velvet Shade", "Fengqiu Ward", "Kaifeng Prefecture" -> 24;
            default -> 14;
        };
        // Row boundaries jog off the grid unless a street runs along them.
        boolean ax = axis == 1;
        int t = hash(bx, bz, 2213);
        int[] rows = {0, 0, 0, 0, BLOCK};
        for (int j = 1; j < LANE; j++) {
            // A row boundary sits on the LOT grid when a road runs along it. Otherwise it jogs by
            // -4..4, taken from 5 bits of t per boundary.
            int street = j * LOT + (streetOn(!ax, ax ? z0 + j * LOT : x0 + j * LOT,
                    ax ? x0 : z0, (ax ? x0 : z0) + BLOCK) ? 0 : (Math.floorMod(t >> 5 * j, 9) - 4));
            rows[j] = street;
        }
        int[][] edges = new int[LANE][];
        boolean[][] merged = new boolean[LANE][2];
        for (int r = 0; r < LANE; r++) {
            int k = hash(bx * 7 + r, bz * 13 - r, 2207);
            int rb = ax ? z0 : x0;
            boolean[] street = new boolean[LANE];
            for (int e = 1; e < LANE; e++)
                street[e] = streetOn(ax, (ax ? x0 : z0) + e * LOT,
                        rb + rows[r], rb + rows[r + 1] - 1);
            // merged[r][0] joins cells 0 and 1, and merged[r][1] joins cells 2 and 3. They use
            // different bits of k, so the two merge chances are independent.
            merged[r][0] = !street[1]            // never merge across a street
                    && Math.floorMod(k, 100) < join;
            merged[r][1] = !street[3]
                    && Math.floorMod(k >> 7, 100) < join;
            // Cell boundaries jog too, except where a street runs along them.
            int s1 = street[1] ? 0 : Math.floorMod(k >> 3, 19) - 9;
            int s3 = street[3] ? 0 : Math.floorMod(k >> 11, 19) - 9;
            // s2 stays at least 4 past s1 and at least 4 short of s3, so no middle cell shrinks
            // below LOT-11+... (e.g. s1=9 gives lo=-2). In a row where pair 0 merges, s2 is at
            // most 0.
            int lo = Math.max(-7, s1 - 11), hi = Math.min(merged[r][0] ? 0 : 7, s3 + 11);
            int s2 = street[2] ? 0 : lo + Math.floorMod(k >> 19, hi - lo + 1);
            // The third boundary is 72, i.e. 3*LOT, so BLOCK must stay 4*LOT for the cells to tile
            // the block.
            edges[r] = new int[]{0, LOT + s1, 2 * LOT + s2, 72 + s3, BLOCK};
        }
        return new Block(bx, bz, axis, rows, edges, merged);
    }

    // Whether a lane line on the LANE_EVERY grid opens to a full LANE.
    private static boolean wideLane(int gx, int gz, int salt) {
        return Math.floorMod(hash(Math.floorDiv(gx, LANE), Math.floorDiv(gz, LANE),
                salt), 100) < 45;
    }

    /** A road lies near the line at {@code at}, somewhere in {@code from..to}. */
    private static boolean streetOn(boolean xLine, int at, int from, int to) {
        for (int v = from; v <= to; v += LANE)
            for (int d = -2; d <= 2; d += 2)
                if (xLine ? KaifengLayout.road(at + d, v) : KaifengLayout.road(v, at + d))
                    return true;
        return false;
    }

    /**
     * Lot bounds {x0, z0, x1, z1, partner}. A merged pair spans both cells;
     * its odd cell is marked with partner 1, as the even cell owns the lot.
     */
    private static int[] bounds(int gx, int gz) {
        int bx = Math.floorDiv(gx, LANE), bz = Math.floorDiv(gz, LANE);
        Block b = block(bx, bz);
        if (b.axis == 0) {
            return new int[]{gx * LOT, gz * LOT, gx * LOT + LOT - 1, gz * LOT + LOT - 1, 0};
        }
        boolean ax = b.axis == 1;
        int row = ax ? gz : gx, cell = ax ? gx : gz;
        int r = row - (ax ? bz : bx) * LANE, i = cell - (ax ? bx : bz) * LANE;
        int base = (ax ? bx : bz) * BLOCK;
        boolean m = b.merged[r][i >> 1];
        // A merged pair spans edges[lo]..edges[hi], where lo is the even cell and hi is the
        // boundary after the odd cell. For example, i=3 gives lo=2 and hi=4.
        int lo = m ? (i & ~1) : i, hi = m ? (i | 1) + 1 : i + 1;
        int a0 = base + b.edges[r][lo], a1 = base + b.edges[r][hi] - 1;
        // Only the odd cell of a merged pair gets partner 1. make() gives that cell Plan.NONE so
        // the pair's plots are not built twice.
        int slave = m && (i & 1) == 1 ? 1 : 0;
        int rb = (ax ? bz : bx) * BLOCK;
        int r0 = rb + b.rows[r], r1 = rb + b.rows[r + 1] - 1;
        return ax ? new int[]{a0, r0, a1, r1, slave} : new int[]{r0, a0, r1, a1, slave};
    }

    public static Plan plan(int gx, int gz) {
        // The key packs gx into the high half and gz into the low half. Masking gz stops a
        // negative gz from sign-extending over gx.
        long key = ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
        // The slot is taken from the low 7 bits of each coordinate, so lots 128 apart share a
        // slot. The key check tells them apart, and a mismatch just rebuilds the plan.
        int slot = (gx & 127) << PLAN_BITS | (gz & 127);
        Cached hit = PLANS.get(slot);
        // Racing threads may each build and store a plan for the same slot. This is harmless
        // because make() is a pure function of gx and gz.
        if (hit != null && hit.key == key) return hit.plan;
        Plan made = make(gx, gz);
        PLANS.set(slot, new Cached(key, made));
        return made;
    }

    private static Plan make(int gx, int gz) {
        // A quarter estate covers a 2×2 group of cells as one lot.
        int mgx = gx & ~1, mgz = gz & ~1;
        if (KaifengQuarters.estate(mgx, mgz)) {
            // The even cell builds the whole estate; the others share its
            // yard without plots of their own.
            if (mgx == gx && mgz == gz) {
                return make(gx, gz,
                        new int[]{gx * LOT, gz * LOT, gx * LOT + 2 * LOT - 1, gz * LOT + 2 * LOT - 1}, 2);
            }
            // The other three cells reuse the owner's yard and infill but carry no plots. This way
            // plots() reports the estate only once.
            Plan m = plan(mgx, mgz);
            return new Plan(m.x0(), m.z0(), m.x1(), m.z1(), m.built(), m.ruin(),
                    List.of(), m.infill());
        }
        int[] b = bounds(gx, gz);
        // The odd partner returns Plan.NONE, so its yard() is empty. planAt() already redirects
        // the pair's blocks to the even cell.
        if (b[4] == 1) return Plan.NONE;          // odd partner rides its pair
        return make(gx, gz, b, 1);
    }

    private static Plan make(int gx, int gz, int[] box, int span) {
        int bx = box[0], bz = box[1];
        int cx = (box[0] + box[2]) / 2, cz = (box[1] + box[3]) / 2;
        // Lots whose centre lies outside the inner wall are left empty, unless KaifengOuter
        // reports them past the inner line.
        if (KaifengLayout.outward(cx, cz) >= 0
                && !KaifengOuter.pastInner(cx, cz))
            return Plan.NONE;
        if (palaceBox(cx, cz, 20)) return Plan.NONE;
        String district = KaifengLayout.district(cx, cz);
        Profile p = profile(district);
        if (p == null) return Plan.NONE;
        // A lane margin on the west/north side where a wide lane opens, else an alley.
        int x0 = bx + (Math.floorMod(gx, LANE) == 0 && wideLane(gx, gz, 2221) ? LANE : ALLEY);
        int z0 = bz + (Math.floorMod(gz, LANE) == 0 && wideLane(gx, gz, 2222) ? LANE : ALLEY);
        int[] r = freeRect(x0, z0, box[2] - ALLEY, box[3] - ALLEY);
        if (r == null) return Plan.NONE;
        x0 = r[0]; z0 = r[1];
        int x1 = r[2], z1 = r[3];

        int h = hash(gx, gz, 1);
        // A hash below the district's garden value makes a garden lot. For example, garden=8 means
        // about 8 lots in 100.
        if (Math.floorMod(h, 100) < p.garden) return new Plan(x0, z0, x1, z1, false, false, List.of());
        // Ruined lots, only in the poorest districts.
        if (("Forsaken Quarter".equals(district)
                        && Math.floorMod(h >> 7, 100) < 22)
                || (("Mud Lanes".equals(district) || "Wall Lanes".equals(district))
                        && Math.floorMod(h >> 7, 100) < 8))
            return new Plan(x0, z0, x1, z1, true, true, List.of());

        Direction door = facing(x0, z0, x1, z1, laneSide(gx, gz));
        // Waterfront stock only where there is water beside the lot.
        boolean canal = waterSide(x0, z0, x1, z1);
        String pool = (canal && (Math.floorMod(h >> 9, 3) == 0 || "Bian Wharves".equals(district)))
                ? "canal" : p.front[Math.floorMod(h >> 3, p.front.length)];

        // Depth axis: rows fill from the door toward the back.
        boolean ns = door == Direction.SOUTH || door == Direction.NORTH;
        int along = ns ? x1 - x0 + 1 : z1 - z0 + 1;
        int depth = ns ? z1 - z0 + 1 : x1 - x0 + 1;
        // The setback is capped at depth-7, so a shallow lot never loses its whole depth to it.
        // For example, depth 8 allows at most 1.
        int setback = Math.min(p.setback, Math.max(0, depth - 7));

        // Plans are built one lot at a time from grid math alone, so every chunk that asks about a
        // lot gets the same plots back.
        List<Plot> plots = new ArrayList<>();
        int deepest = row(plots, x0, z0, x1, z1, door, door, setback,
                along, depth - setback, pool, p.fill, h, 11);
        // Deep enough lots get a second row facing the back.
        int back = depth - setback - deepest - 1;
        boolean yardLot = ("Mud Lanes".equals(district) || "Wall Lanes".equals(district)
                || "Forsaken Quarter".equals(district))
                && Math.floorMod(h >> 13, 100) < 35;
        if (back >= 5 && !yardLot && !"noble".equals(pool) && !"core".equals(pool))
            row(plots, x0, z0, x1, z1, door, door.getOpposite(), 0,
                    along, back, p.fill, p.fill, h, 31);

        // Courtyard rects scale with the lot's area; estates (span > 1) get none.
        int area = (x1 - x0 + 1) * (z1 - z0 + 1);
        // The courtyard count grows with area, 5 per 22×22 block, and stays within 5..9. For
        // example, a 24×30 lot gives 5*720/484 = 7.
        int boxes = yardLot ? 2 : Math.max(5, Math.min(9, (5 * area) / 484));  // 484 = 22²
        return new Plan(x0, z0, x1, z1, true, false, List.copyOf(plots),
                span > 1 ? List.of() : infill(x0, z0, x1, z1, plots, boxes));
    }

    /** Up to {@code count} of the largest open rects left between the plots,
     *  each at least 4×5, touching the lot edge and capped at 13 per side. */
    private static List<int[]> infill(int x0, int z0, int x1, int z1, List<Plot> plots, int count) {
        int w = x1 - x0 + 1, d = z1 - z0 + 1;
        boolean[][] used = new boolean[w][d];
        for (Plot p : plots) {
            // Each plot also claims the block in front of its door.
            int ax0 = p.x0() - (p.door() == Direction.WEST ? 1 : 0);
            int ax1 = p.x0() + p.w() - 1 + (p.door() == Direction.EAST ? 1 : 0);
            int az0 = p.z0() - (p.door() == Direction.NORTH ? 1 : 0);
            int az1 = p.z0() + p.d() - 1 + (p.door() == Direction.SOUTH ? 1 : 0);
            for (int x = ax0; x <= ax1; x++)
                for (int z = az0; z <= az1; z++)
                    if (x >= x0 && x <= x1 && z >= z0 && z <= z1) used[x - x0][z - z0] = true;
        }
        List<int[]> out = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            int[] best = null;
            int bestArea = 0;
            int[] heights = new int[w];          // open-run histogram per row
            for (int j = 0; j < d; j++) {
                for (int i = 0; i < w; i++) heights[i] = used[i][j] ? 0 : heights[i] + 1;
                for (int i = 0; i < w; i++) {
                    int hmin = Integer.MAX_VALUE;
                    for (int k = i; k < w && heights[k] > 0; k++) {
                        hmin = Math.min(hmin, heights[k]);
                        int a = k - i + 1, top = j - hmin + 1;
                        // A courtyard rect must be at least 4 on its short side and 5 on its long
                        // side.
                        if (Math.min(a, hmin) < 4 || Math.max(a, hmin) < 5) continue;
                        // only rects that open onto the lot edge
                        boolean edge = i == 0 || k == w - 1 || top == 0 || j == d - 1;
                        if (edge && a * hmin > bestArea) { bestArea = a * hmin; best = new int[]{i, top, k, j}; }
                    }
                }
            }
            if (best == null) break;
            // Cap each side, keeping the part against the lot edge.
            int cap = 13;
            if (best[2] - best[0] + 1 > cap)
                best[best[0] == 0 ? 2 : 0] = best[0] == 0 ? best[0] + cap - 1 : best[2] - (cap - 1);
            if (best[3] - best[1] + 1 > cap)
                best[best[1] == 0 ? 3 : 1] = best[1] == 0 ? best[1] + cap - 1 : best[3] - (cap - 1);
            out.add(new int[]{x0 + best[0], z0 + best[1], x0 + best[2], z0 + best[3]});
            // Marking the chosen rect as used stops later passes from picking an overlapping one.
            for (int i = best[0]; i <= best[2]; i++)
                for (int j = best[1]; j <= best[3]; j++) used[i][j] = true;
        }
        return List.copyOf(out);
    }

    /**
     * Lay one row of plots along the lot front, up to six pieces; returns the
     * deepest footprint placed. Front rows sit at {@code setback}, back rows
     * against the far wall.
     */
    private static int row(List<Plot> out, int x0, int z0, int x1, int z1, Direction front,
                           Direction door, int setback, int along, int depth,
                           String first, String fill, int h, int salt) {
        List<CityCatalogue.Entry> picked = new ArrayList<>();
        int used = 0;
        // Each new piece needs at least MIN_W of width left. The row stops after six pieces, or as
        // soon as no piece fits.
        for (int i = 0; i < 6 && (along - used) >= MIN_W; i++) {
            CityCatalogue.Entry e = choose(i == 0 ? first : fill, along - used, depth, hash(h, i, salt));
            // If the front pool has nothing for the first slot, that slot falls back to the fill
            // pool with a new salt.
            if (e == null && i == 0) e = choose(fill, along - used, depth, hash(h, i, salt + 1));
            if (e == null) break;
            picked.add(e);
            used += e.w();
        }
        if (picked.isEmpty()) return 0;
        // The leftover width goes into one gap at a hashed position.
        int slack = along - used;
        // The gap index runs from 0 to picked.size(). When it equals picked.size(), the slack goes
        // after the last piece and is never added.
        int gapAt = Math.floorMod(h >> 11, picked.size() + 1);
        int a = 0, deepest = 0;
        boolean backRow = door != front;
        for (int idx = 0; idx < picked.size(); idx++) {
            if (idx == gapAt) a += slack;
            CityCatalogue.Entry e = picked.get(idx);
            // Back-row pieces sit flush with the far wall: their offset from the front is the lot
            // depth minus the piece depth.
            int t = backRow ? (front == Direction.SOUTH || front == Direction.NORTH
                    ? z1 - z0 + 1 : x1 - x0 + 1) - e.d() : setback;
            out.add(place(x0, z0, x1, z1, front, door, a, t, e));
            deepest = Math.max(deepest, e.d());
            a += e.w();
        }
        return deepest;
    }

    /** Seat one catalogue piece: {@code a} along the lot front, {@code t} in from the front wall. */
    private static Plot place(int x0, int z0, int x1, int z1, Direction front,
                              Direction door, int a, int t, CityCatalogue.Entry e) {
        return switch (front) {
            // The offset t is measured in from the door wall. For a south front that wall is z1,
            // so the piece is pulled back by its own depth.
            case SOUTH -> new Plot(e.template(), x0 + a, z1 - t - e.d() + 1, e.w(), e.d(), door);
            case NORTH -> new Plot(e.template(), x0 + a, z0 + t, e.w(), e.d(), door);
            // East and west fronts swap the piece's width and depth, because "along" runs on z.
            case EAST -> new Plot(e.template(), x1 - t - e.d() + 1, z0 + a, e.d(), e.w(), door);
            default -> new Plot(e.template(), x0 + t, z0 + a, e.d(), e.w(), door);
        };
    }

    /**
     * Largest buildable rectangle (at least 7×7) inside the given bounds, off
     * roads, wards, plazas, landmarks and water; null if none.
     */
    static int[] freeRect(int x0, int z0, int x1, int z1) {
        int w = x1 - x0 + 1, d = z1 - z0 + 1;
        if (w < 7 || d < 7) return null;
        // Water map with a 2-block margin around the bounds.
        boolean[][] wet = new boolean[w + 4][d + 4];
        boolean anyWet = false;
        for (int i = 0; i < w + 4; i++)
            for (int j = 0; j < d + 4; j++)
                if (KaifengLayout.waterDepth(x0 - 2 + i, z0 - 2 + j) > 0) {
                    wet[i][j] = true;
                    anyWet = true;
                }
        int[] heights = new int[w];
        int best = 0;
        int[] out = null;
        for (int j = 0; j < d; j++) {
            for (int i = 0; i < w; i++) {
                int x = x0 + i, z = z0 + j;
                // A block can be built on when it is well inside the wall or outer-buildable, and
                // also off roads, ward marks and plaza diagonals, at least 2 away from any
                // landmark, and at least 3 away from water.
                boolean ok = (KaifengLayout.outward(x, z) <= -9
                        || KaifengOuter.buildable(x, z))
                        && !KaifengLayout.road(x, z)
                        && KaifengWards.markAt(x, z) == null
                        && plazaNear(x, z)
                        && landmarkAt(x, z, 2) == null
                        && (!anyWet || !wetNear(wet, i + 2, j + 2));
                heights[i] = ok ? heights[i] + 1 : 0;
            }
            for (int i = 0; i < w; i++) {
                int hmin = Integer.MAX_VALUE;
                for (int k = i; k < w && heights[k] > 0; k++) {
                    hmin = Math.min(hmin, heights[k]);
                    int area = hmin * (k - i + 1);
                    // Only rects at least 7×7 count. Among those, the largest by area wins, and
                    // ties keep the first found.
                    if (area > best && hmin >= 7 && k - i + 1 >= 7) {
                        best = area;
                        out = new int[]{x0 + i, z0 + j - hmin + 1, x0 + k, z0 + j};
                    }
                }
            }
        }
        return out;
    }

    // True when neither this block nor its diagonal neighbours are plaza.
    private static boolean plazaNear(int x, int z) {
        return KaifengLayout.plazaAt(x, z) == null
                && KaifengLayout.plazaAt(x + 1, z + 1) == null
                && KaifengLayout.plazaAt(x - 1, z - 1) == null;
    }

    // wet[] is shifted by (+2,+2) from the bounds' origin
    private static boolean wetNear(boolean[][] wet, int i, int j) {
        for (int a = -2; a <= 2; a++)
            for (int b = -2; b <= 2; b++)
                if (wet[i + a][j + b]) return true;
        return false;
    }

    /**
     * Picks a standalone south-door piece that fits {@code w}×{@code d}.
     * Pieces leaving a gap too narrow for another piece are used only when
     * nothing else fits; the pick favours the larger half by area.
     */
    private static CityCatalogue.Entry choose(String pool, int w, int d, int h) {
        List<CityCatalogue.Entry> fit = new ArrayList<>();
        List<CityCatalogue.Entry> tight = new ArrayList<>();
        for (CityCatalogue.Entry e : CityCatalogue.filed(pool)) {
            if (!e.partOf().isPresent() && e.doors().contains("south") && !tall(e)
                    && e.w() <= w && e.d() <= d && e.w() * e.d() >= 20) {
                int rest = w - e.w();
                (rest != 0 && rest < 7 ? tight : fit).add(e);
            }
        }
        if (fit.isEmpty()) fit = tight;
        if (fit.isEmpty()) return null;
        fit.sort((a, b) -> Integer.compare(b.w() * b.d(), a.w() * a.d()));
        int n = fit.size();
        // About one pick in three comes from the whole list; the rest come from the larger half by
        // area. For example, n=5 gives the top 3.
        int i = Math.floorMod(h, 3) == 0
                ? Math.floorMod(h >> 4, n)
                : Math.floorMod(h >> 4, Math.max(1, (n + 1) / 2));
        return fit.get(i);
    }

    private static boolean palaceBox(int lx, int lz, int margin) {
        return lx >= 435 - margin && lx <= 792 + margin
                && lz >= 226 - margin && lz <= 836 + margin;
    }

    /** The landmark within {@code margin} of this block, else null. */
    public static Plot landmarkAt(int lx, int lz, int margin) {
        for (Plot l : LANDMARKS)
            if (lx >= l.x0 - margin && lx < l.x0 + l.w + margin
                    && lz >= l.z0 - margin && lz < l.z0 + l.d + margin) return l;
        return null;
    }

    /** Default door side from the lot's place in its group of four; inner lots
     *  pick south or north by hash. */
    private static Direction laneSide(int gx, int gz) {
        int mx = Math.floorMod(gx, LANE), mz = Math.floorMod(gz, LANE);
        if (mz == 0) return Direction.NORTH;
        if (mz == LANE - 1) return Direction.SOUTH;
        if (mx == 0) return Direction.WEST;
        if (mx == LANE - 1) return Direction.EAST;
        return Math.floorMod(hash(gx, gz, 5), 2) == 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * The door faces the nearest road or plaza within 14 blocks of a wall's
     * midpoint; ties keep the order S, E, W, N, and none found keeps the
     * fallback.
     */
    private static Direction facing(int x0, int z0, int x1, int z1, Direction fallback) {
        int mx = (x0 + x1) / 2, mz = (z0 + z1) / 2;
        int best = Integer.MAX_VALUE;
        Direction door = fallback;
        // A road must be strictly closer to replace an earlier side, so ties go to the earlier
        // side in the array order.
        for (Direction d : new Direction[]{Direction.SOUTH, Direction.EAST,
                Direction.WEST, Direction.NORTH}) {
            for (int k = 1; k <= 14; k++) {
                int sx = switch (d) {
                    case EAST -> x1 + k;
                    case WEST -> x0 - k;
                    default -> mx;
                };
                int sz = switch (d) {
                    case SOUTH -> z1 + k;
                    case NORTH -> z0 - k;
                    default -> mz;
                };
                if (KaifengLayout.road(sx, sz) || KaifengLayout.plazaAt(sx, sz) != null) {
                    if (k < best) {
                        best = k;
                        door = d;
                    }
                    // Each side stops scanning at its first road or plaza block, so only the
                    // nearest hit on that side counts.
                    break;
                }
            }
        }
        return door;
    }

    /** Water within 6 blocks outside any wall's midpoint. */
    private static boolean waterSide(int x0, int z0, int x1, int z1) {
        int mx = (x0 + x1) / 2, mz = (z0 + z1) / 2;
        for (int k = 1; k <= 6; k++)
            if (KaifengLayout.waterDepth(x1 + k, mz) > 0 || KaifengLayout.waterDepth(x0 - k, mz) > 0
                    || KaifengLayout.waterDepth(mx, z1 + k) > 0 || KaifengLayout.waterDepth(mx, z0 - k) > 0)
                return true;
        return false;
    }

    /**
     * South-door plots inside four palace courts: each court, less a margin,
     * is split into a grid of cells and one catalogue piece from the court's
     * pool is seated near the south side of each cell.
     */
    private static List<Plot> palacePlots() {
        List<Plot> out = new ArrayList<>();
        for (String[] a : new String[][]{
                {"vaults", "core"},
                {"quarters", "middle"},
                {"service", "middle"},
                {"inner_quarters_w", "middle"}}) {
            KaifengPalace.Court c = KaifengPalace.COURTS.stream()
                    .filter(k -> k.id().equals(a[0])).findFirst().orElseThrow();
            int ax0 = c.x0() + 3;
            int az0 = c.z0() + 3;
            int ax1 = c.x1() - 3;
            // The court is inset 3 on each side, and 6 on the south, which leaves room in front of
            // the south doors.
            int az1 = c.z1() - 6;
            int cols = Math.max(1, (ax1 - ax0 + 1) / 21);
            int rows = Math.max(1, (az1 - az0 + 1) / 23);
            int cw = (ax1 - ax0 + 1) / cols;
            int cd = (az1 - az0 + 1) / rows;
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    // The piece must fit its cell less a 1-block margin each side and 3 of depth.
                    // Each piece sits 2 blocks above the cell's south edge.
                    CityCatalogue.Entry e = choose(a[1], cw - 2, cd - 3, hash(i, j, a[0].hashCode()));
                    if (e != null) {
                        int fx = ax0 + i * cw + (cw - e.w()) / 2;
                        int fz = az0 + j * cd + (cd - e.d()) - 2;
                        out.add(new Plot(e.template(), fx, fz, e.w(), e.d(), Direction.SOUTH));
                    }
                }
            }
        }
        return List.copyOf(out);
    }

    /** Every plot overlapping the given rect: lot plots, landmarks, palace, stalls and outer plots. */
    public static List<Plot> plots(int x0, int z0, int x1, int z1) {
        List<Plot> out = new ArrayList<>();
        // The scan spans one extra lot on each side, because merged pairs and estates can reach
        // past a lot's own grid cell.
        for (int gx = Math.floorDiv(x0, LOT) - 1; gx <= Math.floorDiv(x1, LOT) + 1; gx++) {
            for (int gz = Math.floorDiv(z0, LOT) - 1; gz <= Math.floorDiv(z1, LOT) + 1; gz++) {
                for (Plot p : plan(gx, gz).plots()) {
                    if (p.overlaps(x0, z0, x1, z1)) out.add(p);
                }
            }
        }
        for (Plot p : LANDMARKS) {
            if (p.overlaps(x0, z0, x1, z1)) out.add(p);
        }
        for (Plot p : PALACE_PLOTS) {
            if (p.overlaps(x0, z0, x1, z1)) out.add(p);
        }
        for (Plot p : STALLS) {
            if (p.overlaps(x0, z0, x1, z1)) out.add(p);
        }
        for (Plot p : KaifengOuter.PLOTS) {
            if (p.overlaps(x0, z0, x1, z1)) out.add(p);
        }
        return out;
    }

    public static final int[] SPAN_STALL_ROWS = {598, 652};

    public static boolean carriageway(int lx, int lz) {
        if (!KaifengLayout.road(lx, lz)) return false;
        if (KaifengOuter.pastInner(lx, lz)) return KaifengOuter.roadEdge(lx, lz) > 0;
        // The stall bands either side of the x=626 avenue are not carriageway.
        return Math.abs(lx - 626) > 30 || Math.abs(lx - 626) <= 24;
    }

    private static List<Plot> stalls() {
        List<Plot> out = new ArrayList<>();
        int west = 597;
        int east = 652;
        // The pitch is 26: an 18-deep stall row plus 8 of gap. A row is added only when it ends
        // before z=1874.
        for (int z = 1460; z + 18 < 1874; z += 26) {
            // keep clear of the gateway near z 1771
            if (Math.abs(z + 9 - 1771) >= 16) {
                out.add(new Plot("murimcraft:city/market/stall_row_4x18", west, z, 4, 18, Direction.EAST));
                out.add(new Plot("murimcraft:city/market/stall_row_4x18", east, z, 4, 18, Direction.WEST));
            }
        }
        for (int z = 24; z + 18 < 200; z += 26) {
            out.add(new Plot("murimcraft:city/market/stall_row_4x18", west, z, 4, 18, Direction.EAST));
            out.add(new Plot("murimcraft:city/market/stall_row_4x18", east, z, 4, 18, Direction.WEST));
        }
        return List.copyOf(out);
    }

    private static final Map<String, Direction> NATIVE = new ConcurrentHashMap<>();

    /** The door side a template was saved with: its first catalogued door, else south. */
    private static Direction nativeDoor(String template) {
        // The result is cached per template, so the catalogue is scanned only once for each
        // template name.
        return NATIVE.computeIfAbsent(template, t -> {
            for (CityCatalogue.Entry e : CityCatalogue.all()) {
                if (e.template().equals(t) && !e.doors().isEmpty()) {
                    return switch (e.doors().getFirst()) {
                        case "east" -> Direction.EAST;
                        case "west" -> Direction.WEST;
                        case "north" -> Direction.NORTH;
                        default -> Direction.SOUTH;
                    };
                }
            }
            return Direction.SOUTH;
        });
    }

    private static int quarter(Direction d) {
        return switch (d) {
            case NORTH -> 2;
            case EAST -> 3;
            case WEST -> 1;
            default -> 0;
        };
    }

    /** Rotation turning the template's native door to the plot's door. */
    private static Rotation rotation(Plot plot) {
        // quarter() numbers the doors clockwise from south. The difference between the plot's door
        // and the template's native door is how many clockwise quarter turns to apply. For
        // example, native south to plot west is 1, which gives CLOCKWISE_90.
        return switch (Math.floorMod(quarter(plot.door()) - quarter(nativeDoor(plot.template())), 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Places the parts of every plot that fall in this chunk. {@code ox/oz}
     * is the city origin in world coordinates and {@code floor} the base height.
     */
    public static void place(WorldGenLevel level, int chunkX0, int chunkZ0, int ox, int oz, int floor) {
        int lx0 = chunkX0 - ox;
        int lz0 = chunkZ0 - oz;
        List<Plot> here = plots(lx0, lz0, lx0 + 15, lz0 + 15);
        if (here.isEmpty()) return;
        StructureTemplateManager manager = level.getLevel().getStructureTemplateManager();
        BoundingBox clip = new BoundingBox(chunkX0, level.getMinY(), chunkZ0, chunkX0 + 15, level.getMaxY(),
                chunkZ0 + 15);
        BlockState footing = Blocks.STONE_BRICKS.defaultBlockState();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Plot plot : here) {
            Optional<StructureTemplate> found = manager.get(Identifier.parse(plot.template()));
            if (found.isEmpty()) {
                Murimcraft.LOGGER.warn("Kaifeng: missing template {}", plot.template());
                continue;
            }
            StructureTemplate t = found.get();
            StructurePlaceSettings s = new StructurePlaceSettings().setRotation(rotation(plot)).setIgnoreEntities(true)
                    .addProcessor(JigsawReplacementProcessor.INSTANCE)
                    .addProcessor(new KaifengLotProcessor(plot.template(), plot.w() > plot.d()));
            // This is the rotated template's box at the origin. Shifting by its min corner lines
            // the rotated footprint up with the plot's x0/z0.
            BoundingBox zero = t.getBoundingBox(s, BlockPos.ZERO);
            int wx0 = ox + plot.x0();
            int wz0 = oz + plot.z0();
            // The base height follows the hill at the plot centre, so every chunk cut from the
            // same plot uses the same height.
            int base = floor + KaifengOuter.hill(plot.x0() + plot.w() / 2, plot.z0() + plot.d() / 2);
            BlockPos at = new BlockPos(wx0 - zero.minX(), base, wz0 - zero.minZ());
            // Fill up to five blocks of air under the footprint with footing.
            for (int x = Math.max(wx0, chunkX0); x <= Math.min(wx0 + plot.w() - 1, chunkX0 + 15); x++) {
                for (int z = Math.max(wz0, chunkZ0); z <= Math.min(wz0 + plot.d() - 1, chunkZ0 + 15); z++) {
                    for (int y = base - 1; y > base - 6 && !level.getBlockState(p.set(x, y, z)).isSolid(); y--) {
                        level.setBlock(p, footing, 2);
                    }
                }
            }
            // The clip box limits placement to this chunk. Each chunk places its own slice of a
            // plot that spans several chunks.
            s.setBoundingBox(clip);
            // The random seed comes from the plot's corner, so each chunk's slice of a plot gets
            // the same random choices.
            RandomSource random = RandomSource.create(hash(plot.x0(), plot.z0(), 77));
            t.placeInWorld(level, at, at, s, random, 2);
        }
    }
}
