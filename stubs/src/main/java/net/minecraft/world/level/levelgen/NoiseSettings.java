// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.LevelHeightAccessor;

/** The vertical range a noise generator fills. */
public record NoiseSettings(int minY, int height) {
    /**
     * Minecraft needs multiples of 16 here; the stub checks none.
     */
    public static final Codec<NoiseSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("min_y").forGetter(NoiseSettings::minY),
            Codec.INT.fieldOf("height").forGetter(NoiseSettings::height)
    ).apply(i, NoiseSettings::new));

    /** These settings cut down to the level's own range. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heights) {
        int lo = Math.max(minY, heights.getMinY());
        int hi = Math.min(minY + height, heights.getMinY() + heights.getHeight());
        return new NoiseSettings(lo, Math.max(0, hi - lo));
    }
}
