package com.syrobex.murimcraft.crime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;

/**
 * A sentence being served — the jail, the cangue, or the sect wall. An empty kind means no
 * sentence.
 */
public record Sentence(
        String kind,
        /** The jurisdiction that passed the sentence. */
        String jurisdiction,
        /** The game time the sentence ends. */
        long until,
        /** The taels owed when sentenced. */
        int taels,
        /** Where the prisoner is held, or ZERO. */
        BlockPos cell,
        /** Where the prisoner is released to, or ZERO. */
        BlockPos out,
        boolean held) {

    public static final String JAIL = "jail";
    public static final String CANGUE = "cangue";
    public static final String WALL = "wall";

    /**
     * NONE uses the empty kind that none() tests for, and all codec defaults equal its fields, so
     * an empty map decodes to NONE.
     */
    public static final Sentence NONE =
            new Sentence("", "", 0L, 0, BlockPos.ZERO, BlockPos.ZERO, false);

    public static final MapCodec<Sentence> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("kind", "").forGetter(Sentence::kind),
            Codec.STRING.optionalFieldOf("jurisdiction", "").forGetter(Sentence::jurisdiction),
            Codec.LONG.optionalFieldOf("until", 0L).forGetter(Sentence::until),
            Codec.INT.optionalFieldOf("taels", 0).forGetter(Sentence::taels),
            BlockPos.CODEC.optionalFieldOf("cell", BlockPos.ZERO).forGetter(Sentence::cell),
            BlockPos.CODEC.optionalFieldOf("out", BlockPos.ZERO).forGetter(Sentence::out),
            Codec.BOOL.optionalFieldOf("held", false).forGetter(Sentence::held)
    ).apply(i, Sentence::new));

    public static final Codec<Sentence> CODEC = MAP_CODEC.codec();

    /**
     * Only the kind decides emptiness; other fields of an empty sentence are ignored.
     */
    public boolean none() {
        return kind.isEmpty();
    }

    public boolean jail() {
        return JAIL.equals(kind);
    }

    public boolean cangue() {
        return CANGUE.equals(kind);
    }

    public boolean wall() {
        return WALL.equals(kind);
    }

    /** Game ticks left to serve at {@code now} (floored at 0). */
    public long left(long now) {
        // With until 1000 and now 1200 this is 0, not -200, so an overdue sentence never shows
        // negative time.
        return Math.max(0L, until - now);
    }
}
