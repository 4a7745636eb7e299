// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * The chunks of a server level. They are the level's own chunks (made the first time they are asked for, their
 * blocks being the level's); a chunk is loaded once it was made near a player or asked for through the cache, and
 * stays loaded.
 */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private ChunkGeneratorStructureState generatorState;
    /** Whether the generator is the stand-in's plain one, whose terrain stays unbuilt (the level's blocks are air). */
    private final boolean plain;
    private final Set<Long> asked = ConcurrentHashMap.newKeySet();
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    private final Set<Long> started = new HashSet<>();
    /** How far from a player (in chunks) the chunks are made as it comes near. */
    private static final int NEAR = 2;
    /** How far (in chunks) from its start chunk a structure's pieces are placed. */
    private static final int STRUCTURE_REACH = 8;

    /**
     * The level's chunks with the stand-in's plain generator: level ground (stone, or netherrack in
     * the Nether) up to the sea level, in one biome (plains, or nether wastes).
     */
    public ServerChunkCache(ServerLevel level) {
        this(level, null);
    }

    /**
     * The level's chunks with the given generator (a flat one for a test level, say); null gives
     * the plain generator.
     */
    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        registerPlainWorldgen(level.registryAccess());
        boolean nether = level.dimension() == Level.NETHER;
        Holder<NoiseGeneratorSettings> settings = level.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(nether ? NoiseGeneratorSettings.NETHER : NoiseGeneratorSettings.OVERWORLD);
        Holder<Biome> biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
                .getOrThrow(nether ? Biomes.NETHER_WASTES : Biomes.PLAINS);
        this.generator = generator != null ? generator : new NoiseBasedChunkGenerator(new FixedBiomeSource(biome), settings);
        this.plain = generator == null;
        this.randomState = RandomState.create(settings.value(),
                level.registryAccess().lookupOrThrow(Registries.NOISE), level.getSeed());
        this.chunkMap = new ChunkMap(level);
    }

    /**
     * Fills the empty worldgen data registries with plain entries: the vanilla biomes the mod
     * names, the overworld and nether noise settings (whose final density is the generator's level ground, its
     * top four above the sea level) and the multi-noise presets.
     */
    public static synchronized void registerPlainWorldgen(RegistryAccess access) {
        MappedRegistry<Biome> biomes = (MappedRegistry<Biome>) access.lookupOrThrow(Registries.BIOME);
        for (Field field : Biomes.class.getFields()) {
            try {
                @SuppressWarnings("unchecked")
                ResourceKey<Biome> key = (ResourceKey<Biome>) field.get(null);
                if (!biomes.containsKey(key)) biomes.register(key, plainBiome(key.identifier().getPath()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        MappedRegistry<NoiseGeneratorSettings> noise =
                (MappedRegistry<NoiseGeneratorSettings>) access.lookupOrThrow(Registries.NOISE_SETTINGS);
        if (!noise.containsKey(NoiseGeneratorSettings.OVERWORLD)) {
            noise.register(NoiseGeneratorSettings.OVERWORLD, new NoiseGeneratorSettings(new NoiseSettings(-64, 384),
                    Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                    new NoiseRouter(DensityFunctions.levelGround(63 + 4)), 63));
        }
        if (!noise.containsKey(NoiseGeneratorSettings.NETHER)) {
            noise.register(NoiseGeneratorSettings.NETHER, new NoiseGeneratorSettings(new NoiseSettings(0, 256),
                    Blocks.NETHERRACK.defaultBlockState(), Blocks.LAVA.defaultBlockState(),
                    new NoiseRouter(DensityFunctions.levelGround(32 + 4)), 32));
        }
        MappedRegistry<MultiNoiseBiomeSourceParameterList> presets = (MappedRegistry<MultiNoiseBiomeSourceParameterList>)
                access.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        if (!presets.containsKey(MultiNoiseBiomeSourceParameterLists.OVERWORLD)) {
            presets.register(MultiNoiseBiomeSourceParameterLists.OVERWORLD, new MultiNoiseBiomeSourceParameterList(
                    List.of(biomes.getOrThrow(Biomes.PLAINS), biomes.getOrThrow(Biomes.FOREST))));
        }
        if (!presets.containsKey(MultiNoiseBiomeSourceParameterLists.NETHER)) {
            presets.register(MultiNoiseBiomeSourceParameterLists.NETHER, new MultiNoiseBiomeSourceParameterList(
                    List.of(biomes.getOrThrow(Biomes.NETHER_WASTES), biomes.getOrThrow(Biomes.CRIMSON_FOREST),
                            biomes.getOrThrow(Biomes.BASALT_DELTAS))));
        }
    }

    /** A biome with a temperature and rain that fit its name. */
    private static Biome plainBiome(String name) {
        if (name.contains("snowy") || name.contains("frozen") || name.contains("ice") || name.contains("grove")
                || name.contains("jagged") || name.contains("cold")) {
            return new Biome(true, -0.5f);
        }
        if (name.contains("desert") || name.contains("badlands") || name.contains("savanna")) return new Biome(false, 2.0f);
        if (name.contains("nether") || name.contains("crimson") || name.contains("basalt")) return new Biome(false, 2.0f);
        if (name.contains("peaks") || name.contains("slopes") || name.contains("taiga")) return new Biome(true, 0.25f);
        return new Biome(true, 0.8f);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        if (generatorState == null) {
            generatorState = generator.createState(level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                    randomState, level.getSeed());
        }
        return generatorState;
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        // Ignores status and load and always gives the level's chunk, while Minecraft gives null
        // for an unloaded chunk when load is false.
        asked.add(ChunkPos.pack(chunkX, chunkZ));
        return level.getChunk(chunkX, chunkZ);
    }

    /** The chunk if the level counts it loaded (Level.hasChunk), else null. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    /** The chunks asked for through this cache. */
    public int getLoadedChunksCount() {
        return asked.size();
    }

    private CompletableFuture<ChunkResult<ChunkAccess>> getChunkFutureMainThread(int chunkX, int chunkZ,
            ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(ChunkResult.of(getChunk(chunkX, chunkZ, status, load)));
    }

    /** Keeps the chunks around the position loaded: loads them now. */
    public void addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        // Loads every chunk of the square now, where Minecraft only adds the ticket and loads the
        // chunks later.
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++)
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++)
                getChunk(x, z, ChunkStatus.FULL, true);
    }

    /**
     * Empty: chunks never unload here, unlike Minecraft, where dropping the ticket lets them
     * unload.
     */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
    }

    /** Follows a player's moves to load chunks around it; every chunk asked for is loaded here anyway. */
    public void move(ServerPlayer player) {
    }

    /**
     * Makes the chunks near the level's players that were never made before: first the structures of every chunk in
     * structure reach are started, then each new chunk passes once through the generator's terrain step (not the
     * plain generator's: that terrain stays the level's plain blocks) and its decoration (which places the structure
     * pieces falling in it), then its load is posted as a new chunk's.
     */
    public void generateNearPlayers() {
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            // Chunks are made only within NEAR of a player, not within the view distance as in
            // Minecraft.
            for (int x = at.x() - NEAR; x <= at.x() + NEAR; x++) {
                for (int z = at.z() - NEAR; z <= at.z() + NEAR; z++) {
                    if (!generated.add(ChunkPos.pack(x, z))) continue;
                    for (int sx = x - STRUCTURE_REACH; sx <= x + STRUCTURE_REACH; sx++) {
                        for (int sz = z - STRUCTURE_REACH; sz <= z + STRUCTURE_REACH; sz++) {
                            if (started.add(ChunkPos.pack(sx, sz))) startStructures(level.getChunk(sx, sz));
                        }
                    }
                    LevelChunk chunk = level.getChunk(x, z);
                    WorldGenRegion region = new WorldGenRegion(level, chunk);
                    // Minecraft takes each chunk through every generation status; here only
                    // structure starts, this terrain step and decoration run, once each.
                    if (!plain) {
                        generator.buildTerrain(chunk, Blender.empty(), randomState, level.structureManager(), new BiomeManager(),
                                region, generator.getBiomeSource().possibleBiomes());
                    }
                    generator.applyBiomeDecoration(region, chunk, level.structureManager());
                    NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, true));
                }
            }
        }
    }

    /** Starts the chunk's structures; each start is referenced by the chunks in reach that its box reaches into. */
    private void startStructures(LevelChunk chunk) {
        generator.createStructures(level.registryAccess(), getGeneratorState(), chunk, level.getStructureManager(),
                level.dimension());
        ChunkPos pos = chunk.getPos();
        chunk.getAllStarts().forEach((structure, start) -> {
            BoundingBox box = start.getBoundingBox();
            for (int x = Math.max(box.minX() >> 4, pos.x() - STRUCTURE_REACH);
                    x <= Math.min(box.maxX() >> 4, pos.x() + STRUCTURE_REACH); x++) {
                for (int z = Math.max(box.minZ() >> 4, pos.z() - STRUCTURE_REACH);
                        z <= Math.min(box.maxZ() >> 4, pos.z() + STRUCTURE_REACH); z++) {
                    level.getChunk(x, z).addReferenceForStructure(structure, ChunkPos.pack(pos.x(), pos.z()));
                }
            }
        });
    }
}
