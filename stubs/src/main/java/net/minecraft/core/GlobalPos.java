// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A block position in a dimension. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)).apply(i, GlobalPos::new));

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos.immutable());
    }

    public boolean isCloseEnough(ResourceKey<Level> dim, BlockPos other, int distance) {
        return dimension.equals(dim) && pos.distChessboard(other) <= distance;
    }

    @Override
    public String toString() {
        return dimension + " " + pos;
    }
}
