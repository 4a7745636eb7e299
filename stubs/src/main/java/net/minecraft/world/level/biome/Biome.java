// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryFixedCodec;

/** A biome: its temperature and whether rain falls in it. */
public class Biome {
    /** A biome named by its id (the stand-in reads no biome data files; the game's biomes are built in). */
    public static final Codec<Holder<Biome>> CODEC = RegistryFixedCodec.create(Registries.BIOME);

    private final boolean hasPrecipitation;
    private final float temperature;

    public Biome(boolean hasPrecipitation, float temperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    /**
     * This uses only the base temperature, while Minecraft also lowers it with height above sea
     * level.
     */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return temperature < 0.15f;
    }

    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos, seaLevel) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW;
    }
}
