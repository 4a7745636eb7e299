package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.architecture.ArchBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;

/**
 * A tiered hall on a stone platform, painted one column at a time straight into the level.
 *
 * <p>Every storey is a ring: a pillared wall line, an eave beam above it and a roof ring
 * around it. Each next storey is the same thing pulled in by {@code skirt + 3} blocks and
 * stacked on top; the lower storeys get a skirt roof, the top storey a hip roof with a ridge.
 *
 * <p>Everything is a function of (level, column, floor, spec), so the same hall can be
 * painted column by column from any order of chunks.
 */
public final class KaifengHall {

    /**
     * Everything that distinguishes one hall from another. Coordinates are local;
     * {@code x0..x1} and {@code z0..z1} are both inclusive.
     *
     * @param id       the hall's id
     * @param x0       footprint west edge
     * @param z0       footprint north edge
     * @param x1       footprint east edge
     * @param z1       footprint south edge
     * @param plat     platform height, which is also the depth of its stepped edge and of the stairs
     * @param inset    how far the ground-floor wall sits in from the footprint edge
     * @param stages   storeys
     * @param colH     ground-floor height, terrace to eave
     * @param upper    wall height of every storey above the first
     * @param skirt    height of the skirt roof between storeys
     * @param glaze    the key into {@link ArchBlocks#ROOFS ROOFS}
     * @param bay      pillar spacing
     * @param stairsNS whether the north side gets stairs and a door as well as the south
     */
    public record Spec(String id, int x0, int z0, int x1, int z1, int plat, int inset, int stages, int colH, int upper,
            int skirt, String glaze, int bay, boolean stairsNS) {

        /** Drop top storeys whose inset body would be less than two blocks across. */
        public Spec {
            // Each pass tests the current top storey; with stage s at inset inset+s*(skirt+3),
            // e.g. x0=0, x1=20, inset=2, skirt=2, stages=3 gives i=12 and 20-24<2, so stages drops
            // to 2 (i=7, 20-14=6, kept). A single storey is never dropped.
            while (stages > 1) {
                int i = inset + (stages - 1) * (skirt + 3);
                if (x1 - x0 - 2 * i < 2 || z1 - z0 - 2 * i < 2) {
                    stages--;
                } else break;
            }
        }

        /**
         * Integer division rounds toward zero, so on an even span the centre sits on the west or
         * north half, e.g. x0=0, x1=9 gives 4.
         */
        public int cx() { return (x0 + x1) / 2; }
        public int cz() { return (z0 + z1) / 2; }

        /** Is this local column inside the footprint. */
        public boolean contains(int lx, int lz) {
            return lx >= x0 && lx <= x1 && lz >= z0 && lz <= z1;
        }

        /** How high above the floor the roof can reach, with two blocks to spare. */
        public int apex() {
            int e = eave(stages - 1);
            // The roof starts two blocks outside the wall line, hence +2. With x0=0, x1=20 and top
            // inset 7, rx is 10-7+2=5.
            int rx = (x1 - x0) / 2 - insetOf(stages - 1) + 2; // the roof's half-extent here
            int rz = (z1 - z0) / 2 - insetOf(stages - 1) + 2;
            // A hip rises one block per ring after the first, so its peak is about min(rx, rz)-1
            // above the eave, plus two for the ridge caps. Painting clears up to this height plus
            // two more.
            return e + Math.max(0, Math.min(rx, rz) - 1) + 2;
        }

        /**
         * Each storey steps in by skirt+3: the skirt slope, its flat band and the two-block roof
         * overhang.
         */
        int insetOf(int s) { return inset + s * (skirt + 3); }

        /** Height of storey {@code s}'s eave above the floor. */
        public int eave(int s) {
            int e = plat + colH;
            // Each upper storey adds its skirt roof, one block of floor and its wall height. With
            // plat=3, colH=6, skirt=2, upper=4, eave(1) is 9+7=16.
            for (int k = 1; k <= s; k++) e += skirt + 1 + upper;
            return e;
        }

        /** Where this storey's floor sits, relative to the ground floor. */
        int base(int s) {
            // An upper floor sits on the flat band of the skirt below it, skirt+1 above that
            // storey's eave.
            return s == 0 ? plat : eave(s - 1) + skirt + 1;
        }
    }

    // ── the palette ──────────────────────────────────────────────────────

    private static final class B {
        static final BlockState AIR = Blocks.AIR.defaultBlockState();

        static final BlockState BRICK = Blocks.STONE_BRICKS.defaultBlockState();
        static final BlockState ANDESITE = Blocks.POLISHED_ANDESITE.defaultBlockState();
        static final BlockState DIORITE = Blocks.POLISHED_DIORITE.defaultBlockState();
        static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();

        static final BlockState BAL = Blocks.DIORITE_WALL.defaultBlockState();
        static final BlockState STEP = Blocks.STONE_BRICK_STAIRS.defaultBlockState();
        static final BlockState RAMP = Blocks.POLISHED_DIORITE_STAIRS.defaultBlockState();

        static final BlockState FLOOR = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        static final BlockState BEAM = Blocks.DYED_TERRACOTTA.cyan().defaultBlockState();

        static final BlockState PILLAR = ArchBlocks.RED_LACQUER_PILLAR.get().defaultBlockState();
        static final BlockState PLANK = ArchBlocks.RED_LACQUER_PLANKS.get().defaultBlockState();
        static final BlockState BRACKET = ArchBlocks.RED_LACQUER_STAIRS.get().defaultBlockState();
        /**
         * Index 0 is the straight lattice used for wall screens and index 2 the one used above the
         * door. The list must hold at least three entries when this class loads.
         */
        static final BlockState LATTICE = ArchBlocks.LATTICES.get(0).get().defaultBlockState();
        static final BlockState CLOUD = ArchBlocks.LATTICES.get(2).get().defaultBlockState();
        /** Hung just under the eaves. */
        static final BlockState LANTERN = ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState()
                .setValue(LanternBlock.HANGING, true);
    }

    private KaifengHall() {}

    /** The roof glaze with this id, or the first one if there is none. */
    public static ArchBlocks.Glaze glaze(String id) {
        // An unknown id falls back to the first entry instead of failing, so a mistyped glaze
        // still paints a roof.
        for (ArchBlocks.Glaze g : ArchBlocks.ROOFS) if (g.id().equals(id)) return g;
        return ArchBlocks.ROOFS.getFirst();
    }

    // ── the paint: one column, bottom-up ─────────────────────────────────

    public static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz, Spec h) {
        // This is the distance to the nearest footprint edge, 0 on the edge. It is negative only
        // outside, and every later ring and wall test is measured from it.
        int dP = Math.min(Math.min(lx - h.x0, h.x1 - lx), Math.min(lz - h.z0, h.z1 - lz));
        if (dP < 0) return; // outside the footprint

        // Clear everything above the floor up to two above the apex.
        int top = floor + h.apex() + 2;
        // Only non-air blocks are written, so columns that are already empty cost a read and no
        // update.
        for (int y = floor + 1; y <= top; y++) {
            if (!level.getBlockState(p.set(x, y, z)).isAir()) level.setBlock(p, B.AIR, 2);
        }

        // ── the ground: stairs, the platform's stepped edge, or the terrace ──
        int cx = h.cx();
        // The stairs are seven blocks wide, cx±3, and run plat blocks deep from the south edge.
        boolean southStair = Math.abs(lx - cx) <= 3 && lz > h.z1 - h.plat;
        boolean northStair = h.stairsNS && Math.abs(lx - cx) <= 3 && lz < h.z0 + h.plat;
        int t = floor + h.plat;

        if (southStair || northStair) {
            // Stairs centred on the door: diorite ramp in the middle, stone steps beside it,
            // and a diorite cheek with a balustrade post on either side.
            int d = southStair ? h.z1 - lz : lz - h.z0;
            // The step rises one block per block inward from the edge, so the outermost step is at
            // floor+1 and the last one meets the terrace.
            int y = floor + d + 1;
            // The masonry fills from one below the floor so the stairs do not float over a dip in
            // the ground.
            for (int k = floor - 1; k < y; k++) level.setBlock(p.set(x, k, z), B.BRICK, 2);
            boolean side = Math.abs(lx - cx) == 3;
            BlockState step = (Math.abs(lx - cx) <= 1 ? B.RAMP : B.STEP)
                    .setValue(StairBlock.FACING, southStair ? Direction.NORTH : Direction.SOUTH);
            level.setBlock(p.set(x, y, z), side ? B.DIORITE : step, 2);
            if (side) level.setBlock(p.set(x, y + 1, z), wall(B.BAL, false, true), 2);
        } else if (dP < h.plat) {
            // The platform's edge rises in two-block bands of alternating andesite and brick.
            int y = floor + Math.min(h.plat, dP / 2 * 2 + 2);
            for (int k = floor - 1; k <= y; k++) {
                level.setBlock(p.set(x, k, z), dP % 2 == 0 ? B.ANDESITE : B.BRICK, 2);
            }
            // A balustrade runs along the terrace edge, with a post every four blocks.
            if (dP == h.plat - 2 || (h.plat <= 2 && dP == 0)) {
                level.setBlock(p.set(x, y, z), B.DIORITE, 2);
                // alongX is true when the nearest edge is north or south, so the wall segment runs
                // east-west.
                boolean alongX = lz - h.z0 == dP || h.z1 - lz == dP;
                level.setBlock(p.set(x, y + 1, z), wall(B.BAL, alongX, Math.floorMod(alongX ? lx : lz, 4) == 0), 2);
            }
        } else {
            for (int k = floor - 1; k < t; k++) level.setBlock(p.set(x, k, z), B.BRICK, 2);
            // Between the platform edge and the ground-floor wall the terrace is smooth stone.
            // From the wall line inward it is floor planks.
            level.setBlock(p.set(x, t, z), dP >= h.inset ? B.FLOOR : B.SMOOTH, 2);
        }

        // ── the storeys, building up ─────────────────────────────────────
        for (int s = 0; s < h.stages; s++) stage(level, p, x, z, floor, lx, lz, h, s, dP);
    }

    // ── one storey: a wall ring and a roof ring ──────────────────────────

    /** Half-width of the front door opening; the jamb pillars stand one block beyond it. */
    public static int doorHalf(Spec h) { return Math.max(0, Math.min(Math.max(1, h.bay / 2), (h.x1 - h.x0) / 2 - h.inset - 1)); }

    private static void stage(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz, Spec h, int s, int dP) {
        int in = h.insetOf(s);
        // 0 is the wall line itself, positive is inside and negative is outside. The roof rings
        // below use dB+2.
        int dB = dP - in; // distance inside this storey's wall line
        int eave = floor + h.eave(s);
        int base = floor + h.base(s);
        boolean last = s == h.stages - 1;

        int bx0 = h.x0 + in, bx1 = h.x1 - in, bz0 = h.z0 + in, bz1 = h.z1 - in;

        if (s > 0 && dB >= 0) level.setBlock(p.set(x, base, z), B.FLOOR, 2); // an upper storey's floor, level with the skirt's flat band
        if (dB == 0) { // the wall line
            boolean alongX = lz == bz0 || lz == bz1;
            int along = alongX ? lx - bx0 : lz - bz0;
            int len = alongX ? bx1 - bx0 : bz1 - bz0;
            boolean corner = (lx == bx0 || lx == bx1) && (lz == bz0 || lz == bz1);
            // Only the ground floor gets a door: the south side always, the north side only with
            // stairsNS.
            boolean front = s == 0 && alongX && Math.abs(lx - h.cx()) <= doorHalf(h) && (lz == bz1 || h.stairsNS);
            boolean jamb = s == 0 && alongX && Math.abs(lx - h.cx()) == doorHalf(h) + 1 && (lz == bz1 || h.stairsNS);
            // along % bay == 0 spaces the pillars from the west or north corner, and along == len
            // always closes the far corner even when the span is not a multiple of bay. bay must
            // be non-zero here.
            boolean pillar = !front && (corner || jamb || along % h.bay == 0 || along == len);
            for (int y = base + 1; y < eave; y++) {
                BlockState b;
                if (pillar) b = B.PILLAR;
                else if (front) b = y < eave - 1 ? (y - base <= 3 ? B.AIR : B.CLOUD) : B.PLANK;
                else if (s == 0 && y == base + 1) b = B.PLANK;
                else if (y >= eave - 1) b = B.PLANK; // the plank band under the eave
                else {
                    // Lattice screens between the pillars, running along the wall.
                    b = !alongX && s <= 0 ? latticeRow(B.LATTICE, false) : latticeRow(B.LATTICE, alongX);
                }
                level.setBlock(p.set(x, y, z), b, 2);
            }
            level.setBlock(p.set(x, eave, z), B.BEAM, 2); // the eave beam
        } else if (dB > 0 && s == 0 && dB == 1) {
            // A plank ceiling just inside the ground-floor wall.
            level.setBlock(p.set(x, eave, z), B.PLANK, 2);
        }

        int r = dB + 2; // roof ring, counted from two blocks outside the wall line
        // Columns more than two blocks outside this storey's wall are left to lower storeys.
        if (r < 0) return;
        // Distance to the roof's outer edge along each axis.
        int rx = Math.min(lx - (bx0 - 2), bx1 + 2 - lx);
        int rz = Math.min(lz - (bz0 - 2), bz1 + 2 - lz);
        ArchBlocks.Glaze g = glaze(h.glaze);

        if (!last) { // a lower storey: a skirt roof around its eave
            // The slope runs over rings 1 to skirt+2 and the flat band over ring skirt+3. At ring
            // skirt+5 and beyond the columns are inside the next storey's wall, which begins at
            // ring skirt+5.
            int rings = h.skirt + 5;
            if (r >= rings) return;
            if (r - 1 > h.skirt + 1) { // past the slope, a flat band of full blocks
                level.setBlock(p.set(x, eave + h.skirt + 1, z), g.block().get().defaultBlockState(), 2);
                return;
            }
            roofTile(level, p, x, z, lx, lz, eave, r, rx, rz, g, false, h, bx0, bz0, bx1, bz1);
            // Brackets go on every other column of the first ring, in a checkerboard on lx+lz.
            if (r == 1 && Math.floorMod(lx + lz, 2) == 0)
                bracket(level, p, x, z, eave - 1, lx, lz, bx0, bz0, bx1, bz1);
            // Lanterns hang under the eave at a 2·bay rhythm.
            if (r == 1 && Math.floorMod(lx + lz, 2 * h.bay) == h.bay)
                level.setBlock(p.set(x, eave - 1, z), B.LANTERN, 2);
            return;
        }

        // The top storey gets a hip roof, rising ring by ring to a ridge.
        roofTile(level, p, x, z, lx, lz, eave, r, rx, rz, g, true, h, bx0, bz0, bx1, bz1);
        if (r == 1 && Math.floorMod(lx + lz, 2) == 0)
            bracket(level, p, x, z, eave - 1, lx, lz, bx0, bz0, bx1, bz1);
        // Lanterns under the top eave only when the hall has a single storey.
        if (r == 1 && s == 0 && Math.floorMod(lx + lz, 2 * h.bay) == h.bay)
            level.setBlock(p.set(x, eave - 1, z), B.LANTERN, 2);
    }

    /** One course of roofing at distance-ring {@code r}; the apex carries the ridge. */
    private static void roofTile(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int lx, int lz, int eave, int r, int rx, int rz, ArchBlocks.Glaze g, boolean hip, Spec h, int bx0, int bz0, int bx1, int bz1) {
        // Ring 0 and ring 1 both sit at eave height, and each ring after that rises one block.
        int y = eave + Math.max(0, r - 1);
        if (r == 0) {
            boolean corner = rx == 0 && rz == 0;
            level.setBlock(p.set(x, y, z), g.slab().get().defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM), 2);
            if (corner) { // an upturned stair on each eave corner
                // On every corner the stair faces west or east; the north and south split is not
                // used.
                Direction out = lx < (bx0 + bx1) / 2 ? Direction.WEST : Direction.EAST;
                level.setBlock(p.set(x, y + 1, z), g.stairs().get().defaultBlockState().setValue(StairBlock.FACING, out), 2);
            }
            return;
        }

        // At the top the hip roof closes into a ridge along the longer axis.
        int rMax = Math.min((bx1 - bx0) / 2 + 2, (bz1 - bz0) / 2 + 2);
        if (hip && r >= rMax) {
            // On a square top storey the ridge runs along X.
            boolean alongX = bx1 - bx0 >= bz1 - bz0;
            level.setBlock(p.set(x, y, z), g.ridge().get().defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, alongX ? Direction.Axis.X : Direction.Axis.Z), 2);
            // Each ridge end gets a raised block capped by a stair facing inward.
            int end = alongX ? Math.min(lx - (bx0 - 2), bx1 + 2 - lx) : Math.min(lz - (bz0 - 2), bz1 + 2 - lz);
            // end equals r only at the two ends of the ridge line.
            if (end == r) {
                level.setBlock(p.set(x, y + 1, z), g.block().get().defaultBlockState(), 2);
                level.setBlock(p.set(x, y + 2, z), g.stairs().get().defaultBlockState().setValue(StairBlock.FACING,
                        alongX ? (lx < h.cx() ? Direction.EAST : Direction.WEST)
                        : (lz < h.cz() ? Direction.SOUTH : Direction.NORTH)), 2);
            }
            return;
        }

        // Equal distance to both roof edges puts the column on a diagonal hip, which a stair
        // cannot cover.
        if (rx == rz) { // on the hip line: a full block
            level.setBlock(p.set(x, y, z), g.block().get().defaultBlockState(), 2);
            return;
        }
        Direction up;
        // The stair faces up the slope, away from the nearer roof edge and toward the centre.
        if (rx < rz) up = lx < (bx0 + bx1) / 2 ? Direction.EAST : Direction.WEST;
        else up = lz < (bz0 + bz1) / 2 ? Direction.SOUTH : Direction.NORTH;
        level.setBlock(p.set(x, y, z), g.stairs().get().defaultBlockState().setValue(StairBlock.FACING, up), 2);
    }

    private static void bracket(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int y, int lx, int lz, int bx0, int bz0, int bx1, int bz1) {
        // This is taken from the wall lines, so on a corner column of ring 1 dx equals dz and the
        // bracket faces along Z.
        int dx = Math.min(Math.abs(lx - bx0), Math.abs(lx - bx1));
        int dz = Math.min(Math.abs(lz - bz0), Math.abs(lz - bz1));
        Direction in;
        if (dx < dz) in = Math.abs(lx - bx0) < Math.abs(lx - bx1) ? Direction.EAST : Direction.WEST;
        else in = Math.abs(lz - bz0) < Math.abs(lz - bz1) ? Direction.SOUTH : Direction.NORTH;
        // Checking first also leaves any lantern or wall block placed earlier at this height in
        // place.
        if (!level.getBlockState(p.set(x, y, z)).isAir()) return; // brackets never replace a block
        level.setBlock(p, B.BRACKET.setValue(StairBlock.FACING, in).setValue(StairBlock.HALF, Half.TOP), 2);
    }

    private static BlockState latticeRow(BlockState lattice, boolean alongX) {
        return alongX ? lattice.setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true)
                      : lattice.setValue(IronBarsBlock.NORTH, true).setValue(IronBarsBlock.SOUTH, true);
    }

    /** A wall segment running along X or Z, with or without its post. */
    public static BlockState wall(BlockState wall, boolean alongX, boolean post) {
        // The connection sides are set by hand because these states are placed with no neighbour
        // update.
        BlockState s = wall.setValue(WallBlock.UP, post);
        return alongX ? s.setValue(WallBlock.EAST, WallSide.LOW).setValue(WallBlock.WEST, WallSide.LOW)
                      : s.setValue(WallBlock.NORTH, WallSide.LOW).setValue(WallBlock.SOUTH, WallSide.LOW);
    }
}
