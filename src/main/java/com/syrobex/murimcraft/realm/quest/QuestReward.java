/*
 * Holds the four payout amounts for finishing a quest, never negative, with codecs where each
 * amount may be left out and then reads as zero.
 */
package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** What finishing a quest pays; negative amounts are clamped to zero. */
public record QuestReward(int merit, int emeralds, int taels, int silver) {
    /**
     * Clamping happens in the canonical constructor, so decoded data and the three-argument form
     * are corrected too; for example, merit -5 is stored as 0.
     */
    public QuestReward {
        merit = Math.max(0, merit);
        emeralds = Math.max(0, emeralds);
        taels = Math.max(0, taels);
        silver = Math.max(0, silver);
    }

    /** A reward without silver. */
    public QuestReward(int merit, int emeralds, int taels) {
        this(merit, emeralds, taels, 0);
    }

    public static final QuestReward NONE = new QuestReward(0, 0, 0, 0);
    /**
     * A map codec lets the reward's keys sit flat inside another object, as quest samples embed
     * them beside their own fields.
     */
    public static final MapCodec<QuestReward> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("merit", 0).forGetter(QuestReward::merit),
            Codec.INT.optionalFieldOf("emeralds", 0).forGetter(QuestReward::emeralds),
            Codec.INT.optionalFieldOf("taels", 0).forGetter(QuestReward::taels),
            Codec.INT.optionalFieldOf("silver", 0).forGetter(QuestReward::silver)
    ).apply(i, QuestReward::new));
    public static final Codec<QuestReward> CODEC = MAP_CODEC.codec();
}
