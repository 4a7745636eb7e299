// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** A feature as placed in a biome. */
public record PlacedFeature(Holder<Feature<?>> feature) {
    /**
     * A placed feature as data writes it: its configured feature under "feature" (an id, or written out); its
     * "placement" modifiers are not read, the stand-in places the feature once at the chunk's corner.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            RegistryCodecs.holder(Registries.FEATURE, Feature.DIRECT_CODEC, true).fieldOf("feature")
                    .forGetter(p -> (Holder) p.feature()))
            .apply(i, feature -> new PlacedFeature((Holder) feature)));

    /** Places the feature at the origin; whether anything was placed. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return feature.value().place(level, generator, random, origin);
    }
}
