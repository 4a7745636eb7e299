/*
 * Enumerates area kinds, each with a serialized id, a display name and a chat color.
 */
package com.syrobex.murimcraft.fengshui;

import com.mojang.serialization.Codec;

import net.minecraft.ChatFormatting;
import net.minecraft.util.StringRepresentable;

/**
 * Area classification types.
 */
public enum AreaClassification implements StringRepresentable {
    NORMAL("normal", "Normal", ChatFormatting.GRAY),
    BLESSED_LAND("blessed_land", "Blessed Land", ChatFormatting.GREEN),
    SPIRIT_VEIN("spirit_vein", "Spirit Vein", ChatFormatting.AQUA),
    FORBIDDEN_ZONE("forbidden_zone", "Forbidden Zone", ChatFormatting.RED),
    DEMONIC_LAND("demonic_land", "Demonic Land", ChatFormatting.DARK_RED),
    DESOLATE("desolate", "Desolate", ChatFormatting.DARK_GRAY),
    HOLY_LAND("holy_land", "Holy Land", ChatFormatting.LIGHT_PURPLE);

    /**
     * fromEnum matches strings against getSerializedName, so changing an id changes which stored
     * strings decode to that constant.
     */
    public static final Codec<AreaClassification> CODEC = StringRepresentable.fromEnum(AreaClassification::values);

    private final String id;
    private final String displayName;
    private final ChatFormatting color;

    AreaClassification(String id, String displayName, ChatFormatting color) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ChatFormatting getColor() {
        return color;
    }
}
