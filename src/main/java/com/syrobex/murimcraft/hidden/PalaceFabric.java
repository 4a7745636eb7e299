package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A hidden palace (은거지): a walled compound on a sea island — a double-roofed
 * main hall, side halls, a gatehouse, railings, lantern posts and an east yard —
 * and its household: the master, two elders and three disciples.
 *
 * <p>The compound runs on local coordinates (origin = the master's spot) and the
 * whole build is written through a {@link Plot}. {@link Writer} stamps it into
 * the world, clipped to a bounding box.
 */
public final class PalaceFabric {

    /**
     * The target the compound is written against: local X/Z relative to the
     * palace origin, local Y relative to the compound floor row (Y 0).
     */
    public interface Plot {
        /** Sets the block at local {@code (x, y, z)}. */
        void set(int x, int y, int z, BlockState state);

        /**
         * This is shorthand for the block's default state.
         */
        default void set(int x, int y, int z, Block block) {
            set(x, y, z, block.defaultBlockState());
        }

        /** Sets the block at local {@code (x, y, z)} to air. */
        void air(int x, int y, int z);
    }

    /** The world-touching writer: every write is clipped to the given box. */
    public static final class Writer implements Plot {
        private final WorldGenLevel level;
        private final BoundingBox clip;
        private final int cx;
        private final int floor;
        private final int cz;
        private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        public Writer(WorldGenLevel level, BoundingBox clip, int cx, int floor, int cz) {
            this.level = level;
            this.clip = clip;
            this.cx = cx;
            this.floor = floor;
            this.cz = cz;
        }

        /** Local bounds of the clip box. */
        public int x0() { return clip.minX() - cx; }
        public int x1() { return clip.maxX() - cx; }
        public int z0() { return clip.minZ() - cz; }
        public int z1() { return clip.maxZ() - cz; }

        @Override
        public void set(int x, int y, int z, BlockState state) {
            at.set(cx + x, floor + y, cz + z);
            // Only clients are updated, and no neighbour updates are sent. Writes outside the clip
            // box are dropped silently.
            if (clip.isInside(at)) level.setBlock(at, state, Block.UPDATE_CLIENTS);
        }

        @Override
        public void air(int x, int y, int z) {
            at.set(cx + x, floor + y, cz + z);
            // Cells that are already air are not rewritten.
            if (clip.isInside(at) && !level.getBlockState(at).isAir()) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    public static final int HALF = 36;

    /** Foundation depth (layers), down from the compound floor row. */
    public static final int FOUNDATION = 6;

    /** Clearing height: air from the floor row up through here over every land column. */
    public static final int CLEAR = 40;

    /** The grounds reach this far from the palace origin. */
    public static final int REACH_SEA = 54;

    // --- the main hall's footprint ------------------------------------------

    static final int HX0 = -12, HX1 = 12, HZ0 = -26, HZ1 = -10;

    // --- fixed spots ----------------------------------------------------------

    /** Eave height (local Y) of the main hall's lower roof. */
    public static final int EAVE_Y = 7;

    /** A point on the front edge of the main hall's lower roof. */
    public static final BlockPos ROOF_EAVE = new BlockPos(0, EAVE_Y, -8);

    /** The master's spot. */
    public static final BlockPos MASTER_SPOT = new BlockPos(0, 0, 1);

    /** The west elder. */
    public static final BlockPos ELDER_WEST = new BlockPos(-3, 0, 2);

    /** The east elder. */
    public static final BlockPos ELDER_EAST = new BlockPos(3, 0, 2);

    /** The light placed inside the main hall. */
    public static final BlockPos LANTERN = new BlockPos(4, 1, -16);

    /** One of the yard's posts. */
    public static final BlockPos POST = new BlockPos(24, 1, 12);

    /** The west gate disciple. */
    public static final BlockPos GATE_WEST = new BlockPos(-10, 0, 30);

    /** The east gate disciple. */
    public static final BlockPos GATE_EAST = new BlockPos(10, 0, 30);

    /** The yard disciple. */
    public static final BlockPos YARD_DISCIPLE = new BlockPos(28, 0, 16);

    /** A water cell beside the front walk. */
    public static final BlockPos CHANNEL = new BlockPos(-8, -1, 14);

    // --- materials (one palette per school) ----------------------------------

    record Mat(Block foundation, Block floor, Block path, Block wall, Block pillar, Block beam,
               Block roofStair, Block roofFill, Block roofSlab, Block ridge, Block glass,
               Block post, Block light) {}

    private static final Mat SEA = new Mat(
        Blocks.PRISMARINE, Blocks.SMOOTH_STONE, Blocks.PRISMARINE_BRICKS,
        Blocks.PRISMARINE_BRICKS, Blocks.DARK_OAK_LOG, Blocks.STRIPPED_DARK_OAK_LOG,
        Blocks.PRISMARINE_BRICK_STAIRS, Blocks.PRISMARINE_BRICKS,
        Blocks.PRISMARINE_BRICK_SLAB, Blocks.DARK_PRISMARINE,
        Blocks.STAINED_GLASS_PANE.cyan(), Blocks.STRIPPED_SPRUCE_LOG,
        Blocks.SEA_LANTERN);

    static final Mat ICE = new Mat(
        Blocks.CALCITE, Blocks.SNOW_BLOCK, Blocks.PACKED_ICE,
        Blocks.PACKED_ICE, Blocks.QUARTZ_PILLAR, Blocks.QUARTZ_PILLAR,
        Blocks.QUARTZ_STAIRS, Blocks.SMOOTH_QUARTZ, Blocks.QUARTZ_SLAB,
        Blocks.BLUE_ICE, Blocks.STAINED_GLASS_PANE.lightBlue(),
        Blocks.PACKED_ICE, Blocks.SEA_LANTERN);

    static final Mat BEAST = new Mat(
        Blocks.STONE_BRICKS, Blocks.MOSS_BLOCK, Blocks.MOSSY_STONE_BRICKS,
        Blocks.MOSSY_STONE_BRICKS, Blocks.JUNGLE_LOG, Blocks.STRIPPED_JUNGLE_LOG,
        Blocks.MOSSY_STONE_BRICK_STAIRS, Blocks.MOSSY_STONE_BRICKS,
        Blocks.MOSSY_STONE_BRICK_SLAB, Blocks.CUT_COPPER.waxed().oxidized(),
        Blocks.STAINED_GLASS_PANE.green(), Blocks.STRIPPED_JUNGLE_LOG,
        Blocks.LANTERN);

    static final Mat POISON = new Mat(
        Blocks.MUD_BRICKS, Blocks.MOSS_BLOCK, Blocks.PACKED_MUD,
        Blocks.MUD_BRICKS, Blocks.DARK_OAK_LOG, Blocks.STRIPPED_DARK_OAK_LOG,
        Blocks.MUD_BRICK_STAIRS, Blocks.MUD_BRICKS, Blocks.MUD_BRICK_SLAB,
        Blocks.DARK_PRISMARINE, Blocks.STAINED_GLASS_PANE.green(),
        Blocks.JUNGLE_LOG, Blocks.VERDANT_FROGLIGHT);

    static final Mat THUNDER = new Mat(
        Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.POLISHED_BLACKSTONE,
        Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.POLISHED_BLACKSTONE_BRICKS,
        Blocks.DARK_OAK_LOG, Blocks.STRIPPED_DARK_OAK_LOG,
        Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS, Blocks.POLISHED_BLACKSTONE_BRICKS,
        Blocks.POLISHED_BLACKSTONE_BRICK_SLAB, Blocks.CUT_COPPER.waxed().oxidized(),
        Blocks.STAINED_GLASS_PANE.orange(), Blocks.STRIPPED_SPRUCE_LOG,
        Blocks.LANTERN);

    private PalaceFabric() {}

    /** A fixed local position on the main island's east wall. */
    public static BlockPos wall() { return new BlockPos(26, 2, 0); }

    /**
     * Lays the grounds and builds the whole compound through the plot, limited
     * to the local span {@code [x0,x1]×[z0,z1]} where the passes check it.
     */
    public static void build(Plot plot, int x0, int x1, int z0, int z1) {
        // The order matters: the ground pass clears air up to CLEAR over every land column, so
        // everything later is written on top of it. The lantern goes last because the main hall's
        // interior air pass would otherwise erase it.
        final Mat m = SEA;
        ground(plot, m, x0, x1, z0, z1);
        hall(plot, m, HX0, HZ0, HX1, HZ1, true);
        // Side halls west and east of the main hall.
        hall(plot, m, -24, -22, -14, -14, false);
        hall(plot, m, 14, -22, 24, -14, false);
        // The back row of quarters.
        int[][] quarters = {{-22, -14, -34, -30}, {-4, 4, -34, -30}, {14, 22, -34, -30}};
        // Each entry is {x0, x1, z0, z1}, while hall takes (x0, z0, x1, z1), hence the index order
        // 0, 2, 1, 3.
        for (int[] q : quarters) hall(plot, m, q[0], q[2], q[1], q[3], false);
        seaLinks(plot, m, x0, x1, z0, z1);
        hall(plot, m, -36, 8, -24, 18, false);      // the west isle
        hall(plot, m, 22, 22, 34, 27, false);       // the east isle
        yard(plot, m, x0, x1, z0, z1);
        plot.set(LANTERN.getX(), LANTERN.getY(), LANTERN.getZ(), m.light);
    }

    /**
     * Spawns the household — master, two elders, two gate disciples and one in
     * the yard — each only if its spot lies inside the clip box.
     */
    public static void household(WorldGenLevel level, BoundingBox clip, int cx, int floor, int cz,
                                 String sect) {
        // A spot outside the clip box is skipped, so a spot lying in another box's area is not
        // spawned here. The yard disciple faces 270 degrees, while everyone else faces 180.
        if (clip.isInside(at(cx, floor, cz, MASTER_SPOT))) lord(level, at(cx, floor, cz, MASTER_SPOT), sect, 180F);
        if (clip.isInside(at(cx, floor, cz, ELDER_WEST))) elder(level, at(cx, floor, cz, ELDER_WEST), sect, 180F);
        if (clip.isInside(at(cx, floor, cz, ELDER_EAST))) elder(level, at(cx, floor, cz, ELDER_EAST), sect, 180F);
        if (clip.isInside(at(cx, floor, cz, GATE_WEST))) disciple(level, at(cx, floor, cz, GATE_WEST), sect, 180F);
        if (clip.isInside(at(cx, floor, cz, GATE_EAST))) disciple(level, at(cx, floor, cz, GATE_EAST), sect, 180F);
        if (clip.isInside(at(cx, floor, cz, YARD_DISCIPLE))) disciple(level, at(cx, floor, cz, YARD_DISCIPLE), sect, 270F);
    }

    /**
     * This converts a local spot to a world position using the same offsets as the Writer.
     */
    private static BlockPos at(int cx, int floor, int cz, BlockPos spot) {
        return new BlockPos(cx + spot.getX(), floor + spot.getY(), cz + spot.getZ());
    }

    // --- the grounds -----------------------------------------------------------

    /**
     * Land where {@link #seaLand} says so (foundation, a floor row with the front
     * path, cleared air above and a brick rim along the shore) and open water
     * elsewhere within 50 blocks of the origin.
     */
    private static void ground(Plot plot, Mat m, int x0, int x1, int z0, int z1) {
        // The loops are clamped to ±REACH_SEA, so a span wider than the grounds writes nothing
        // outside them. An empty span (x0 > x1) writes nothing at all.
        int ax = Math.max(x0, -REACH_SEA), bx = Math.min(x1, REACH_SEA);
        int az = Math.max(z0, -REACH_SEA), bz = Math.min(z1, REACH_SEA);
        for (int x = ax; x <= bx; x++) {
            for (int z = az; z <= bz; z++) {
                boolean land = seaLand(x, z);
                // Cells that are not land become water only within a Chebyshev distance of 50.
                // Non-land cells between 51 and REACH_SEA are left untouched, while land cells out
                // to REACH_SEA are still built, for example the far west spit at x -52.
                if (!land && chebyshev(x, z) <= 50) {
                    // Water cells get air from the floor row up and water in the four rows below
                    // it, y -1 to -4.
                    for (int y = 0; y <= CLEAR; y++) plot.air(x, y, z);
                    for (int y = -1; y >= -4; y--) plot.set(x, y, z, Blocks.WATER);
                } else if (land) {
                    // Foundation fills y -2 to -6, which is FOUNDATION layers. The floor row
                    // itself is y -1.
                    for (int y = -2; y >= -FOUNDATION; y--) plot.set(x, y, z, m.foundation);
                    boolean path = Math.abs(x) <= 1 && z >= 4 && z < 36 && onAxis(x, z);
                    plot.set(x, -1, z, path && (x != 0 || z > 2) ? m.path : m.floor);
                    for (int y = 0; y <= CLEAR; y++) plot.air(x, y, z);
                    // This must come after the floor write above, because the shore brick replaces
                    // the floor or path block on edge cells.
                    if (shore(x, z)) plot.set(x, -1, z, Blocks.PRISMARINE_BRICKS);
                }
            }
        }
    }

    // --- one hall ----------------------------------------------------------------

    /**
     * A walled hall over {@code [x0,x1]×[z0,z1]}: floor, cleared interior, a door
     * in the front (z1) wall, a beam ring on top, windows in the side walls,
     * front steps, and a hip roof (a double roof with front pillars for the main hall).
     */
    static void hall(Plot plot, Mat m, int x0, int z0, int x1, int z1, boolean main) {
        int top = main ? 6 : 4;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                // This uses integer division. For the main hall (-12..12), mid is 0 and the door
                // spans x -2..2. For a side hall -24..-14, mid is -19 and the door spans -20..-18.
                int mid = (x0 + x1) / 2;
                boolean door = z == z1 && Math.abs(x - mid) <= (main ? 2 : 1);
                plot.set(x, 0, z, edge ? m.wall : m.floor);
                if (!edge) {
                    for (int y = 1; y <= top; y++) plot.air(x, y, z);
                } else for (int y = 1; y <= top; y++) {
                    // Door cells are open from y 1 to top-2. That is y 1..4 in the main hall (top
                    // 6) and y 1..2 in other halls (top 4). The cells above them stay wall, with
                    // the beam at top.
                    if (door && y <= top - 2) plot.air(x, y, z);
                    else if (y == top) plot.set(x, y, z, beam(m, z == z0 || z == z1));
                    // Windows every fourth block along the side walls.
                    else if (y == 3 && (x == x0 || x == x1) && Math.floorMod(z, 4) == 0)
                        plot.set(x, y, z, m.glass);
                    else plot.set(x, y, z, m.wall);
                }
            }
        // Steps every fifth block in front of the hall, and a row of pillars
        // up to the beam ring in front of the main hall.
        for (int x = x0 + 3; x < x1; x += 5)
            plot.set(x, 0, z1 + 1, stair(m.roofStair, Direction.NORTH));
        if (main)
            for (int x : new int[]{-9, -5, 5, 9})
                for (int y = 0; y <= top; y++)
                    plot.set(x, y, z1 + 1, y == top ? beam(m, true) : pillar(m));
        if (main) doubleRoof(plot, m, x0, z0, x1, z1, EAVE_Y);
        else hip(plot, m, x0 - 1, z0 - 1, x1 + 1, z1 + 1, top + 1, 12, true);
    }

    /**
     * A two-tier roof: a wide, flat-topped lower roof with kick-ups at its
     * corners, then a narrower upper tier walled on top of it under its own
     * capped hip roof.
     */
    private static void doubleRoof(Plot plot, Mat m, int x0, int z0, int x1, int z1, int y) {
        // The lower roof overhangs the walls by 2. For the main hall this gives x -14..14 and z
        // -28..-8, and its front edge matches ROOF_EAVE.
        int ox0 = x0 - 2, oz0 = z0 - 2, ox1 = x1 + 2, oz1 = z1 + 2;
        // Four layers from y run up to y+3, where the flat fill closes the top. The upper tier's
        // wall ring at y+4 therefore sits directly on that fill.
        hip(plot, m, ox0, oz0, ox1, oz1, y, 4, false);
        // Kick-ups at the lower eaves' corners.
        kick(plot, m, ox0, oz0, -1, -1, y);
        kick(plot, m, ox1, oz0, 1, -1, y);
        kick(plot, m, ox0, oz1, -1, 1, y);
        kick(plot, m, ox1, oz1, 1, 1, y);
        // The upper tier: a wall ring and a beam ring on the lower roof's top.
        int cx0 = ox0 + 4, cz0 = oz0 + 4, cx1 = ox1 - 4, cz1 = oz1 - 4, cy = y + 4;
        for (int x = cx0; x <= cx1; x++)
            for (int z = cz0; z <= cz1; z++) {
                if (x == cx0 || x == cx1 || z == cz0 || z == cz1) {
                    plot.set(x, cy, z, m.wall);
                    plot.set(x, cy + 1, z, m.beam);
                }
            }
        hip(plot, m, cx0 - 1, cz0 - 1, cx1 + 1, cz1 + 1, cy + 2, 16, true);
    }

    /**
     * A four-sided roof over {@code [x0,x1]×[z0,z1]}: stair rings stepping in and
     * up, ending in a ridge with a light if {@code cap}, otherwise in a flat top.
     */
    static void hip(Plot plot, Mat m, int x0, int z0, int x1, int z1, int y, int layers, boolean cap) {
        // Each layer steps one block in on every side and one block up.
        for (int k = 0; k < layers; k++) {
            int ax = x0 + k, bx = x1 - k, az = z0 + k, bz = z1 - k, yy = y + k;
            // Stopping here keeps an oversize layer count from writing inverted rings once the
            // span has closed.
            if (ax > bx || az > bz) return;
            // A span of 1 or less on either axis can no longer hold a stair ring, so it becomes
            // the ridge. For a side hall roof of 13×11 (x -25..-13, z -23..-13), this happens at
            // the sixth layer.
            boolean ridge = bx - ax <= 1 || bz - az <= 1;
            if (ridge && cap) {
                for (int x = ax; x <= bx; x++)
                    for (int z = az; z <= bz; z++) {
                        plot.set(x, yy, z, m.ridge);
                        plot.set(x, yy + 1, z, slab(m));
                    }
                plot.set((ax + bx) / 2, yy + 2, (az + bz) / 2, m.light);
                return;
            }
            for (int x = ax; x <= bx; x++) {
                plot.set(x, yy, az, stair(m.roofStair, Direction.SOUTH));
                plot.set(x, yy, bz, stair(m.roofStair, Direction.NORTH));
            }
            // The Z sides skip both end rows, because the X rows above already placed the corner
            // stairs.
            for (int z = az + 1; z < bz; z++) {
                plot.set(ax, yy, z, stair(m.roofStair, Direction.EAST));
                plot.set(bx, yy, z, stair(m.roofStair, Direction.WEST));
            }
            // An uncapped roof ends with a filled flat top on its last layer, even when the span
            // is still wide.
            if (!cap && k == layers - 1) {
                for (int x = ax + 1; x < bx; x++)
                    for (int z = az + 1; z < bz; z++) plot.set(x, yy, z, m.roofFill);
                return; // flat top under the upper tier
            }
            // Kick-ups are added only on the lowest ring of a capped roof.
            if (cap && k == 0) {
                kick(plot, m, ax, az, -1, -1, yy);
                kick(plot, m, bx, az, 1, -1, yy);
                kick(plot, m, ax, bz, -1, 1, yy);
                kick(plot, m, bx, bz, 1, 1, yy);
            }
        }
    }

    /** A gatehouse: an open passage through the middle, an upper floor, a hip roof and two lights on its z0 face. */
    static void gatehouse(Plot plot, Mat m, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                // The passage uses absolute local x, as do the two lights at x ±4, so the
                // gatehouse lines up with the front path only when it is centred on x 0.
                boolean passage = Math.abs(x) <= 2;
                for (int y = 0; y <= 7; y++) {
                    if (passage && y <= 3) plot.air(x, y, z);
                    else if (y == 4 || edge || y >= 5) plot.set(x, y, z, y == 7 ? m.beam : m.wall);
                    else plot.air(x, y, z);
                }
            }
        // The roof starts at y 8, one row above the beam top, with a one-block overhang.
        hip(plot, m, x0 - 1, z0 - 1, x1 + 1, z1 + 1, 8, 8, true);
        plot.set(-4, 2, z0, m.light);
        plot.set(4, 2, z0, m.light);
    }

    /** The east yard: three posts and a beam border, the border limited to the given span. */
    private static void yard(Plot plot, Mat m, int x0, int x1, int z0, int z1) {
        int[][] posts = {{24, 12}, {24, 18}, {30, 15}};
        for (int[] post : posts)
            for (int y = 0; y <= 2; y++) plot.set(post[0], y, post[1], m.post);
        for (int x = 20; x <= 32; x++)
            for (int z = 10; z <= 20; z++) {
                // Here hits is used with a single cell as the box, so it reduces to a check that
                // the cell lies inside the given span.
                if ((x == 20 || x == 32 || z == 10 || z == 20) && hits(x, z, x, z, x0, z0, x1, z1))
                    plot.set(x, 0, z, m.beam);
            }
    }

    /** The main island's rim wall, the railings, the lit landing strip and the front gatehouse. */
    private static void seaLinks(Plot plot, Mat m, int x0, int x1, int z0, int z1) {
        // Rim wall around the main island with a stair coping, open at the front mouth.
        for (int x = Math.max(x0, -26); x <= Math.min(x1, 26); x++)
            for (int z = Math.max(z0, -36); z <= Math.min(z1, 8); z++) {
                // The rim matches the main island's bounds in seaLand. The 5-wide mouth at z 8
                // lines up with the front bridge (|x| ≤ 2).
                boolean rim = x == -26 || x == 26 || z == -36 || z == 8;
                boolean mouth = z == 8 && Math.abs(x) <= 2;
                if (rim && !mouth) {
                    for (int y = 0; y <= 3; y++) plot.set(x, y, z, m.wall);
                    // The coping stairs face inward on every side of the rim.
                    plot.set(x, 4, z, stair(m.roofStair,
                            z == 8 ? Direction.NORTH
                            : z == -36 ? Direction.SOUTH : x == 26 ? Direction.WEST : Direction.EAST));
                }
            }
        railing(plot, m, -2, 9, 2, 17, true);     // front bridge
        railing(plot, m, 8, 11, 16, 15, false);   // east causeway
        railing(plot, m, -18, 10, -8, 13, false); // west causeway
        // Lit posts along both sides of the landing strip.
        for (int z = 42; z <= 52; z += 4) {
            plot.set(-1, 0, z, m.wall); plot.set(-1, 1, z, m.light);
            plot.set(1, 0, z, m.wall); plot.set(1, 1, z, m.light);
        }
        gatehouse(plot, m, -8, 34, 8, 41);
    }

    /** Wall blocks along the edges of {@code [x0,x1]×[z0,z1]}: the outer X sides if {@code inX}, else the Z ends. */
    private static void railing(Plot plot, Mat m, int x0, int z0, int x1, int z1, boolean inX) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                // With inX, the edge is where |x| equals the larger |x| bound. For the front
                // bridge (-2..2), both x -2 and x 2 match.
                boolean edge = inX ? Math.abs(x) == Math.max(Math.abs(x0), Math.abs(x1))
                                   : (z == z0 || z == z1);
                if (edge) plot.set(x, 0, z, Blocks.PRISMARINE_WALL);
            }
    }

    /** Every dry patch of the grounds; everything else near the palace is water. */
    static boolean seaLand(int x, int z) {
        if (x >= -26 && x <= 26 && z >= -36 && z <= 8) return true;     // main island
        if (x >= -14 && x <= 14 && z >= 18 && z <= 42) return true;     // front island with the gatehouse
        if (Math.abs(x) <= 2 && z >= 8 && z <= 18) return true;         // front bridge
        if (x >= 16 && x <= 36 && z >= 8 && z <= 28) return true;       // east isle
        if (x >= 8 && x <= 16 && z >= 11 && z <= 15) return true;       // east causeway
        if (x >= -40 && x <= -18 && z >= 4 && z <= 22) return true;     // west isle
        if (x <= -8 && x >= -18 && z >= 10 && z <= 13) return true;     // west causeway
        if (Math.abs(x) <= 1 && z >= 42 && z <= 52) return true;        // landing strip
        if (x <= -40 && x >= -52 && z >= 10 && z <= 12) return true;    // far west spit
        return false;
    }

    /** A land cell next to water on any side. */
    private static boolean shore(int x, int z) {
        if (!seaLand(x, z)) return false;
        return !seaLand(x + 1, z) || !seaLand(x - 1, z) || !seaLand(x, z + 1) || !seaLand(x, z - 1);
    }

    private static boolean onAxis(int x, int z) {
        return seaLand(x, z);
    }

    /** A corner kick-up: stairs beside the corner, a ridge block diagonally out and a stair on top of it. */
    private static void kick(Plot plot, Mat m, int x, int z, int sx, int sz, int y) {
        // sx and sz are ±1 and point outward from the corner. The stairs beside the corner face
        // back along the roof edge, and the stair on the ridge block faces outward.
        plot.set(x + sx, y, z, stair(m.roofStair, sz < 0 ? Direction.SOUTH : Direction.NORTH));
        plot.set(x, y, z + sz, stair(m.roofStair, sx < 0 ? Direction.EAST : Direction.WEST));
        plot.set(x + sx, y, z + sz, m.ridge);
        plot.set(x + sx, y + 1, z + sz, stair(m.roofStair, sx < 0 ? Direction.WEST : Direction.EAST));
    }

    static BlockState stair(Block stair, Direction facing) {
        return stair.defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    static BlockState slab(Mat m) {
        return m.roofSlab.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
    }

    static BlockState pillar(Mat m) {
        return m.pillar.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
    }

    /** A beam running along X or Z. */
    static BlockState beam(Mat m, boolean alongX) {
        BlockState state = m.beam.defaultBlockState();
        // Blocks without an axis property, such as quartz pillars in some palettes, keep their
        // default state rather than failing in setValue.
        return state.hasProperty(RotatedPillarBlock.AXIS)
                ? state.setValue(RotatedPillarBlock.AXIS, alongX ? Direction.Axis.X : Direction.Axis.Z)
                : state; // blocks without an axis keep their default state
    }

    private static int chebyshev(int x, int z) {
        return Math.max(Math.abs(x), Math.abs(z));
    }

    private static boolean hits(int x, int z, int x1, int z1, int cx0, int cz0, int cx1, int cz1) {
        return x1 >= cx0 && x <= cx1 && z1 >= cz0 && z <= cz1;
    }

    // --- the inhabitants ------------------------------------------------------------

    public static void lordAt(WorldGenLevel level, BlockPos spot, String school) {
        lord(level, spot, school, 180F);
    }

    public static void lordAt(WorldGenLevel level, BlockPos spot, String school, float yRot) {
        lord(level, spot, school, yRot);
    }

    public static void elderAt(WorldGenLevel level, BlockPos spot, String school) {
        elder(level, spot, school, 180F);
    }

    public static void elderAt(WorldGenLevel level, BlockPos spot, String school, float yRot) {
        elder(level, spot, school, yRot);
    }

    public static void discipleAt(WorldGenLevel level, BlockPos spot, String school, float yRot) {
        disciple(level, spot, school, yRot);
    }

    private static void lord(WorldGenLevel level, BlockPos at, String school, float yRot) {
        SectMaster lord = MurimSites.SECT_MASTER.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        // If the entity type yields no entity, nothing is spawned and nothing is reported.
        if (lord == null) return;
        lord.setup(Identifier.fromNamespaceAndPath("murimcraft", school), true);
        lord.addTag("murimcraft_hidden_master");
        // The + 0.5 offsets centre the entity on the block. Y is the block's own floor.
        lord.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yRot, 0.0F);
        level.addFreshEntityWithPassengers(lord);
    }

    private static void elder(WorldGenLevel level, BlockPos at, String school, float yRot) {
        SectMaster elder = MurimSites.SECT_MASTER.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (elder == null) return;
        // The boolean passed to setup is true for the master and the elders and false for
        // disciples.
        elder.setup(Identifier.fromNamespaceAndPath("murimcraft", school), true);
        elder.makeElder();
        elder.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yRot, 0.0F);
        level.addFreshEntityWithPassengers(elder);
    }

    private static void disciple(WorldGenLevel level, BlockPos at, String school, float yRot) {
        SectMaster disciple = MurimSites.SECT_MASTER.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (disciple == null) return;
        disciple.setup(Identifier.fromNamespaceAndPath("murimcraft", school), false);
        disciple.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yRot, 0.0F);
        level.addFreshEntityWithPassengers(disciple);
    }
}
