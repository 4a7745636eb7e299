// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The chunks of a server level. They are the level's own chunks: every chunk is there (made the
 * first time it is asked for, its blocks being the level's) and stays loaded.
 */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private ChunkGeneratorStructureState generatorState;
    private final Set<Long> asked = ConcurrentHashMap.newKeySet();

    /**
     * The level's chunks with the stand-in's plain generator: level stone ground up to the sea
     * level (63) in one plains-like biome.
     */
    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(level.getMinY(), level.getHeight()),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), new NoiseRouter(DensityFunctions.zero()), 63);
        this.generator = new NoiseBasedChunkGenerator(new FixedBiomeSource(Holder.direct(new Biome(true, 0.8f))),
                Holder.direct(settings));
        this.randomState = RandomState.create(settings, (HolderLookup<NormalNoise.NoiseParameters>) null, level.getSeed());
        this.chunkMap = new ChunkMap(level);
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
        asked.add(ChunkPos.pack(chunkX, chunkZ));
        return level.getChunk(chunkX, chunkZ);
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    /** The chunks asked for through this cache (every chunk counts as loaded). */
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
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++)
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++)
                getChunk(x, z, ChunkStatus.FULL, true);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
    }

    /** Follows a player's moves to load chunks around it; every chunk asked for is loaded here anyway. */
    public void move(ServerPlayer player) {
    }
}
