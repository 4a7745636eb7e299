/*
 * Names each way a quest can fail; CODEC reads and writes a constant as its serialized name, so
 * CARGO_LOST appears as cargo_lost.
 */
package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Why a quest ended unfulfilled. Serialized by its lower-case name.
 */
public enum QuestFailure implements StringRepresentable {
    EXPIRED, CARGO_LOST, ESCORTEE_DEAD, RECIPIENT_DEAD, CONVOY_LOST, TARGET_TAKEN;

    public static final Codec<QuestFailure> CODEC = StringRepresentable.fromEnum(QuestFailure::values);

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the lower-casing the same under every default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
