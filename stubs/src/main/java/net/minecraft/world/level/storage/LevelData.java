// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;

/** What a level knows about its world: spawn, hardcore, time, weather and difficulty. */
public interface LevelData {
    RespawnData getRespawnData();

    /**
     * These defaults give fixed answers unless an implementation overrides them; Minecraft
     * declares them abstract.
     */
    default boolean isHardcore() {
        return false;
    }

    default long getGameTime() {
        return 0L;
    }

    default long getDayTime() {
        return 0L;
    }

    default boolean isRaining() {
        return false;
    }

    default boolean isThundering() {
        return false;
    }

    default Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    /** Where players respawn: dimension, block and facing. */
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        public static final Codec<RespawnData> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(RespawnData::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(RespawnData::pos),
                Codec.FLOAT.optionalFieldOf("yaw", 0.0F).forGetter(RespawnData::yaw),
                Codec.FLOAT.optionalFieldOf("pitch", 0.0F).forGetter(RespawnData::pitch)
        ).apply(i, RespawnData::new));

        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos.immutable(), yaw, pitch);
        }
    }
}
