/*
 * Paints a rectangle of a planned city into the world during structure post-processing, one block
 * column at a time, and saves only the numbers needed to rebuild the plan. postProcess derives the
 * layout from the seed and the centre (origin plus 208 on each axis) and intersects the stored
 * rectangle with the chunk's clip box. It then maps each column to a cell code through at(), and
 * column() hands that code to a painter for walls, platforms, streets, yards, arches and so on.
 * Plaques, a style repaint and, for some land types, water and shore dressing follow in that
 * order. Every painter reads the instance field surface, which column() sets before dispatching,
 * and postProcess is synchronized so two calls on one piece do not interleave on it. Most writes
 * go through set(), which leaves columns claimed by a fixed city alone.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.village.city.names.CityPlaques;

import java.util.BitSet;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * Paints one rectangle of the city's cells. Only the rectangle, the seed and the plan inputs are
 * stored; the layout is re-derived from the seed and the centre at placement time.
 */
public final class CityFabric extends StructurePiece implements PieceBeardifierModifier {

    public static final int WALK = 7;

    /**
     * originX/originZ are the world coordinates of relative cell (0, 0), and the city centre sits
     * 208 cells further on each axis. x, z, w and d give the painted rectangle in relative cells.
     * floor is the base Y, and radius is passed to the city planner.
     */
    private final int originX, originZ, x, z, w, d, floor, radius;
    private final long seed;
    /**
     * Per-column scratch state: column() overwrites it at the start of every column, and clearTop
     * and every painter read it, so it holds a meaningful value only during a column() call.
     */
    private int surface; // this column's floor, shifted by the terrace offset
    /**
     * Stays CULT unless style() is called after construction or a saved "FStyle" key is read back;
     * CULT skips both the repaint pass and the saved style key.
     */
    private CityStyle style = CityStyle.CULT;

    /**
     * Builds a fresh piece; the layout itself is not stored and is re-derived from these values
     * every time the piece is placed.
     */
    public CityFabric(int originX, int originZ, int x, int z, int w, int d, int floor,
            long seed, int radius) {
        // The box spans x from originX + x to originX + x + w - 1 inclusive, and likewise on z,
        // and runs from floor - 20 to floor + 80 in y. With floor 64 that is y 44 to 144, room for
        // terrace drops below and walls, platforms and pavilions above.
        super(CityPieces.FABRIC.get(), 0, new BoundingBox(originX + x, floor - 12 - 8, originZ + z,
                originX + x + w - 1, floor + 64 + 16, originZ + z + d - 1));
        this.originX = originX;
        this.originZ = originZ;
        this.x = x;
        this.z = z;
        this.w = w;
        this.d = d;
        this.floor = floor;
        this.seed = seed;
        this.radius = radius;
    }

    /**
     * Reads the keys written by addAdditionalSaveData; missing keys fall back to a 1x1 rectangle,
     * floor 64, seed 0, radius 208 and the cult style.
     */
    public CityFabric(CompoundTag tag) {
        super(CityPieces.FABRIC.get(), tag);
        this.originX = tag.getIntOr("FOX", 0);
        this.originZ = tag.getIntOr("FOZ", 0);
        this.x = tag.getIntOr("FX", 0);
        this.z = tag.getIntOr("FZ", 0);
        this.w = tag.getIntOr("FW", 1);
        this.d = tag.getIntOr("FD", 1);
        this.floor = tag.getIntOr("FFloor", 64);
        this.seed = tag.getLongOr("FSeed", 0L);
        this.radius = tag.getIntOr("FRadius", 208);
        this.style = CityStyle.byName(tag.getStringOr("FStyle", "cult"));
    }

    public CityFabric style(CityStyle style) {
        this.style = style;
        return this;
    }

    /**
     * Writes every constructor input so the tag constructor can rebuild an identical layout;
     * surface is not saved because column() recomputes it.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context,
            CompoundTag tag) {
        tag.putInt("FOX", originX);
        tag.putInt("FOZ", originZ);
        tag.putInt("FX", x);
        tag.putInt("FZ", z);
        tag.putInt("FW", w);
        tag.putInt("FD", d);
        tag.putInt("FFloor", floor);
        tag.putLong("FSeed", seed);
        tag.putInt("FRadius", radius);
        // When the key is absent, the tag constructor reads "cult", so a CULT piece round-trips
        // without it.
        if (style != CityStyle.CULT) {
            tag.putString("FStyle", style.key()); // the default stays implicit
        }
    }

    /**
     * Hands the beardifier the whole piece box, while the two methods below ask for no terrain
     * adjustment and no ground offset; the piece does its own per-column filling and clearing in
     * fillTerrace and clearTop.
     */
    @Override
    public BoundingBox getBeardifierBox() {
        return boundingBox;
    }

    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        return TerrainAdjustment.NONE;
    }

    @Override
    public int getGroundLevelDelta() {
        return 0;
    }

    /**
     * Rebuilds the plan around the centre cell (originX + 208, originZ + 208) and runs the planner
     * with the stored seed, the module table and the current style. postProcess calls it once, but
     * clearTop and layoutNow call it again on every use.
     */
    private CityPlanner.Layout layout() {
        CityLayout.Plan plan = CityLayout.plan(originX + 208,
                originZ + 208, floor, radius);
        return CityPlanner.of(seed, plan, CityModules.table(), style);
    }

    @Override
    public synchronized void postProcess(WorldGenLevel level, StructureManager structures,
            ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk,
            BlockPos reference) {
        // Terrain preparation runs only when the level exposes a server level and the world seed
        // equals the stored seed; otherwise painting goes ahead without it.
        if (level.getLevel() != null && level.getSeed() == seed) {
            CityTerrain.ensure(level.getLevel().getChunkSource().randomState(), seed,
                    originX + 208, originZ + 208);
        }
        CityPlanner.Layout l = layout(); // one lookup for the column loop and the dressing
        // Intersects the piece rectangle with the clip box. If they do not overlap, x0 > x1 or z0
        // > z1 and the loops below run zero times.
        int x0 = Math.max(clip.minX(), originX + x);
        int x1 = Math.min(clip.maxX(), originX + x + w - 1);
        int z0 = Math.max(clip.minZ(), originZ + z);
        int z1 = Math.min(clip.maxZ(), originZ + z + d - 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int wx = x0; wx <= x1; wx++) {
            for (int wz = z0; wz <= z1; wz++) {
                int rx = wx - originX;
                int rz = wz - originZ;
                // Cell code 0 means nothing to paint; any other code goes to column(), and code 10
                // can also come from a built-over open cell (see at()).
                byte k = at(l, rx, rz);
                if (k == 0) {
                    continue;
                }
                column(level, l, k, rx, rz, wx, wz, pos);
            }
        }
        // Guards the plaques against an empty intersection. The box passed on is the clipped
        // rectangle with the same y range as the piece, and the id string is built from the
        // origin, e.g. "city-100--200" for origin (100, -200).
        if (x0 <= x1 && z0 <= z1) {
            CityPlaques.place(level, l, "city-" + originX + "-" + originZ, style,
                    originX, originZ, floor, seed,
                    new BoundingBox(x0, floor - 12 - 8, z0, x1, floor + 64 + 16, z1));
        }
        // Runs after the column pass so the style repaint sees the painted blocks; overlap returns
        // null when the piece box and clip do not meet.
        if (style != CityStyle.CULT) {
            // other styles repaint the painted blocks within the clipped box
            BoundingBox box = CityStyle.overlap(boundingBox, clip);
            if (box != null) {
                style.repaint(level, box, originX + 208,
                        originZ + 208);
            }
        }
        // Runs last, so water and shore blocks overwrite whatever the column pass and the repaint
        // left in those columns.
        dressLand(level, l, clip);
    }

    /** Water and shore dressing for the river, coast and desert cities. */
    private void dressLand(WorldGenLevel level, CityPlanner.Layout l, BoundingBox clip) {
        // Only river, coast and desert cities get an overlay; every other land type returns before
        // the plan is rebuilt.
        CityLand land = CityLand.of(style);
        if (land != CityLand.RIVER && land != CityLand.COAST && land != CityLand.DESERT) {
            return;
        }
        CityLayout.Plan plan = CityLayout.plan(originX + 208,
                originZ + 208, floor, radius);
        // The overlay is computed from the same seed, plan and layout as the column pass, so its
        // marks line up with the painted cells.
        CityWaters.Overlay over = CityWaters.of(seed, plan, l, land, floor);
        int x0 = Math.max(clip.minX(), originX + x);
        int x1 = Math.min(clip.maxX(), originX + x + w - 1);
        int z0 = Math.max(clip.minZ(), originZ + z);
        int z1 = Math.min(clip.maxZ(), originZ + z + d - 1);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int wx = x0; wx <= x1; wx++) {
            for (int wz = z0; wz <= z1; wz++) {
                int rx = wx - originX;
                int rz = wz - originZ;
                // Each overlay mark selects a fixed treatment below; 0 and unlisted marks leave
                // the column as painted.
                byte mark = over.paintAt(rx, rz);
                if (mark == 0) {
                    continue;
                }
                // Same terrace height as column() uses for surface, so overlay blocks sit on the
                // painted surface.
                int y = floor + CityTerraces.offset(seed, wx, wz);
                switch (mark) {
                    case 1, 8 -> {
                        // only carve where the grid cell is open water
                        if (CityWaters.openWater(l.at(rx, rz))) {
                            carveWater(level, p, wx, wz, y);
                        }
                    }
                    // Marks 2, 6, 7, 12, 13 and 14 all become a single stone-brick surface block
                    // at the terraced height.
                    case 2, 6, 7, 12, 13, 14 -> set(level, p, wx, y, wz,
                            Blocks.STONE_BRICKS.defaultBlockState());
                    case 3 -> deck(level, p, wx, wz, y,
                            Blocks.STONE_BRICKS.defaultBlockState());
                    case 4 -> deck(level, p, wx, wz, y,
                            Blocks.OAK_PLANKS.defaultBlockState());
                    // Mark 5 ignores terracing and works from floor: it clears seven blocks above
                    // it, lays two water blocks at floor and floor - 1, and puts gravel beneath at
                    // floor - 2.
                    case 5 -> {
                        for (int dy = 1; dy <= 7; dy++) {
                            set(level, p, wx, floor + dy, wz, Blocks.AIR.defaultBlockState());
                        }
                        set(level, p, wx, floor, wz, Blocks.WATER.defaultBlockState());
                        set(level, p, wx, floor - 1, wz, Blocks.WATER.defaultBlockState());
                        set(level, p, wx, floor - 2, wz, Blocks.GRAVEL.defaultBlockState());
                    }
                    // Mark 9 is a one-log stump with a persistent leaf block so it does not decay.
                    case 9 -> {
                        set(level, p, wx, y, wz,
                                Blocks.OAK_LOG.defaultBlockState());
                        set(level, p, wx, y + 1, wz, Blocks.OAK_LEAVES.defaultBlockState()
                                .setValue(LeavesBlock.PERSISTENT, true));
                    }
                    // Mark 10 is a mossy stone with a water block on top of it.
                    case 10 -> {
                        set(level, p, wx, y, wz,
                                Blocks.MOSSY_COBBLESTONE.defaultBlockState());
                        set(level, p, wx, y + 1, wz, Blocks.WATER.defaultBlockState());
                    }
                    // Mark 11 is a stone-brick post topped with a sea lantern.
                    case 11 -> {
                        set(level, p, wx, y, wz, Blocks.STONE_BRICKS.defaultBlockState());
                        set(level, p, wx, y + 1, wz, Blocks.SEA_LANTERN.defaultBlockState());
                    }
                    default -> {
                    }
                }
            }
        }
    }

    /**
     * Lowers the surface into a two-deep channel: air at y, water at y - 1 and y - 2, gravel bed
     * at y - 3.
     */
    private void carveWater(WorldGenLevel level, BlockPos.MutableBlockPos p, int wx, int wz, int y) {
        set(level, p, wx, y, wz, Blocks.AIR.defaultBlockState());
        set(level, p, wx, y - 1, wz, Blocks.WATER.defaultBlockState());
        set(level, p, wx, y - 2, wz, Blocks.WATER.defaultBlockState());
        set(level, p, wx, y - 3, wz, Blocks.GRAVEL.defaultBlockState());
    }

    /** A stone pylon up to at least y 68 with the given top block on it; the floor level below
     * is stone as well. */
    private void deck(WorldGenLevel level, BlockPos.MutableBlockPos p, int wx, int wz, int y,
            BlockState top) {
        // The pylon top never sits below y 68. With y 64, bricks fill 64 to 67 and the top goes at
        // 68. With y 70, the loop is empty and the top goes at 70, and floor is still bricked when
        // it differs from that height.
        int at = Math.max(y, 68);
        for (int yy = y; yy < at; yy++) {
            set(level, p, wx, yy, wz, Blocks.STONE_BRICKS.defaultBlockState());
        }
        set(level, p, wx, at, wz, top);
        if (at != floor) {
            set(level, p, wx, floor, wz, Blocks.STONE_BRICKS.defaultBlockState());
        }
    }

    /**
     * Flag 2 sends the change to clients without neighbour block updates; the mutable position is
     * reused, so callers must not hold on to p across calls.
     */
    private void set(WorldGenLevel level, BlockPos.MutableBlockPos p, int wx, int y, int wz,
            BlockState s) {
        // Asks CityFixed with the world seed, not the piece seed, whether this x/z column belongs
        // to a fixed city.
        if (CityFixed.covers(level.getLevel().getSeed(), wx, wz)) {
            return; // columns covered by a fixed city are left alone
        }
        level.setBlock(p.set(wx, y, wz), s, 2);
    }

    /** The cell this column paints: open ground cells under a built module footprint become
     * cell 10. */
    static byte at(CityPlanner.Layout l, int rx, int rz) {
        // Raw layout code; the switch below only rewrites open-ground codes, so walls, platforms
        // and stairs keep their own code even inside a footprint.
        byte k = l.at(rx, rz);
        return switch (k) {
            // Example: a yard cell (11) under a module footprint returns 10 and is painted as
            // plain paving by column(), and treeAt/shrubAt, which also use at(), then refuse it.
            case 5, 6, 7, 11, 12, 19 -> built(l, rx, rz) ? (byte) 10 : k;
            default -> k;
        };
    }

    /** Module footprints per layout, one bit per cell, keyed weakly on the layout's cell array. */
    private static final Map<byte[], BitSet> FOOTPRINTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The footprint grid is 489 cells square and offset by 36, so it covers rx and rz from -36 to
     * 452. The centre 208 lands at index 244, the middle of 0..488.
     */
    static boolean built(CityPlanner.Layout l, int rx, int rz) {
        int ix = rx + 36;
        int iz = rz + 36;
        // Cells outside the grid count as unbuilt; e.g. rx 453 gives ix 489 and returns false.
        if (ix < 0 || iz < 0 || ix >= 489 || iz >= 489) {
            return false; // outside the layout grid
        }
        // Byte arrays hash by identity, so the cache hits only for the same cell array instance.
        // The synchronized map runs computeIfAbsent under its lock, so one footprint set is built
        // per array.
        return FOOTPRINTS.computeIfAbsent(l.cells(), c -> footprints(l)).get(iz * 489 + ix);
    }

    /**
     * Sets one bit for every cell of every spec whose kind is "module", in row-major order (z *
     * 489 + x) to match built().
     */
    private static BitSet footprints(CityPlanner.Layout l) {
        BitSet out = new BitSet(489 * 489);
        for (CityLayout.Spec s : l.specs()) {
            if (!s.kind().equals("module")) {
                continue;
            }
            // Each module covers [x, x + w) by [z, z + d) in relative cells, shifted by 36 and
            // clipped to the grid. A spec at x 10 with w 5 sets columns 46 to 50.
            for (int z = Math.max(0, s.z() + 36);
                    z < Math.min(489, s.z() + s.d() + 36); z++) {
                for (int x = Math.max(0, s.x() + 36);
                        x < Math.min(489, s.x() + s.w() + 36); x++) {
                    out.set(z * 489 + x);
                }
            }
        }
        return out;
    }

    /** Clears replaceable blocks, terrain and junk above the surface up to the given height,
     * unless a module footprint owns the column. */
    private void clearTop(WorldGenLevel level, BlockPos.MutableBlockPos p, int wx, int wz, int to) {
        // A column under a module footprint is left as is, so whatever stands there is not
        // cleared.
        if (built(layout(), wx - originX, wz - originZ)) {
            return;
        }
        // Scans from just above the surface up to and including the given height; it relies on
        // surface having been set by column().
        for (int y = surface + 1; y <= to; y++) {
            BlockState s = level.getBlockState(p.set(wx, y, wz));
            if (s.isAir()) {
                continue;
            }
            // Only replaceable plants, terrain and junk are removed; any other block, such as a
            // placed building block, stays.
            if (s.canBeReplaced() || CityGround.terrain(s) || CityGround.needleJunk(s)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /**
     * Paints one column. It sets the terraced surface, fills or clears the terrace, paints the
     * cell type, then applies the half-step slab and the drop dressing in that order.
     */
    private void column(WorldGenLevel level, CityPlanner.Layout l, byte k, int rx, int rz,
            int wx, int wz, BlockPos.MutableBlockPos p) {
        // The terrace offset is looked up by world coordinates, so neighbouring pieces agree on a
        // shared column's height.
        surface = floor + CityTerraces.offset(seed, wx, wz);
        if (surface != floor) {
            fillTerrace(level, p, wx, wz);
        }
        // One noise value per column drives the material choices in every painter below.
        double n = CityApron.noise(wx, wz);
        // Worked out from the layout before painting but applied after it, so halfStep can read
        // the block the painter just placed.
        boolean half = CityTerraces.halfStep(l, rx, rz,
                (ax, az) -> CityTerraces.offset(seed, originX + ax, originZ + az));
        // Codes not listed (for example 9 or 17) paint nothing here but still get the half step
        // and terrace dressing below.
        switch (k) {
            case 1, 8 -> wall(level, l, k, rx, rz, wx, wz, p, n);
            case 2, 14, 15 -> platform(level, l, k, rx, rz, wx, wz, p, n);
            case 3, 10 -> {
                clearTop(level, p, wx, wz, surface + 2);
                set(level, p, wx, surface, wz, (n < 0.5 ? Blocks.POLISHED_BLACKSTONE_BRICKS
                        : Blocks.POLISHED_BLACKSTONE).defaultBlockState());
            }
            case 4, 13 -> {
                clearTop(level, p, wx, wz, surface + 3);
                // Code 13 cells get a red kerb only where some 4-neighbour has a different code,
                // i.e. on the street's edge.
                boolean kerb = k == 13 && edge(l, rx, rz, (byte) 13);
                set(level, p, wx, surface, wz, kerb ? Blocks.RED_NETHER_BRICKS.defaultBlockState()
                        : (n < 0.06 ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS
                        : n < 0.45 ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.POLISHED_BLACKSTONE)
                        .defaultBlockState());
            }
            case 5, 12 -> {
                clearTop(level, p, wx, wz, surface + 3);
                set(level, p, wx, surface, wz,
                        lane(l.districtAt(rx, rz), rx, rz, n));
            }
            case 6 -> {
                clearTop(level, p, wx, wz, surface + 3);
                set(level, p, wx, surface, wz, plazaStone(l, rx, rz, n));
            }
            case 7 -> court(level, l, rx, rz, wx, wz, p, n);
            case 11 -> {
                CityDistrict district = l.districtAt(rx, rz);
                // A negative lot index marks common ground, which in trade districts gets an
                // ordinary yard rather than a work yard.
                boolean common = l.lotAt(rx, rz) < 0;
                if (district == null) {
                    yard(level, l, rx, rz, wx, wz, p, n);
                } else {
                    switch (district) {
                        case SLUM -> slumYard(level, rx, rz, wx, wz, p, n);
                        case MARKET, ENTERTAINMENT, CARAVANSERAI, CRAFT, CANAL -> {
                            if (common) {
                                yard(level, l, rx, rz, wx, wz, p, n);
                            } else {
                                workYard(level, district, rx, rz, wx, wz, p, n);
                            }
                        }
                        case GARRISON -> drill(level, l, rx, rz, wx, wz, p, n);
                        default -> yard(level, l, rx, rz, wx, wz, p, n);
                    }
                }
            }
            case 16 -> wardWall(level, l, rx, rz, wx, wz, p, n);
            case 18 -> stairs(level, l, rx, rz, wx, wz, p);
            case 19 -> drill(level, l, rx, rz, wx, wz, p, n);
            case 20 -> arch(level, l, rx, rz, wx, wz, p);
            case 21 -> postern(level, l, rx, rz, wx, wz, p);
            case 22 -> {
                clearTop(level, p, wx, wz, surface + 3);
                set(level, p, wx, surface, wz, Blocks.AIR.defaultBlockState());
                set(level, p, wx, surface - 1, wz, Blocks.WATER.defaultBlockState());
                set(level, p, wx, surface - 2, wz, Blocks.WATER.defaultBlockState());
                set(level, p, wx, surface - 3, wz, Blocks.GRAVEL.defaultBlockState());
            }
            default -> {
            }
        }
        // Replaces the surface block with its bottom slab on a brick block, so a half-block rise
        // between terraces can be walked.
        if (half) {
            halfStep(level, wx, wz, p);
        }
        // Walls, platforms, stairs, posterns and water carve their own faces, so they skip the
        // brick fill against lower neighbours.
        if (!terraceFixed(k)) {
            dressTerrace(level, l, k, rx, rz, wx, wz, p);
        }
    }

    /** Turns the surface block into the matching bottom slab on a brick pillar. */
    private void halfStep(WorldGenLevel level, int wx, int wz, BlockPos.MutableBlockPos p) {
        // Read before anything is written, so the slab matches the block the painter placed at the
        // surface.
        BlockState top = level.getBlockState(p.set(wx, surface, wz));
        set(level, p, wx, surface - 1, wz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        set(level, p, wx, surface, wz, slab(halfOf(top)));
    }

    /** The slab matching the given full block. */
    static BlockState halfOf(BlockState full) {
        // Maps a full block to its slab; anything unlisted, grass included, gets a polished
        // blackstone brick slab.
        Block b = full.getBlock();
        Block slab = b == Blocks.RED_NETHER_BRICKS ? Blocks.RED_NETHER_BRICK_SLAB
                : b == Blocks.POLISHED_BLACKSTONE || b == Blocks.CHISELED_POLISHED_BLACKSTONE
                ? Blocks.POLISHED_BLACKSTONE_SLAB
                : b == Blocks.MUD_BRICKS || b == Blocks.PACKED_MUD ? Blocks.MUD_BRICK_SLAB
                : b == Blocks.TUFF ? Blocks.TUFF_SLAB : Blocks.POLISHED_BLACKSTONE_BRICK_SLAB;
        return slab.defaultBlockState();
    }

    /**
     * Codes 1, 2, 3, 8, 14, 15, 18, 21 and 22 skip dressTerrace.
     */
    private static boolean terraceFixed(byte k) {
        return k == 1 || k == 3 || k == 14 || k == 2 || k == 15 || k == 22 || k == 18 || k == 21
                || k == 8;
    }

    /** Fills a raised column down to solid ground, or clears a lowered one up to the floor. */
    private void fillTerrace(WorldGenLevel level, BlockPos.MutableBlockPos p, int wx, int wz) {
        // A raised column is bricked from floor up to just under the surface, then downward
        // through any replaceable blocks until solid ground or the world's minimum Y.
        if (surface > floor) {
            for (int y = floor; y < surface; y++) {
                set(level, p, wx, y, wz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
            }
            // Example: with surface at floor + 2, bricks go in at floor and floor + 1, and then at
            // floor - 1 and below for as long as the blocks there are replaceable.
            for (int y = floor - 1; y > level.getMinY(); y--) {
                BlockState s = level.getBlockState(p.set(wx, y, wz));
                if (!CityGround.replaceable(s)) {
                    break;
                }
                set(level, p, wx, y, wz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
            }
        } else if (surface < floor) {
            // A lowered column is emptied from just above the new surface to floor + 3. With
            // surface at floor - 2, that clears floor - 1 through floor + 3.
            for (int y = surface + 1; y <= floor + 3; y++) {
                BlockState s = level.getBlockState(p.set(wx, y, wz));
                if (!s.isAir()) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /** Fills the column between a lower neighbour's surface and this one with brick, for drops
     * of one to four blocks. */
    private void dressTerrace(WorldGenLevel level, CityPlanner.Layout l, byte k, int rx, int rz,
            int wx, int wz, BlockPos.MutableBlockPos p) {
        int[] dx = {1, -1, 0, 0};
        int[] dz = {0, 0, 1, -1};
        // Checks the four orthogonal neighbours; rx plus originX is wx, so these are
        // world-coordinate terrace lookups.
        for (int dir = 0; dir < 4; dir++) {
            int ny = floor + CityTerraces.offset(seed, originX + rx + dx[dir], originZ + rz + dz[dir]);
            // Positive diff means this column stands higher than that neighbour.
            int diff = surface - ny;
            // Drops of zero or less, and drops over four, are left unfaced.
            if (diff < 1 || diff > 4) {
                continue;
            }
            // Bricks this column between the neighbour's surface and its own. Surface 62 over a
            // neighbour at 60 puts one brick at 61.
            for (int y = ny + 1; y < surface; y++) {
                set(level, p, wx, y, wz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
            }
        }
    }

    private static BlockState plazaStone(CityPlanner.Layout l, int rx, int rz, double n) {
        // kerb bands by distance to the nearest non-plaza cell
        int kerb = 3;
        // Scans the 5x5 around the cell for the Chebyshev distance to the nearest non-plaza cell;
        // 3 means none within two cells.
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                if (l.at(rx + dx, rz + dz) != 6) {
                    byte o = l.at(rx + dx, rz + dz);
                    // Code 10 neighbours count only at distance 1, so paving next to a built-over
                    // cell does not get the outer red band.
                    if (o != 10 || Math.abs(dx) <= 1 && Math.abs(dz) <= 1) {
                        kerb = Math.min(kerb, Math.max(Math.abs(dx), Math.abs(dz)));
                    }
                }
            }
        }
        // The first band in from the edge is chiselled stone and the second red brick; the own
        // cell is plaza, so kerb never reaches 0.
        if (kerb == 1) {
            return Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
        }
        if (kerb == 2) {
            return Blocks.RED_NETHER_BRICKS.defaultBlockState();
        }
        // Running bond: rows alternate, and a joint stone falls every fourth block, shifted by two
        // on odd rows. rx 4 on row 0 is a joint, and so is rx 2 on row 1.
        boolean course = Math.floorMod(rz, 2) == 0;
        // Cracked bricks, at noise under 0.04, replace whichever stone the bond would pick.
        boolean joint = Math.floorMod(rx + (course ? 0 : 2), 4) == 0;
        if (n < 0.04) {
            return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        return (joint ? Blocks.POLISHED_BLACKSTONE : Blocks.POLISHED_BLACKSTONE_BRICKS)
                .defaultBlockState();
    }

    /** One stair cell: a column of the recorded height capped with a stair facing up the
     * flight. */
    private void stairs(WorldGenLevel level, CityPlanner.Layout l, int rx, int rz, int wx, int wz,
            BlockPos.MutableBlockPos p) {
        // Clears up to nine blocks above the surface, enough for the tallest stair step plus its
        // cap.
        clearTop(level, p, wx, wz, surface + 7 + 2);
        // Example: v 35 (0x23) gives height 3 and direction index 2, SOUTH, so bricks go at
        // surface and surface + 1, deepslate at + 2, and the stair cap at + 3.
        int v = l.step(rx, rz);
        int h = v & 15; // low bits: height, next two bits: direction
        // The direction index selects from FACING, whose order matches DIRS.
        Direction up = FACING[v >> 4 & 3];
        BlockState capstone = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, up)
                .setValue(StairBlock.HALF, Half.BOTTOM);
        set(level, p, wx, surface, wz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // With height 0 or 1 the loop is empty; at height 0 the cap replaces the surface brick.
        for (int y = 1; y < h; y++) {
            set(level, p, wx, surface + y, wz, (y == 1 ? Blocks.POLISHED_BLACKSTONE_BRICKS
                    : Blocks.DEEPSLATE_BRICKS).defaultBlockState());
        }
        set(level, p, wx, surface + h, wz, capstone);
        boolean streetSide = false;
        for (int[] d : DIRS) {
            if (l.at(rx + d[0], rz + d[1]) == 4) {
                streetSide = true;
            }
        }
        // Stone lanterns go only on one-high steps that touch a street cell (4), and then only on
        // every other diagonal.
        if (h == 1 && streetSide && Math.floorMod(rx + rz, 2) == 0) {
            CityGround.stoneLantern(level, wx, surface, wz);
        }
    }

    /** True when a neighbouring stair cell rises six or more. */
    private static boolean landing(CityPlanner.Layout l, int rx, int rz) {
        // Used by wall() to keep the inner parapet off cells where a tall flight arrives on the
        // walk.
        for (int[] d : DIRS) {
            if (l.at(rx + d[0], rz + d[1]) == 18
                    && (l.step(rx + d[0], rz + d[1]) & 15) >= 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any orthogonal neighbour has a different code from k.
     */
    private static boolean edge(CityPlanner.Layout l, int rx, int rz, byte k) {
        return l.at(rx + 1, rz) != k || l.at(rx - 1, rz) != k
                || l.at(rx, rz + 1) != k || l.at(rx, rz - 1) != k;
    }

    /**
     * DIRS and FACING are parallel: index 0 is +x/EAST, 1 is -x/WEST, 2 is +z/SOUTH and 3 is
     * -z/NORTH, so FACING[i] names the side DIRS[i] points to.
     */
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final Direction[] FACING = {Direction.EAST, Direction.WEST,
            Direction.SOUTH, Direction.NORTH};

    /** The direction of the first neighbour on the outer side of a wall cell, if any. */
    private static Direction outward(CityPlanner.Layout l, byte k, int rx, int rz) {
        // The first match in DIRS order wins.
        for (int i = 0; i < 4; i++) {
            byte b = l.at(rx + DIRS[i][0], rz + DIRS[i][1]);
            // For outer wall cells (1), outside is empty ground (0) or a low platform (15); for
            // code 8, outside is a street (4, 13) or a ward wall (16).
            if (k == 1 ? b == 0 || b == 15 : b == 4 || b == 13 || b == 16) {
                return FACING[i];
            }
        }
        return null;
    }

    /** The direction of the first neighbour on the inner side of a wall cell, if any. */
    private static Direction inward(CityPlanner.Layout l, byte k, int rx, int rz) {
        for (int i = 0; i < 4; i++) {
            byte b = l.at(rx + DIRS[i][0], rz + DIRS[i][1]);
            // Inside is a street (4, 13) for code 1 and the court (7) for code 8.
            if (k == 1 ? b == 4 || b == 13 : b == 7) {
                return FACING[i];
            }
        }
        return null;
    }

    private void wall(WorldGenLevel level, CityPlanner.Layout l, byte k, int rx, int rz,
            int wx, int wz, BlockPos.MutableBlockPos p, double n) {
        Direction out = outward(l, k, rx, rz), in = inward(l, k, rx, rz);
        // Seven courses from surface to surface + 6, with the walk at surface + 7.
        for (int y = 0; y < 7; y++) {
            BlockState b;
            // On the outer face the two lowest courses are bottom stairs turned back toward the
            // wall, making a sloped plinth.
            if (out != null && y < 2) {
                b = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, out.getOpposite())
                        .setValue(StairBlock.HALF, Half.BOTTOM);
            } else if (y < 2) {
                b = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            } else if (out != null && y == 6) {
                b = Blocks.DEEPSLATE_BRICK_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, out)
                        .setValue(StairBlock.HALF, Half.TOP);
            } else {
                // About one block in eleven is cracked, chosen by a fixed pattern over rx, y and
                // rz.
                b = (Math.floorMod(rx * 7 + y * 3 + rz, 11) == 0
                        ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.DEEPSLATE_BRICKS)
                        .defaultBlockState();
            }
            // Slits sit only on outer-face cells where (rx + rz) mod 5 is 2, so roughly one in
            // five along a straight run.
            if (out != null && y == 4 && Math.floorMod(rx + rz, 5) == 2) {
                b = Blocks.AIR.defaultBlockState(); // an arrow slit
            }
            set(level, p, wx, surface + y, wz, b);
        }
        set(level, p, wx, surface + 7, wz,
                (Math.floorMod(rx + rz, 4) == 0 ? Blocks.POLISHED_BLACKSTONE_BRICKS
                        : Blocks.POLISHED_BLACKSTONE).defaultBlockState());
        // With (rx + rz) mod 3 at 0 the merlon is capped with chiselled deepslate, at 1 with a
        // slab, and at 2 the gap gets only a slab.
        if (out != null) {
            // battlements: merlons with slab gaps every third cell
            if (Math.floorMod(rx + rz, 3) != 2) {
                set(level, p, wx, surface + 7 + 1, wz,
                        Blocks.DEEPSLATE_BRICKS.defaultBlockState());
                set(level, p, wx, surface + 7 + 2, wz,
                        Math.floorMod(rx + rz, 3) == 0 ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                                : slab(Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState()));
            } else {
                set(level, p, wx, surface + 7 + 1, wz,
                        slab(Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState()));
            }
        } else if (in != null && !landing(l, rx, rz)) {
            set(level, p, wx, surface + 7 + 1, wz,
                    slab(Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState()));
            // An inner-face cell gets a lantern on the parapet only where (5rx + 3rz) mod 16 is 0,
            // e.g. at rx 0, rz 0.
            if (Math.floorMod(rx * 5 + rz * 3, 16) == 0) {
                set(level, p, wx, surface + 7 + 2, wz,
                        Blocks.LANTERN.defaultBlockState());
            }
        }
    }

    /**
     * Neighbour codes that count as covered for platform(), so no stair plinth is turned toward
     * them.
     */
    private static boolean buried(byte b) {
        return b == 1 || b == 2 || b == 14 || b == 15 || b == 16 || b == 3 || b == 20;
    }

    /**
     * Returns the first tower whose square of half-width half() contains the cell, or null.
     */
    private CityPlanner.Tower towerAt(CityPlanner.Layout l, int rx, int rz) {
        for (CityPlanner.Tower t : l.towers()) {
            if (Math.abs(rx - t.x()) <= t.half() && Math.abs(rz - t.z()) <= t.half()) {
                return t;
            }
        }
        return null;
    }

    /** A raised platform: stair-faced where it drops to a lower neighbour, crenellated on the
     * rim, with a pavilion on tower tops. */
    private void platform(WorldGenLevel level, CityPlanner.Layout l, byte k, int rx, int rz,
            int wx, int wz, BlockPos.MutableBlockPos p, double n) {
        // Only code 2 platforms can carry a tower pavilion.
        CityPlanner.Tower tower = k == 2 ? towerAt(l, rx, rz) : null;
        // Platform heights: 4 for code 15, 10 for code 2 and 7 for the remaining code, 14.
        int top = k == 15 ? 4 : k == 2 ? 10 : 7;
        boolean rim = false;
        boolean open = false;
        Direction face = null;
        // A lower neighbour marks a rim cell. The stair face ends on the last open (non-buried)
        // lower neighbour in DIRS order, or on the last lower one if none is open.
        for (int i = 0; i < 4; i++) {
            byte b = l.at(rx + DIRS[i][0], rz + DIRS[i][1]);
            // Empty ground is always lower; for towers any other code is lower, and for code 14 a
            // code 15 platform is lower.
            boolean lower = b == 0 || k == 2 && b != 2 || k == 14 && b == 15;
            if (lower) {
                rim = true;
                boolean o = !buried(b);
                if (face == null || o || !open) {
                    face = FACING[i];
                    open |= o;
                }
            }
        }
        for (int y = 0; y < top; y++) {
            BlockState b;
            // Stairs are drawn only toward an open neighbour; rims facing only buried neighbours
            // get plain bricks.
            if (rim && y < 2 && face != null && open) {
                b = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, face.getOpposite())
                        .setValue(StairBlock.HALF, Half.BOTTOM);
            } else if (y < 2) {
                b = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            } else {
                b = (Math.floorMod(rx * 7 + y * 3 + rz, 11) == 0
                        ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.DEEPSLATE_BRICKS)
                        .defaultBlockState();
            }
            set(level, p, wx, surface + y, wz, b);
        }
        boolean earth = false;
        set(level, p, wx, surface + top, wz,
                earth ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        if (earth && CityApron.noise(wx * 3, wz * 7) > 0.92) {
            set(level, p, wx, surface + top + 1, wz, Blocks.SHORT_GRASS.defaultBlockState());
        }
        // Rim cells get the same three-step merlon pattern as the outer wall walk.
        if (rim) {
            if (Math.floorMod(rx + rz, 3) != 2) {
                set(level, p, wx, surface + top + 1, wz, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
                set(level, p, wx, surface + top + 2, wz,
                        Math.floorMod(rx + rz, 3) == 0 ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                                : slab(Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState()));
            } else {
                set(level, p, wx, surface + top + 1, wz,
                        slab(Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState()));
            }
        }
        // The pavilion starts on the platform top, surface + top.
        if (tower != null && tower.pavilion() > 0) {
            pavilion(level, tower, rx, rz, wx, wz, surface + top, p);
        }
    }

    /** One or two storeys of pavilion on a tower top. */
    private void pavilion(WorldGenLevel level, CityPlanner.Tower t, int rx, int rz, int wx, int wz,
            int base, BlockPos.MutableBlockPos p) {
        // The pavilion is inset two cells from the tower edge but never narrower than 1.
        int half = Math.max(1, t.half() - 2);
        int h = t.pavilion();
        // Example: tower half 5 and pavilion 4 give a lower storey of half 3 and height 4, and an
        // upper storey at base + 6 with half 2 and height 3 carrying the full roof.
        if (t.storeys() >= 2) {
            storey(level, t, rx, rz, wx, wz, base, half, h, false, p);
            storey(level, t, rx, rz, wx, wz, base + h + 2, Math.max(1, half - 1), h - 1, true, p);
        } else {
            storey(level, t, rx, rz, wx, wz, base, half, h, true, p);
        }
    }

    /** A storey: corner posts, rails and a ceiling, under a tiled roof that narrows ring by ring
     * (to a point when full). */
    private void storey(WorldGenLevel level, CityPlanner.Tower t, int rx, int rz, int wx, int wz,
            int base, int half, int h, boolean full, BlockPos.MutableBlockPos p) {
        // Each call paints only this column's share of the storey, using its offset from the tower
        // centre.
        int dx = rx - t.x();
        int dz = rz - t.z();
        int ax = Math.abs(dx);
        int az = Math.abs(dz);
        // Cells within the storey square get posts at corners, a rail and beam on the edges, and a
        // plank ceiling inside.
        if (ax <= half && az <= half) {
            boolean corner = ax == half && az == half;
            boolean rimCell = ax == half || az == half;
            if (corner) {
                for (int y = 1; y <= h; y++) {
                    set(level, p, wx, base + y, wz, Blocks.CRIMSON_STEM.defaultBlockState()
                            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
                }
            } else if (rimCell) {
                // Edge cells on a centre line (dx or dz is 0) get no rail, leaving an opening in
                // the middle of each side.
                if (dx != 0 && dz != 0) {
                    set(level, p, wx, base + 1, wz, Blocks.CRIMSON_FENCE.defaultBlockState());
                }
                set(level, p, wx, base + h, wz, Blocks.STRIPPED_CRIMSON_STEM.defaultBlockState()
                        .setValue(RotatedPillarBlock.AXIS, az == half ? Direction.Axis.X : Direction.Axis.Z));
            } else {
                set(level, p, wx, base + h, wz, Blocks.DARK_OAK_PLANKS.defaultBlockState());
                // The centre cell hangs a lantern just below the ceiling.
                if (dx == 0 && dz == 0) {
                    set(level, p, wx, base + h - 1, wz, Blocks.LANTERN.defaultBlockState()
                            .setValue(LanternBlock.HANGING, true));
                }
            }
        }
        // Chebyshev distance from the tower centre decides which roof ring this column belongs to.
        int m = Math.max(ax, az);
        // A full roof keeps adding rings until the radius drops below 0; a partial roof stops
        // after rings 0 and 1.
        for (int i = 0; full || i <= 1; i++) {
            // Ring i sits one block higher and one cell narrower than the last, starting two cells
            // outside the posts. With half 2, radii 4, 3, 2, 1 and 0 lie at base + h + 1 through
            // base + h + 5.
            int ringR = half + 2 - i;
            if (ringR < 0) {
                break;
            }
            int y = base + h + 1 + i;
            if (m == ringR) {
                // Each stair faces the centre, the opposite of the side of the square the cell is
                // on.
                Direction face = ax >= az ? dx > 0 ? Direction.WEST : Direction.EAST
                        : dz > 0 ? Direction.NORTH : Direction.SOUTH;
                BlockState roof = i == 0 ? slab(Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState())
                        : Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
                                .setValue(StairBlock.FACING, face)
                                .setValue(StairBlock.HALF, Half.BOTTOM);
                if (ringR == 0) {
                    roof = Blocks.GILDED_BLACKSTONE.defaultBlockState();
                }
                // The eave corners get upside-down stairs with a gold block on top.
                if (i == 0 && ax == az) {
                    roof = Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
                            .setValue(StairBlock.FACING, face)
                            .setValue(StairBlock.HALF, Half.TOP);
                }
                set(level, p, wx, y, wz, roof);
                if (i == 0 && ax == az) {
                    set(level, p, wx, y + 1, wz, Blocks.GOLD_BLOCK.defaultBlockState());
                }
            } else if (m < ringR && i > 0) {
                set(level, p, wx, y, wz,
                        (!full && i == 1 && m <= half ? Blocks.POLISHED_BLACKSTONE : Blocks.DEEPSLATE_TILES)
                                .defaultBlockState());
            }
            // The apex of a full roof is gilded blackstone with a gold block above it.
            if (full && ringR == 0 && m == 0) {
                set(level, p, wx, y + 1, wz, Blocks.GOLD_BLOCK.defaultBlockState());
            }
        }
    }

    private void court(WorldGenLevel level, CityPlanner.Layout l, int rx, int rz, int wx, int wz,
            BlockPos.MutableBlockPos p, double n) {
        clearTop(level, p, wx, wz, surface + 3);
        // Offsets from the city centre cell, which is 208 cells from the origin on each axis.
        int dx = rx - 208, dz = rz - 208;
        // a red path along both axes through the centre
        boolean path = Math.abs(dx) <= 1 || Math.abs(dz) <= 1;
        set(level, p, wx, surface, wz, (path ? Blocks.RED_NETHER_BRICKS
                : Math.floorMod(dx + dz, 4) == 0
                ? Blocks.CHISELED_POLISHED_BLACKSTONE
                : Blocks.POLISHED_BLACKSTONE_BRICKS).defaultBlockState());
        // Each court tree reaches up to five cells from its root, and blossom() paints only this
        // column's part.
        for (int[] t : l.trees()) {
            blossom(level, rx, rz, wx, wz, t[0], t[1], p, true);
        }
        // stone lanterns spaced along the inner ring
        int ih = l.outline().innerHalf() - 5 - 1;
        // Lanterns sit on the square ring six cells inside the inner outline where (dx + dz) mod 8
        // is 4.
        if ((Math.abs(dx) == ih || Math.abs(dz) == ih) && Math.floorMod(dx + dz, 8) == 4) {
            CityGround.stoneLantern(level, wx, surface, wz);
        }
    }

    /** This column's share of a cherry tree rooted at (tx, tz): trunk, crown and, for big trees,
     * fallen petals. */
    private void blossom(WorldGenLevel level, int rx, int rz, int wx, int wz, int tx, int tz,
            BlockPos.MutableBlockPos p, boolean big) {
        // Offsets of this column from the tree root at (tx, tz).
        int dx = rx - tx, dz = rz - tz;
        int rad = big ? 4 : 2;
        // Columns more than one cell beyond the crown radius are skipped before any work.
        if (Math.abs(dx) > rad + 1 || Math.abs(dz) > rad + 1) {
            return;
        }
        int trunk = big ? 6 : 4;
        // One hash per tree root, so a tree's rim and petals come out the same in every chunk that
        // paints part of it.
        long h = CityOutline.hash(seed ^ (long) tx * 31 ^ tz, 77);
        // Only the root column gets the trunk, from surface + 1 to surface + trunk.
        if (dx == 0 && dz == 0) {
            for (int y = 1; y <= trunk; y++) {
                set(level, p, wx, surface + y, wz, Blocks.CHERRY_LOG.defaultBlockState());
            }
        }
        // The lowest crown layer is level with the trunk top; leaves are only placed into air, so
        // the top log stays.
        int crownY = surface + trunk;
        double dist = Math.hypot(dx, dz);
        // Big crowns have three layers with radii 4.5, 3.3 and 2.1; small ones have two, 2.5 and
        // 1.5.
        for (int dy = 0; dy <= (big ? 2 : 1); dy++) {
            double r = rad + 0.5 - dy * (big ? 1.2 : 1.0);
            // Example: dx 3, dz 3 is 4.24 from the trunk, inside 4.5 but beyond 3.7, so one such
            // cell in three by the hash is dropped.
            if (dist > r || dist > r - 0.8
                    && Math.floorMod(h + dx * 7 + dz * 13 + dy, 3) == 0) {
                continue; // the ragged rim
            }
            BlockPos.MutableBlockPos q = p.set(wx, crownY + dy, wz);
            if (!level.getBlockState(q).isAir()) {
                continue;
            }
            level.setBlock(q, Blocks.CHERRY_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true), 2);
        }
        // Petals lie only on big trees, in a ring from 2 to 4 out, on about one column in four,
        // and only where the ground is clear.
        if (big && dist >= 2 && dist <= rad
                && Math.floorMod(h + dx * 3 + dz * 5, 4) == 0) {
            BlockPos.MutableBlockPos f = p.set(wx, surface + 1, wz);
            if (level.getBlockState(f).isAir()) {
                level.setBlock(f, Blocks.PINK_PETALS.defaultBlockState(), 2);
            }
        }
    }

    /** Drill ground: dirt, mud and gravel, with a fence post and hay target on a 4-cell grid
     * where the whole 3x3 around it is the same cell. */
    private void drill(WorldGenLevel level, CityPlanner.Layout l, int rx, int rz, int wx, int wz,
            BlockPos.MutableBlockPos p, double n) {
        // Ground material by noise: coarse dirt under 0.6, packed mud under 0.85, then gravel.
        clearTop(level, p, wx, wz, surface + 3);
        set(level, p, wx, surface, wz,
                (n < 0.6 ? Blocks.COARSE_DIRT : n < 0.85 ? Blocks.PACKED_MUD : Blocks.GRAVEL).defaultBlockState());
        // Targets go at rx and rz both 2 mod 4, e.g. (6, 10), so they stand four cells apart.
        if (Math.floorMod(rx, 4) == 2 && Math.floorMod(rz, 4) == 2) {
            byte own = l.at(rx, rz);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    // The 3x3 test uses raw layout codes, so a target needs all eight neighbours
                    // to share this cell's code.
                    if (l.at(rx + dx, rz + dz) != own) {
                        return;
                    }
                }
            }
            set(level, p, wx, surface + 1, wz, Blocks.CRIMSON_FENCE.defaultBlockState());
            set(level, p, wx, surface + 2, wz, Blocks.HAY_BLOCK.defaultBlockState());
        }
    }

    /** The station arch: red pillars beside the wall, a lintel above, and a soul lantern hung in
     * the middle of the passage. */
    private void arch(WorldGenLevel level, CityPlanner.Layout l, int rx, int rz, int wx, int wz,
            BlockPos.MutableBlockPos p) {
        // Clears eight above the paving so the five-high pillars and the two-block lintel have
        // room.
        clearTop(level, p, wx, wz, surface + 8);
        set(level, p, wx, surface, wz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // Pillar cells, arch cells touching a ward wall, get red columns from surface + 1 to + 5.
        if (pillar(l, rx, rz)) {
            for (int y = 1; y <= 5; y++) {
                set(level, p, wx, surface + y, wz, Blocks.CONCRETE.red().defaultBlockState());
            }
        }
        set(level, p, wx, surface + 6, wz,
                Blocks.RED_NETHER_BRICKS.defaultBlockState());
        set(level, p, wx, surface + 7, wz,
                Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState());
        // Counts arch neighbours that are not pillars.
        int along = 0;
        for (int[] d : DIRS) {
            if (l.at(rx + d[0], rz + d[1]) == 20 && !pillar(l, rx + d[0], rz + d[1])) {
                along++;
            }
        }
        // A cell with exactly two such neighbours gets the hanging soul lantern under the lintel.
        if (along == 2) {
            set(level, p, wx, surface + 5, wz,
                    Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    /**
     * True for an arch cell (20) with a ward-wall cell (16) beside it.
     */
    private static boolean pillar(CityPlanner.Layout l, int rx, int rz) {
        if (l.at(rx, rz) != 20) {
            return false;
        }
        for (int[] d : DIRS) {
            if (l.at(rx + d[0], rz + d[1]) == 16) {
                return true;
            }
        }
        return false;
    }

    /** A low ward wall capped with slabs and the occasional lantern. */
    private void wardWall(WorldGenLevel level, CityPlanner.Layout l, int rx, int rz, int wx, int wz,
            BlockPos.MutableBlockPos p, double n) {
        // Four blocks clear above the surface for the two brick courses, the terracotta band and
        // the cap.
        clearTop(level, p, wx, wz, surface + 4);
        set(level, p, wx, surface, wz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        set(level, p, wx, surface + 1, wz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        set(level, p, wx, surface + 2, wz, Blocks.DYED_TERRACOTTA.white().defaultBlockState());
        // 7rz is a multiple of 7 and 3 is invertible mod 7, so this holds when rx is a multiple of
        // 7, whatever rz is.
        if (Math.floorMod(rx * 3 + rz * 7, 7) == 0) {
            set(level, p, wx, surface + 3, wz,
                    Blocks.LANTERN.defaultBlockState());
        } else {
            set(level, p, wx, surface + 3, wz,
                    slab(Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState()));
        }
    }

    /** A walk-through opening in the wall, four blocks high under a lintel. */
    private void postern(WorldGenLevel level, CityPlanner.Layout l, int rx, int rz, int wx, int wz,
            BlockPos.MutableBlockPos p) {
        set(level, p, wx, surface, wz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // A four-high passage is opened from surface + 1 to surface + 4.
        for (int y = 1; y <= 4; y++) {
            set(level, p, wx, surface + y, wz, Blocks.AIR.defaultBlockState());
        }
        // mouth marks a cell on the outer or street end of the passage; middle stays true unless a
        // wall cell (1 or 14) is beside it.
        boolean mouth = false;
        boolean middle = true;
        for (int[] d : DIRS) {
            byte b = l.at(rx + d[0], rz + d[1]);
            if (b == 4 || b == 0) {
                mouth = true;
            }
            if (b == 1 || b == 14) {
                middle = false;
            }
        }
        set(level, p, wx, surface + 5, wz, (mouth ? Blocks.CHISELED_POLISHED_BLACKSTONE
                : Blocks.DEEPSLATE_BRICKS).defaultBlockState());
        // Runs only for y 6, one deepslate course between the lintel and the walk at surface + 7.
        for (int y = 6; y < 7; y++) {
            set(level, p, wx, surface + y, wz, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        }
        set(level, p, wx, surface + 7, wz,
                Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        // The lantern hangs in the passage top only on mouth cells not flanked by wall.
        if (mouth && middle) {
            set(level, p, wx, surface + 4, wz, Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));
        }
    }

    /**
     * Grass or moss ground, then small cherry trees, shrubs, and one ground prop chosen by street,
     * lane and noise.
     */
    private void yard(WorldGenLevel level, CityPlanner.Layout l, int rx,
            int rz, int wx, int wz, BlockPos.MutableBlockPos p, double n) {
        clearTop(level, p, wx, wz, surface + 4);
        set(level, p, wx, surface, wz, (n < 0.85 ? Blocks.GRASS_BLOCK
                : Blocks.MOSS_BLOCK).defaultBlockState());
        // Tree roots up to three cells away can reach this column with a small crown.
        for (int tz = rz - 3; tz <= rz + 3; tz++) {
            for (int tx = rx - 3; tx <= rx + 3; tx++) {
                if (treeAt(l, tx, tz)) {
                    blossom(level, rx, rz, wx, wz, tx, tz, p, false);
                }
            }
        }
        // A tree root column carries the trunk, so no shrub or prop is added to it.
        if (treeAt(l, rx, rz)) {
            return;
        }
        // shrubs: spruce or flowering azalea on a short trunk
        for (int tz = rz - 1; tz <= rz + 1; tz++) {
            for (int tx = rx - 1; tx <= rx + 1; tx++) {
                if (!shrubAt(l, tx, tz)) {
                    continue;
                }
                // One hash per shrub seed picks spruce for about one seed in three and flowering
                // azalea otherwise.
                boolean dark = Math.floorMod(
                        CityOutline.hash(seed ^ (long) tx * 7919 ^ tz, 81), 3) == 0;
                BlockState leaf = (dark ? Blocks.SPRUCE_LEAVES : Blocks.FLOWERING_AZALEA_LEAVES)
                        .defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                // The seed column gets a two-log stem with leaves at surface + 3 and + 4.
                // Orthogonal neighbours get a leaf at + 3, and diagonal ones get one only for
                // azalea.
                if (tx == rx && tz == rz) {
                    set(level, p, wx, surface + 1, wz,
                            (dark ? Blocks.SPRUCE_LOG : Blocks.DARK_OAK_LOG).defaultBlockState());
                    set(level, p, wx, surface + 2, wz,
                            (dark ? Blocks.SPRUCE_LOG : Blocks.DARK_OAK_LOG).defaultBlockState());
                    set(level, p, wx, surface + 3, wz, leaf);
                    set(level, p, wx, surface + 4, wz, leaf);
                } else if (Math.abs(tx - rx) + Math.abs(tz - rz) == 1 || !dark) {
                    BlockPos.MutableBlockPos q = p.set(wx, surface + 3, wz);
                    if (level.getBlockState(q).isAir()) {
                        level.setBlock(q, leaf, 2);
                    }
                }
            }
        }
        // A prop needs air at surface + 1, so a shrub stem, tree trunk or leaf placed above blocks
        // it.
        BlockPos.MutableBlockPos q = p.set(wx, surface + 1, wz);
        if (!level.getBlockState(q).isAir()) {
            return;
        }
        // Checks the four neighbours for a lane (5, 12) or a street (4, 13).
        boolean byLane = false, byStreet = false;
        for (int[] d : DIRS) {
            byte b = l.at(rx + d[0], rz + d[1]);
            if (b == 5 || b == 12) {
                byLane = true;
            }
            if (b == 4 || b == 13) {
                byStreet = true;
            }
        }
        // Street-side lanterns take precedence, at about one column in eleven by position;
        // lane-side fence lanterns follow at about one in nine.
        if (byStreet && Math.floorMod(rx * 3 + rz * 5, 11) == 0) {
            CityGround.stoneLantern(level, wx, surface, wz);
        } else if (byLane && Math.floorMod(rx * 5 + rz * 3, 9) == 0) {
            level.setBlock(q, Blocks.CRIMSON_FENCE.defaultBlockState(), 2);
            set(level, p, wx, surface + 2, wz, Blocks.LANTERN.defaultBlockState());
        } else if (n > 0.93) {
            // Noise bands from the top: above 0.93 an azalea bush, 0.90 to 0.93 a fence lantern,
            // 0.84 to 0.90 a fern, 0.80 to 0.84 grass.
            level.setBlock(q, Blocks.AZALEA_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true), 2);
        } else if (n > 0.90) {
            level.setBlock(q, Blocks.CRIMSON_FENCE.defaultBlockState(), 2);
            set(level, p, wx, surface + 2, wz, Blocks.LANTERN.defaultBlockState());
        } else if (n > 0.84) {
            level.setBlock(q, Blocks.FERN.defaultBlockState(), 2);
        } else if (n > 0.80) {
            level.setBlock(q, Blocks.SHORT_GRASS.defaultBlockState(), 2);
        }
    }

    /**
     * Decides whether (tx, tz) seeds a shrub: a hash hit, a full yard 3x3, no tree within three,
     * and no earlier seed nearby.
     */
    private boolean shrubAt(CityPlanner.Layout l, int tx, int tz) {
        // About one cell in seven passes the hash test.
        if (Math.floorMod(CityOutline.hash(seed ^ (long) tx * 73856093
                ^ (long) tz * 19349663, 6), 7) != 0) {
            return false;
        }
        // Uses at(), so built-over yard (code 10) fails the test.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (at(l, tx + dx, tz + dz) != 11) {
                    return false;
                }
            }
        }
        // Checks the full 7x7, the same reach yard() scans for small trees.
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                if (treeAt(l, tx + dx, tz + dz)) {
                    return false;
                }
            }
        }
        // yield to any shrub seed earlier in scan order within two cells
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                // Earlier means a previous row, or the same row further left. The neighbour is
                // judged on its hash alone, so two seeds within two cells never both grow.
                if ((dx != 0 || dz != 0) && (dz < 0 || dz == 0 && dx < 0)
                        && Math.floorMod(CityOutline.hash(seed ^ (long) (tx + dx) * 73856093
                        ^ (long) (tz + dz) * 19349663, 6), 7) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Decides whether (tx, tz) is a small tree root: about one cell in eleven by hash, with
     * suitable ground around it.
     */
    private boolean treeAt(CityPlanner.Layout l, int tx, int tz) {
        // Uses different multipliers and salt than shrubAt, so tree and shrub seeds are drawn
        // independently.
        if (Math.floorMod(CityOutline.hash(seed ^ (long) tx * 341873128712L
                ^ (long) tz * 132897987541L, 5), 11) != 0) {
            return false;
        }
        // The 5x5 may include lanes (5) and ward walls (16) at its edge, but every cell must be
        // yard, wall or lane.
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                byte b = at(l, tx + dx, tz + dz);
                if (b != 11 && b != 16 && b != 5) {
                    return false;
                }
                if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && b != 11) {
                    return false; // the inner 3x3 must be yard
                }
            }
        }
        return true;
    }

    /**
     * Lane paving by district and noise; e.g. a null district becomes MIDDLE, falls to the default
     * branch, and with n 0.6 gives mud bricks.
     */
    private static BlockState lane(CityDistrict d, int rx, int rz, double n) {
        if (d == null) {
            d = CityDistrict.MIDDLE;
        }
        return (switch (d) {
            case SLUM -> n < 0.35 ? Blocks.COARSE_DIRT : n < 0.6 ? Blocks.ROOTED_DIRT
                    : n < 0.8 ? Blocks.PACKED_MUD : Blocks.GRAVEL;
            case MARKET, ENTERTAINMENT -> n < 0.45 ? Blocks.POLISHED_BLACKSTONE_BRICKS
                    : n < 0.8 ? Blocks.MUD_BRICKS : Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS;
            case CARAVANSERAI, CRAFT, CANAL, GARRISON -> n < 0.4 ? Blocks.GRAVEL
                    : n < 0.75 ? Blocks.PACKED_MUD : Blocks.TUFF;
            case NOBLE, CORE -> Math.floorMod(rx + rz, 6) == 0
                    ? Blocks.CHISELED_POLISHED_BLACKSTONE
                    : n < 0.7 ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.POLISHED_BLACKSTONE;
            case TEMPLE, ACADEMY -> n < 0.6 ? Blocks.MUD_BRICKS
                    : Blocks.POLISHED_BLACKSTONE_BRICKS;
            // Any district not named above, MIDDLE included, lands here.
            default -> n < 0.55 ? Blocks.PACKED_MUD
                    : n < 0.85 ? Blocks.MUD_BRICKS : Blocks.POLISHED_BLACKSTONE;
        }).defaultBlockState();
    }

    /** Slum yards: bare dirt with the odd barrel, composter, dead bush or tuft of grass. */
    private void slumYard(WorldGenLevel level, int rx, int rz, int wx, int wz, BlockPos.MutableBlockPos p,
            double n) {
        // Ground by noise: coarse dirt under 0.4, dirt under 0.7, mud under 0.9, then rooted dirt.
        clearTop(level, p, wx, wz, surface + 4);
        set(level, p, wx, surface, wz, (n < 0.4 ? Blocks.COARSE_DIRT
                : n < 0.7 ? Blocks.DIRT : n < 0.9 ? Blocks.MUD : Blocks.ROOTED_DIRT)
                .defaultBlockState());
        // A per-cell hash, so the prop choice is fixed for a cell regardless of which chunk paints
        // it.
        long h = CityOutline.hash(seed ^ (long) rx * 73856093 ^ (long) rz * 19349663, 31);
        int roll = (int) Math.floorMod(h, 97L);
        BlockPos.MutableBlockPos q = p.set(wx, surface + 1, wz);
        if (!level.getBlockState(q).isAir()) {
            return;
        }
        // Out of 97 rolls: 0 is a barrel, 1 a composter, 2 and 3 a dead bush, 4 and 5 short grass;
        // the other 91 leave the ground bare.
        if (roll == 0) {
            level.setBlock(q, Blocks.BARREL.defaultBlockState(), 2);
        } else if (roll == 1) {
            level.setBlock(q, Blocks.COMPOSTER.defaultBlockState(), 2);
        } else if (roll < 4) {
            level.setBlock(q, Blocks.DEAD_BUSH.defaultBlockState(), 2);
        } else if (roll < 6) {
            level.setBlock(q, Blocks.SHORT_GRASS.defaultBlockState(), 2);
        }
    }

    /** Work yards: barrels, hay, cauldrons or grindstones, and the occasional cart or cloth
     * line. */
    private void workYard(WorldGenLevel level, CityDistrict d, int rx, int rz, int wx, int wz,
            BlockPos.MutableBlockPos p, double n) {
        // Market and entertainment yards are paved; other trade districts get gravel, mud or dirt.
        clearTop(level, p, wx, wz, surface + 4);
        boolean paved = d == CityDistrict.MARKET || d == CityDistrict.ENTERTAINMENT;
        set(level, p, wx, surface, wz, (paved ? n < 0.6 ? Blocks.PACKED_MUD
                : Blocks.POLISHED_BLACKSTONE_BRICKS : n < 0.5 ? Blocks.GRAVEL
                : n < 0.85 ? Blocks.PACKED_MUD : Blocks.COARSE_DIRT).defaultBlockState());
        // Salt 32 keeps these rolls apart from the slum and tree hashes.
        long h = CityOutline.hash(seed ^ (long) rx * 341873128712L
                ^ (long) rz * 132897987541L, 32);
        // Out of 61 rolls, 0 to 7 can place something and the rest leave the yard bare.
        int roll = (int) Math.floorMod(h, 61L);
        BlockPos.MutableBlockPos q = p.set(wx, surface + 1, wz);
        if (!level.getBlockState(q).isAir()) {
            return;
        }
        // Unmatched cases fall through to nothing: roll 2 in a market, or roll 3 outside a paved
        // yard.
        if (roll == 0) {
            level.setBlock(q, Blocks.BARREL.defaultBlockState(), 2);
        } else if (roll == 1) {
            level.setBlock(q, (d == CityDistrict.CRAFT ? Blocks.CAULDRON
                    : Blocks.HAY_BLOCK).defaultBlockState(), 2);
        } else if (roll == 2 && d != CityDistrict.MARKET) {
            level.setBlock(q, Blocks.HAY_BLOCK.defaultBlockState(), 2);
        } else if (roll == 3 && paved) {
            level.setBlock(q, Blocks.CRIMSON_FENCE.defaultBlockState(), 2);
            set(level, p, wx, surface + 2, wz, Blocks.LANTERN.defaultBlockState());
        } else if (roll == 4) {
            level.setBlock(q, Blocks.FLOWER_POT.defaultBlockState(), 2);
        } else if (roll == 5) {
            level.setBlock(q, (d == CityDistrict.CRAFT ? Blocks.GRINDSTONE
                    : Blocks.COMPOSTER).defaultBlockState(), 2);
        } else if (roll == 6 || roll == 7) {
            // Rolls 6 and 7 start a cart or a cloth line, laid from this cell in the +x or +z
            // direction.
            yardProp(level, layoutNow(), rx, rz, wx, wz, p, roll == 6);
        }
    }

    /**
     * Rebuilds the layout through layout(), since workYard is not handed the layout column()
     * holds.
     */
    private CityPlanner.Layout layoutNow() {
        return layout();
    }

    /** A hay cart or a cloth line between two posts, laid along one axis, only where the whole
     * run is open yard. */
    private void yardProp(WorldGenLevel level, CityPlanner.Layout l, int rx, int rz, int wx,
            int wz, BlockPos.MutableBlockPos p, boolean cart) {
        // 7rx + 3rz has the same parity as rx + rz, so runs go along x where rx + rz is even and
        // along z otherwise.
        boolean alongX = Math.floorMod(rx * 7 + rz * 3, 2) == 0;
        // A cart takes three cells and a cloth line five.
        int len = cart ? 3 : 5;
        // Every cell of the run must be yard (11) and clear above its surface before anything is
        // placed, so a prop is never half built. The run uses this column's surface height
        // throughout.
        for (int i = 0; i < len; i++) {
            int ax = rx + (alongX ? i : 0);
            int az = rz + (alongX ? 0 : i);
            if (at(l, ax, az) != 11) {
                return;
            }
            if (!level.getBlockState(p.set(wx + (alongX ? i : 0), surface + 1,
                    wz + (alongX ? 0 : i))).isAir()) {
                return;
            }
        }
        // Carts are two hay blocks and a fence shaft.
        for (int i = 0; i < len; i++) {
            int x = wx + (alongX ? i : 0);
            int z = wz + (alongX ? 0 : i);
            if (cart) {
                set(level, p, x, surface + 1, z,
                        (i < 2 ? Blocks.HAY_BLOCK : Blocks.SPRUCE_FENCE).defaultBlockState());
            } else {
                // The end cells are three-high posts. Cells between carry the rail at surface + 3,
                // with a sheet hung below it at i 1 and 3 and a gap at i 2.
                boolean post = i == 0 || i == len - 1;
                if (post) {
                    for (int y = 1; y <= 3; y++) {
                        set(level, p, x, surface + y, z, Blocks.SPRUCE_FENCE.defaultBlockState());
                    }
                } else {
                    set(level, p, x, surface + 3, z, Blocks.SPRUCE_FENCE.defaultBlockState());
                    // Sheet colour cycles with position: white, light blue, then red.
                    var sheet = (switch (Math.floorMod(rx + rz + i, 3)) {
                        case 0 -> Blocks.WOOL.white();
                        case 1 -> Blocks.WOOL.lightBlue();
                        default -> Blocks.WOOL.red();
                    }).defaultBlockState();
                    if (i != 2) {
                        set(level, p, x, surface + 2, z, sheet);
                    }
                }
            }
        }
    }

    /**
     * Forces the bottom-slab state, used for caps and parapets so they sit on the block below.
     */
    private static BlockState slab(BlockState s) {
        return s.setValue(SlabBlock.TYPE, SlabType.BOTTOM);
    }
}
