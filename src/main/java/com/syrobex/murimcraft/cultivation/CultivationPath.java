/*
 * Three cultivation paths, each holding a lowercase id that CODEC reads and writes and a
 * capitalized label for display.
 */
package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum CultivationPath implements StringRepresentable {
    NONE("none", "None"),
    ORTHODOX("orthodox", "Orthodox"),
    DEMONIC("demonic", "Demonic");

    /**
     * Decodes by id, so renaming an id changes which stored text maps to each path.
     */
    public static final Codec<CultivationPath> CODEC = StringRepresentable.fromEnum(CultivationPath::values);

    private final String id;
    private final String displayName;

    CultivationPath(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
