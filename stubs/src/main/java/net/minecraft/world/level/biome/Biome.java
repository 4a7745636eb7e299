// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** A biome: its temperature and whether rain falls in it. */
public class Biome {
    /** Biomes are kept by their registry entries; no data files are read. */
    public static final Codec<Holder<Biome>> CODEC = MapCodec.<Holder<Biome>>unit(() -> null).codec();

    private final boolean hasPrecipitation;
    private final float temperature;

    public Biome(boolean hasPrecipitation, float temperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
    }

    public float getBaseTemperature() {
        return temperature;
    }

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
