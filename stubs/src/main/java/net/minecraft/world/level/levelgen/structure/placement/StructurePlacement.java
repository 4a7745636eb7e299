// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Where the structures of a set may start: which chunks, how often, away from which others. */
public abstract class StructurePlacement {
    /** A placement as data writes it: its type's id (structure placement registry) under "type", beside its fields. */
    public static final Codec<StructurePlacement> CODEC = BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec()
            .dispatch("type", StructurePlacement::codec, c -> c);

    static {
        // Only random_spread is registered, so data naming concentric_rings fails to decode here,
        // unlike Minecraft.
        Registry.register(BuiltInRegistries.STRUCTURE_PLACEMENT, "random_spread", RandomSpreadStructurePlacement.CODEC);
    }

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    protected static <S> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i, FrequencyReductionMethod,
            Float, Integer, Optional<ExclusionZone>> placementCodec(RecordCodecBuilder.Instance<S> instance) {
        // The locate offset and the reduction method are fixed rather than read. Minecraft decodes
        // optional "locate_offset" and "frequency_reduction_method" fields.
        return instance.group(
                MapCodec.<Vec3i>unit(Vec3i.ZERO).forGetter(s -> ((StructurePlacement) s).locateOffset()),
                MapCodec.unit(FrequencyReductionMethod.DEFAULT).forGetter(s -> ((StructurePlacement) s).frequencyReductionMethod()),
                Codec.floatRange(0.0f, 1.0f).optionalFieldOf("frequency", 1.0f).forGetter(s -> ((StructurePlacement) s).frequency()),
                Codec.INT.fieldOf("salt").forGetter(s -> ((StructurePlacement) s).salt()),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(s -> ((StructurePlacement) s).exclusionZone()));
    }

    public Vec3i locateOffset() {
        return locateOffset;
    }

    public FrequencyReductionMethod frequencyReductionMethod() {
        return frequencyReductionMethod;
    }

    public float frequency() {
        return frequency;
    }

    public int salt() {
        return salt;
    }

    public Optional<ExclusionZone> exclusionZone() {
        return exclusionZone;
    }

    /** True when a structure of the set starts in the chunk. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        if (!isPlacementChunk(state, chunkX, chunkZ)) return false;
        if (!applyAdditionalChunkRestrictions(chunkX, chunkZ, state.getLevelSeed())) return false;
        return applyInteractionsWithOtherStructures(state, chunkX, chunkZ);
    }

    /** The frequency test: true when the chunk keeps its structure. */
    public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long seed) {
        return frequency >= 1.0f || frequencyReductionMethod.shouldGenerate(seed, salt, chunkX, chunkZ, frequency);
    }

    public boolean applyInteractionsWithOtherStructures(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return exclusionZone.map(zone -> !state.hasStructureChunkInRange(zone.otherSet(), chunkX, chunkZ, zone.chunkCount()))
                .orElse(true);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public BlockPos getLocatePos(ChunkPos chunkPos) {
        return new BlockPos(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ()).offset(locateOffset);
    }

    public abstract MapCodec<? extends StructurePlacement> codec();

    /** Keeps a placement away from the chunks where another set places its structures. */
    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {
        /**
         * Decoding yields null here instead of reading the other set and the chunk count as
         * Minecraft does.
         */
        public static final Codec<ExclusionZone> CODEC = MapCodec.<ExclusionZone>unit(() -> null).codec();
    }

    public enum FrequencyReductionMethod {
        DEFAULT;

        boolean shouldGenerate(long seed, int salt, int chunkX, int chunkZ, float frequency) {
            // This stub seeds java.util.Random from its own mix of the values, so the chunks that
            // pass differ from Minecraft's. Minecraft uses a world-gen random and has legacy
            // methods too.
            java.util.Random random = new java.util.Random(seed + salt + chunkX * 341873128712L + chunkZ * 132897987541L);
            return random.nextFloat() < frequency;
        }
    }
}
