/*
 * Describes a weapon poison as a mob effect with a duration, an amplifier and a count of remaining
 * strikes. CODEC reads it from data and STREAM_CODEC sends it over the network. instance() builds
 * the effect applied on a strike, and spent() yields the coating left after one more strike.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * A poison put on a weapon: the effect it applies on a strike and how many
 * {@link #hits} it lasts.
 */
public record Coating(Holder<MobEffect> effect, int duration, int amplifier, int hits) {

    public static final int MAX_HITS = 64;

    /**
     * Sets hits to 0, which spent() treats like 1, so the first strike ends the coating.
     */
    public Coating(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, 0);
    }

    /**
     * Data limits are duration 1 to 12000 ticks, amplifier 0 to 4 and hits 0 to MAX_HITS;
     * amplifier and hits default to 0 when absent.
     */
    public static final Codec<Coating> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            MobEffect.CODEC.fieldOf("effect").forGetter(Coating::effect),
            Codec.intRange(1, 12_000).fieldOf("duration").forGetter(Coating::duration),
            Codec.intRange(0, 4).optionalFieldOf("amplifier", 0).forGetter(Coating::amplifier),
            Codec.intRange(0, MAX_HITS).optionalFieldOf("hits", 0).forGetter(Coating::hits))
            .apply(i, Coating::new)));

    /**
     * Writes the effect and then the three ints as varints, in record order, so both sides rebuild
     * the same coating.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Coating> STREAM_CODEC =
            StreamCodec.composite(
                    MobEffect.STREAM_CODEC, Coating::effect,
                    ByteBufCodecs.VAR_INT, Coating::duration,
                    ByteBufCodecs.VAR_INT, Coating::amplifier,
                    ByteBufCodecs.VAR_INT, Coating::hits,
                    Coating::new);

    public MobEffectInstance instance() {
        return new MobEffectInstance(effect, duration, amplifier);
    }

    /** The blade after one more touch; empty once the poison is spent. */
    public Optional<Coating> spent() {
        // For example, hits 3 gives a coating with hits 2, hits 2 gives hits 1, and hits 1 or less
        // gives empty.
        return hits <= 1 ? Optional.empty() : Optional.of(new Coating(effect, duration, amplifier, hits - 1));
    }
}
