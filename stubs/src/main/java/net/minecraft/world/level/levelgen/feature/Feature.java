// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Something world generation places at a spot of a chunk (a tree, an ore vein, a patch of plants). */
public interface Feature<FC> {
    /**
     * A configured feature as data writes it: its feature type's id (feature type registry) under "type", its
     * settings (the fields of the type's codec) under "config".
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Codec<Feature> DIRECT_CODEC = BuiltInRegistries.FEATURE_TYPE.byNameCodec()
            .dispatch("type", f -> f.codec(), type -> ((MapCodec<Feature>) type).codec().fieldOf("config"));

    boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin);

    MapCodec<? extends Feature<?>> codec();
}
