// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** What structure placement needs of a level: its seed, random state, biomes and structure sets. */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final ChunkPos origin;
    private final long concentricRingsSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
            ChunkPos origin, long concentricRingsSeed, List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.origin = origin;
        this.concentricRingsSeed = concentricRingsSeed;
        this.possibleStructureSets = possibleStructureSets;
    }

    public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long levelSeed, ChunkPos origin,
            BiomeSource biomeSource, Stream<Holder<StructureSet>> structureSets) {
        // Unlike Minecraft, structure sets none of whose structures can occur in the biome
        // source's biomes are kept, not filtered out.
        return new ChunkGeneratorStructureState(randomState, biomeSource, levelSeed, origin, 0L,
                structureSets.toList());
    }

    public RandomState randomState() {
        return randomState;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    /** The placements of every structure set that holds the structure. */
    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        List<StructurePlacement> out = new ArrayList<>();
        for (Holder<StructureSet> set : possibleStructureSets) {
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                if (entry.structure().equals(structure) || entry.structure().value() == structure.value()) {
                    out.add(set.value().placement());
                    break;
                }
            }
        }
        return out;
    }

    /** Works out the structure positions that need it before use; the stand-in has none to work out. */
    public void ensureStructuresGenerated() {
    }

    /** Ring positions are not worked out by the stand-in; null means the placement has none. */
    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        return null;
    }

    /** True when the set places a structure in a chunk within the distance of the given one. */
    public boolean hasStructureChunkInRange(Holder<StructureSet> set, int chunkX, int chunkZ, int distance) {
        StructurePlacement placement = set.value().placement();
        for (int x = chunkX - distance; x <= chunkX + distance; x++) {
            for (int z = chunkZ - distance; z <= chunkZ + distance; z++) {
                if (placement.isStructureChunk(this, x, z)) return true;
            }
        }
        return false;
    }
}
