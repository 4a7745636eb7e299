package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * What a quest objective asks of the player. Serialized by its lower-case name.
 */
public enum QuestGoal implements StringRepresentable {
    GO, KILL, FETCH, HAND_ITEM, HAND_CARGO, ESCORT, DEFEND, CONVOY, TALK, FIND, PREPARE, KILL_NAMED,
    COLLECT;

    /**
     * The codec goes by the lower-case constant names, so renaming a constant breaks saved
     * objectives.
     */
    public static final Codec<QuestGoal> CODEC = StringRepresentable.fromEnum(QuestGoal::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether this goal involves a parcel: fetch, hand item, hand cargo or collect. */
    public boolean parcel() {
        return this == FETCH || this == HAND_ITEM || this == HAND_CARGO || this == COLLECT;
    }

    /** Whether progress on this goal is counted: kill, defend and find. */
    public boolean counted() {
        // FIND is both counted and part of contracts.
        return this == KILL || this == DEFEND || this == FIND;
    }

    /** Whether this goal belongs to contracts: find, prepare and named kills. */
    public boolean contract() {
        return this == FIND || this == PREPARE || this == KILL_NAMED;
    }
}
