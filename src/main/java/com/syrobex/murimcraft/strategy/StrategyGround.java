package com.syrobex.murimcraft.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Builds strategic facilities into the overworld from the mod's village
 * templates. A site is first checked for vanilla structure pieces, then
 * scaffolded, then stamped, and once standing it wears down with the ruin of
 * its site.
 */
public final class StrategyGround {

    /** Template blocks kept along each horizontal axis. */
    private static final int FOOTPRINT = 16;
    /** Template layers kept. */
    private static final int HEIGHT = 12;

    /** Stamped blocks per template, read once. */
    private static final Map<String, List<Stamp>> STAMPS = new HashMap<>();

    /**
     * One block of a template, as an offset from the site origin (x, z) and its ground level (y).
     */
    private record Stamp(int dx, int dy, int dz, BlockState state) {}

    private StrategyGround() {}

    /**
     * Queue overworld chunks as they load and work through the queue on the
     * server tick.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(StrategyGround::onLoad);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> drainLoaded(e.getServer()));
    }

    /** Only overworld chunks, and none on a game test server. */
    private static void onLoad(ChunkEvent.Load event) {
        // Chunk loads fire for every level; jobs live only in the overworld, and drainLoaded
        // always reads the overworld.
        if (!(event.getLevel() instanceof ServerLevel level
                && level.dimension() == Level.OVERWORLD)) {
            return;
        }
        // Game test servers build their own arenas; queueing their chunks would stamp facilities
        // into test structures.
        if (level.getServer() instanceof net.minecraft.gametest.framework.GameTestServer) {
            return;
        }
        // A LinkedHashSet keeps load order and drops repeat loads of the same chunk before it is
        // drained.
        LOADED.add(event.getChunk().getPos().pack());
    }

    /**
     * Touched only from server-thread events, so it carries no locking.
     */
    private static final java.util.LinkedHashSet<Long> LOADED = new java.util.LinkedHashSet<>();

    /**
     * Up to 64 queued chunks a tick; every one that is still loaded has its
     * jobs stepped.
     */
    private static void drainLoaded(net.minecraft.server.MinecraftServer server) {
        if (LOADED.isEmpty()) {
            return;
        }
        ServerLevel level = server.overworld();
        // The cap spreads a burst of chunk loads over several ticks. With 150 queued, ticks take
        // 64, 64, then 22.
        long[] batch = new long[Math.min(64, LOADED.size())];
        var it = LOADED.iterator();
        for (int n = 0; n < batch.length; n++) {
            batch[n] = it.next();
            it.remove();
        }
        for (long packed : batch) {
            int cx = ChunkPos.getX(packed);
            int cz = ChunkPos.getZ(packed);
            // A chunk may have unloaded between its load event and this tick; it is skipped, not
            // requeued, and waits for its next load.
            if (level.getChunkSource().getChunkNow(cx, cz) != null) {
                stepChunk(level, cx, cz);
            }
        }
    }

    /** Step the jobs whose origin lies in one chunk. */
    private static void stepChunk(ServerLevel level, int cx, int cz) {
        StrategyWorld world = StrategyLedger.get(level.getServer()).world();
        boolean stepped = false;
        // Copied because step can call world.skipped or world.built, which may change the live
        // list mid-iteration.
        for (StrategyWorld.Work work : java.util.List.copyOf(world.works())) {
            // The shift turns a block coordinate into its chunk coordinate, floor-wise for
            // negatives too: x = -1 lands in chunk -1.
            if (work.x >> 4 == cx && work.z >> 4 == cz) {
                step(level, world, work);
                stepped = true;
            }
        }
        // Collapse checks, delivery and saving run only when a job here moved, so quiet chunk
        // loads cost nothing beyond the scan.
        if (stepped) {
            finish(level, world);
        }
    }

    /**
     * Advance whatever district sits on chunks that are loaded right now. The
     * rest wait until someone goes there.
     */
    public static void advanceLoaded(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        StrategyWorld world = StrategyLedger.get(level.getServer()).world();

        for (StrategyWorld.Work work : java.util.List.copyOf(world.works())) {
            if (level.getChunkSource().getChunkNow(work.x >> 4, work.z >> 4) == null) {
                continue;
            }
            step(level, world, work);
        }
        // Unlike stepChunk, this always finishes, even when no job was loaded.
        finish(level, world);
    }

    /**
     * Check every site owner for collapse, deliver the world and mark the
     * ledger for saving.
     */
    private static void finish(ServerLevel level, StrategyWorld world) {
        StrategyRules rules = StrategyService.rules(level.getServer());
        java.util.List<String> owners = new java.util.ArrayList<>();
        for (StrategyWorld.Site site : world.sites()) {
            // Owners are gathered once each so collapseIfDead runs a single time per owner,
            // however many sites it holds.
            if (!owners.contains(site.owner)) {
                owners.add(site.owner);
            }
        }
        for (String owner : owners) {
            world.collapseIfDead(rules, owner);
        }
        StrategyService.deliver(level.getServer(), world);
        StrategyLedger.get(level.getServer()).saved();
    }

    private static void step(ServerLevel level, StrategyWorld world, StrategyWorld.Work work) {
        // Phases: 0 or below waits for a structure check, 1 is scaffolded, 2 is standing and
        // decays, 3 is left alone.
        if (work.phase == 3) {
            return;
        }
        if (work.phase <= 0) {
            // Three-valued: null means undecided, and the job stays in its phase to be judged
            // again.
            Boolean clear = clearOfStructures(level, work);
            if (clear == null) {
                return; // chunk not loaded yet - judge again when someone looks
            }
            if (!clear) {
                world.skipped(work);
                return;
            }
            raiseScaffold(level, work);
            // The phase moves on only after the scaffold, so the stamp on a later step reads the
            // groundY recorded here.
            work.phase = 1;
            return;
        }
        if (work.phase == 1) {
            // An incomplete stamp leaves phase 1; the next step stamps again, rewriting blocks
            // already placed, which show accepts as unchanged.
            if (stamp(level, work)) {
                clearScaffold(level, work);
                work.phase = 2;
                world.built(work);
            }
            return;
        }
        // Standing: wear with the ruin it carries.
        decay(level, world, work);
    }

    /** No sample of the footprint touches a vanilla structure piece. */
    static Boolean clearOfStructures(ServerLevel level, StrategyWorld.Work work) {
        return clearAt(level, work.x, work.z);
    }

    /**
     * Whether a 16x16 footprint and a two-block border stand clear of every
     * vanilla structure piece, sampled every three blocks just below and just
     * above the surface. Null while a sampled chunk is not loaded.
     */
    public static Boolean clearAt(ServerLevel level, int wx, int wz) {
        // The loop starts two blocks before the origin but stops at the footprint's last block, so
        // the border is sampled on the low side only. Steps of three from wx - 2 give 6 samples
        // per axis, 36 columns in all.
        for (int x = wx - 2; x <= wx + FOOTPRINT - 1; x += 3) {
            for (int z = wz - 2; z <= wz + FOOTPRINT - 1; z += 3) {
                ChunkAccess chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                if (chunk == null) {
                    return null;
                }
                // Heightmap lookups take chunk-local coordinates; & 15 keeps negatives in 0..15.
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
                // One block below and one above the surface catch both buried and standing pieces.
                for (int y : new int[] {top - 1, top + 1}) {
                    if (level.structureManager()
                            .getStructureWithPieceAt(new net.minecraft.core.BlockPos(x, y, z),
                                    (net.minecraft.core.Holder<
                                                    net.minecraft.world.level.levelgen.structure.Structure>
                                            s) -> true)
                            .isValid()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Record the site's ground level and raise a 5x5 scaffold, four high,
     * wherever there is air around the site's origin.
     */
    private static void raiseScaffold(ServerLevel level, StrategyWorld.Work work) {
        ChunkAccess chunk = level.getChunkSource().getChunkNow(work.x >> 4, work.z >> 4);
        if (chunk == null) {
            return;
        }
        int ground = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, work.x & 15, work.z & 15);
        // An empty column can report a height under the level floor; clamping keeps the scaffold
        // and later stamps inside the world.
        if (ground < chunk.getMinY()) {
            ground = chunk.getMinY();
        }
        // Recorded before any block goes up, so the scaffold itself never lifts the ground level
        // used by stamp and decay.
        work.groundY = ground;
        BlockState scaffold = Blocks.SCAFFOLDING.defaultBlockState();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy < 4; dy++) {
                    net.minecraft.core.BlockPos pos =
                            new net.minecraft.core.BlockPos(work.x + dx, ground + dy, work.z + dz);
                    ChunkAccess target = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    // Only air is filled, so the scaffold never replaces terrain, and
                    // clearScaffold removes only scaffolding.
                    if (target != null && target.getBlockState(pos).isAir()) {
                        put(level, pos.getX(), pos.getY(), pos.getZ(), scaffold);
                    }
                }
            }
        }
    }

    /**
     * Lay the facility's template. Returns true when every chunk it covers was
     * loaded and at least one block was placed.
     */
    private static boolean stamp(ServerLevel level, StrategyWorld.Work work) {
        List<Stamp> stamps = stamps(level, work.facility);
        // Integer.MIN_VALUE marks a ground never recorded; 0 stands in so the offsets cannot
        // overflow.
        int ground = work.groundY == Integer.MIN_VALUE ? 0 : work.groundY;
        boolean complete = true;
        int placed = 0;
        for (Stamp stamp : stamps) {
            int x = work.x + stamp.dx();
            int y = ground + stamp.dy();
            int z = work.z + stamp.dz();
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                complete = false;
                continue;
            }
            if (put(level, x, y, z, stamp.state())) {
                placed++;
            }
        }
        // Nothing landed: leave visible mass rather than an empty footprint.
        if (placed == 0) {
            BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
            for (int dx = 0; dx <= 2; dx++) {
                for (int dz = 0; dz <= 2; dz++) {
                    if (put(level, work.x + dx, ground, work.z + dz, cobble)) {
                        placed++;
                    }
                    put(level, work.x + dx, ground + 1, work.z + dz, Blocks.STONE_BRICKS.defaultBlockState());
                }
            }
        }
        return complete && placed > 0;
    }

    /** The site's edge. */
    public static int footprint() {
        return FOOTPRINT;
    }

    /**
     * The first block above the surface of a loaded column, or
     * {@link Integer#MIN_VALUE} when its chunk is not loaded.
     */
    public static int surface(ServerLevel level, int x, int z) {
        ChunkAccess chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) {
            return Integer.MIN_VALUE;
        }
        // The heightmap gives the first free height above the top block; +1 lands one further up,
        // clamped to the floor.
        return Math.max(chunk.getMinY(), chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15) + 1);
    }

    /**
     * Place a facility's template at (x, ground, z), only into air or
     * replaceable blocks. Returns the number of blocks placed, or -1 when the
     * footprint is not fully loaded.
     */
    public static int placeInAir(ServerLevel level, String facility, int x, int ground, int z) {
        // Every chunk under the footprint must be loaded.
        for (int cx = x >> 4; cx <= (x + FOOTPRINT - 1) >> 4; cx++) {
            for (int cz = z >> 4; cz <= (z + FOOTPRINT - 1) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                    return -1;
                }
            }
        }
        int placed = 0;
        for (Stamp stamp : stamps(level, facility)) {
            if (putInAir(level, x + stamp.dx(), ground + stamp.dy(), z + stamp.dz(), stamp.state())) {
                placed++;
            }
        }
        return placed;
    }

    /** {@link #put}, but only into air or replaceable blocks holding no fluid. */
    public static boolean putInAir(ServerLevel level, int x, int y, int z, BlockState state) {
        ChunkAccess chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null || y < chunk.getMinY() || y >= chunk.getMaxY()) {
            return false;
        }
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
        BlockState previous = chunk.getBlockState(pos);
        // Replaceable blocks holding water or lava are refused as well, so no template block ends
        // a fluid source.
        if (!previous.isAir() && !(previous.canBeReplaced() && previous.getFluidState().isEmpty())) {
            return false;
        }
        return show(level, chunk, pos, state);
    }

    /** The scaffold comes down. */
    private static void clearScaffold(ServerLevel level, StrategyWorld.Work work) {
        int ground = work.groundY == Integer.MIN_VALUE ? 0 : work.groundY;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Clears six layers while raiseScaffold builds four, covering scaffolding that
                // grew above its own height.
                for (int dy = 0; dy < 6; dy++) {
                    net.minecraft.core.BlockPos pos =
                            new net.minecraft.core.BlockPos(work.x + dx, ground + dy, work.z + dz);
                    ChunkAccess chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    if (chunk != null && chunk.getBlockState(pos).is(Blocks.SCAFFOLDING)) {
                        show(level, chunk, pos, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }

    /**
     * Apply a rise in ruin to a standing facility. Only sites of player-managed
     * owners decay.
     */
    private static void decay(ServerLevel level, StrategyWorld world, StrategyWorld.Work work) {
        StrategyWorld.Site site = world.site(work.site);
        if (site == null || work.groundY == Integer.MIN_VALUE) {
            return;
        }
        StrategyRules rules = StrategyService.rules(level.getServer());
        // appliedRuin records the level already worked in, so each ruin level rewrites the blocks
        // once, not every step.
        if (!world.playerManaged(rules, site.owner) || site.ruin <= work.appliedRuin) {
            return;
        }
        int ground = work.groundY;
        for (Stamp stamp : stamps(level, work.facility)) {
            net.minecraft.core.BlockPos pos =
                    new net.minecraft.core.BlockPos(work.x + stamp.dx(), ground + stamp.dy(), work.z + stamp.dz());
            ChunkAccess chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) {
                continue;
            }
            BlockState state = chunk.getBlockState(pos);
            // Blocks removed by players or earlier ruin are not brought back.
            if (state.isAir() || state.is(Blocks.SCAFFOLDING)) {
                continue;
            }
            BlockState next = ruined(state, site.ruin, stamp.dx(), stamp.dy(), stamp.dz());
            // ruined returns the same instance when nothing changes, so reference comparison skips
            // needless writes.
            if (next != state) {
                show(level, chunk, pos, next);
            }
        }
        work.appliedRuin = site.ruin;
    }

    /** What a block looks like at the given ruin. */
    private static BlockState ruined(BlockState state, int ruin, int dx, int dy, int dz) {
        if (ruin >= 3) {
            // Only the ground layer stands, as cobblestone.
            return dy > 0 ? Blocks.AIR.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
        }
        if (ruin == 2) {
            // The parity of the offset sum thins the build into a checkerboard, so about half the
            // blocks stand as cobblestone.
            return ((dx + dy + dz) & 1) == 0 ? Blocks.AIR.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
        }
        // Age first.
        if (state.is(Blocks.STONE) || state.is(Blocks.COBBLESTONE) || state.is(Blocks.STONE_BRICKS) || state.is(
                Blocks.DEEPSLATE)) {
            return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        }
        return state;
    }

    private static boolean put(ServerLevel level, int x, int y, int z, BlockState state) {
        ChunkAccess chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null || y < chunk.getMinY() || y >= chunk.getMaxY()) {
            return false;
        }
        return show(level, chunk, new net.minecraft.core.BlockPos(x, y, z), state);
    }

    /**
     * Lay one block with flag 2: clients are told, neighbours get no block
     * updates. Blocks holding a block entity are never replaced.
     */
    public static boolean show(ServerLevel level, ChunkAccess chunk, net.minecraft.core.BlockPos pos,
                               BlockState state) {
        BlockState previous = chunk.getBlockState(pos);
        // Block states are interned, so identity means no change; this counts as placed.
        if (previous == state) {
            return true;
        }
        if (previous.hasBlockEntity()) {
            return false; // never destroy a container or an inscribed stone
        }
        // Flag 2 skips neighbour updates, so placed sand, water or redstone does not react until
        // something else updates it.
        return level.setBlock(pos, state, 2);
    }

    /** A facility's template blocks, clipped to the footprint and cached per template. */
    private static List<Stamp> stamps(ServerLevel level, String facility) {
        String path = template(facility);
        List<Stamp> cached = STAMPS.get(path);
        if (cached != null) {
            return cached;
        }
        List<Stamp> built = new ArrayList<>();
        CompoundTag tag;
        try {
            var template = level.getStructureTemplateManager()
                    .getOrCreate(Identifier.fromNamespaceAndPath("murimcraft", path));
            tag = template.save(new CompoundTag());
        } catch (RuntimeException ignored) {
            STAMPS.put(path, fallbackStamp());
            return STAMPS.get(path);
        }
        ListTag palette = tag.getListOrEmpty("palette");
        var blocks = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            states.add(NbtUtils.readBlockState(blocks, palette.getCompoundOrEmpty(i)));
        }
        tag.getListOrEmpty("blocks").compoundStream().forEach(block -> {
            ListTag pos = block.getListOrEmpty("pos");
            int dx = pos.getIntOr(0, 0);
            int dy = pos.getIntOr(1, 0);
            int dz = pos.getIntOr(2, 0);
            // Blocks outside the 16 x 12 x 16 box are dropped, so larger templates are cut, not
            // shifted.
            if (dx < 0 || dz < 0 || dy < 0 || dx >= FOOTPRINT || dz >= FOOTPRINT || dy >= HEIGHT) {
                return;
            }
            int id = block.getIntOr("state", 0);
            // An index outside the palette skips the block rather than throwing.
            if (id < 0 || id >= states.size()) {
                return;
            }
            BlockState state = states.get(id);
            // Structure helper blocks and air are not laid; templates wholly of them fall back to
            // cobblestone.
            if (state.isAir() || state.is(Blocks.STRUCTURE_VOID) || state.is(Blocks.STRUCTURE_BLOCK) || state.is(
                    Blocks.JIGSAW)) {
                return;
            }
            built.add(new Stamp(dx, dy, dz, state));
        });
        if (built.isEmpty()) {
            built.addAll(fallbackStamp());
        }
        // The cached list is unmodifiable and shared by every later caller.
        STAMPS.put(path, List.copyOf(built));
        return STAMPS.get(path);
    }

    /** A site is never left to empty air. */
    private static List<Stamp> fallbackStamp() {
        List<Stamp> built = new ArrayList<>();
        for (int dx = 0; dx <= 2; dx++) {
            for (int dz = 0; dz <= 2; dz++) {
                built.add(new Stamp(dx, 0, dz, Blocks.COBBLESTONE.defaultBlockState()));
            }
        }
        return built;
    }

    /** Facility to template path; anything unknown gets the mine. */
    static String template(String facility) {
        return switch (facility) {
            case "market" -> "village/demonic_town/temperate/market";
            case "forge" -> "village/demonic_town/temperate/blacksmith";
            case "wall" -> "village/demonic_town/temperate/street_a";
            case "farm" -> "village/demonic_town/temperate/farm";
            case "barracks" -> "village/demonic_town/temperate/lodge";
            case "granary" -> "village/demonic_town/temperate/warehouse";
            case "inn" -> "village/demonic_town/temperate/tavern";
            default -> "village/demonic_village/poi/mine";
        };
    }
}
