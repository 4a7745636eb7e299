package com.syrobex.murimcraft.map;

import com.syrobex.murimcraft.map.SurfaceClass.Ground;
import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.village.network.RoadBlocks;
import com.syrobex.murimcraft.village.network.RoadStyles;
import com.syrobex.murimcraft.village.network.WorldRoads;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Samples overworld chunk surfaces into {@link WorldSurvey}: chunks are queued as they load and drained in
 * bounded batches from the server tick, sampled again as they unload, and on demand for a block area.
 */
public final class SurveyCapture {
    // Loaded chunks waiting to be sampled; every access holds the set's own lock.
    private static final int PENDING_CAP = 8192;
    /**
     * Caps how much sampling one server tick does; PENDING_CAP bounds memory, and loads past the
     * cap are dropped until an unload or area sample covers those chunks.
     */
    private static final int PER_TICK = 24;                   // chunks sampled per drain
    private static final Set<Long> PENDING = new LinkedHashSet<>();

    private SurveyCapture() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SurveyCapture::onLoad);
        NeoForge.EVENT_BUS.addListener(SurveyCapture::onUnload);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post t) ->
                drain(t.getServer().overworld()));
    }

    private static boolean wanted(Object levelObj) {
        return levelObj instanceof ServerLevel level
                && level.dimension() == Level.OVERWORLD
                && !(level.getServer() instanceof GameTestServer); // game test servers are skipped
    }

    private static void onLoad(ChunkEvent.Load event) {
        if (!wanted(event.getLevel())) return;
        ChunkPos pos = ((LevelChunk) event.getChunk()).getPos();
        synchronized (PENDING) {
            // Packing into a long lets the set discard repeat loads of the same chunk.
            if (PENDING.size() < PENDING_CAP) PENDING.add(ChunkPos.pack(pos.x(), pos.z()));
        }
    }

    /** Samples a chunk as it unloads, so the survey keeps its last state. */
    private static void onUnload(ChunkEvent.Unload event) {
        if (!wanted(event.getLevel())
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        ServerLevel level = (ServerLevel) event.getLevel();
        ChunkPos pos = chunk.getPos();
        // Unload runs on a chunk that is still complete, so the survey keeps the last reading even
        // after the chunk leaves memory.
        WorldSurvey.get(level.getServer()).put(pos.x(), pos.z(), columns(level, chunk));
    }

    /** Samples a bounded batch of queued chunks that are still loaded; never loads or generates a chunk. */
    public static void drain(ServerLevel level) {
        if (level == null || level.getServer() instanceof GameTestServer) return;
        long[] batch;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) return;
            // The batch is taken out under the lock and sampled outside it, so loads on other
            // threads are not held up by block reads.
            batch = new long[Math.min(PER_TICK, PENDING.size())];
            Iterator<Long> it = PENDING.iterator();
            for (int i = 0; i < batch.length; i++) {
                batch[i] = it.next();
                it.remove();
            }
        }
        WorldSurvey survey = WorldSurvey.get(level.getServer()); // resolve once per drain, never per chunk
        for (long packed : batch) {
            int cx = ChunkPos.getX(packed), cz = ChunkPos.getZ(packed);
            // getChunkNow returns only chunks already in memory, so draining never forces a load.
            ChunkAccess chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk != null) survey.put(cx, cz, columns(level, chunk)); // null = no longer loaded
        }
    }

    /**
     * Samples every loaded chunk overlapping the block box. Returns how many chunks were actually in memory.
     */
    public static int sampleLoaded(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        WorldSurvey survey = WorldSurvey.get(level.getServer());
        int n = 0;
        // Shifting by 4 floors the block coordinate to its chunk, also for negative values: block
        // -1 is in chunk -1.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                ChunkAccess chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk != null) {
                    survey.put(cx, cz, columns(level, chunk));
                    n++;
                }
            }
        }
        return n;
    }

    /** Samples a chunk with hints from the planned roads and from the survey's previous reading. */
    public static byte[] columns(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        // 4×4 regions of this chunk that a planned road's cells pass through.
        boolean[] laid = new boolean[16];
        long key = WorldRoads.chunkKey(pos.getMinBlockX(), pos.getMinBlockZ());
        List<WorldRoads.Road> roads =
                WorldRoads.enabled(level) ? NativeRoads.view(level).roads : List.<WorldRoads.Road>of();
        for (WorldRoads.Road road : roads) {
            WorldRoads.Planned planned = road.plannedOrNull();
            if (planned == null) continue;
            List<WorldRoads.Cell> cells = planned.byChunk().get(key);
            if (cells == null) continue;
            // Each region is 4 blocks wide; local x 9, z 14 gives (9/4)*4 + 14/4 = 2*4 + 3 =
            // region 11.
            for (WorldRoads.Cell cell : cells) laid[(cell.x() & 15) / 4 * 4 + (cell.z() & 15) / 4] = true;
        }
        // Read before sampling, so was() sees the previous reading and not the one being made now.
        byte[] before = WorldSurvey.get(level.getServer()).grid().chunk(pos.x(), pos.z());
        return columns(chunk, new RoadHint() {
            @Override public boolean deck(int sx, int sz) { return laid[sx * 4 + sz]; }
            @Override public boolean was(int sx, int sz) {
                // Each region takes two bytes, height first, so its class byte is at
                // (sx*4+sz)*2+1.
                return before != null && SurfaceClass.road(before[(sx * 4 + sz) * 2 + 1] & 0xFF);
            }
        });
    }

    /** Passable on the way down: no fluid, and either not motion-blocking or leaves. */
    private static boolean open(BlockState state) {
        // Leaves are treated as open so the descent can pass through a canopy to the ground under
        // it.
        return state.getFluidState().isEmpty()
                && (!blocksMotion(state) || state.getBlock() instanceof LeavesBlock);
    }

    /** Samples a chunk without road hints. */
    public static byte[] columns(ChunkAccess chunk) { return columns(chunk, null); }

    /**
     * Packs each 4×4 region of the chunk into two bytes: mean ground height + 64, and its
     * {@link SurfaceClass} value with the road and canopy bits.
     */
    static byte[] columns(ChunkAccess chunk, @Nullable RoadHint hint) {
        ChunkPos pos = chunk.getPos();
        // 16 regions × 2 bytes each.
        byte[] out = new byte[32];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int[] tally = new int[SurfaceClass.Ground.values().length];
        Ground[] kinds = new Ground[16];
        int[] tops = new int[kinds.length];
        boolean[] surely = new boolean[kinds.length];
        int minY = chunk.getMinY();
        for (int sx = 0; sx < 4; sx++) {
            for (int sz = 0; sz < 4; sz++) {
                Arrays.fill(tally, 0); // one region per reuse; tally carries nothing between them
                int heightSum = 0, lowest = Integer.MAX_VALUE, made = 0, leaves = 0, floorSum = 0, waterCols = 0;
                for (int dx = 0; dx < 4; dx++) {
                    for (int dz = 0; dz < 4; dz++) {
                        int lx = sx * 4 + dx, lz = sz * 4 + dz;
                        // Heightmaps give the first free Y above the top block, so 1 is taken off;
                        // both are clamped to the world floor for empty columns.
                        int groundY = Math.max(minY,
                                chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz) - 1);
                        int topY = Math.max(minY,
                                chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz) - 1);
                        // Start two blocks above the heightmap ground and descend through open blocks,
                        // at most ten, to the floor block.
                        groundY = Math.min(groundY + 2, chunk.getMaxY());
                        cursor.set(pos.getMinBlockX() + lx, groundY, pos.getMinBlockZ() + lz);
                        BlockState ground = chunk.getBlockState(cursor);
                        // The descent stops at ten steps or at minY, so a deep cave shaft leaves
                        // the floor at whatever block was reached.
                        for (int down = 0; down < 10 && groundY > minY && open(ground); down++) {
                            groundY--;
                            cursor.setY(groundY);
                            ground = chunk.getBlockState(cursor);
                        }
                        Ground kind = ground(ground);
                        // Gravel or coarse dirt laid on a stone footing reads as a road.
                        if ((kind == Ground.GRAVEL || kind == Ground.SOIL)
                                && (ground.is(Blocks.GRAVEL) || ground.is(Blocks.COARSE_DIRT))) {
                            cursor.setY(groundY - 1);
                            // A gravel or coarse dirt column that rests on a footing block is read
                            // as road, not as loose natural ground.
                            if (footing(chunk.getBlockState(cursor))) kind = Ground.ROAD;
                            cursor.setY(groundY); // leave the cursor where the rest of the column expects it
                        }
                        kinds[dx * 4 + dz] = kind;
                        // Road surface blocks read directly; these skip the height check below.
                        surely[dx * 4 + dz] = ground.is(Blocks.DIRT_PATH) || ground.is(Blocks.GRAVEL)
                                || ground.is(Blocks.COARSE_DIRT);
                        tops[dx * 4 + dz] = groundY;
                        // Water columns are left out so a lake floor does not pull the lowest dry
                        // floor down for the BUILT check below.
                        if (kind != Ground.WATER) lowest = Math.min(lowest, groundY); // lowest dry floor
                        heightSum += groundY;
                        if (kind == Ground.WATER) {
                            waterCols++;
                            // Only water columns add to floorSum, so depth is the mean surface
                            // minus the mean sea floor of those columns alone.
                            floorSum += Math.max(minY, chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, lx, lz) - 1);
                        }
                        // A higher world surface over the ground means something covers the
                        // column; only leaves there count toward canopy.
                        if (topY > groundY) {
                            cursor.setY(topY);
                            if (chunk.getBlockState(cursor).getBlock() instanceof LeavesBlock) leaves++;
                        }
                    }
                }
                int cols = 16;
                for (int c = 0; c < cols; c++) {
                    Ground kind = kinds[c];
                    // A footing road more than five blocks above the region's lowest dry floor counts as built.
                    if (kind == Ground.ROAD && !surely[c]
                            && tops[c] > lowest + 5) kind = Ground.BUILT;
                    if (kind == Ground.ROAD || kind == Ground.BUILT) made++;
                    tally[kind.ordinal()]++;
                }
                // Integer division truncates toward zero, so a negative mean rounds up: -33/16
                // gives -2.
                int height = heightSum / cols; // mean ground height of the region
                Ground main = majority(tally);
                // With no water columns depth is 0, so a water-majority region must rely on the
                // deep ocean tag for DEEP_WATER.
                int depth = waterCols == 0 ? 0 : height - floorSum / waterCols;
                // The region's centre block, e.g. +2 within each 4-block region, picks the biome
                // sample.
                int bx = pos.getMinBlockX() + sx * 4 + 2, bz = pos.getMinBlockZ() + sz * 4 + 2;
                Holder<Biome> biome = chunk.getNoiseBiome(
                        QuartPos.fromBlock(bx), QuartPos.fromBlock(height), QuartPos.fromBlock(bz));
                String path = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
                int cls = SurfaceClass.classify(main, path, biome.is(BiomeTags.IS_RIVER), biome.is(BiomeTags.IS_OCEAN),
                        biome.is(BiomeTags.IS_DEEP_OCEAN), depth);
                // Enough built columns, or many made ones with at least one built, mark a dry region BUILT.
                if ((tally[Ground.BUILT.ordinal()] >= 3
                        || (made >= 10 && tally[Ground.BUILT.ordinal()] >= 1))
                        && main != Ground.WATER) cls = SurfaceClass.BUILT;
                boolean deck = tally[Ground.ROAD.ordinal()] > 0;
                // Road bit: a planned road passes here, or a road surface where the survey saw a road before.
                if (hint != null && (hint.deck(sx, sz) || (deck && hint.was(sx, sz)))) cls |= SurfaceClass.ROAD;
                // Six of the region's sixteen columns under leaves mark the canopy.
                if (leaves >= 6) cls |= SurfaceClass.CANOPY;
                int i = (sx * 4 + sz) * 2;
                // Stored as an unsigned byte, so heights below -64 clamp to 0 and above 191 clamp
                // to 255.
                out[i] = (byte) Math.max(0, Math.min(255, height + 64));
                out[i + 1] = (byte) cls;
            }
        }
        return out;
    }

    /** Most common ground kind, ignoring ROAD and BUILT; SOIL when none was counted. */
    private static Ground majority(int[] tally) {
        // A bestN of -1 lets the first counted kind win; strict > keeps the earlier enum kind on
        // ties.
        Ground best = Ground.SOIL;
        int bestN = -1;
        for (Ground g : Ground.values()) {
            if (g == Ground.ROAD || g == Ground.BUILT) continue;
            if (tally[g.ordinal()] > bestN) { bestN = tally[g.ordinal()]; best = g; }
        }
        // When every column was ROAD or BUILT, all counts are 0 and SOIL is returned.
        return bestN <= 0 ? Ground.SOIL : best;
    }

    /** A block whose presence under a gravel or coarse dirt coat marks that coat as a road. */
    static boolean footing(BlockState state) {
        return state.is(Blocks.STONE_BRICKS) || state.is(Blocks.BLACKSTONE)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.MUD_BRICKS)
                || state.is(Blocks.SANDSTONE);
    }

    /** Column floor block → {@link Ground}. */
    static Ground ground(BlockState state) {
        // Fluids first: lava, then water; a solid waterlogged block counts as built.
        if (!state.getFluidState().isEmpty()) {
            // Lava is checked first, so a block holding any lava fluid is LAVA whatever else it
            // is.
            if (state.getFluidState().is(FluidTags.LAVA)) return Ground.LAVA;
            if (state.is(Blocks.WATER) || state.getFluidState().is(FluidTags.WATER)) {
                // A waterlogged block that blocks motion, such as a slab, reads as built; other
                // waterlogged blocks read as water.
                return state.is(Blocks.WATER) || !blocksMotion(state) ? Ground.WATER : Ground.BUILT;
            }
        }
        // Road surfaces: paths, paving stone families, trail slabs and slabs of a road deck material.
        if (state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.DEEPSLATE_TILES) || state.is(Blocks.DEEPSLATE_TILE_SLAB)
                || state.is(Blocks.DEEPSLATE_TILE_STAIRS)
                || state.is(Blocks.STONE_BRICKS)
                || state.is(Blocks.CRACKED_STONE_BRICKS)
                || state.is(Blocks.STONE_BRICK_STAIRS)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.COBBLESTONE_STAIRS)
                || state.is(Blocks.POLISHED_BLACKSTONE) || state.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                || state.is(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS)
                || state.is(Blocks.COBBLESTONE_SLAB) || state.is(Blocks.STONE_BRICK_SLAB)
                || state.is(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB) || state.is(Blocks.POLISHED_BLACKSTONE_SLAB)
                || state.is(RoadBlocks.TRAIL_SLAB.get())
                || (state.getBlock() instanceof SlabBlock && RoadStyles.deckMaterial(state)))
            return Ground.ROAD;
        // Order matters: road surfaces are caught first, so stone brick slabs are ROAD before the
        // generic SLABS tag makes them BUILT.
        if (state.is(BlockTags.ICE)) return Ground.ICE;
        if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.SNOW)) return Ground.SNOW;
        if (state.is(Blocks.RED_SAND)) return Ground.RED_SAND;
        if (state.is(BlockTags.SAND) || state.is(Blocks.SANDSTONE)) return Ground.SAND;
        if (state.is(Blocks.GRAVEL)) return Ground.GRAVEL;
        if (state.is(Blocks.FARMLAND)) return Ground.FARMLAND;
        if (state.is(Blocks.MUD) || state.is(Blocks.MUDDY_MANGROVE_ROOTS) || state.is(Blocks.MANGROVE_ROOTS))
            return Ground.MUD;
        // Building materials.
        if (state.is(BlockTags.PLANKS) || state.is(BlockTags.STAIRS) || state.is(BlockTags.SLABS)
                || state.is(BlockTags.WALLS) || state.is(BlockTags.WOOL) || state.is(BlockTags.FENCES)
                || state.is(Blocks.BRICKS) || state.is(Blocks.GLASS) || state.is(Blocks.MUD_BRICKS)
                || state.is(Blocks.HAY_BLOCK))
            return Ground.BUILT;
        // Checked after the road and building lists, so cobblestone and stone bricks never fall
        // through to STONE.
        if (state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.MOSSY_COBBLESTONE)
                || state.is(Blocks.CALCITE) || state.is(Blocks.DRIPSTONE_BLOCK))
            return Ground.STONE;
        return Ground.SOIL;
    }

    /** Solid blocks block motion, except cobwebs and bamboo saplings. */
    private static boolean blocksMotion(BlockState s) {
        Block b = s.getBlock();
        // Cobwebs and bamboo saplings count as solid, yet the descent should pass through them.
        return b != Blocks.COBWEB && b != Blocks.BAMBOO_SAPLING && s.isSolid();
    }

    /** Road knowledge from outside the block read, per 4×4 region of a chunk. */
    public interface RoadHint {
        /**
         * True when a planned road passes through region (sx, sz).
         */
        boolean deck(int sx, int sz);
        /**
         * True when the previous survey reading of region (sx, sz) had the road bit.
         */
        boolean was(int sx, int sz);
    }
}
