// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Makes the terrain of a level's chunks and answers how high the ground is. */
public abstract class ChunkGenerator {
    /** A generator as data writes it: its type's id (chunk generator registry) under "type", beside its fields. */
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatch("type", ChunkGenerator::codec, c -> c);

    static {
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, "flat", FlatLevelSource.CODEC);
    }

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The placement state for these structure sets (all of them in the lookup). */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState,
            long seed) {
        Stream<Holder<StructureSet>> sets = structureSets.listElements().map(h -> (Holder<StructureSet>) h);
        // Unlike Minecraft, where only the flat source builds its state this way, every generator
        // here takes the flat form, with a rings seed of 0.
        return ChunkGeneratorStructureState.createForFlat(randomState, seed, getOrigin(randomState), biomeSource, sets);
    }

    protected ChunkPos getOrigin(RandomState randomState) {
        return new ChunkPos(0, 0);
    }

    public abstract CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager, WorldGenRegion carverBiomeRegion,
            Set<Holder<Biome>> possibleBiomes);

    public abstract void spawnOriginalMobs(WorldGenRegion region);

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        return 64;
    }

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
            RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState);

    public abstract void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos,
            SamplerContext samplerContext);

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        return getBaseHeight(x, z, type, heightAccessor, randomState);
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        return getBaseHeight(x, z, type, heightAccessor, randomState) - 1;
    }

    /**
     * The nearest start of one of the structures within the radius (in chunks) of the position, or
     * null. The stand-in searches no placements, so there is none to find.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos from, int radius, boolean skipKnown) {
        return null;
    }

    /**
     * Starts the structures of the chunk: for each structure set whose placement makes the chunk a start, one of its
     * structures (picked by weight, the next one tried when its biome or ground refuses) laid out here; a valid start
     * is kept in the chunk.
     */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state,
            ChunkAccess chunk, StructureTemplateManager templates, ResourceKey<Level> dimension) {
        ChunkPos pos = chunk.getPos();
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(state, pos.x(), pos.z())) continue;
            List<StructureSet.StructureSelectionEntry> left = new ArrayList<>(set.value().structures());
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(state.getLevelSeed(), pos.x(), pos.z());
            while (!left.isEmpty()) {
                int roll = random.nextInt(left.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum());
                StructureSet.StructureSelectionEntry entry = left.getFirst();
                for (StructureSet.StructureSelectionEntry e : left) {
                    if ((roll -= e.weight()) < 0) {
                        entry = e;
                        break;
                    }
                }
                Holder<Structure> structure = entry.structure();
                StructureStart start = structure.value().generate(structure, dimension, registryAccess, this, biomeSource,
                        state.randomState(), templates, state.getLevelSeed(), pos, 0, chunk, structure.value().biomes()::contains);
                if (start.isValid()) {
                    chunk.setStartForStructure(structure.value(), start);
                    break;
                }
                left.remove(entry);
            }
        }
    }

    /**
     * Decorates the chunk: the structure step places the pieces of the structures the chunk holds references to that
     * fall in it; then each feature that the biome modifiers add to the biome at the chunk's corner is placed once,
     * at that corner (at the bottom of the level).
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(), pos.getMaxBlockX(),
                level.getMaxY(), pos.getMaxBlockZ());
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(level.getSeed(), pos.x(), pos.z());
        for (StructureStart start : structureManager.startsForStructure(pos.x(), pos.z(), s -> true)) {
            start.placeInChunk(level, structureManager, this, random, box, pos);
        }
        // Unlike Minecraft, the biome's own features are not placed and there are no decoration
        // steps. The random is not reseeded per feature, so only modifier features run, all
        // sharing one random.
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ());
        Holder<Biome> biome = level.getBiome(origin);
        level.registryAccess().lookup(NeoForgeRegistries.Keys.BIOME_MODIFIERS).ifPresent(modifiers -> {
            for (BiomeModifier modifier : modifiers) {
                for (Holder<PlacedFeature> feature : modifier.addedFeatures(biome)) {
                    feature.value().place(level, this, random, origin);
                }
            }
        });
    }
}
