// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * The noise generator. The stand-in has no terrain noise: the ground is level, the settings'
 * default block with its top a few blocks above the sea level (three), and air above it.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    /**
     * The codec reads and writes no fields and decodes to null, unlike Minecraft's, which reads
     * the biome source and the noise settings.
     */
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = MapCodec.unit(() -> null);

    private static final int GROUND_ABOVE_SEA = 3;

    private final Holder<NoiseGeneratorSettings> settings;
    /**
     * Every position gets a null fluid from this picker, unlike Minecraft's, which answers lava or
     * the settings' fluid by height.
     */
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        this.globalFluidPicker = () -> (x, y, z) -> null;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    private BlockState ground() {
        return settings.value().defaultBlock();
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    /** The level ground: its top block three above the sea level. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        return Math.max(heightAccessor.getMinY(), getSeaLevel() + GROUND_ABOVE_SEA + 1);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        int minY = heightAccessor.getMinY();
        BlockState[] column = new BlockState[heightAccessor.getHeight()];
        int top = getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
        for (int i = 0; i < column.length; i++) {
            column[i] = minY + i < top ? ground() : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(minY, column);
    }

    private OptionalInt iterateNoiseColumn(LevelHeightAccessor heightAccessor, RandomState randomState, int x, int z,
            MutableObject<NoiseColumn> column, Predicate<BlockState> stopAt) {
        NoiseColumn made = getBaseColumn(x, z, heightAccessor, randomState);
        if (column != null) column.setValue(made);
        for (int y = heightAccessor.getMinY() + heightAccessor.getHeight() - 1; y >= heightAccessor.getMinY(); y--) {
            if (stopAt != null && stopAt.test(made.getBlock(y))) return OptionalInt.of(y + 1);
        }
        return OptionalInt.empty();
    }

    /** Fills the chunk with the level ground. */
    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager, WorldGenRegion carverBiomeRegion,
            Set<Holder<Biome>> possibleBiomes) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Every column is filled with the default block, with no heightmap update and no use of
        // the blender or random state, unlike Minecraft, which samples noise and updates the
        // world-surface and ocean-floor heightmaps.
        int top = Math.max(chunk.getMinY(), getSeaLevel() + GROUND_ABOVE_SEA + 1);
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = chunk.getMinY(); y < top; y++) chunk.setBlockState(pos.set(x, y, z), ground());
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Nothing is spawned, unlike Minecraft, which spawns the biome's creatures when a chunk is
     * made.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos, SamplerContext samplerContext) {
    }
}
