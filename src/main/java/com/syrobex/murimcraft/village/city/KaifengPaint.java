/*
 * Builds the city's blocks one chunk at a time during world generation. paint subtracts a
 * seed-derived origin from each column's world position to get layout coordinates, asks
 * KaifengLayout for that cell's kind, and sends the column to one painter per kind: a private one
 * here, or the street, palace, water or outer painters. A chunk marked interior is instead reset
 * to turf by clearWard. Otherwise each column is first painted by its cell painter, then gets any
 * wall-top hall over wall-like cells, and after all 256 columns the lots are placed. All painters
 * share one mutable position, the static block states, and the helpers moat, clearAbove, deck and
 * brick.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.architecture.ArchBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The block painter. Every cell of the city and its outskirts resolves to one of these
 * paint primitives. Streets and yards are painted by {@link KaifengStreets}, the palace
 * court by {@link KaifengPalace}, shaped water by {@link KaifengWater}, and the
 * countryside beyond the inner city by {@link KaifengOuterPaint}.
 */
public final class KaifengPaint {

    /**
     * Block states shared by every painter, each built once at class load. clearWard and berm
     * compare states with ==, which works because a block's default state is a single shared
     * instance.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState BRICK = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState MOSS = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    private static final BlockState CRACKED = Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
    private static final BlockState CHISEL = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
    private static final BlockState SMOOTH = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState SMOOTH_HALF = Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
    private static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState COARSE = Blocks.COARSE_DIRT.defaultBlockState();
    private static final BlockState BEAM = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
    private static final BlockState WALL = Blocks.COBBLESTONE_WALL.defaultBlockState();
    /**
     * Standing rather than hanging, so it rests on top of the block below it on wall walks and
     * bridge posts.
     */
    private static final BlockState LANTERN = Blocks.LANTERN.defaultBlockState()
            .setValue(LanternBlock.HANGING, false);
    private static final BlockState TILE = Blocks.DYED_TERRACOTTA.red().defaultBlockState();
    private static final BlockState PLANK = Blocks.DARK_OAK_PLANKS.defaultBlockState();
    private static final BlockState BLACK = Blocks.BLACKSTONE.defaultBlockState();
    private static final BlockState RAIL = Blocks.DIORITE_WALL.defaultBlockState();
    private static final BlockState BARS = Blocks.IRON_BARS.defaultBlockState();

    /**
     * Width of one water-gate bay, pier included. sluice takes positions along the gate modulo
     * this, so u runs 0 to 8, with the pier at 0 and the arch centred at 4.5.
     */
    private static final int SLUICE_BAY = 9;

    /**
     * Only static painting code lives here, so the class cannot be instantiated from outside.
     */
    private KaifengPaint() {}

    public static void paint(WorldGenLevel level, ChunkAccess chunk) {
        // Only the overworld holds the city; chunks in other dimensions are left as generated.
        if (level.getLevel().dimension() != Level.OVERWORLD) return;
        long seed = level.getLevel().getSeed();
        int ox = KaifengLayout.originX(seed);
        int oz = KaifengLayout.originZ(seed);
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        // Layout coordinates of the chunk's corner, measured from the city origin. Layout lookups
        // take these, while setBlock takes world ones: with an origin x of 1000, a chunk starting
        // at world x 1024 has lx0 = 24.
        int lx0 = x0 - ox;
        int lz0 = z0 - oz;
        // Chunks the layout does not cover are skipped before any block is read.
        if (!KaifengLayout.chunkPaints(lx0, lz0)) return;

        // One floor height serves the whole chunk; every painter measures its heights, water
        // levels and foundations from it.
        int floor = KaifengTerrain.floor(level);
        // Chunks wholly inside the wards only get their turf reset, and the early return also
        // skips the wall halls and KaifengLots.place.
        if (KaifengLayout.interiorChunk(lx0, lz0)) {
            clearWard(level, x0, z0, floor, lx0, lz0);
            return;
        }
        // One mutable position is handed to every painter, and each moves it with p.set, so its
        // value after a painter call cannot be relied on.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int lx = lx0 + dx, lz = lz0 + dz, wx = x0 + dx, wz = z0 + dz;
                KaifengLayout.Cell c0 = KaifengLayout.cell(lx, lz);
                // Roads, moats and water beyond the inner city are renamed to their outer kinds
                // before the switch, so those cells reach KaifengOuterPaint instead of the inner
                // painters.
                if (c0 == KaifengLayout.Cell.ROAD && KaifengOuter.pastInner(lx, lz)) c0 = KaifengLayout.Cell.O_ROAD;
                if (c0 == KaifengLayout.Cell.MOAT && KaifengOuter.pastInner(lx, lz)) c0 = KaifengLayout.Cell.O_MOAT;
                if (c0 == KaifengLayout.Cell.WATER && KaifengOuter.pastInner(lx, lz)) c0 = KaifengLayout.Cell.O_WATER;
                switch (c0) {
                    case GROUND -> {
                        // Open ground becomes a street lane where the inner outward value is
                        // negative, or where the outer ring's outward value is negative and the
                        // inner one is at most 6. Everything else goes to ground, which sends
                        // positive outward values on to the moat berm.
                        if (KaifengLayout.outward(lx, lz) < 0 || (KaifengOuter.outward(lx, lz) < 0 && KaifengLayout.outward(lx, lz) <= 6))
                            KaifengStreets.lane(level, p, wx, wz, floor, lx, lz);
                        else ground(level, p, wx, wz, floor, lx, lz);
                    }
                    // Plain wall and towers share one painter with a 21-block top; the tower flag
                    // makes every cell a face, raises the gaps and drops the walk lanterns.
                    case WALL -> wall(level, p, wx, wz, floor, lx, lz, 21, false);
                    case TOWER -> wall(level, p, wx, wz, floor, lx, lz, 21, true);
                    case CORNER -> corner(level, p, wx, wz, floor, lx, lz);
                    case OPEN -> opening(level, p, wx, wz, floor, lx, lz);
                    case BRIDGE -> bridge(level, p, wx, wz, floor, lx, lz);
                    // moat does nothing for a depth of zero or less, so a MOAT cell without depth
                    // keeps what is there.
                    case MOAT -> moat(level, p, wx, wz, floor, KaifengLayout.moatDepth(lx, lz));
                    case SLUICE -> sluice(level, p, wx, wz, floor, lx, lz);
                    case WATER -> {
                        water(level, p, wx, wz, floor, lx, lz);
                        // The water goes down first; a road over it then builds its bridge on top,
                        // and anywhere else a boat may be moored on it.
                        if (KaifengLayout.road(lx, lz)) canalBridge(level, p, wx, wz, floor, lx, lz);
                        else boat(level, p, wx, wz, floor, lx, lz);
                    }
                    case ROAD -> avenue(level, p, wx, wz, floor, lx, lz);
                    case SPAN -> harmonic(level, p, wx, wz, floor, lx, lz);
                    case PALACE_WALL -> courtWall(level, p, wx, wz, floor, lx, lz);
                    case PALACE_GATE -> courtGate(level, p, wx, wz, floor, lx, lz);
                    case PALACE_BRIDGE -> courtBridge(level, p, wx, wz, floor, lx, lz);
                    case QUE -> que(level, p, wx, wz, floor, lx, lz);
                    case PALACE_IN -> KaifengPalace.paint(level, p, wx, wz, floor, lx, lz);
                    case LOT -> KaifengStreets.yard(level, p, wx, wz, floor, lx, lz);
                    case PLAZA -> KaifengStreets.plaza(level, p, wx, wz, floor, lx, lz);
                    case RUIN -> ruin(level, p, wx, wz, floor, lx, lz);
                    case MARK -> mark(level, p, wx, wz, floor, lx, lz);
                    // All outer kinds go to one painter, which is given the cell kind so it can
                    // pick the shape itself.
                    case O_WALL, O_TOWER, O_OPEN, O_SLUICE, O_BRIDGE, O_MARK, FIELD, HILL, SITE, SITE_WALL, SHIP, O_ROAD, O_MOAT, O_WATER ->
                            KaifengOuterPaint.paint(level, p, wx, wz, floor, lx, lz, c0);
                    // Any other kind is left as generated.
                    default -> {}
                }
                // Wall-top halls exist only inside the inner city, so the lookup is skipped beyond
                // it.
                KaifengLayout.WallHall top = KaifengOuter.pastInner(lx, lz) ? null : KaifengLayout.wallHall(lx, lz);
                if (top != null) {
                    KaifengLayout.Cell c = c0;
                    // A hall is drawn only where its footprint falls on wall-like cells, raised by
                    // the hall's own base above the floor; parts of the footprint over other cells
                    // are not painted.
                    boolean onWall = c == KaifengLayout.Cell.WALL || c == KaifengLayout.Cell.TOWER || c == KaifengLayout.Cell.CORNER
                            || c == KaifengLayout.Cell.OPEN || c == KaifengLayout.Cell.SLUICE
                            || c == KaifengLayout.Cell.PALACE_WALL || c == KaifengLayout.Cell.PALACE_GATE
                            || c == KaifengLayout.Cell.QUE;
                    if (onWall) KaifengHall.paint(level, p, wx, wz, floor + top.base(), lx, lz, top.spec());
                }
            }
        }
        // Lots go down after every column is painted, so what they place overwrites the cell
        // paint; they get the origin and convert coordinates themselves.
        KaifengLots.place(level, x0, z0, ox, oz, floor);
    }

    /** Fill a chunk that lies wholly inside the wards: a column that is already bare turf
     *  is left alone after probing two blocks; any other column is cleared above the floor
     *  and its surface reset to the district's turf. */
    private static void clearWard(WorldGenLevel level, int x0, int z0, int floor, int lx0, int lz0) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int wx = x0 + dx, wz = z0 + dz;
                // The district's turf for this column, used both to spot a finished column and to
                // repaint one.
                BlockState want = turf(lx0 + dx, lz0 + dz);
                BlockState above = level.getBlockState(p.set(wx, floor + 1, wz));
                BlockState top = level.getBlockState(p.set(wx, floor, wz));
                // A column with air just above the floor and the right turf on it counts as done,
                // so a repeated pass costs two reads per column. Only floor + 1 is probed; higher
                // blocks are not checked.
                if (above.isAir() && top == want) continue;
                // Up to 24 blocks above the floor are cleared, and a write happens only where
                // something stands.
                for (int y = floor + 1; y <= floor + 24; y++) {
                    BlockState s = level.getBlockState(p.set(wx, y, wz));
                    if (!s.isAir()) level.setBlock(p, AIR, 2);
                }
                if (top != want) {
                    BlockState under = level.getBlockState(p.set(wx, floor - 1, wz));
                    // p points at floor - 1 here, so dirt goes under the new turf only when that
                    // block is not solid.
                    if (!under.isSolid()) level.setBlock(p, DIRT, 2);
                    level.setBlock(p.set(wx, floor, wz), want, 2);
                }
            }
        }
    }

    /**
     * Clears up to 24 blocks above the floor. Cells on the moat side of the wall (outward above 0)
     * are handed to berm; the rest get district turf.
     */
    private static void ground(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        for (int y = floor + 1; y <= floor + 24; y++) {
            BlockState s = level.getBlockState(p.set(x, y, z));
            if (!s.isAir()) level.setBlock(p, AIR, 2);
        }
        if (KaifengLayout.outward(lx, lz) > 0) {
            berm(level, p, x, z, floor, lx, lz);
            return;
        }
        // The top block goes down unconditionally, with dirt under it where nothing holds it.
        level.setBlock(p.set(x, floor, z), turf(lx, lz), 2);
        BlockState under = level.getBlockState(p.set(x, floor - 1, z));
        if (!under.isSolid()) level.setBlock(p, DIRT, 2);
    }

    /** The bank on the city side of the moat: a path running along it, grass and flowers,
     *  willows near the water and oaks or cherries further in. The last block before the
     *  moat is sunk one lower, with gravel, sand, mud or grass and some sugar cane. */
    private static void berm(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int out = KaifengLayout.outward(lx, lz);
        // edge is how many blocks remain before the moat's inner edge. With moatInner 20 and out
        // 19, edge is 1 and the cell becomes the sunken shore.
        int edge = KaifengLayout.moatInner(lx, lz) - out;
        // An integer hash of the cell's layout position, so a column gets the same choices on
        // every pass. floorMod keeps it in [0, 2^30), so every later % result is non-negative.
        int h = Math.floorMod(lx * 668265261 ^ lz * 374761393, 1 << 30);
        h ^= h >>> 13;
        h = Math.floorMod(h * 739982445, 1 << 30);
        // Dirt two blocks down holds up the shore block, which sits one lower than normal ground.
        if (!level.getBlockState(p.set(x, floor - 2, z)).isSolid())
            level.setBlock(p, DIRT, 2);
        if (edge <= 1) {
            level.setBlock(p.set(x, floor, z), AIR, 2);
            // r picks the shore surface: 0 to 3 gravel, 4 and 5 sand, 6 and 7 mud, 8 and 9 grass,
            // so 40, 20, 20 and 20 percent.
            int r = h % 10;
            level.setBlock(p.set(x, floor - 1, z),
                    (r < 4 ? Blocks.GRAVEL : r < 6 ? Blocks.SAND : r < 8 ? Blocks.MUD : Blocks.GRASS_BLOCK)
                            .defaultBlockState(), 2);
            // Cane grows only in the sand case, and there only where the hash's bits from 8 up are
            // a multiple of 3. It stands one to three blocks tall, starting at floor level.
            boolean water = r >= 4 && r < 6;
            if (water && (h >>> 8) % 3 == 0) {
                int tall = 1 + (h >>> 12) % 3;
                for (int y = floor; y < floor + tall; y++)
                    level.setBlock(p.set(x, y, z), Blocks.SUGAR_CANE.defaultBlockState(), 2);
            }
            // bermTree(sx, sz, 4, 9) accepts only positions four to nine blocks short of the moat,
            // so a shore cell, with edge at most 1, is never itself such a position.
            KaifengTrees.column(level, p, x, z, floor, lx, lz, KaifengTrees.Kind.WILLOW, 45, (sx, sz) -> bermTree(sx, sz, 4, 9));
            return;
        }
        // Distance to the berm path picks the surface: under 1.2 a dirt path, under 1.8 coarse
        // dirt on a third of hash values, otherwise grass. A cell one block off the path gets dirt
        // path.
        double path = Math.abs(out - KaifengLayout.bermPath(lx, lz));
        BlockState top = path < 1.2 ? Blocks.DIRT_PATH.defaultBlockState()
                : path < 1.8 && h % 3 == 0 ? Blocks.COARSE_DIRT.defaultBlockState() : GRASS;
        level.setBlock(p.set(x, floor, z), top, 2);
        if (!level.getBlockState(p.set(x, floor - 1, z)).isSolid())
            level.setBlock(p, DIRT, 2);
        if (top == GRASS) {
            // Plants grow only on grass. Of the 100 hash values, 30 give short grass, 3 fern, 2
            // cornflower, 2 oxeye daisy, 1 poppy and 62 nothing.
            int r = (h >>> 4) % 100;
            BlockState plant = r < 30 ? Blocks.SHORT_GRASS.defaultBlockState()
                    : r < 33 ? Blocks.FERN.defaultBlockState()
                    : r < 35 ? Blocks.CORNFLOWER.defaultBlockState()
                    : r < 37 ? Blocks.OXEYE_DAISY.defaultBlockState()
                    : r < 38 ? Blocks.POPPY.defaultBlockState() : null;
            if (plant != null) level.setBlock(p.set(x, floor + 1, z), plant, 2);
        }
        // Willows use the band four to nine blocks from the water. The next call covers ten to 99
        // blocks in: cherry where this cell's hash bits from 20 up are a multiple of 3, oak
        // otherwise.
        KaifengTrees.column(level, p, x, z, floor, lx, lz, KaifengTrees.Kind.WILLOW, 45, (sx, sz) -> bermTree(sx, sz, 4, 9));
        KaifengTrees.column(level, p, x, z, floor, lx, lz,
                (h >>> 20) % 3 == 0 ? KaifengTrees.Kind.CHERRY : KaifengTrees.Kind.OAK, 14,
                (sx, sz) -> bermTree(sx, sz, 10, 99));
    }

    /**
     * A tree may stand at (sx, sz) only if its distance to the moat lies in [near, far], its
     * outward value is at least 11, it is at least 4 from the berm path, and it and the four
     * diagonal points three blocks off are all GROUND with positive outward values. Example: edge
     * 6 with near 4 and far 9 passes the first test.
     */
    private static boolean bermTree(int sx, int sz, int near, int far) {
        int out = KaifengLayout.outward(sx, sz);
        int edge = KaifengLayout.moatInner(sx, sz) - out;
        if (edge < near || edge > far || out < 11) return false;
        if (Math.abs(out - KaifengLayout.bermPath(sx, sz)) < 4) return false;
        for (int[] d : new int[][]{{0, 0}, {3, 3}, {-3, 3}, {3, -3}, {-3, -3}}) {
            if (KaifengLayout.cell(sx + d[0], sz + d[1]) != KaifengLayout.Cell.GROUND
                    || KaifengLayout.outward(sx + d[0], sz + d[1]) <= 0) return false;
        }
        return true;
    }

    /** The surface block of open ground, by district. */
    private static BlockState turf(int lx, int lz) {
        // Each literal is compared from its own side, so a null district falls through to grass.
        // In the Forsaken Quarter about one column in eleven, where (5lx + 3lz) mod 11 is 0, is
        // blackstone and the rest is coarse dirt.
        String district = KaifengLayout.district(lx, lz);
        if ("Forsaken Quarter".equals(district))
            return Math.floorMod(lx * 5 + lz * 3, 11) == 0 ? BLACK : COARSE;
        if ("Furnace Area".equals(district) || "Imperial Artisan Court".equals(district))
            return COARSE;
        return GRASS;
    }

    // ── walls ───────────────────────────────────────────────────────────────

    private static void wall(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz,
                              int top, boolean tower) {
        // Clears 16 blocks above the top first. Tower cells and cells with |outward| of 5 or more
        // are the faces; the band between them is the walk at height 18.
        clearAbove(level, p, x, z, floor + top);
        int out = KaifengLayout.outward(lx, lz);
        boolean edge = tower || Math.abs(out) >= 5;
        boolean merlon = edge && Math.floorMod(lx * 2 + lz, 2) == 0;
        // Faces alternate merlons and gaps: a merlon reaches top (21), a tower gap top - 1, a face
        // gap the walk height 18. Inner cells are never merlons and stop at 18.
        int crown = merlon ? top : tower ? top - 1 : 18;
        // The column starts two blocks below the floor, and brick() weathers each block by
        // position.
        for (int y = floor - 2; y <= floor + crown; y++)
            level.setBlock(p.set(x, y, z), brick(lx, lz, y), 2);
        // A lantern stands on the walk, on inner cells only, wherever lx + lz is a multiple of 12.
        if (!tower && !edge && Math.floorMod(lx + lz, 12) == 0)
            level.setBlock(p.set(x, floor + 18 + 1, z), LANTERN, 2);
    }

    /**
     * A gate passage through the wall: a brick footing from floor - 2 to the floor, eight clear
     * blocks, a beam lintel at floor + 9 with a chiselled course above, brick up to the walk at
     * 18, and merlons on the faces by the same rule as wall.
     */
    private static void opening(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        clearAbove(level, p, x, z, floor + 21);
        for (int y = floor - 2; y <= floor; y++) level.setBlock(p.set(x, y, z), BRICK, 2);
        for (int y = floor + 1; y <= floor + 8; y++) level.setBlock(p.set(x, y, z), AIR, 2);
        int lintel = floor + 8 + 1;
        level.setBlock(p.set(x, lintel, z), BEAM, 2);
        level.setBlock(p.set(x, lintel + 1, z), CHISEL, 2);
        for (int y = lintel + 2; y <= floor + 18; y++) level.setBlock(p.set(x, y, z), BRICK, 2);
        int out = KaifengLayout.outward(lx, lz);
        if (Math.abs(out) >= 5 && Math.floorMod(lx * 2 + lz, 2) == 0)
            for (int y = floor + 18 + 1; y <= floor + 21; y++) level.setBlock(p.set(x, y, z), BRICK, 2);
    }

    /**
     * A gate bridge across the moat, or a solid causeway where the moat depth is zero.
     */
    private static void bridge(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int halves = KaifengLayout.bridgeHalves(lx, lz);
        // deck is the floor plus half the rise, rounded up. With 3 halves it is floor + 2, and
        // deck() puts a slab there over a full block at floor + 1; with 4 halves a full block sits
        // at floor + 2.
        int deck = floor + (halves + 1) / 2;
        clearAbove(level, p, x, z, deck + 4);
        int depth = KaifengLayout.moatDepth(lx, lz);
        // Piers stand on the diagonal lines where lx + lz is a multiple of 8.
        boolean pier = Math.floorMod(lx + lz, 8) == 0;
        if (depth > 0) {
            moat(level, p, x, z, floor, depth);
            // The moat is dug first, then pier bricks replace its water from the bed up to just
            // under the deck.
            if (pier)
                for (int y = floor - depth; y < deck; y++) level.setBlock(p.set(x, y, z), BRICK, 2);
        } else {
            // On dry ground everything under the deck is brick, from one block below the floor.
            for (int y = floor - 1; y < deck; y++) level.setBlock(p.set(x, y, z), BRICK, 2);
        }
        deck(level, p, x, deck, z, halves);
        Boolean railX = bridgeRail(lx, lz);
        if (railX != null) {
            // Posts fall every six blocks, counted along the rail's own axis, and each post
            // carries a lantern.
            boolean post = Math.floorMod(railX ? lx : lz, 6) == 0;
            level.setBlock(p.set(x, deck + 1, z), KaifengHall.wall(RAIL, railX, post), 2);
            if (post) level.setBlock(p.set(x, deck + 2, z), LANTERN, 2);
        }
    }

    /** Lay one crossing's deck: a full block for an even number of half-block rises, a
     *  slab over a full block for an odd one. */
    private static void deck(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int deck, int z, int halves) {
        // Only the parity of halves matters here. Callers have already set deck to floor + (halves
        // + 1) / 2, so an odd rise leaves the upper half of the deck block open.
        if ((halves & 1) == 0) {
            level.setBlock(p.set(x, deck, z), SMOOTH, 2);
            return;
        }
        level.setBlock(p.set(x, deck - 1, z), SMOOTH, 2);
        level.setBlock(p.set(x, deck, z), SMOOTH_HALF, 2);
    }

    /** Whether a gate bridge's rail runs along x, for cells four blocks off a gate's axis;
     *  null where there is no rail. */
    private static Boolean bridgeRail(int lx, int lz) {
        // Gates are tested in GATES order and the first match wins. Only the offset across the
        // gate's axis is compared, so the caller must already know the cell is a bridge cell. For
        // a north or south gate the rail cells sit four blocks off in x and the rail runs along z,
        // which is why the result is !ns.
        for (KaifengLayout.Gate g : KaifengLayout.GATES) {
            if (!g.bridge()) continue;
            boolean ns = g.side() == KaifengLayout.Side.NORTH || g.side() == KaifengLayout.Side.SOUTH;
            int along = ns ? lx - g.x() : lz - g.z();
            if (Math.abs(along) == 4) return !ns;
        }
        return null;
    }

    // ── the streets ─────────────────────────────────────────────────────────

    private static void avenue(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Clears 16 blocks above the road surface.
        clearAbove(level, p, x, z, floor);
        // The listed lines, among them lx 626, the imperial way's axis, are paved in smooth stone;
        // the rest get brick.
        boolean axis = lx == 626 || lz == 498 || lz == 674 || lz == 932 || lz == 938 || lz == 1684;
        level.setBlock(p.set(x, floor, z), axis ? SMOOTH : BRICK, 2);
        BlockState under = level.getBlockState(p.set(x, floor - 1, z));
        // A road over a non-solid block gets a brick base under its surface.
        if (!under.isSolid()) level.setBlock(p, BRICK, 2);
        int ad = Math.abs(lx - 626);
        // Cells 25 to 30 blocks off the axis get smooth stone at 25 and courtyard brick beyond.
        // Inside imperialWay's range and outside its crossing bands, 25 to 29 are then repaved as
        // bluestone, leaving courtyard brick only at 30.
        if (ad <= 30 && ad > 24)
            level.setBlock(p.set(x, floor, z), ad == 25 ? Blocks.SMOOTH_STONE.defaultBlockState()
                    : ArchBlocks.COURTYARD_BRICK.get().defaultBlockState(), 2);
        // Runs last, so its rail, gallery and goods overwrite the paving just laid.
        imperialWay(level, p, x, z, floor, lx, lz);
    }

    /** The imperial way: a red lacquer rail nine blocks off the axis, and 25 to 29 blocks
     *  out a bluestone gallery under a grey-glazed roof on lacquer posts, with lanterns and
     *  goods along it. The crossing streets stay open. */
    private static void imperialWay(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Only between lz 854 and 1290, both excluded.
        if (lz <= 854 || lz >= 1290) return;
        int dx = lx - 626;
        int ad = Math.abs(dx);
        // Crossing bands reach eight blocks either side of lz 932, 938 and 1100; neither rail nor
        // gallery is built in them.
        boolean crossing = Math.abs(lz - 932) <= 8 || Math.abs(lz - 938) <= 8 || Math.abs(lz - 1100) <= 8;
        // The rail breaks every 24 blocks along z. Its fence has the north and south arms set so
        // the posts join along z, and the return keeps the gallery off these cells.
        if (ad == 9 && !crossing && Math.floorMod(lz, 24) != 0) {
            level.setBlock(p.set(x, floor + 1, z), ArchBlocks.RED_LACQUER_FENCE.get().defaultBlockState()
                    .setValue(FenceBlock.NORTH, true).setValue(FenceBlock.SOUTH, true), 2);
            return;
        }
        // w is the column within the five-block gallery: 0 at 25 blocks off the axis, 4 at 29.
        int w = ad - 25;
        if (w < 0 || w > 4 || crossing) return;
        level.setBlock(p.set(x, floor, z), ArchBlocks.BLUESTONE_PAVING.get().defaultBlockState(), 2);
        // Posts stand in the outer columns, w 0 and 4, every four blocks along z and four blocks
        // tall.
        boolean post = (w == 0 || w == 4) && Math.floorMod(lz, 4) == 0;
        if (post) for (int y = floor + 1; y <= floor + 4; y++)
            level.setBlock(p.set(x, y, z), ArchBlocks.RED_LACQUER_PILLAR.get().defaultBlockState(), 2);
        ArchBlocks.Glaze g = KaifengHall.glaze("grey");
        Direction out = dx < 0 ? Direction.WEST : Direction.EAST;
        // A gable roof: columns 0 and 1 take stairs facing away from the axis, column 2 a ridge
        // along z, and columns 3 and 4 stairs facing back. Example: dx = -27 gives w = 2 and out =
        // WEST.
        BlockState roof = switch (w) {
            case 0 -> g.stairs().get().defaultBlockState().setValue(StairBlock.FACING, out);
            case 1 -> g.stairs().get().defaultBlockState().setValue(StairBlock.FACING, out);
            case 2 -> g.ridge().get().defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
            case 3 -> g.stairs().get().defaultBlockState().setValue(StairBlock.FACING, out.getOpposite());
            default -> g.stairs().get().defaultBlockState().setValue(StairBlock.FACING, out.getOpposite());
        };
        // Eaves at floor + 5, the next columns at floor + 6, the ridge at floor + 7.
        int ry = floor + 5 + (w == 1 || w == 3 ? 1 : w == 2 ? 2 : 0);
        level.setBlock(p.set(x, ry, z), roof, 2);
        // A lantern hangs under the ridge every eight blocks. Goods then go in column 3 where (7lz
        // + lx) mod 9 is under 3, their kind cycling with lz mod 3.
        if (w == 2 && Math.floorMod(lz, 8) == 4)
            level.setBlock(p.set(x, ry - 1, z), ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState()
                    .setValue(LanternBlock.HANGING, true), 2);
        // Goods set out along the gallery.
        if (w == 3 && Math.floorMod(lz * 7 + lx, 9) < 3)
            level.setBlock(p.set(x, floor + 1, z), switch (Math.floorMod(lz, 3)) {
                case 0 -> Blocks.BARREL.defaultBlockState();
                case 1 -> Blocks.COMPOSTER.defaultBlockState();
                default -> Blocks.CHISELED_BOOKSHELF.defaultBlockState();
            }, 2);
    }

    // ── the harmonious bridge ───────────────────────────────────────────────

    private static final BlockState MOSSY = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    private static final BlockState CORNICE = Blocks.POLISHED_ANDESITE.defaultBlockState();
    /**
     * Ribs run along z, the length of the span; cross beams use the x-axis log.
     */
    private static final BlockState RIB = Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
    private static final BlockState BEAM_X = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
    private static final BlockState PILLAR = ArchBlocks.RED_LACQUER_PILLAR.get().defaultBlockState();
    private static final BlockState PAPER_LANTERN = ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState()
            .setValue(LanternBlock.HANGING, false);
    private static final BlockState HANGING_LANTERN = ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState()
            .setValue(LanternBlock.HANGING, true);
    private static final BlockState RAIL_Z = ArchBlocks.RED_LACQUER_FENCE.get().defaultBlockState()
            .setValue(FenceBlock.NORTH, true).setValue(FenceBlock.SOUTH, true);

    /**
     * Each paving pair is {full block, slab}. harmonic lays index 0 alone on an even rise and the
     * slab over it on an odd one; KERB_PAVE holds two full blocks, so on odd rises the kerb stands
     * half a block above the deck.
     */
    private static final BlockState[] KERB_PAVE = {Blocks.STONE_BRICKS.defaultBlockState(), Blocks.STONE_BRICKS.defaultBlockState()};
    private static final BlockState[] EDGE_PAVE = {Blocks.POLISHED_ANDESITE.defaultBlockState(), Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState()};
    private static final BlockState[] WALK_PAVE = {Blocks.STONE_BRICKS.defaultBlockState(), Blocks.STONE_BRICK_SLAB.defaultBlockState()};
    private static final BlockState[] CENTRE_PAVE = {ArchBlocks.BLUESTONE_PAVING.get().defaultBlockState(), ArchBlocks.BLUESTONE_PAVING_SLAB.get().defaultBlockState()};
    private static final BlockState[] LANE_PAVE = {Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.SPRUCE_SLAB.defaultBlockState()};
    private static final BlockState[] BOARD_PAVE = {Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.DARK_OAK_SLAB.defaultBlockState()};

    /** West edges of the three-block stall rows on the span. */
    private static final int[] SPAN_ROWS = KaifengLots.SPAN_STALL_ROWS;

    /** Awning colours, picked per booth. */
    private static final BlockState[] AWNING = {
            Blocks.CARPET.red().defaultBlockState(), Blocks.CARPET.white().defaultBlockState(),
            Blocks.CARPET.yellow().defaultBlockState(), Blocks.CARPET.blue().defaultBlockState(),
            Blocks.CARPET.brown().defaultBlockState()};

    /** Storeys of the iron pagoda. */
    static final int PAGODA_STOREYS = 13;
    /** Height of one pagoda storey, in blocks. */
    static final int PAGODA_STOREY = 5;

    /**
     * Market booths standing on the span's deck.
     */
    private static void spanStall(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                   int x, int z, int deck, int lx, int lz) {
        // k is the cell's offset within the three-wide stall row that holds it; cells in no row
        // get nothing.
        int k = -1;
        for (int r : SPAN_ROWS)
            if (lx >= r && lx <= r + 2) { k = lx - r; break; }
        if (k < 0) return;
        // Booths are four blocks long in z, separated by a one-block gap at u = 0.
        int u = Math.floorMod(lz, 5);
        if (u == 0) return; // gap between booths
        // The booth number mixes the five-block slot along z with lx / 3. It drives the empty
        // test, the counter goods and the awning colour.
        int booth = Math.floorDiv(lz, 5) * 7 + lx / 3;
        // A booth whose hashed number is a multiple of 7 gets neither frame nor roof.
        if (Math.floorMod(booth * -1640531535, 7) == 0) return; // some booths stand empty
        // Posts at the four corners (k 0 or 2, u 1 or 4) stand two blocks tall; the middle cells
        // of the centre line hold one of four goods, chosen by booth mod 4.
        boolean post = (k == 0 || k == 2) && (u == 1 || u == 4);
        if (post) {
            for (int y = deck + 1; y <= deck + 2; y++)
                level.setBlock(p.set(x, y, z), Blocks.SPRUCE_FENCE.defaultBlockState(), 2);
        } else if (k == 1 && (u == 2 || u == 3)) {
            level.setBlock(p.set(x, deck + 1, z), switch (Math.floorMod(booth, 4)) {
                case 0 -> Blocks.BARREL.defaultBlockState();
                case 1 -> Blocks.COMPOSTER.defaultBlockState();
                case 2 -> Blocks.SPRUCE_SLAB.defaultBlockState();
                default -> Blocks.HAY_BLOCK.defaultBlockState();
            }, 2);
        }
        // Every cell of a standing booth, posts included, gets a slab roof at deck + 3 topped by a
        // carpet coloured by booth mod 5.
        level.setBlock(p.set(x, deck + 3, z), Blocks.SPRUCE_SLAB.defaultBlockState(), 2);
        level.setBlock(p.set(x, deck + 4, z), AWNING[Math.floorMod(booth, AWNING.length)], 2);
    }

    /**
     * The great bridge: water or a cleared column below, abutments or timber framing under the
     * deck, then paving, railings and stalls.
     */
    private static void harmonic(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int halves = KaifengLayout.spanHalves(lx, lz);
        int deck = floor + (halves + 1) / 2;
        // under is the highest block free for supports: deck - 1 on an even rise, or deck - 2 on
        // an odd one, where deck - 1 holds the full block under the slab. With 5 halves, deck is
        // floor + 3 and under is floor + 1.
        int under = (halves & 1) == 0 ? deck - 1 : deck - 2;
        int k = lx - 596; // across the span; 0 and 60 are its side faces
        int t = lz - 1396;
        int at = Math.abs(t);
        // Since k = lx - 596, the imperial way's axis at lx 626 is k = 30, the middle of the
        // 0-to-60 span; |t| above 44 is abutment.
        boolean face = k == 0 || k == 60;

        // Water where the span crosses it; elsewhere the column is cleared.
        int depth = KaifengLayout.waterDepth(lx, lz);
        // Over water the moat painter digs and fills the column; on dry span cells 28 blocks above
        // the floor are cleared instead.
        if (depth > 0) {
            moat(level, p, x, z, floor, depth);
        } else {
            for (int y = floor + 1; y <= floor + 28; y++)
                if (!level.getBlockState(p.set(x, y, z)).isAir())
                    level.setBlock(p, AIR, 2);
        }

        if (at > 44) {
            // The abutments: solid masonry, mossy below the grade, a cornice on the faces.
            int base = depth > 0 ? floor - depth - 1 : floor - 1;
            // Masonry runs from one below the bed, or from one below the floor when dry, up to
            // under.
            for (int y = base; y <= under; y++)
                level.setBlock(p.set(x, y, z),
                        y < floor && Math.floorMod(lx * 3 + y * 5 + lz, 4) == 0 ? MOSSY
                                : face && y == under && y > floor ? CORNICE : BRICK, 2);
        } else if (depth == 0) {
            level.setBlock(p.set(x, floor, z), BRICK, 2);
        } else {
            // Over the water: timber ribs every six blocks under the deck, with posts up
            // to the deck and hanging lanterns between them.
            int rib = Math.min(floor + KaifengLayout.spanRib(lz), under);
            // Rib lines fall every six blocks across the span. Each rib is two blocks deep, cut
            // off at the bed.
            boolean ribLine = k % 6 == 0;
            int bottom = floor - depth;
            if (ribLine) {
                // On the faces, every fifth block along, an x-axis beam replaces the rib log.
                BlockState beam = face && Math.floorMod(t, 5) == 0 ? BEAM_X : RIB;
                for (int y = Math.max(bottom, rib - 1); y <= rib; y++)
                    level.setBlock(p.set(x, y, z), beam, 2);
                // Beam posts fill from the rib up to under every fourth block. Lanterns need t mod
                // 12 = 6, which is never a multiple of 4, so posts and lanterns cannot meet; they
                // also need k mod 12 = 6 and under at least two above the rib.
                if (Math.floorMod(t, 4) == 0) {
                    for (int y = rib + 1; y <= under; y++)
                        level.setBlock(p.set(x, y, z), BEAM, 2);
                } else if (!face && k % 12 == 6 && Math.floorMod(t, 12) == 6 && rib + 1 < under) {
                    level.setBlock(p.set(x, under, z), HANGING_LANTERN, 2);
                }
            } else if (Math.floorMod(t, 6) == 0 && rib >= bottom) {
                // Cross beams between the ribs.
                level.setBlock(p.set(x, rib, z), BEAM_X, 2);
            }
        }

        // The deck surface: kerbs on the faces, andesite edges, a bluestone centre, and
        // planks over the water between them.
        int ad = Math.abs(lx - 626);
        // The tests run in order. A face cell is always kerb; the edge lines (k 1, 5, 55, 59 and
        // ad 3) come before the walkways (k below 5 or above 55) and the bluestone centre (ad 2 or
        // less, k 28 to 32). Remaining cells are walkway on the abutments and, over the span, dark
        // planks every fourth block with spruce between.
        BlockState[] pave;
        if (face) pave = KERB_PAVE;
        else if (k == 1 || k == 5 || k == 59 || k == 55 || ad == 3) pave = EDGE_PAVE;
        else if (k < 5 || k > 55) pave = WALK_PAVE;
        else if (ad <= 2) pave = CENTRE_PAVE;
        else if (at > 44) pave = WALK_PAVE;
        else pave = Math.floorMod(t, 4) == 0 ? BOARD_PAVE : LANE_PAVE;
        // Same parity rule as deck(), with the chosen paving pair.
        if ((halves & 1) == 0) {
            level.setBlock(p.set(x, deck, z), pave[0], 2);
        } else {
            level.setBlock(p.set(x, deck - 1, z), pave[0], 2);
            level.setBlock(p.set(x, deck, z), pave[1], 2);
        }
        if (face) {
            // At the span's ends (|t| = 60) a stone wall base carries eight blocks of pillar and a
            // lantern at deck + 10.
            if (at == 60) {
                // Tall lantern posts at the ends of the span.
                level.setBlock(p.set(x, deck + 1, z), Blocks.STONE_BRICK_WALL.defaultBlockState(), 2);
                for (int y = deck + 2; y <= deck + 9; y++)
                    level.setBlock(p.set(x, y, z), PILLAR, 2);
                level.setBlock(p.set(x, deck + 10, z), PAPER_LANTERN, 2);
            } else if (Math.floorMod(t, 6) == 0) {
                // A short lantern post every six blocks of railing.
                level.setBlock(p.set(x, deck + 1, z), PILLAR, 2);
                level.setBlock(p.set(x, deck + 2, z), PAPER_LANTERN, 2);
            } else {
                level.setBlock(p.set(x, deck + 1, z), RAIL_Z, 2);
            }
        }
        // Stalls go last, so they stand on the finished paving.
        spanStall(level, p, x, z, deck, lx, lz);
    }

    /**
     * The palace court wall, built from one below the floor. On the outer lines (lx 435 or 792, lz
     * 226 or 836) alternate cells rise to 12 as merlons; all other cells stop at 11.
     */
    private static void courtWall(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int top = 12;
        clearAbove(level, p, x, z, floor + top);
        boolean outer = lx == 435 || lx == 792 || lz == 226 || lz == 836;
        int crown = outer && Math.floorMod(lx + lz, 2) == 0 ? top : top - 1;
        for (int y = floor - 1; y <= floor + crown; y++)
            level.setBlock(p.set(x, y, z), brick(lx, lz, y), 2);
    }

    /**
     * A gate through the court wall: a smooth-stone floor, eight clear blocks, a beam lintel at
     * floor + 9, brick to floor + 11, and on the outer lines the same alternating merlon at floor
     * + 12 as courtWall.
     */
    private static void courtGate(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int top = 12;
        clearAbove(level, p, x, z, floor + top);
        for (int y = floor - 1; y <= floor; y++) level.setBlock(p.set(x, y, z), SMOOTH, 2);
        for (int y = floor + 1; y <= floor + 8; y++) level.setBlock(p.set(x, y, z), AIR, 2);
        int lintel = floor + 8 + 1;
        level.setBlock(p.set(x, lintel, z), BEAM, 2);
        for (int y = lintel + 1; y <= floor + top - 1; y++) level.setBlock(p.set(x, y, z), BRICK, 2);
        boolean outer = lx == 435 || lx == 792 || lz == 226 || lz == 836;
        if (outer && Math.floorMod(lx + lz, 2) == 0)
            level.setBlock(p.set(x, floor + top, z), BRICK, 2);
    }

    /** A bridge to a palace gate: a deck over the water or a brick ramp on dry ground, with
     *  a rail along each side edge. */
    private static void courtBridge(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int halves = KaifengLayout.courtHalves(lx, lz);
        // Same deck rule as bridge: the floor plus half the rise, rounded up.
        int deck = floor + (halves + 1) / 2;
        int depth = KaifengLayout.waterDepth(lx, lz);
        // Over water the moat is dug and the space up to the deck cleared; on dry ground the ramp
        // is solid brick from the floor to just under the deck.
        if (depth > 0) {
            moat(level, p, x, z, floor, depth);
            for (int y = floor + 1; y < deck; y++) level.setBlock(p.set(x, y, z), AIR, 2);
        } else {
            clearAbove(level, p, x, z, deck + 3);
            for (int y = floor; y < deck; y++) level.setBlock(p.set(x, y, z), BRICK, 2);
        }
        deck(level, p, x, deck, z, halves);

        KaifengLayout.CourtGate g = KaifengLayout.courtBridge(lx, lz);
        // Cells on no palace-gate bridge keep the deck without rails.
        if (g == null) return;
        int along = switch (g.side()) {
            case NORTH, SOUTH -> lx;
            case WEST, EAST -> lz;
        };
        // A rail goes where the offset along the gate's side from g.at() equals g.half(). East and
        // west gates pass true for the rail direction and north and south gates false, the same
        // flag as bridgeRail's.
        if (Math.abs(along - g.at()) == g.half())
            level.setBlock(p.set(x, deck + 1, z),
                    KaifengHall.wall(RAIL, g.side() == KaifengLayout.Side.EAST || g.side() == KaifengLayout.Side.WEST, false), 2);
    }

    /** The que towers: solid brick with a chiselled crown. */
    private static void que(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // Clears 22 blocks above the floor, then builds a solid brick column from one below it,
        // with cells 18 or more blocks off the axis four lower. Example: at 20 blocks off, the
        // crown is floor + 16 and that top block is chiselled.
        int top = 20;
        for (int y = floor + 1; y <= floor + top + 2; y++) {
            BlockState s = level.getBlockState(p.set(x, y, z));
            if (!s.isAir()) level.setBlock(p, AIR, 2);
        }
        int dx = Math.abs(lx - 626);
        int crown = dx >= 18 ? top - 4 : top; // four lower from 18 blocks off the axis
        for (int y = floor - 1; y <= floor + crown; y++)
            level.setBlock(p.set(x, y, z), y == floor + crown ? CHISEL : brick(lx, lz, y), 2);
    }

    private static void ruin(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        /* A burnt house: scorched ground and broken brick stubs along its outline. Outside
           the outline of a ruined lot the cell paints as a yard. */
        int x0, z0, x1, z1;
        // A ward mark's bounds are used as given; otherwise the lot plan's bounds are pulled in by
        // two on every side, and cells outside them paint as an ordinary yard.
        KaifengWards.Mark m = KaifengWards.markAt(lx, lz);
        if (m != null) {
            x0 = m.x0(); z0 = m.z0(); x1 = m.x1(); z1 = m.z1();
        } else {
            KaifengLots.Plan plan = KaifengLots.planAt(lx, lz);
            x0 = plan.x0() + 2; z0 = plan.z0() + 2; x1 = plan.x1() - 2; z1 = plan.z1() - 2;
            if (lx < x0 || lx > x1 || lz < z0 || lz > z1) {
                KaifengStreets.yard(level, p, x, z, floor, lx, lz);
                return;
            }
        }
        for (int y = floor + 1; y <= floor + 8; y++) {
            BlockState s = level.getBlockState(p.set(x, y, z));
            if (!s.isAir()) level.setBlock(p, AIR, 2);
        }
        // Scorched ground: blackstone where (lx + lz) mod 5 is 0, coarse dirt elsewhere.
        level.setBlock(p.set(x, floor, z), Math.floorMod(lx + lz, 5) == 0 ? BLACK : COARSE, 2);
        boolean shell = lx == x0 || lx == x1 || lz == z0 || lz == z1;
        // Only outline cells get stubs, and one in five of them, by (3lx + lz) mod 5, is left as a
        // gap.
        if (!shell || Math.floorMod(lx * 3 + lz, 5) == 0) return;
        // Stubs are two to four blocks tall: with (lx + 2lz) mod 3 = 1 the top is floor + 3, so
        // bricks fill floor + 1 to floor + 3.
        int top = floor + 2 + Math.floorMod(lx + lz * 2, 3);
        for (int y = floor + 1; y <= top; y++) level.setBlock(p.set(x, y, z), brick(lx, lz, y), 2);
    }

    /**
     * Paints a ward landmark: the iron pagoda, or a hall with its rooms. Marks with neither, and
     * cells with no mark, are left as they are.
     */
    private static void mark(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        KaifengWards.Mark m = KaifengWards.markAt(lx, lz);
        if (m != null && m.id().equals("iron_pagoda")) {
            // The pagoda gets offsets from the integer midpoint of the mark's bounds.
            pagoda(level, p, x, z, floor,
                    lx - (m.x0() + m.x1()) / 2, lz - (m.z0() + m.z1()) / 2);
            return;
        }
        if (m != null && m.hall() != null) {
            KaifengHall.paint(level, p, x, z, floor, lx, lz, m.hall());
            KaifengRooms.hall(level, p, x, z, floor, lx, lz, m);
            if ("furnace".equals(m.id())) {
                // Three chimneys through the roof, black-capped, with fires at foot and top.
                int cx = m.hall().cx(), cz = m.hall().cz();
                // The three chimneys sit six blocks apart in x, the middle one three blocks north
                // of the hall's centre line and the outer two two blocks south; each is the 3x3
                // around its core.
                for (int k = -1; k <= 1; k++) {
                    int sx = cx + k * 6, sz = cz + (k == 0 ? -3 : 2);
                    if (Math.abs(lx - sx) > 1 || Math.abs(lz - sz) > 1) continue;
                    // Tops stand four above the hall's apex, the middle one four higher: with an
                    // apex of 12, the outer tops are at floor + 16 and the middle one at floor +
                    // 20.
                    int top = floor + m.hall().apex() + 4 + (k == 0 ? 4 : 0);
                    boolean core = lx == sx && lz == sz;
                    // The core is hollow below its top, and the ring is brick with its top two
                    // blocks blackstone. The campfires are set after the loop, so the upper one
                    // replaces the core's blackstone cap.
                    for (int y = floor + 1; y <= top; y++)
                        level.setBlock(p.set(x, y, z),
                                core && y < top ? Blocks.AIR.defaultBlockState()
                                        : y >= top - 1 ? BLACK : brick(lx, lz, y), 2);
                    if (core) {
                        level.setBlock(p.set(x, floor + 1, z), Blocks.CAMPFIRE.defaultBlockState(), 2);
                        level.setBlock(p.set(x, top, z), Blocks.CAMPFIRE.defaultBlockState(), 2);
                    }
                }
            }
            return;
        }
    }

    /** The iron pagoda: a stone terrace, storeys of brown terracotta that step in as they
     *  rise, grey-glazed eaves with lanterns at the corners, and a finial with a chain spire. */
    private static void pagoda(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int dx, int dz) {
        // r is the Chebyshev distance from the centre, so every ring is a square. The column is
        // cleared from floor + 1 to floor + 78 (3 + 13 × 5 + 10), above the spire's top at floor +
        // 75.
        int r = Math.max(Math.abs(dx), Math.abs(dz));
        for (int y = floor + 1; y <= floor + 3 + PAGODA_STOREYS * PAGODA_STOREY + 10; y++) {
            if (!level.getBlockState(p.set(x, y, z)).isAir()) level.setBlock(p, AIR, 2);
        }
        // Cells beyond r 9 get only bluestone paving; the terrace and pagoda fill r 0 to 9.
        level.setBlock(p.set(x, floor, z), r <= 9 ? SMOOTH : ArchBlocks.BLUESTONE_PAVING.get().defaultBlockState(), 2);
        if (r > 9) return;
        // Two-block terrace with a chiselled rim.
        for (int y = floor + 1; y <= floor + 2; y++)
            level.setBlock(p.set(x, y, z), r == 9 && y == floor + 2 ? CHISEL : BRICK, 2);

        BlockState glaze = Blocks.DYED_TERRACOTTA.brown().defaultBlockState();
        BlockState dark = Blocks.GLAZED_TERRACOTTA.brown().defaultBlockState();
        ArchBlocks.Glaze tile = KaifengHall.glaze("grey");
        // in points back toward the centre along the larger offset, so the eave stairs face
        // inward; dx > 0 gives WEST.
        Direction in = Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        for (int k = 0; k < PAGODA_STOREYS; k++) {
            // Each storey starts five blocks above the last, the first at floor + 3 on the
            // terrace.
            int y0 = floor + 3 + k * PAGODA_STOREY;
            // The wall radius shrinks by integer division: storeys 0 to 2 have 6, 3 to 5 have 5, 6
            // to 8 have 4, 9 to 11 have 3, and the top storey 2.
            int half = 6 - (k * 4 / (PAGODA_STOREYS - 1));
            // Inside the wall, storeys above the ground one get a plank floor at their base; the
            // ground storey stands on the terrace.
            if (r < half) {
                if (k > 0) level.setBlock(p.set(x, y0, z), PLANK, 2); // storey floor
            } else if (r == half) {
                // Terracotta walls with openings on the axes and a chiselled band on top.
                boolean opening = Math.min(Math.abs(dx), Math.abs(dz)) == 0;
                // Walls fill the storey's first four blocks, with openings at y0 + 1 and y0 + 2 on
                // the axes and glazed terracotta where (dx + dz + y) mod 4 is 0; the chiselled
                // band follows at y0 + 4.
                for (int y = y0; y < y0 + PAGODA_STOREY - 1; y++) {
                    boolean hole = opening && y > y0 && y < y0 + 3;
                    level.setBlock(p.set(x, y, z), hole ? AIR
                            : Math.floorMod(dx + dz + y, 4) == 0 ? dark : glaze, 2);
                }
                level.setBlock(p.set(x, y0 + PAGODA_STOREY - 1, z), CHISEL, 2);
            } else if (r == half + 1) {
                // Eaves, with lanterns hung at the corners.
                level.setBlock(p.set(x, y0 + PAGODA_STOREY - 1, z),
                        tile.stairs().get().defaultBlockState().setValue(StairBlock.FACING, in), 2);
                // The lantern hangs one below the eave, at y0 + 3, and only where |dx| = |dz|.
                if (Math.abs(dx) == Math.abs(dz))
                    level.setBlock(p.set(x, y0 + PAGODA_STOREY - 2, z),
                            ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState().setValue(LanternBlock.HANGING, true), 2);
            }
        }
        // The cap, a ridge-block finial and a chain spire above it.
        int top = floor + 3 + PAGODA_STOREYS * PAGODA_STOREY;
        // The cap at floor + 68 covers r 2 or less: a glazed block over the central 3x3 and inward
        // stairs on ring 2. The centre then carries three ridge blocks and four chains up to floor
        // + 75.
        if (r <= 2)
            level.setBlock(p.set(x, top, z),
                    r <= 1 ? tile.block().get().defaultBlockState()
                            : tile.stairs().get().defaultBlockState().setValue(StairBlock.FACING, in), 2);
        if (r == 0) {
            for (int y = top + 1; y <= top + 3; y++)
                level.setBlock(p.set(x, y, z), tile.ridge().get().defaultBlockState(), 2);
            for (int y = top + 4; y <= top + 7; y++)
                level.setBlock(p.set(x, y, z), Blocks.IRON_CHAIN.defaultBlockState(), 2);
        }
    }

    /** A bridge where a road crosses a canal: the deck rises with the distance to the
        banks, piers every six blocks, and rails on the open sides. */
    private static void canalBridge(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int[] ex = run(lx, lz, 1, 0);
        int[] ez = run(lx, lz, 0, 1);
        // The crossing runs along whichever axis has the shorter water run through the cell, so it
        // spans the canal the narrow way, with a tie going to x; e holds the water counts behind
        // and ahead along it.
        boolean alongX = ex[0] + ex[1] <= ez[0] + ez[1];
        int[] e = alongX ? ex : ez;
        // The rise grows with the distance to the nearer bank.
        int halves = archHalves(e[0], e[1]);
        int deck = floor + (halves + 1) / 2;
        // Clears from floor + 1 to three above the deck, writing air whatever stands there.
        for (int y = floor + 1; y <= deck + 3; y++) level.setBlock(p.set(x, y, z), AIR, 2);
        int t = alongX ? lx : lz;
        // t is the position along the crossing; every sixth block a pier runs from floor - 3 up to
        // just under the deck.
        if (Math.floorMod(t, 6) == 0) // a pier every six blocks
            for (int y = floor - 3; y < deck; y++) level.setBlock(p.set(x, y, z), BRICK, 2);
        deck(level, p, x, deck, z, halves);
        // A cell is on the bridge's edge when a neighbour across the road's width is not road.
        // Only edge cells get rails, with posts every four blocks.
        boolean edge = alongX ? !KaifengLayout.road(lx, lz - 1) || !KaifengLayout.road(lx, lz + 1)
                : !KaifengLayout.road(lx - 1, lz) || !KaifengLayout.road(lx + 1, lz);
        if (edge) {
            boolean post = Math.floorMod(t, 4) == 0;
            level.setBlock(p.set(x, deck + 1, z), KaifengHall.wall(RAIL, alongX, post), 2);
        }
    }

    /**
     * The deck rise, in half blocks, for a cell with e0 and e1 water cells on either side
     * along the crossing: one more than the nearer count, capped at six.
     */
    static int archHalves(int e0, int e1) {
        // Example: two water cells behind and seven ahead give 2 + 1 = 3 halves, a slab deck at
        // floor + 2. A cell with no water on one side gets 1, and five or more on both sides reach
        // the cap of 6, a full block at floor + 3.
        return Math.min(6, Math.min(e0, e1) + 1);
    }

    /** Water cells beyond this one backwards and forwards along (sx, sz), up to 40 each. */
    private static int[] run(int lx, int lz, int sx, int sz) {
        // Each count stops at the first cell without water depth or at 40. With water one and two
        // cells back and none three back, a is 2.
        int a = 0, b = 0;
        while (a < 40 && KaifengLayout.waterDepth(lx - sx * (a + 1), lz - sz * (a + 1)) > 0) a++;
        while (b < 40 && KaifengLayout.waterDepth(lx + sx * (b + 1), lz + sz * (b + 1)) > 0) b++;
        return new int[]{a, b};
    }

    /** Moored boats in the canals on either side of the imperial way: seven-block hulls in
        some of the 37-block slots, each with a small cabin amidships. */
    private static void boat(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        int west = 589, east = 657;
        // bx is the column within a three-wide hull band starting two cells past lx 589 or past lx
        // 657, or -1 outside both.
        int bx = lx - west - 2 >= 0 && lx - west - 2 <= 2 ? lx - west - 2
                : lx - east - 2 >= 0 && lx - east - 2 <= 2 ? lx - east - 2 : -1;
        if (bx < 0 || lz < 876 || lz > 1340) return;
        // Slots are 37 blocks along z and a hull fills the first seven (u 0 to 6). A slot stays
        // empty where its hash, keyed by slot and side of the axis, is a multiple of 3.
        int slot = Math.floorDiv(lz, 37);
        int u = Math.floorMod(lz, 37);
        if (u > 6 || Math.floorMod(KaifengLots.hash(slot, lx > 626 ? 1 : 0, 61), 3) == 0) return;
        boolean end = u == 0 || u == 6;
        // Columns 0 and 2 are the sides and column 1 the middle; u 0 and 6 are the ends.
        boolean side = bx != 1;
        // The bottom replaces the block at floor - 1, the top of the water when moat dug the
        // column; sides and ends get a slab gunwale at the floor.
        level.setBlock(p.set(x, floor - 1, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 2);
        if (side || end) level.setBlock(p.set(x, floor, z), Blocks.SPRUCE_SLAB.defaultBlockState(), 2);
        if (u >= 2 && u <= 4 && side)
            level.setBlock(p.set(x, floor + 1, z), Blocks.SPRUCE_FENCE.defaultBlockState(), 2);
        // The cabin covers u 2 to 4: fence walls on the sides, roofed at floor + 2 with slabs over
        // the sides and a plank over the middle.
        if (u >= 2 && u <= 4)
            level.setBlock(p.set(x, floor + 2, z),
                    side ? Blocks.SPRUCE_SLAB.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState(), 2);
    }

    static void water(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // A Wet from the layout sends the cell to KaifengWater's shaped water; otherwise it is a
        // plain moat column waterDepth blocks deep.
        KaifengWater.Wet w = KaifengLayout.wet(lx, lz);
        if (w != null)
            KaifengWater.paint(level, p, x, z, floor, lx, lz, w.s(), w.depth(), w.shore());
        else
            moat(level, p, x, z, floor, KaifengLayout.waterDepth(lx, lz));
    }

    /** Fills air beside a water column with dirt down to its bed, so the water stays put. */
    static void holdBanks(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int depth) {
        // Works from the gravel bed's level (floor - depth - 1) up to floor - 1 on the four side
        // neighbours, changing only air, so neighbouring water is kept.
        for (int y = floor - depth - 1; y < floor; y++) {
            for (int d = 0; d < 4; d++) {
                int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int nz = z + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (level.getBlockState(p.set(nx, y, nz)).isAir()) level.setBlock(p, DIRT, 2);
            }
        }
    }

    static void moat(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int depth) {
        if (depth <= 0) return;
        // The banks are filled before any water is set.
        holdBanks(level, p, x, z, floor, depth);
        for (int y = floor + 1; y <= floor + 28; y++)
            if (!level.getBlockState(p.set(x, y, z)).isAir()) level.setBlock(p, AIR, 2);
        // The floor block itself is emptied, so the water surface lies one block below the floor.
        level.setBlock(p.set(x, floor, z), AIR, 2);
        // With depth 3, water fills floor - 1 to floor - 3, gravel lies at floor - 4, and brick
        // goes into floor - 5 if that block is not solid.
        for (int y = floor - 1; y >= floor - depth; y--) level.setBlock(p.set(x, y, z), WATER, 2);
        level.setBlock(p.set(x, floor - depth - 1, z), GRAVEL, 2);
        BlockState bed = level.getBlockState(p.set(x, floor - depth - 2, z));
        if (!bed.isSolid()) level.setBlock(p, BRICK, 2);
    }

    // ── water gates ─────────────────────────────────────────────────────────

    /** A water gate through the city wall: brick piers at every bay, arched openings over
     *  the water between them with iron bars on one face, and merlons along both faces.
     *  Cells more than six blocks out on the negative side are plain moat. */
    private static void sluice(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        KaifengLayout.WaterGate g = KaifengLayout.waterGate(lx, lz);
        // Cells without a water gate are left as generated.
        if (g == null) return;
        // n is the offset across the wall and along the offset along it; |n| = 6 is a wall face.
        int n = KaifengLayout.wgNormal(g, lx, lz);
        int along = KaifengLayout.wgAlong(g, lx, lz);
        // Beyond six on the negative side the cell is open moat, three deep.
        if (n < -6) {
            moat(level, p, x, z, floor, 3);
            return;
        }
        // Bays are counted from g.a0() + 7, so u = 0 marks a pier.
        int u = Math.floorMod(along - (g.a0() + 7), SLUICE_BAY);
        clearAbove(level, p, x, z, floor + 21);
        if (u == 0) {
            // A pier, with a chiselled course just above the water.
            for (int y = floor - 4; y <= floor + 18; y++)
                level.setBlock(p.set(x, y, z), y == floor + 3 ? CHISEL : brick(lx, lz, y), 2);
        } else {
            // The bay is dug as three-deep moat first, so the arch and bars stand over water.
            moat(level, p, x, z, floor, 3);
            // A round arch over the bay, springing three blocks above the floor.
            double o = u - SLUICE_BAY / 2.0;
            // A circle of radius 4.5 centred between the piers gives floor + 3 + floor(sqrt(20.25
            // - o²)). For u = 1, o = -3.5 and the root of 8 gives floor + 5; for u = 4, o = -0.5
            // and the root of 20 gives floor + 7.
            int soffit = floor + 3 + (int) Math.floor(Math.sqrt(Math.max(0, 20.25 - o * o)));
            boolean face = Math.abs(n) == 6;
            for (int y = soffit; y <= floor + 18; y++)
                level.setBlock(p.set(x, y, z), y == soffit && face ? CHISEL : brick(lx, lz, y), 2);
            // Bars fill the arch's opening only in the n = 5 row, one in from the positive face.
            if (n == 5) for (int y = floor + 3; y < soffit; y++)
                level.setBlock(p.set(x, y, z), BARS, 2);
        }
        // Merlons stand on the two outer rows of each face (|n| 5 and 6) at even positions along
        // the gate.
        boolean edge = Math.abs(n) >= 5;
        if (edge && Math.floorMod(along, 2) == 0)
            for (int y = floor + 18 + 1; y <= floor + 21; y++) level.setBlock(p.set(x, y, z), BRICK, 2);
    }

    private static void corner(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor, int lx, int lz) {
        // A corner bastion. On its outer side the outermost ring is a low chiselled terrace
        // and the next a battlemented wall; everywhere else it is plain wall.
        int cx = lx < 618 ? 0 : 1236, cz = lz < 952 ? 0 : 1904;
        // cx and cz pick the nearer corner, splitting at half of 1236 and 1904. The bastion's
        // square runs from 10 blocks beyond that corner to 8 inside it on each axis, 19 cells
        // across, and ring is the distance to its nearest edge.
        int fx0 = cx == 0 ? -10 : cx - 8, fx1 = cx == 0 ? 8 : cx + 10;
        int fz0 = cz == 0 ? -10 : cz - 8, fz1 = cz == 0 ? 8 : cz + 10;
        int ring = Math.min(Math.min(lx - fx0, fx1 - lx), Math.min(lz - fz0, fz1 - lz));
        // Only the outer side, outward above 6, gets the terrace and battlement; inner cells and
        // rings from 2 inward are plain wall.
        boolean outer = KaifengLayout.outward(lx, lz) > 6;
        if (!outer || ring >= 2) { wall(level, p, x, z, floor, lx, lz, 21, false); return; }
        clearAbove(level, p, x, z, floor + 21);
        if (ring == 0) {
            // The terrace is chiselled from floor - 2 to floor + 1 and capped with smooth stone at
            // floor + 2; whatever stands above it is then cleared up to floor + 25.
            for (int y = floor - 2; y <= floor + 2; y++) level.setBlock(p.set(x, y, z), y == floor + 2 ? SMOOTH : CHISEL, 2);
            for (int y = floor + 3; y <= floor + 21 + 4; y++) { // clear above the terrace
                BlockState s = level.getBlockState(p.set(x, y, z));
                if (!s.isAir()) level.setBlock(p, AIR, 2);
            }
            return;
        }
        // Merlons alternate on the parity of the Chebyshev distance to the corner plus lx + lz:
        // they reach floor + 21, and the gaps stop at floor + 18.
        int along = Math.max(Math.abs(lx - cx), Math.abs(lz - cz)) + lx + lz;
        boolean merlon = Math.floorMod(along, 2) == 0;
        int top = floor + (merlon ? 21 : 18);
        for (int y = floor - 2; y <= top; y++) {
            int k = y - floor;
            // Chiselled courses at 10 and 18; dark loopholes in courses 12 and 13.
            BlockState b = switch (k) {
                case 10, 18 -> CHISEL;
                case 12, 13 -> Math.floorMod(lx + lz, 5) == 2 ? BLACK : brick(lx, lz, y);
                default -> brick(lx, lz, y);
            };
            level.setBlock(p.set(x, y, z), b, 2);
        }
    }

    /**
     * Empties the 16 blocks above top, writing only where a block is not air.
     */
    private static void clearAbove(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int top) {
        for (int y = top + 1; y <= top + 16; y++) {
            BlockState s = level.getBlockState(p.set(x, y, z));
            if (!s.isAir()) level.setBlock(p, AIR, 2);
        }
    }

    /**
     * Weathering by position: (13lx + 7lz + y) mod 17 gives mossy at 0 and cracked at 1, about two
     * blocks in seventeen, the same on every pass. Example: lx 1, lz 0, y 4 gives 17 mod 17 = 0,
     * so mossy.
     */
    static BlockState brick(int lx, int lz, int y) {
        int h = Math.floorMod(lx * 13 + lz * 7 + y, 17);
        if (h == 0) return MOSS;
        if (h == 1) return CRACKED;
        return BRICK;
    }
}
