/*
 * Maps each layer of an effect's sound to a sound event with a volume and pitch, and gives a
 * hearing range. DIRECT_CODEC decodes one set and refuses an empty layers map. CODEC wraps
 * DIRECT_CODEC with Tiered.codec.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.resources.Identifier;

/// 聲音集：每一層對應一個聲音事件；至少要有一層。
public record SoundSet(
        Map<SoundSet.Layer, SoundSet.Sound> layers,
        int range
) {
    /**
     * These names are the keys of the layers map and are read through DataCodecs.enumCodec.
     */
    public enum Layer { WINDUP, ACTIVE, IMPACT, BLOOM, TAIL, LOOP, BLOCK, PERFECT }

    public record Sound(
            Identifier event,
            float volume,
            float pitch
    ) {
        /**
         * Only the event id is required. volume must be 0..4 and pitch 0.5..2, and both default to
         * 1.0.
         */
        static final Codec<Sound> CODEC = DataCodecs.strict(RecordCodecBuilder.<Sound>mapCodec(instance -> instance.group(
                Identifier.CODEC.fieldOf("event").forGetter(Sound::event),
                Codec.floatRange(0.0F, 4.0F).optionalFieldOf("volume", 1.0F).forGetter(Sound::volume),
                Codec.floatRange(0.5F, 2.0F).optionalFieldOf("pitch", 1.0F).forGetter(Sound::pitch)
        ).apply(instance, Sound::new)));
    }

    /**
     * range must be 1..128 and defaults to 16 when omitted. The check after the field codec
     * refuses a set whose layers map is empty.
     */
    public static final Codec<SoundSet> DIRECT_CODEC = DataCodecs.strict(RecordCodecBuilder.<SoundSet>mapCodec(instance -> instance.group(
                    Codec.unboundedMap(DataCodecs.enumCodec(Layer.class), Sound.CODEC).fieldOf("layers").forGetter(SoundSet::layers),
                    Codec.intRange(1, 128).optionalFieldOf("range", 16).forGetter(SoundSet::range)
            ).apply(instance, SoundSet::new)),
            set -> set.layers.isEmpty() ? "sound_set needs at least one layer" : null);

    public static final Codec<com.syrobex.murimcraft.data.Tiered<SoundSet>> CODEC =
            com.syrobex.murimcraft.data.Tiered.codec(DIRECT_CODEC);
}
