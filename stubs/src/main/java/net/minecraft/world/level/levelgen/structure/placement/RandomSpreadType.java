// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

import net.minecraft.util.RandomSource;

/** How a spread placement picks the chunk inside each grid cell. */
public enum RandomSpreadType {
    LINEAR,
    TRIANGULAR;

    public static final Codec<RandomSpreadType> CODEC = Codec.STRING.xmap(s -> valueOf(s.toUpperCase(java.util.Locale.ROOT)),
            t -> t.name().toLowerCase(java.util.Locale.ROOT));

    public int evaluate(RandomSource random, int limit) {
        return this == LINEAR ? random.nextInt(limit) : (random.nextInt(limit) + random.nextInt(limit)) / 2;
    }
}
