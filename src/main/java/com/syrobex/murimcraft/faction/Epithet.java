package com.syrobex.murimcraft.faction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A title a faction gave someone, for something they did.
 *
 * @param deed         which deed was done (a key in the faction data)
 * @param target       who it was done to, if anyone
 * @param count        times done, between 1 and 1,000,000
 * @param rank         the epithet's rank; 0 when absent
 */
public record Epithet(String deed, Optional<Identifier> target, int count, int rank) {

    /** {@code rank} is optional and reads as 0 when missing. */
    public static final Codec<Epithet> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("deed").forGetter(Epithet::deed),
            Identifier.CODEC.optionalFieldOf("target").forGetter(Epithet::target),
            Codec.intRange(1, 1_000_000).fieldOf("count").forGetter(Epithet::count),
            Codec.INT.optionalFieldOf("rank", 0).forGetter(Epithet::rank)
    ).apply(i, Epithet::new));

    /** The renown counter for this deed and target. */
    public String counter() {
        // With no target this passes null. Epithets with the same deed and target therefore share
        // one renown counter.
        return Renown.counter(deed, target.orElse(null));
    }
}
