// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * A level: block states by position (air elsewhere), block entities, entities in a list, time,
 * weather, random, difficulty, game rules and saved data, all kept as plain fields.
 */
public class Level extends net.neoforged.neoforge.attachment.AttachmentHolder implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final int TICKS_PER_DAY = 24000;

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final int minY;
    private final int height;
    public final RandomSource random = RandomSource.create();
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    /** The chunks loaded so far (asked for, blocks read or written, an entity ticked there); they stay loaded. */
    private final LongOpenHashSet loaded = new LongOpenHashSet();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final EnvironmentAttributeSystem environmentAttributes = EnvironmentAttributeSystem.builder().build();
    protected RegistryAccess registryAccess;
    protected GameRules gameRules = new GameRules();
    protected LevelData levelData;
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;
    private Difficulty difficulty = Difficulty.NORMAL;
    private int skyDarken;

    /** A server-side overworld. */
    protected Level() {
        this(OVERWORLD, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, isClientSide, dimension == null || OVERWORLD.equals(dimension) ? -64 : 0,
                dimension == null || OVERWORLD.equals(dimension) ? 384 : 256);
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minY, int height) {
        this.dimension = dimension == null ? OVERWORLD : dimension;
        this.isClientSide = isClientSide;
        this.minY = minY;
        this.height = height;
    }

    // ---- identity ----

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** Saved data of this level: one instance per type, created on first read and kept. */
    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public LevelData getLevelData() {
        return levelData;
    }

    public LevelData.RespawnData getRespawnData() {
        return levelData != null ? levelData.getRespawnData() : LevelData.RespawnData.of(dimension, BlockPos.ZERO, 0.0F, 0.0F);
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getSeaLevel() {
        // This is a fixed value here: 63 for the overworld and 32 for any other dimension.
        // Minecraft takes the sea level from the level's generator settings.
        return OVERWORLD.equals(dimension) ? 63 : 32;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        loaded.add(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Sets the state; makes, keeps or drops the block entity to match the new block. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // The flags and recursionLeft are ignored here, so no neighbour shape or redstone updates,
        // client sync or light changes happen. In Minecraft, setBlock uses the flags to choose
        // which of those to run.
        if (isOutsideBuildHeight(pos)) return false;
        loaded.add(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        BlockEntity be = blockEntities.get(key);
        boolean dropEntity = be != null && (old.getBlock() != state.getBlock() || !(state.getBlock() instanceof EntityBlock));
        if (dropEntity && !isClientSide) be.preRemoveSideEffects(pos.immutable(), old);
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        if (dropEntity) {
            blockEntities.remove(key);
            be.setRemoved();
            be = null;
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (be == null) {
                BlockEntity made = entityBlock.newBlockEntity(pos.immutable(), state);
                if (made != null) {
                    made.setLevel(this);
                    blockEntities.put(key, made);
                }
            } else {
                be.setBlockState(state);
            }
        }
        if (old.getBlock() != state.getBlock()) {
            state.onPlace(this, pos.immutable(), old, false);
        }
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** Puts a block entity at its own position, replacing what was there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos.asLong());
        if (old != null) old.setRemoved();
    }

    /** All block entities of this level, by position. */
    public Map<BlockPos, BlockEntity> blockEntitiesInChunk(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == chunk.x && p.getZ() >> 4 == chunk.z) out.put(p, be);
        }
        return out;
    }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, BlockState state,
            BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * This does nothing in this stub. Minecraft sends the change to the clients tracking the
     * chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * No neighbour is notified here. Minecraft calls neighborChanged on the blocks around pos.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    /**
     * This does nothing here. Minecraft tells nearby comparators to recheck their input.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        getBlockState(pos).triggerEvent(this, pos, id, param);
    }

    /**
     * This does nothing here. On the client, Minecraft marks the affected sections for
     * re-rendering.
     */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /**
     * This stub never reads redstone power: getSignal gives 0, hasNeighborSignal false and
     * getBestNeighborSignal 0. Minecraft reads the signal from the neighbouring blocks.
     */
    public int getSignal(BlockPos pos, Direction direction) {
        return 0;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        return 0;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    /**
     * Whether the chunk is loaded: it was asked for, its blocks were read or written or an entity ticked in it, or it
     * lies within a player's view distance.
     */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Minecraft asks its chunk source whether the chunk is loaded. Here the answer comes only
        // from this level's record of touched chunks, plus a square of requestedViewDistance
        // chunks around each live player (8 for a Player that is not a ServerPlayer).
        if (loaded.contains(ChunkPos.pack(chunkX, chunkZ))) return true;
        for (Entity e : entities) {
            if (e instanceof Player p && !p.isRemoved()) {
                int view = p instanceof ServerPlayer sp ? sp.requestedViewDistance() : 8;
                if (Math.abs((p.getBlockX() >> 4) - chunkX) <= view && Math.abs((p.getBlockZ() >> 4) - chunkZ) <= view) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- chunks: one chunk object per position, made on first use and kept ----

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        loaded.add(key);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
        }
        return chunk;
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos);
    }

    /**
     * The status and create arguments are ignored, so a chunk is always made and returned.
     * Minecraft can return null when create is false and the chunk is not loaded.
     */
    public ChunkAccess getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean create) {
        return getChunk(chunkX, chunkZ);
    }

    /**
     * This check and the two below always answer true here. Minecraft answers them from the
     * loading state of chunks and entity sections.
     */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    public boolean areEntitiesActuallyLoadedAndTicking(ChunkPos pos) {
        return true;
    }

    // ---- entities ----

    /** Adds the entity to the list, unless a listener of EntityJoinLevelEvent cancels it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    /** Adds the entity (new, or loaded from disk as the join event tells), unless a join listener cancels it. */
    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entities.contains(entity)) return false;
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Takes an entity out of the list (it stays as it is otherwise). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** The entities of this level that are not removed. */
    public Iterable<Entity> getAllEntities() {
        return liveEntities();
    }

    public List<Entity> entitiesForRendering() {
        return liveEntities();
    }

    /** The entities not removed; removed ones leave the list (posting EntityLeaveLevelEvent). */
    private List<Entity> liveEntities() {
        List<Entity> gone = null;
        for (Entity e : entities) {
            if (e.isRemoved()) {
                if (gone == null) gone = new ArrayList<>();
                gone.add(e);
            }
        }
        if (gone != null) {
            entities.removeAll(gone);
            for (Entity e : gone) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
        return new ArrayList<>(entities);
    }

    public Entity getEntity(int id) {
        for (Entity e : liveEntities()) if (e.getId() == id) return e;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : liveEntities()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && (predicate == null || predicate.test(e))) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate == null || predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    /**
     * The conditions and source are ignored, so the nearest candidate always wins. Minecraft keeps
     * only candidates that pass the targeting conditions against the source.
     */
    public <T extends Entity> T getNearestEntity(List<? extends T> candidates, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
            net.minecraft.world.entity.LivingEntity source, double x, double y, double z) {
        T best = null;
        double bestSq = Double.MAX_VALUE;
        for (T e : candidates) {
            double d = e.distanceToSqr(x, y, z);
            if (d < bestSq) {
                best = e;
                bestSq = d;
            }
        }
        return best;
    }

    // ---- ticking ----

    /** Asks for the block's tick() at the position after the delay (in game ticks). */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay)));
    }

    /** Runs the scheduled block ticks that are due (on a server level), then every block entity ticker. */
    public void tickBlockEntities() {
        if (this instanceof net.minecraft.server.level.ServerLevel server && !scheduledTicks.isEmpty()) {
            List<ScheduledTick> due = new ArrayList<>();
            scheduledTicks.removeIf(t -> {
                if (t.due() > gameTime) return false;
                due.add(t);
                return true;
            });
            for (ScheduledTick t : due) {
                BlockState state = getBlockState(t.pos());
                if (state.is(t.block())) state.tick(server, t.pos(), random);
            }
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || be.getLevel() != this) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) {
                tickOne(eb, state, be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(EntityBlock block, BlockState state, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    /** Ticks every live entity once, after its EntityTickEvent.Pre (cancelled, the entity skips the tick) and before its Post. */
    public void tickEntities() {
        for (Entity e : liveEntities()) {
            if (!e.isRemoved() && !NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
                loaded.add(ChunkPos.pack(e.getBlockX() >> 4, e.getBlockZ() >> 4));
                e.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
            }
        }
        liveEntities();
    }

    /** Advances game time and the time of day by one tick. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    // ---- time and weather ----

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    @Override
    public long dayTime() {
        return dayTime;
    }

    /** Ticks of the overworld clock, from the server's clock manager; without a server, the level's own time of day. */
    public long getOverworldClockTime() {
        MinecraftServer server = getServer();
        if (server != null && registryAccess != null) {
            var clock = registryAccess.get(WorldClocks.OVERWORLD);
            if (clock.isPresent()) return server.clockManager().getTotalTicks(clock.get());
        }
        return dayTime;
    }

    public long getDefaultClockTime() {
        return getOverworldClockTime();
    }

    /** The server's world clocks (none without a server). */
    public ServerClockManager clockManager() {
        MinecraftServer server = getServer();
        return server == null ? null : server.clockManager();
    }

    public boolean isDarkOutside() {
        long t = Math.floorMod(getDefaultClockTime(), (long) TICKS_PER_DAY);
        return t >= 13000L && t < 23000L;
    }

    public boolean isBrightOutside() {
        return !isDarkOutside();
    }

    public int getSkyDarken() {
        return skyDarken;
    }

    /**
     * Only two fixed values are used here: 11 at night and 0 by day. Minecraft derives the sky
     * darkening gradually from the sun angle, rain and thunder.
     */
    public void updateSkyBrightness() {
        this.skyDarken = isDarkOutside() ? 11 : 0;
    }

    /**
     * partialTick is ignored here, and the same holds for the thunder level. Minecraft
     * interpolates between the previous and the current level.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public void setThunderLevel(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos);
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time and moon brightness are passed as 0 here. Minecraft takes them from the
        // chunk and the moon phase.
        return new DifficultyInstance(difficulty, dayTime, 0L, 0.0F);
    }

    // ---- sounds and particles: plain no-ops ----

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, net.minecraft.core.Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(Entity except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /** The level's environment attributes (bed rule, ...), plain defaults. */
    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    /**
     * A plain explosion: unless the interaction is NONE, breakable blocks within the radius become
     * air. There is no damage or knockback.
     */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explode(source, x, y, z, radius, false, interaction);
    }

    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        if (isClientSide || interaction == ExplosionInteraction.NONE || interaction == ExplosionInteraction.TRIGGER) return;
        int r = (int) Math.ceil(radius);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    pos.set((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
                    BlockState state = getBlockState(pos);
                    if (state.isAir() || state.getBlock().defaultDestroyTime() < 0.0F) continue;
                    setBlock(pos.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * This is always zero here. Minecraft works the sky colour out from the biome, the time of day
     * and the weather.
     */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        return Vec3.ZERO;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    /** How an explosion treats blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    /** What the block at a position offers through a NeoForge capability, or null (added by helper neoforge). */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos,
            C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }
}
