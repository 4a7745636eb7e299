// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A level of the server: its players, chunk source, forced chunks; a tick gives random ticks and advances time,
 * entities and block entities.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final long seed;
    private final LevelStem stem;
    /** Where the randomly ticking blocks stand, kept as blocks are set. */
    private final LongSet randomlyTicking = new LongOpenHashSet();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this(server, dimension, seed, null);
    }

    /** A level of a dimension of the data: the stem's type and generator (null: the stand-in's plain ones). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, LevelStem stem) {
        this(server, dimension, seed, stem, stem == null ? null : stem.generator());
    }

    /** A level with the given generator (null: the stand-in's plain one), as the game test server's flat overworld. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, LevelStem stem,
            ChunkGenerator generator) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.stem = stem;
        this.registryAccess = server.registryAccess();
        this.chunkSource = new ServerChunkCache(this, generator);
        this.structureManager = new StructureManager(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    /** The stem's type; else nether and end have a ceiling or no day, the overworld neither and runs on the overworld clock. */
    @Override
    public DimensionType dimensionType() {
        if (stem != null) return stem.type().value();
        return new DimensionType(dimension() == NETHER, dimension() != OVERWORLD, dimension() != OVERWORLD
                ? java.util.Optional.empty() : registryAccess().get(WorldClocks.OVERWORLD).map(clock -> clock));
    }

    public boolean isPvpAllowed() {
        // Always true here; Minecraft follows the server's pvp setting.
        return true;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureTemplateManager();
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return server.getStructureTemplateManager();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (var p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    public List<ServerPlayer> getPlayers(java.util.function.Predicate<? super ServerPlayer> test) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (test.test(p)) out.add(p);
        return out;
    }

    public ServerPlayer getPlayerByUUID(UUID id) {
        for (ServerPlayer p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> all = players();
        return all.isEmpty() ? null : all.get(getRandom().nextInt(all.size()));
    }

    // ---- forced chunks ----

    /** Forces the chunk to stay loaded (loading it now), or lets it go. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        if (forced) getChunk(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public LongSet getForceLoadedChunks() {
        return forcedChunks;
    }

    // ---- particles (not drawn: the count sent is returned) ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed) {
        // Returns count, unlike Minecraft, which returns how many players the particles were sent
        // to.
        return count;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x,
            double y, double z, int count, double dx, double dy, double dz, double speed) {
        return count;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always true; Minecraft gives false when the player is too far to be sent them.
        return true;
    }

    // ---- sleeping ----

    public boolean canSleepThroughNights() {
        return true;
    }

    public void updateSleepingPlayerList() {
    }

    // ---- ticking ----

    /** One tick of this level: the chunks first near a player are made, then random ticks, time, entities, block entities. */
    public void tick(BooleanSupplier hasTime) {
        chunkSource.generateNearPlayers();
        tickRandomly();
        tickTime();
        tickEntities();
        tickBlockEntities();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        boolean set = super.setBlock(pos, state, flags, recursionLeft);
        if (!set) return false;
        if (state.isRandomlyTicking()) randomlyTicking.add(pos.asLong());
        else randomlyTicking.remove(pos.asLong());
        return set;
    }

    /**
     * Random ticks: each section of a loaded chunk has the randomTickSpeed game rule's number of its 4096 blocks picked
     * at random each tick, so each randomly ticking block there gets its random tick with that chance in 4096.
     */
    private void tickRandomly() {
        int speed = server.getGameRules().get(GameRules.RANDOM_TICK_SPEED);
        if (speed <= 0) return;
        for (long key : randomlyTicking.toLongArray()) {
            BlockPos pos = BlockPos.of(key);
            // A block gets at most one random tick per tick here, even with a speed above 4096;
            // Minecraft's random picks can land on the same block more than once.
            if (!hasChunk(pos.getX() >> 4, pos.getZ() >> 4) || getRandom().nextInt(4096) >= speed) continue;
            BlockState state = getBlockState(pos);
            if (state.isRandomlyTicking()) state.randomTick(this, pos, getRandom());
        }
    }

    /** Adds entities loaded from disk with a chunk: their join events tell so. */
    public void addLegacyChunkEntities(java.util.stream.Stream<Entity> entities) {
        entities.forEach(entity -> addEntity(entity, true));
    }
}
