/*
 * Paints one world column of the outer city district per call. paint reads the layout cell kind at
 * layout coordinates lx, lz and passes the column at world x, z to the matching painter, which
 * lays blocks at heights measured from the ground level floor. Merlons, lamps, stone mixes, crops
 * and tree kinds come from floorMod hashes of lx and lz rather than from a random source. The
 * painters ask KaifengOuter and KaifengLayout about gates, water, hills, sites and halls, and hand
 * parts of the work to KaifengPaint, KaifengHall, KaifengTrees and KaifengQuarters. One
 * BlockPos.MutableBlockPos is shared by every read and write, so each use first sets it with
 * p.set.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.architecture.ArchBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BeetrootBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/** Paints the outer-district cells - defences, water, roads, fields, hills, sites and the ship. */
final class KaifengOuterPaint {
    /**
     * Only static painters live here, so the class is never instantiated.
     */
    private KaifengOuterPaint() {
    }

    /**
     * Shared block states. Because B is a nested class, these fields, including the ArchBlocks
     * lookups through get(), are built when a B field is first read, not when KaifengOuterPaint
     * itself loads.
     */
    private static final class B {
        static final BlockState AIR = Blocks.AIR.defaultBlockState();
        static final BlockState BRICK = Blocks.STONE_BRICKS.defaultBlockState();
        static final BlockState CHISEL = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
        static final BlockState MUD = Blocks.MUD_BRICKS.defaultBlockState();
        static final BlockState EARTH = Blocks.PACKED_MUD.defaultBlockState();
        static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();
        static final BlockState BEAM = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
        static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
        static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
        static final BlockState PATH = Blocks.DIRT_PATH.defaultBlockState();
        static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
        /**
         * Moisture 7 is the farmland maximum, so fields and kitchen gardens are laid already wet.
         */
        static final BlockState FARMLAND = Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7);
        static final BlockState WATER = Blocks.WATER.defaultBlockState();
        static final BlockState STONE = Blocks.STONE.defaultBlockState();
        static final BlockState TUFF = Blocks.TUFF.defaultBlockState();
        static final BlockState RED = Blocks.DYED_TERRACOTTA.red().defaultBlockState();
        /**
         * A diorite wall used as railing on bridges, quays and platform edges; KaifengHall.wall
         * sets its orientation and post flags.
         */
        static final BlockState RAIL = Blocks.DIORITE_WALL.defaultBlockState();
        static final BlockState BARS = Blocks.IRON_BARS.defaultBlockState();
        static final BlockState HULL = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        static final BlockState DECK = Blocks.SPRUCE_PLANKS.defaultBlockState();
        static final BlockState GUNWALE = Blocks.DARK_OAK_FENCE.defaultBlockState();
        static final BlockState LACQUER = ArchBlocks.RED_LACQUER_PLANKS.get().defaultBlockState();
        static final BlockState PAVE = ArchBlocks.BLUESTONE_PAVING.get().defaultBlockState();
        static final BlockState COURT = ArchBlocks.COURTYARD_BRICK.get().defaultBlockState();
        /**
         * Standing rather than hanging, so the lantern sits on top of the block placed under it.
         */
        static final BlockState LANTERN = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false);
        static final BlockState SAIL = Blocks.WOOL.white().defaultBlockState();
    }

    /**
     * x, z is the world column and lx, lz the same spot in layout coordinates. Every block is
     * placed relative to floor. Cell kinds not listed fall to the empty default and leave the
     * column untouched.
     */
    static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz,
                      KaifengLayout.Cell cell) {
        switch (cell) {
            case O_WALL -> wall(level, p, x, z, floor, lx, lz);
            case O_TOWER -> tower(level, p, x, z, floor, lx, lz);
            case O_OPEN -> opening(level, p, x, z, floor, lx, lz);
            case O_SLUICE -> sluice(level, p, x, z, floor, lx, lz);
            case O_BRIDGE -> bridge(level, p, x, z, floor, lx, lz);
            // A moat and open water are painted the same way; only O_WATER cells inside the
            // jadewood pond get extra dressing after the water is laid.
            case O_MOAT -> KaifengPaint.water(level, p, x, z, floor, lx, lz);
            case O_WATER -> {
                KaifengPaint.water(level, p, x, z, floor, lx, lz);
                // The water is laid first so the garden dressing goes on top of it.
                if (KaifengOuter.jadewoodPond(lx, lz))
                    KaifengOuter.jadewoodGarden().dressWater(level, p, x, z, floor, lx, lz);
            }
            case O_ROAD -> road(level, p, x, z, floor, lx, lz);
            case FIELD -> field(level, p, x, z, floor, lx, lz);
            case HILL -> hill(level, p, x, z, floor, lx, lz);
            case SITE -> site(level, p, x, z, floor, lx, lz);
            case SITE_WALL -> siteWall(level, p, x, z, floor, lx, lz);
            case SHIP -> ship(level, p, x, z, floor, lx, lz);
            case O_MARK -> mark(level, p, x, z, floor, lx, lz);
            default -> {
            }
        }
        // Only the four wall-line kinds are checked for a hall standing on them; O_MARK cells
        // paint their halls in mark.
        if (cell == KaifengLayout.Cell.O_WALL || cell == KaifengLayout.Cell.O_TOWER || cell == KaifengLayout.Cell.O_OPEN
                || cell == KaifengLayout.Cell.O_SLUICE) {
            KaifengOuter.Hall h = KaifengOuter.hallAt(lx, lz);
            // A base of 11 puts the hall floor at floor + 11, the wall-walk level that wall,
            // opening and sluice all build up to.
            if (h != null && h.base() == 11) // halls standing on the wall top
                KaifengHall.paint(level, p, x, z, floor + h.base(), lx, lz, h.spec());
        }
    }

    /**
     * Fills y0 to y1 inclusive with one state. When y0 is greater than y1, for example a bridge
     * deck at floor, nothing is placed.
     */
    private static void column(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int y0, int y1,
                               BlockState s) {
        // Block.UPDATE_CLIENTS only sends the change to clients and skips neighbour block updates
        // during generation.
        for (int y = y0; y <= y1; y++) level.setBlock(p.set(x, y, z), s, Block.UPDATE_CLIENTS);
    }

    /** Clears every non-air block in the given height band of one column. */
    private static void clear(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int from, int to) {
        // The state is read first so already-empty positions are not rewritten; afterwards p is
        // left at the last height checked.
        for (int y = from; y <= to; y++) if (!level.getBlockState(p.set(x, y, z)).isAir())
            level.setBlock(p, B.AIR, Block.UPDATE_CLIENTS);
    }

    /** Wall-body masonry: brick at the foot, brick with scattered mud bricks on the face, packed earth behind. */
    private static BlockState body(int lx, int lz, int y, int floor, boolean face) {
        // Three bands by height: brick up to floor + 2, then the face mix or plain packed earth.
        // Face cells are mud brick where floorMod(lx*7 + lz*3 + y, 13) is 0, for example lx 1, lz
        // 2, y 0 gives 13, which is mud.
        if (y <= floor + 2) return KaifengPaint.brick(lx, lz, y);       // the foot reads as brick
        if (face) return Math.floorMod(lx * 7 + lz * 3 + y, 13) == 0 ? B.MUD : KaifengPaint.brick(lx, lz, y);
        return B.EARTH;
    }

    /**
     * out is a signed distance across the wall; road treats a positive value as outside. Cells
     * with |out| of at least 4 are faced with masonry all the way up, cells with at least 3 carry
     * the parapet, and the cells nearer the centre stop at the floor + 11 walk.
     */
    private static void wall(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int out = KaifengOuter.outward(lx, lz);
        // Clears floor + 14 to floor + 27, the band above the tallest merlon, so nothing stands
        // over the wall.
        clear(level, p, x, z, floor + 13 + 1, floor + 13 + 14);         // open sky above the wall
        boolean face = Math.abs(out) >= 4;
        boolean parapet = Math.abs(out) >= 3;
        // Alternating parapet cells (lx + lz even) rise to floor + 13 as merlons; the others stop
        // at floor + 11, leaving the crenel gaps between them.
        boolean merlon = parapet && Math.floorMod(lx + lz, 2) == 0;
        int top = floor + (merlon ? 13 : 11);
        // Starts two below floor so the wall has a buried foot. On non-face cells the floor + 11
        // layer is plain brick, the walking surface; anything above floor + 11 is drawn as face
        // masonry.
        for (int y = floor - 2; y <= top; y++) {
            level.setBlock(p.set(x, y, z), y == floor + 11 && !face ? B.BRICK
                    : body(lx, lz, y, floor, face || y > floor + 11), Block.UPDATE_CLIENTS);
        }
        // One lantern every 16 steps of lx + lz on the cells with out of -2, placed on the walk at
        // floor + 12.
        if (out == -2 && Math.floorMod(lx + lz, 16) == 0)               // a lamp on the wall walk
            level.setBlock(p.set(x, floor + 11 + 1, z), B.LANTERN, Block.UPDATE_CLIENTS);
    }

    /** Towers: a brick shaft with a chiselled string course and merlons on the edge cells. */
    private static void tower(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // The same band above the wall is cleared; towers stand one block higher than the wall, at
        // floor + 12, or floor + 14 on merlons.
        clear(level, p, x, z, floor + 13 + 1, floor + 13 + 14);
        // A cell is on the tower edge when any of its four neighbours is not a tower cell. The
        // test reads the layout, not painted blocks, so it does not depend on the order in which
        // columns are painted.
        boolean edge = !isTower(lx + 1, lz) || !isTower(lx - 1, lz) || !isTower(lx, lz + 1) || !isTower(lx, lz - 1);
        boolean merlon = edge && Math.floorMod(lx + lz, 2) == 0;
        int top = floor + (merlon ? 14 : 12);
        for (int y = floor - 2; y <= top; y++) {
            int k = y - floor;
            // Edge cells get a chiselled course at floor + 7 and smooth stone at floor; interior
            // cells are plain brick all the way.
            BlockState s = (k == 7 && edge) ? B.CHISEL                   // string course
                    : (k == 0 && edge) ? B.SMOOTH : KaifengPaint.brick(lx, lz, y);
            level.setBlock(p.set(x, y, z), s, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Reads the cell kind from the layout rather than from the world.
     */
    private static boolean isTower(int lx, int lz) {
        return KaifengOuter.cell(lx, lz) == KaifengLayout.Cell.O_TOWER;
    }

    /** A gate opening: hollow from the roadway up to a beam lintel, brick above. */
    private static void opening(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        clear(level, p, x, z, floor + 13 + 1, floor + 13 + 14);
        // Brick from floor - 2 to floor, then the floor block is overwritten with smooth stone,
        // leaving two brick courses under a smooth roadway.
        column(level, p, x, z, floor - 2, floor, B.BRICK);              // plinth foot
        level.setBlock(p.set(x, floor, z), B.SMOOTH, Block.UPDATE_CLIENTS);
        // The passage is floor + 1 to floor + 7, seven blocks of headroom, with the beam at floor
        // + 8 and brick from floor + 9 up to the walk at floor + 11.
        clear(level, p, x, z, floor + 1, floor + 7);                    // the passage
        int lintel = floor + 7 + 1;
        level.setBlock(p.set(x, lintel, z), B.BEAM, Block.UPDATE_CLIENTS);
        for (int y = lintel + 1; y <= floor + 11; y++)
            level.setBlock(p.set(x, y, z), KaifengPaint.brick(lx, lz, y), Block.UPDATE_CLIENTS);
        int out = KaifengOuter.outward(lx, lz);
        // The same outer-cell, alternating rule as the wall parapet, so the crenellation lines up
        // with the wall on either side.
        if (Math.abs(out) >= 3 && Math.floorMod(lx + lz, 2) == 0)       // crenellation above the gate
            column(level, p, x, z, floor + 11 + 1, floor + 13, B.BRICK);
    }

    /** A water gate: full piers on a 9-block cycle, arched openings between them over the water,
     *  with an iron grate behind the arch. */
    private static void sluice(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // With no gate nearby, along is 0 and the cell falls at the arch centre. Water depth is at
        // least 3 so the piers always reach below the water.
        KaifengOuter.Gate g = KaifengOuter.gateNear(lx, lz, 0, 0);
        int along = g == null ? 0 : KaifengOuter.along(g, lx, lz);
        int depth = Math.max(3, KaifengOuter.waterDepth(lx, lz));
        clear(level, p, x, z, floor + 13 + 1, floor + 13 + 14);
        // Shifting by 4 puts a pier where along is -4 or 5, with arches between. For example along
        // 0 gives u 4, mid-arch.
        int u = Math.floorMod(along + 4, 9);                            // 0 = a full pier cell, 1..8 = the arch
        if (u == 0) {
            // Pier cells are solid from one below the water bed up to the walk, with a chiselled
            // impost at floor + 3.
            for (int y = floor - depth - 1; y <= floor + 11; y++)
                level.setBlock(p.set(x, y, z), y == floor + 3 ? B.CHISEL : KaifengPaint.brick(lx, lz, y), Block.UPDATE_CLIENTS);
        } else {
            KaifengPaint.moat(level, p, x, z, floor, depth);
            double o = u - 4.5, rx = 4.5;                               // semicircular soffit across the opening
            // Half of a 9-wide arch: u 1 or 8 gives o of ±3.5 and sqrt(8), about 2.83, so the
            // soffit is at floor + 4; u 4 or 5 gives sqrt(20), about 4.47, so floor + 6 at the
            // crown.
            int soffit = floor + 2 + (int) Math.floor(Math.sqrt(Math.max(0, rx * rx - o * o)));
            int n = g == null ? 0 : KaifengOuter.normal(g, lx, lz);
            for (int y = soffit; y <= floor + 11; y++)
                level.setBlock(p.set(x, y, z), (y == soffit && Math.abs(n) == 4)
                                ? B.CHISEL : KaifengPaint.brick(lx, lz, y), Block.UPDATE_CLIENTS);
            // The grate fills one row, n of 3, from floor + 3 up to just under the soffit; at u 1
            // that is only floor + 3.
            if (n == 3) for (int y = floor + 3; y < soffit; y++)            // the grate
                level.setBlock(p.set(x, y, z), B.BARS, Block.UPDATE_CLIENTS);
        }
        int out = KaifengOuter.outward(lx, lz);
        if (Math.abs(out) >= 3 && Math.floorMod(lx + lz, 2) == 0)       // crenellation
            column(level, p, x, z, floor + 11 + 1, floor + 13, B.BRICK);
    }

    /** The arched bridge before a gate: a deck rising up to three blocks over the middle, piers in the water,
     *  and a rail with lantern posts along both sides. */
    private static void bridge(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // A cell with no gate bridge paints nothing.
        KaifengOuter.Gate g = KaifengOuter.bridge(lx, lz);
        if (g == null) return;
        int n = KaifengOuter.normal(g, lx, lz);
        int along = KaifengOuter.along(g, lx, lz);
        // n measures the distance out from the gate. n of 4 starts the span and n of 44 ends it;
        // values outside that are clamped so the deck stays at floor.
        double t = (n - 4) / 40.0;                                      // 0..1 across the span
        // A sine rise of at most three blocks, for example n 24 gives t 0.5 and floor + 3, and n
        // 14 gives 3 × sin(π/4), about 2.12, so floor + 2.
        int deck = floor + (int) Math.round(3 * Math.sin(Math.PI * Math.clamp(t, 0, 1)));
        clear(level, p, x, z, deck + 1, deck + 12);                     // headroom over the deck
        int depth = KaifengOuter.waterDepth(lx, lz);
        // Over water the moat is painted, and every seventh n gets a brick pier from the bed up to
        // just under the deck.
        if (depth > 0) { KaifengPaint.moat(level, p, x, z, floor, depth);
            if (Math.floorMod(n, 7) == 0)                               // piers
                column(level, p, x, z, floor - depth, deck - 1, B.BRICK);
        } else {                                                        // dry ground: fill under the deck
            // On dry ground the fill runs from floor - 1 to under the deck, so with deck at floor
            // only floor - 1 is set.
            column(level, p, x, z, floor - 1, deck - 1, B.BRICK);
        }
        level.setBlock(p.set(x, deck, z), B.SMOOTH, Block.UPDATE_CLIENTS);
        // The rail runs on the cells four either side of the bridge centre line. Its orientation
        // flag is the opposite of whether the gate faces north or south, and every sixth n is a
        // post with a lantern on it.
        if (Math.abs(along) == 4) {                                     // the rail on both sides
            boolean ns = g.side() == KaifengLayout.Side.NORTH || g.side() == KaifengLayout.Side.SOUTH;
            boolean post = Math.floorMod(n, 6) == 0;
            level.setBlock(p.set(x, deck + 1, z), KaifengHall.wall(B.RAIL, !ns, post), Block.UPDATE_CLIENTS);
            if (post) level.setBlock(p.set(x, deck + 2, z), B.LANTERN, Block.UPDATE_CLIENTS);
        }
    }

    /** Roads: paved inside the outer walls, dirt path and gravel outside, bridged over water. */
    private static void road(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Clears 24 blocks above the surface. Any water here hands the whole column to
        // streetBridge.
        clear(level, p, x, z, floor + 1, floor + 24);
        int depth = KaifengLayout.waterDepth(lx, lz);
        if (depth > 0) { streetBridge(level, p, x, z, floor, lx, lz, depth); return; }
        boolean outside = KaifengOuter.outward(lx, lz) > 0;
        // Outside the walls about one cell in nine, where floorMod(lx*13 + lz*7, 9) is 0, is
        // gravel and the rest dirt path; inside the walls paved picks the stone.
        BlockState top = outside
                ? (Math.floorMod(lx * 13 + lz * 7, 9) == 0 ? B.GRAVEL : B.PATH)
                : paved(lx, lz);
        level.setBlock(p.set(x, floor, z), top, Block.UPDATE_CLIENTS);
        // Road cells within six of lz -336 also get KaifengQuarters.panArch, after the surface is
        // laid.
        if (Math.abs(lz - -336) <= 6) KaifengQuarters.panArch(level, p, x, z, floor, lx, lz);
        // If the block under the surface is not solid, dirt goes there so the surface is not left
        // floating; p still points at floor - 1 from the read.
        if (!level.getBlockState(p.set(x, floor - 1, z)).isSolid() && depth == 0)
            level.setBlock(p, B.DIRT, Block.UPDATE_CLIENTS);            // support under the surface
    }

    /** A road across a waterway: measure the span to each bank, arch along the shorter axis, and put
     *  piers, a crown deck and kerb rails on it. */
    private static void streetBridge(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz,
                                     int depth) {
        // Each empty-bodied loop counts water cells outward from this one until the first dry cell
        // or a cap of 60, giving the distances to the banks west, east, north and south.
        int a = 0, b = 0, c = 0, d = 0;                                 // water run to each bank, both axes
        for (; a < 60 && KaifengLayout.waterDepth(lx - a - 1, lz) > 0; a++);
        for (; b < 60 && KaifengLayout.waterDepth(lx + b + 1, lz) > 0; b++);
        for (; c < 60 && KaifengLayout.waterDepth(lx, lz - c - 1) > 0; c++);
        for (; d < 60 && KaifengLayout.waterDepth(lx, lz + d + 1) > 0; d++);
        // The bridge spans the narrower crossing; on a tie it runs along x.
        boolean alongX = (a + b) <= (c + d);                            // span along the shorter crossing
        int halves = KaifengPaint.archHalves(alongX ? a : c, alongX ? b : d);
        // halves is the rise in half-blocks. For example 3 gives a deck at floor + 2 holding a
        // slab over smooth stone at floor + 1, a surface at floor + 2.5; 4 gives a whole block at
        // floor + 2.
        int deck = floor + (halves + 1) / 2;
        KaifengPaint.moat(level, p, x, z, floor, depth);
        // Every sixth coordinate along the span gets a brick pier from one below the water bed up
        // to under the deck.
        if (Math.floorMod(alongX ? lx : lz, 6) == 0)                     // piers
            column(level, p, x, z, floor - depth - 1, deck - 1, B.BRICK);
        if ((halves & 1) == 0) level.setBlock(p.set(x, deck, z), B.SMOOTH, Block.UPDATE_CLIENTS);   // whole-block rise
        else { level.setBlock(p.set(x, deck - 1, z), B.SMOOTH, Block.UPDATE_CLIENTS);               // half-block rise
               level.setBlock(p.set(x, deck, z), Blocks.SMOOTH_STONE_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS); }
        int[] ac = KaifengOuter.across(lx, lz);
        // The kerb is the road edge (across()[0] of 0, the same edge paved uses). Every fifth cell
        // along the span is a rail post with a lantern.
        if (ac[0] == 0) {                                               // the kerb: rail with lantern posts
            boolean post = Math.floorMod(alongX ? lx : lz, 5) == 0;
            level.setBlock(p.set(x, deck + 1, z), KaifengHall.wall(B.RAIL, alongX, post), Block.UPDATE_CLIENTS);
            if (post) level.setBlock(p.set(x, deck + 2, z), B.LANTERN, Block.UPDATE_CLIENTS);
        }
    }

    /** The inner road surface: kerb, gutter, a smooth centre strip and flagstones between. */
    static BlockState paved(int lx, int lz) {
        // across returns the distance to the road edge, then to the centre line. m is a hash from
        // 0 to 99 that picks among the stones by percentage.
        int[] a = KaifengOuter.across(lx, lz);
        int edge = a[0], centre = a[1];
        int m = Math.floorMod(lx * 73 + lz * 151 + (lx ^ lz) * 7, 100);
        if (edge == 0) return B.BRICK;                                  // the kerb
        if (edge == 1) return Blocks.POLISHED_DEEPSLATE.defaultBlockState(); // the gutter
        // On roads where edge + centre is at least 9 the centre strip is three cells wide (centre
        // 0 or 1); on narrower roads it is one.
        int strip = edge + centre >= 9 ? 1 : 0;
        if (centre <= strip)                                            // the centre strip
            return m < 70 ? B.SMOOTH
                    : m < 90 ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                    : Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        return m < 78 ? B.PAVE
                : m < 90 ? B.BRICK
                : m < 96 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                : Blocks.POLISHED_ANDESITE.defaultBlockState();
    }

    /** Farm fields: 40 by 27 plots with path bunds and oaks between, a ditch row every 9 and one crop per plot. */
    private static void field(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // fx, fz identify the plot and u, v the position inside it. floorDiv and floorMod keep
        // plots aligned at negative coordinates.
        clear(level, p, x, z, floor + 1, floor + 24);
        int fx = Math.floorDiv(lx, 40), fz = Math.floorDiv(lz, 27);
        int u = Math.floorMod(lx, 40), v = Math.floorMod(lz, 27);
        // Dirt is set under the surface before the bund check so that every field cell, bunds
        // included, has support.
        if (!level.getBlockState(p.set(x, floor - 1, z)).isSolid())     // support under the surface
            level.setBlock(p, B.DIRT, Block.UPDATE_CLIENTS);
        if (u == 0 || v == 0) {                                         // the bund between plots
            level.setBlock(p.set(x, floor, z), B.PATH, Block.UPDATE_CLIENTS);
            // The predicate accepts only field cells that lie on a bund line, so trees stay on the
            // bunds.
            KaifengTrees.column(level, p, x, z, floor, lx, lz, KaifengTrees.Kind.OAK, 8,
                    (a, b) -> KaifengOuter.cell(a, b) == KaifengLayout.Cell.FIELD
                        && (Math.floorMod(a, 40) == 0
                            || Math.floorMod(b, 27) == 0));
            return;
        }
        // One hash per plot, so fallow, crop kind and crop age are shared by the whole plot.
        int h = KaifengLots.hash(fx, fz, 404);
        // Fallow is tested before the ditch, so a fallow plot (about one in nine) is all grass,
        // with no ditch rows.
        if (Math.floorMod(h, 9) == 0) { level.setBlock(p.set(x, floor, z), B.GRASS, Block.UPDATE_CLIENTS); return; } // a fallow plot
        // v runs from 1 to 26 inside a plot, so the ditch rows are at v 4, 13 and 22.
        if (v % 9 == 4) { level.setBlock(p.set(x, floor, z), B.WATER, Block.UPDATE_CLIENTS); return; }               // the ditch
        level.setBlock(p.set(x, floor, z), B.FARMLAND, Block.UPDATE_CLIENTS);
        // Bits from 5 up give an age of 0 to 7, the crop age range. Beetroot only ages to 3, so it
        // takes half the age, capped at 3; 7 becomes 3.
        int age = Math.floorMod(h >> 5, 8);
        BlockState crop = switch (Math.floorMod(h >> 3, 4)) {            // one crop per plot
            case 0 -> Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, age);
            case 1 -> Blocks.CARROTS.defaultBlockState().setValue(CropBlock.AGE, age);
            case 2 -> Blocks.POTATOES.defaultBlockState().setValue(CropBlock.AGE, age);
            default -> Blocks.BEETROOTS.defaultBlockState().setValue(BeetrootBlock.AGE, Math.min(3, age / 2));
        };
        level.setBlock(p.set(x, floor + 1, z), crop, Block.UPDATE_CLIENTS);
    }

    /** The hill: filled terrain, a stairway up the axis, dressed platform faces, the crown court and
     *  pine-covered slopes with cut banks and boulders. */
    private static void hill(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Fill goes from floor to floor + rise - 1, and the surface block sits at top, that is,
        // floor + rise. A rise of 0 leaves the fill empty.
        int rise = KaifengOuter.hill(lx, lz);
        fillHill(level, p, x, z, floor, lx, lz, rise);
        int top = floor + rise;
        clear(level, p, x, z, top + 1, top + 24);
        // The stairway is centred on lx -760; ax is the distance from it, used by stairway to pick
        // side wall, centre or flank.
        int ax = Math.abs(lx - -760);                                   // distance from the stair axis
        // Stair-axis cells are drawn by stairway unless they are platform cells, which always take
        // the platform treatment below.
        if (!KaifengOuter.platform(lx, lz) && KaifengOuter.stairAxis(lx, lz)) {
            stairway(level, p, x, z, floor, lx, lz, ax);
            return;
        }
        int[][] n4 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int drop = 0;
        // drop is the largest fall to any of the four neighbours, or 0 when none is lower.
        for (int[] o : n4) drop = Math.max(drop, rise - KaifengOuter.hill(lx + o[0], lz + o[1]));
        if (KaifengOuter.platform(lx, lz)) {
            // A platform cell bordering open ground gets the dressed face on that side.
            Direction out = null;
            int outs = 0;
            // out keeps the last open side in the horizontal iteration order, and outs counts
            // them, so two or more make a corner.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int a = lx + d.getStepX(), b = lz + d.getStepZ();
                if (!KaifengOuter.platform(a, b) && !KaifengOuter.stairAxis(a, b)) { out = d; outs++; }
            }
            if (out != null) { // more than one open side makes a corner
                platformFace(level, p, x, z, floor, top, lx, lz, out, outs > 1);
                return;
            }
            // crownGround picks the surface: 2 is paving, 1 is a paving and court-brick checker
            // with the censer, and 0 is grass with trees.
            int ground = KaifengOuter.crownGround(lx, lz);
            // Cells one in from the face back the cornice course.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (!KaifengOuter.platform(lx + 2 * d.getStepX(), lz + 2 * d.getStepZ())
                    && !KaifengOuter.stairAxis(lx + d.getStepX() * 2, lz + d.getStepZ() * 2))
                    level.setBlock(p.set(x, top - 2, z), B.SMOOTH, Block.UPDATE_CLIENTS);
            }
            level.setBlock(p.set(x, top, z), ground == 2 ? B.PAVE
                    : (ground == 1 ? (Math.floorMod(lx + lz, 2) == 0 ? B.PAVE : B.COURT) : B.GRASS), Block.UPDATE_CLIENTS);
            if (ground == 1) censer(level, p, x, z, top, lx, lz);
            if (ground == 0)
                KaifengTrees.column(level, p, x, z, top, lx, lz,
                        Math.floorMod(lx / 7 + lz / 7, 3) == 0 ? KaifengTrees.Kind.CHERRY : KaifengTrees.Kind.PINE, 60,
                        KaifengOuter::crownTree);
            return;
        }
        // A fall of two or more becomes a cut bank from top - drop + 1 up to top, never below
        // floor. For example drop 3 fills top - 2 to top, with three in five cells plain stone.
        if (drop >= 2) {                                                // cut bank of mixed stone
            int m = Math.floorMod(lx * 7 + lz * 13, 5);
            for (int y = Math.max(floor, top - drop + 1); y <= top; y++)
                level.setBlock(p.set(x, y, z), m == 0 ? B.TUFF : (m == 1 ? Blocks.ANDESITE.defaultBlockState() : B.STONE),
                        Block.UPDATE_CLIENTS);
            return;
        }
        // A boulder needs a rise above 4, a sine and cosine product above 0.93 (near its peaks),
        // and one in three of those cells by hash.
        boolean boulder = rise > 4
                && Math.sin(lx * 0.31 + 0.7) * Math.cos(lz * 0.27 + 1.3) > 0.93
                && Math.floorMod(lx * 5 + lz * 11, 3) == 0;
        level.setBlock(p.set(x, top, z), boulder ? B.TUFF
                : (Math.floorMod(lx * 3 + lz * 5, 53) == 0 ? Blocks.COARSE_DIRT.defaultBlockState() : B.GRASS),
                Block.UPDATE_CLIENTS);
        if (boulder) {
            level.setBlock(p.set(x, top + 1, z), Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        } else {
            // Pines only where the hill rises more than 2, more than nine from the stairway axis,
            // and outside the crown rectangle x -816 to -704, z -514 to -434.
            KaifengTrees.column(level, p, x, z, top, lx, lz, KaifengTrees.Kind.PINE, 50, (a, b) ->
                    { int r = KaifengOuter.hill(a, b); return r > 2 && Math.abs(a - -760) > 9 // off the stairway
                        && (a < -816 || a > -704 || b < -514 || b > -434); });              // and off the crown
        }
        // Ferns go on about one in 29 non-boulder cells.
        if (!boulder && Math.floorMod(lx * 11 + lz * 3, 29) == 0)       // ferns under the pines
            level.setBlock(p.set(x, top + 1, z), Blocks.FERN.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /** A platform's dressed face: stone-brick wall down to the lower ground, a stair-profile base
     *  course, posts, a cornice, the andesite edge and a rail on top. Corners use chiselled blocks. */
    private static void platformFace(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int top,
                                  int lx, int lz, Direction out, boolean corner) {
        // low is one below the ground of the outward neighbour, but never below floor, so the face
        // reaches down to meet that ground.
        int low = Math.max(floor, floor + KaifengOuter.hill(lx + out.getStepX(), lz + out.getStepZ()) - 1);
        Direction in = out.getOpposite();                                // the trim faces inward
        // A face looking along X runs in z, so its position along the face is lz; otherwise it is
        // lx.
        int along = out.getAxis() == Direction.Axis.X ? lz : lx;
        // Runs from low up to top - 4, with polished andesite at low; when low is above top - 4
        // nothing is placed. About one in 13 cells is cracked and one in 13 mossy.
        for (int y = low; y <= top - 4; y++) {
                    int m = Math.floorMod(lx * 31 + lz * 17 + y * 7, 13);
            level.setBlock(p.set(x, y, z), (y == low) ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                    : m == 0 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                    : m == 1 ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState() : B.BRICK, Block.UPDATE_CLIENTS);
        }
        BlockState lotus = corner ? B.CHISEL
                : Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, in);
        BlockState cornice = corner ? B.CHISEL
                : Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, in)
                        .setValue(StairBlock.HALF, Half.TOP);
        // Posts every six along the face and on corners. For example along 12 is both a post (12
        // mod 6) and a rail post (12 mod 4); between posts top - 2 is cleared to air.
        boolean post = corner || Math.floorMod(along, 6) == 0;
        level.setBlock(p.set(x, top - 3, z), lotus, Block.UPDATE_CLIENTS);
        level.setBlock(p.set(x, top - 2, z), post ? B.CHISEL : B.AIR, Block.UPDATE_CLIENTS);
        level.setBlock(p.set(x, top - 1, z), cornice, Block.UPDATE_CLIENTS);
        level.setBlock(p.set(x, top, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), Block.UPDATE_CLIENTS);
        boolean railPost = corner || Math.floorMod(along, 4) == 0;
        level.setBlock(p.set(x, top + 1, z), KaifengHall.wall(B.RAIL, out.getAxis() == Direction.Axis.Z, railPost), Block.UPDATE_CLIENTS);
    }

    /** The stairway up the hill: railed side walls, stairs in the middle, half-slab steps on the flanks. */
    private static void stairway(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz,
                                 int ax) {
        // stairHalves gives the height at this lz in half-blocks; full is the whole-block part.
        int halves = KaifengOuter.stairHalves(lz);
        int full = halves / 2;
        // Cells five from the axis are the side walls, rising to the rounded-up height, chiselled
        // every seventh lz, with a rail on top and a post every sixth lz.
        if (ax == 5) { // the side wall with its rail
            int t = floor + (halves + 1) / 2;
            column(level, p, x, z, floor, t, Math.floorMod(lz, 7) == 0 ? B.CHISEL : B.BRICK);
            level.setBlock(p.set(x, t + 1, z), KaifengHall.wall(B.RAIL, false, Math.floorMod(lz, 6) == 0), Block.UPDATE_CLIENTS);
            return;
        }
        column(level, p, x, z, floor, floor + full - 1, B.BRICK);
        // For ax of 0 or 1, a north-facing stair is placed where the next step north (lz - 1)
        // rounds up higher. For example halves 5 here and 7 north give 3 against 4, so this is a
        // stair at floor + 3.
        if (ax <= 1) { // the centre: stairs where the next step north is higher
            int here = (halves + 1) / 2;
            int north = (KaifengOuter.stairHalves(lz - 1) + 1) / 2;
            column(level, p, x, z, floor, floor + here - 1, B.BRICK);
            level.setBlock(p.set(x, floor + here, z), north > here
                            ? Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH)
                            : B.PAVE, Block.UPDATE_CLIENTS);
            return;
        }
        // Flank cells: brick under, paving at floor + full, and a slab above it for odd
        // half-heights. For example halves 5 gives brick at floor and floor + 1, paving at floor +
        // 2 and a slab at floor + 3.
        level.setBlock(p.set(x, floor + full, z), B.PAVE, Block.UPDATE_CLIENTS);
        if (halves % 2 == 1)
            level.setBlock(p.set(x, floor + full + 1, z), Blocks.STONE_BRICK_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /** The granary site: a forecourt with trees north of the lots, then walled lots with a yard,
     *  gardens and green, and rough ground between the lots. */
    private static void granary(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // gx is the granary site's centre x. Court and tree bands are measured from it.
        int gx = (KaifengOuter.GRANARY.x0() + KaifengOuter.GRANARY.x1()) / 2;
        if (lz < KaifengOuter.GLOT_Z0 - 3) {                            // the forecourt north of the lots
            // A 45-wide court band centred on gx. Outside it is grass, with trees in bands nine
            // wide chosen by lx / 9.
            boolean court = Math.abs(lx - gx) <= 22;
            level.setBlock(p.set(x, floor, z), court ? B.COURT : B.GRASS, Block.UPDATE_CLIENTS);
            if (!court)
                KaifengTrees.column(level, p, x, z, floor, lx, lz,
                        (Math.floorMod(lx / 9, 2) == 0) ? KaifengTrees.Kind.PINE : KaifengTrees.Kind.CHERRY, 55,
                        (a, b) -> b < KaifengOuter.GLOT_Z0 - 8 && Math.abs(a - gx) > 28
                                && KaifengOuter.site(a, b, -10) == KaifengOuter.GRANARY
                                && KaifengOuter.hallAt(a, b) == null
                                && KaifengOuter.hallAt(a, b + 4) == null);
            return;
        }
        KaifengOuter.GranaryLot lot = KaifengOuter.granaryLotAt(lx, lz);
        if (lot == null) {                                              // ground between the lots
            // Between lots one cell in 11 is gravel and one is coarse dirt; the rest is path.
            int m = Math.floorMod(lx * 13 + lz * 7 + (lx ^ lz), 11);
            level.setBlock(p.set(x, floor, z), m == 0 ? B.GRAVEL
                    : (m == 1 ? Blocks.COARSE_DIRT.defaultBlockState() : B.PATH), Block.UPDATE_CLIENTS);
            return;
        }
        // a and b are lot-local coordinates, A and D the lot's length and depth. b of 0 is the row
        // where the gate opens.
        int a = lot.a(lx, lz), b = lot.b(lx, lz), A = lot.along(), D = lot.depth();
        boolean rim = a == 0 || a == A - 1 || b == 0 || b == D - 1;
        if (rim && !(b == 0 && lot.gate(lx, lz))) {                     // the lot wall, open at the gate
            level.setBlock(p.set(x, floor, z), B.PATH, Block.UPDATE_CLIENTS);
            // The columns at the lot's x0 and x1 run in z, so the orientation flag is false there
            // and true on the other rims.
            boolean alongX = lx == lot.x0() || lx == lot.x1() ? false : true; // the side rims run in z
            boolean corner = (a == 0 || a == A - 1) && (b == 0 || b == D - 1);
            // Posts at corners, at intervals and on both sides of the gate.
            boolean post = corner || Math.floorMod(lx + lz, 6) == 0
                    || b == 0 && lot.gate(lx + 1, lz) != lot.gate(lx - 1, lz)
                    || b == 0 && lot.gate(lx, lz + 1) != lot.gate(lx, lz - 1);
            level.setBlock(p.set(x, floor + 1, z),
                    KaifengHall.wall(Blocks.MUD_BRICK_WALL.defaultBlockState(), alongX, post), Block.UPDATE_CLIENTS);
            return;
        }
        // The gate cell is paved like the yard so the way in is continuous. Kind 4 lots get a hay
        // block on about one yard cell in 19 beyond b 4, never on the gate.
        if (lot.court(lx, lz) || (b == 0 && lot.gate(lx, lz))) {        // the yard, and the gate cell
            level.setBlock(p.set(x, floor, z), Math.floorMod(lx * 5 + lz * 3, 13) == 0
                    ? B.PAVE : B.COURT, Block.UPDATE_CLIENTS);
            if (lot.kind() == 4 && b > 4 && Math.floorMod(lx * 7 + lz * 11, 19) == 0 && !lot.gate(lx, lz))
                level.setBlock(p.set(x, floor + 1, z), Blocks.HAY_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            return;
        }
        if (lot.garden(lx, lz)) {                                       // the kitchen garden
            // Every sixth row from the front is water; the rest is farmland with one crop per lot,
            // aged 3 to 7 from the lot hash.
            if (b % 6 == 0) { level.setBlock(p.set(x, floor, z), B.WATER, Block.UPDATE_CLIENTS); return; } // irrigation row
            level.setBlock(p.set(x, floor, z), B.FARMLAND, Block.UPDATE_CLIENTS);
            int age = 3 + Math.floorMod(lot.hash() >> 9, 5);
            level.setBlock(p.set(x, floor + 1, z), (lot.hash() >> 11 & 1) == 0
                    ? Blocks.CARROTS.defaultBlockState().setValue(CropBlock.AGE, age)
                    : Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, age), Block.UPDATE_CLIENTS);
            return;
        }
        level.setBlock(p.set(x, floor, z), B.GRASS, Block.UPDATE_CLIENTS); // the green
        // Trees only well inside the lot and clear of its buildings.
        KaifengTrees.column(level, p, x, z, floor, lx, lz,
                lot.kind() == 2 ? KaifengTrees.Kind.CHERRY : KaifengTrees.Kind.OAK, 70, (a1, b1) -> {
                    KaifengOuter.GranaryLot l = KaifengOuter.granaryLotAt(a1, b1);
                    if (l == null || l.court(a1, b1) || l.garden(a1, b1)) return false;
                    int sa = l.a(a1, b1), sb = l.b(a1, b1);
                    // A tree only where the cell is at least three in from every rim and no lot
                    // plot overlaps the 9 by 9 square around it.
                    if (sa >= 3 && sb >= 3 && sa <= l.along() - 4 && sb <= l.depth() - 4) {
                        for (KaifengLots.Plot pl : l.plots())
                            if (pl.overlaps(a1 - 4, b1 - 4, a1 + 4, b1 + 4)) return false;
                        return true;
                    }
                    return false;
                });
    }

    /** The censer at the crown centre: a campfire in a cauldron on a plinth, ringed by slabs. */
    private static void censer(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int top, int lx, int lz) {
        // The censer stands at lx -760, lz -460: a plinth, a cauldron and a campfire stacked at
        // top + 1 to top + 3, with andesite slabs on the eight cells around it. Any other cell is
        // left as it is.
        int dx = Math.abs(lx - -760), dz = Math.abs(lz - -460);
        if (dx <= 1 && dz <= 1) {
            if (dx == 0 && dz == 0) {
                level.setBlock(p.set(x, top + 1, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(p.set(x, top + 2, z), Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(p.set(x, top + 3, z), Blocks.CAMPFIRE.defaultBlockState(), Block.UPDATE_CLIENTS);
            } else level.setBlock(p.set(x, top + 1, z),
                    Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS);
            return;
        }
    }

    /** Hill fill shared by the hill and the hall bases on it: stone with tuff bands, dirt in the top three layers. */
    private static void fillHill(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz,
                                 int rise) {
        // Nothing is placed for a rise of 0. For example rise 5 gives stone at floor and floor + 1
        // and dirt at floor + 2 to floor + 4. Below the dirt about one in seven blocks is tuff, in
        // diagonal bands of lx + 3y + lz.
        for (int y = floor; y < floor + rise; y++) {
            level.setBlock(p.set(x, y, z), y < floor + rise - 3
                    ? (Math.floorMod(lx + y * 3 + lz, 7) == 0 ? B.TUFF : B.STONE) : B.DIRT, Block.UPDATE_CLIENTS);
        }
    }

    /** Site interiors: quarter sites hand off to KaifengQuarters, then the Jinming pool grounds,
     *  the granary and the jadewood garden. */
    private static void site(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Sites are compared by identity. Quarter sites return before any clearing, so
        // KaifengQuarters paints the whole column.
        KaifengOuter.Site s = KaifengOuter.site(lx, lz, 0);
        for (KaifengOuter.Site q : KaifengQuarters.SITES) if (q == s) {
            KaifengQuarters.site(level, p, x, z, floor, lx, lz, s);
            return;
        }
        clear(level, p, x, z, floor + 1, floor + 24);
        // Dirt goes under the surface when the block there is not solid; p is still at floor - 1
        // from the read.
        if (!level.getBlockState(p.set(x, floor - 1, z)).isSolid()) level.setBlock(p, B.DIRT, Block.UPDATE_CLIENTS); // support under the surface
        if (s == KaifengOuter.JINMING) {
            if (KaifengOuter.jinmingBridge(lx, lz)) {                   // the arched causeway across the pool
                int jx = (s.x0() + s.x1()) / 2;
                // The causeway rises by half-blocks with lz, on the same half-block deck rule as
                // streetBridge.
                int halves = KaifengOuter.jinmingBridgeHalves(lz);
                int deck = floor + (halves + 1) / 2;
                // A causeway cell counts as wet when the pool lies four cells to either side in x;
                // that cell gets depth-4 water, and piers every sixth lz. Dry cells are solid from
                // floor - 4.
                boolean wet = KaifengOuter.jinmingWet(lx - 4, lz) != null || KaifengOuter.jinmingWet(lx + 4, lz) != null;
                if (wet) KaifengPaint.moat(level, p, x, z, floor, 4);
                if (Math.floorMod(lz, 6) == 0 || !wet)                  // piers, solid on dry ground
                    column(level, p, x, z, floor - 4, deck - 1, B.BRICK);
                if ((halves & 1) == 0)                                  // whole-block rise
                    level.setBlock(p.set(x, deck, z), Blocks.SMOOTH_QUARTZ.defaultBlockState(), Block.UPDATE_CLIENTS);
                else { level.setBlock(p.set(x, deck - 1, z), Blocks.SMOOTH_QUARTZ.defaultBlockState(), Block.UPDATE_CLIENTS);
                       level.setBlock(p.set(x, deck, z), Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS); }
                // The rails stand three to either side of the site's centre x, with a post and a
                // red paper lantern every fourth lz.
                if (Math.abs(lx - jx) == 3) { // the rail, with red paper lanterns on the posts
                    boolean post = Math.floorMod(lz, 4) == 0;
                    level.setBlock(p.set(x, deck + 1, z), KaifengHall.wall(B.RAIL, false, post), Block.UPDATE_CLIENTS);
                    if (post) level.setBlock(p.set(x, deck + 2, z), ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState(),
                            Block.UPDATE_CLIENTS);
                }
                return;
            }
            // Any cell with pool water three away along an axis is quay paving. About one quay
            // cell in 14 gets a rail post with a lantern.
            boolean shore = KaifengOuter.jinmingWater(lx + 3, lz) || KaifengOuter.jinmingWater(lx - 3, lz)
                || KaifengOuter.jinmingWater(lx, lz + 3) || KaifengOuter.jinmingWater(lx, lz - 3);
            level.setBlock(p.set(x, floor, z), shore ? B.PAVE : B.GRASS, Block.UPDATE_CLIENTS);
            if (shore && Math.floorMod(lx * 3 + lz, 14) == 0) { // lamps along the quay
                level.setBlock(p.set(x, floor + 1, z), KaifengHall.wall(B.RAIL, true, true), Block.UPDATE_CLIENTS);
                level.setBlock(p.set(x, floor + 2, z), B.LANTERN, Block.UPDATE_CLIENTS);
            }
            // Willows only on site cells with no water three away in any axis direction and no
            // hall on the cell.
            if (!shore) KaifengTrees.column(level, p, x, z, floor, lx, lz, KaifengTrees.Kind.WILLOW, 40,
                    (a, b) -> KaifengOuter.cell(a, b) == KaifengLayout.Cell.SITE
                        && KaifengOuter.waterDepth(a + 3, b) == 0 && KaifengOuter.waterDepth(a - 3, b) == 0
                        && KaifengOuter.waterDepth(a, b + 3) == 0 && KaifengOuter.waterDepth(a, b - 3) == 0
                        && KaifengOuter.hallAt(a, b) == null); // willows back from the water
            return;
        }
        if (s == KaifengOuter.GRANARY) { granary(level, p, x, z, floor, lx, lz); return; }
        // Any site that is not a quarter site, Jinming or the granary is painted by the jadewood
        // garden.
        KaifengOuter.jadewoodGarden().paint(level, p, x, z, floor, lx, lz);
    }

    /** Site boundary walls: red with a grey ridge for the jadewood, Wazi and Shangqing sites,
     *  crenellated brick for the rest. */
    private static void siteWall(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // The wall reads its own site, then clears 20 blocks above.
        KaifengOuter.Site s = KaifengOuter.site(lx, lz, 0);
        clear(level, p, x, z, floor + 1, floor + 20);
        boolean red = s == KaifengOuter.JADEWOOD || s == KaifengQuarters.WAZI || s == KaifengQuarters.SHANGQING;
        int h = red ? 5 : 8;
        // ring is the distance to the nearest site edge: 0 is the outer face and s.wall() - 1 the
        // inner face. For example a wall() of 3 gives rings 0 to 2, with merlons on rings 0 and 2.
        int ring = Math.min(Math.min(lx - s.x0(), s.x1() - lx), Math.min(lz - s.z0(), s.z1() - lz));
        boolean outerFace = ring == 0;
        // Starts one below floor. Red walls are brick from floor - 1 to floor + 1 and red
        // terracotta above, up to floor + 5; other walls are brick up to floor + 8.
        for (int y = floor - 1; y <= floor + h; y++) {
            BlockState b = red ? (y <= floor + 1 ? B.BRICK : B.RED) : KaifengPaint.brick(lx, lz, y);
            level.setBlock(p.set(x, y, z), b, Block.UPDATE_CLIENTS);
        }
        if (red) {
            ArchBlocks.Glaze g = KaifengHall.glaze("grey");
            // Cells within wall() of the site's west or east edge belong to the walls running in
            // z, so the ridge axis follows the wall.
            boolean alongZ = (lx - s.x0()) <= s.wall() || (s.x1() - lx) <= s.wall();
            level.setBlock(p.set(x, floor + h + 1, z),
                    g.ridge().get().defaultBlockState().setValue(RotatedPillarBlock.AXIS,
                            alongZ ? Direction.Axis.Z : Direction.Axis.X), Block.UPDATE_CLIENTS);
        } else if ((outerFace || ring == s.wall() - 1) && Math.floorMod(lx + lz, 2) == 0) // merlons on both faces
            level.setBlock(p.set(x, floor + h + 1, z), KaifengPaint.brick(lx, lz, floor + h + 1), Block.UPDATE_CLIENTS);
    }

    /** The ship on the Jinming pool: dark-oak hull, lacquered gunwales with a fence rail, a roofed
     *  cabin, a mast with a furled sail and a lacquered post at the stern. */
    private static void ship(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // The ship sits at Jinming's centre z and 70 east of its centre x. dx and dz are offsets
        // from that point, with the mast and stern post placed by dz.
        KaifengPaint.moat(level, p, x, z, floor, 4);                     // it lies in the pool
        int jx = (KaifengOuter.JINMING.x0() + KaifengOuter.JINMING.x1()) / 2 + 70, jz = (KaifengOuter.JINMING.z0() + KaifengOuter.JINMING.z1()) / 2;
        int dx = lx - jx, dz = lz - jz;
        // An edge cell has at least one neighbour outside the ship outline; it gets lacquer at
        // deck level and a fence set to join north and south.
        boolean edge = !KaifengOuter.ship(lx + 1, lz) || !KaifengOuter.ship(lx - 1, lz)
                || !KaifengOuter.ship(lx, lz + 1) || !KaifengOuter.ship(lx, lz - 1);
        // Hull planks fill floor - 2 and floor - 1 over the depth-4 water painted first.
        column(level, p, x, z, floor - 2, floor - 1, B.HULL);
        level.setBlock(p.set(x, floor, z), edge ? B.LACQUER : B.DECK, Block.UPDATE_CLIENTS);
        if (edge) {                                                      // the gunwale rail
            level.setBlock(p.set(x, floor + 1, z), B.GUNWALE.setValue(FenceBlock.NORTH, true)
                    .setValue(FenceBlock.SOUTH, true), Block.UPDATE_CLIENTS);
            return;
        }
        if (Math.abs(dz) <= 7 && Math.abs(dx) <= 2) {                    // the cabin
            // The cabin is five wide and fifteen long. On its end walls (|dz| of 7) the centre
            // column is left open at floor + 1 and floor + 2 as a doorway, with lacquer at floor +
            // 3 as the lintel.
            boolean wallCol = Math.abs(dx) == 2 || Math.abs(dz) == 7;
            for (int y = floor + 1; y <= floor + 3; y++)
                level.setBlock(p.set(x, y, z), (wallCol && (Math.abs(dz) != 7 || dx != 0 || y >= floor + 3))
                        ? B.LACQUER : B.AIR, Block.UPDATE_CLIENTS);
            ArchBlocks.Glaze g = KaifengHall.glaze("yellow");            // yellow-glazed cabin roof
            // The roof at floor + 4 has a ridge along z at dx 0; stairs face east on the west half
            // and west on the east half, so both slope up to the ridge.
            level.setBlock(p.set(x, floor + 4, z), dx == 0
                    ? g.ridge().get().defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z)
                    : g.stairs().get().defaultBlockState().setValue(StairBlock.FACING, dx < 0 ? Direction.EAST : Direction.WEST),
                    Block.UPDATE_CLIENTS);
        }
        // The mast at dz -13 runs from floor + 1 to floor + 16, clear of the cabin, which ends at
        // |dz| 7. The sail hangs beside it from floor + 9 to floor + 14.
        if (dx == 0 && dz == -13) column(level, p, x, z, floor + 1, floor + 16, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()); // the mast
        if (dz == -13 && Math.abs(dx) == 1) column(level, p, x, z, floor + 9, floor + 14, B.SAIL); // the furled sail
        if (dz <= -20 && dx == 0) column(level, p, x, z, floor + 1, floor + 3, ArchBlocks.RED_LACQUER_PILLAR.get().defaultBlockState()); // lacquered post
    }

    /** A hall cell: hill fill up to the hall base where the hill rises, a cleared court otherwise,
     *  then the hall itself. */
    private static void mark(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Cells with no hall are left untouched.
        KaifengOuter.Hall h = KaifengOuter.hallAt(lx, lz);
        if (h == null) return;
        int rise = KaifengOuter.hill(lx, lz);
        // On the hill the fill rises to the hall's base, not to the hill height, so the hall
        // starts on solid ground. Off the hill 30 blocks are cleared above a court-brick floor.
        if (rise > 0) fillHill(level, p, x, z, floor, lx, lz, h.base());
        else {
            clear(level, p, x, z, floor + 1, floor + 30);
            level.setBlock(p.set(x, floor, z), B.COURT, Block.UPDATE_CLIENTS);
        }
        // The hall is painted from floor + base upward in both cases.
        KaifengHall.paint(level, p, x, z, floor + h.base(), lx, lz, h.spec());
    }
}
