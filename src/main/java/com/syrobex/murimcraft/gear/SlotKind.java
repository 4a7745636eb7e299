package com.syrobex.murimcraft.gear;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * The three treasure families. Values are the Curios slot-type ids, so Curios
 * mode maps a kind straight to a slot type; paired slots
 * ({@link GearSlot#RING_1}/{@link GearSlot#RING_2}) share one id and differ by
 * index.
 */
public enum SlotKind implements StringRepresentable {
    INNER_GARMENT("inner_garment"),
    /**
     * PENDANT serialises as "necklace", the Curios slot-type id, not its enum name.
     */
    PENDANT("necklace"),
    RING("ring");

    public static final Codec<SlotKind> CODEC = StringRepresentable.fromEnum(SlotKind::values);

    public final String curiosId;

    SlotKind(String curiosId) {
        this.curiosId = curiosId;
    }

    @Override
    public String getSerializedName() {
        // Data maps and Curios both key on this id, so it must stay in step with the Curios slot
        // types.
        return curiosId;
    }
}
