// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.sounds;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Optional;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A sound by id (not played by the stand-in). */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static final Codec<SoundEvent> DIRECT_CODEC = Identifier.CODEC.xmap(SoundEvent::createVariableRangeEvent, SoundEvent::location);
    public static final StreamCodec<ByteBuf, SoundEvent> DIRECT_STREAM_CODEC =
            Identifier.STREAM_CODEC.map(SoundEvent::createVariableRangeEvent, SoundEvent::location);

    public static SoundEvent createVariableRangeEvent(Identifier id) {
        return new SoundEvent(id, Optional.empty());
    }

    public static SoundEvent createFixedRangeEvent(Identifier id, float range) {
        return new SoundEvent(id, Optional.of(range));
    }

    public Identifier getLocation() {
        return location;
    }

    public float getRange(float volume) {
        return fixedRange.orElse(volume > 1.0F ? 16.0F * volume : 16.0F);
    }
}
