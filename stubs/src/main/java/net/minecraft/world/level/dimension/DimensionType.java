// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.dimension;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

/** What kind of dimension a level is: whether it has a ceiling, a fixed time and which clock it runs on. */
public record DimensionType(boolean hasCeiling, boolean hasFixedTime, Optional<Holder<WorldClock>> defaultClock) {
    /** A dimension type's data file (no clock is read: the mod's types name none, and the overworld level runs on the overworld clock). */
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_ceiling").forGetter(DimensionType::hasCeiling),
            Codec.BOOL.fieldOf("has_fixed_time").forGetter(DimensionType::hasFixedTime)
    ).apply(i, (ceiling, fixedTime) -> new DimensionType(ceiling, fixedTime, Optional.empty())));
}
