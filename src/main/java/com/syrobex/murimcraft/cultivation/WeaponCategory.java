/*
 * Lists the weapon kinds used by the combat system, each with a lowercase serialized id and a
 * readable label. The codec writes and reads the id, while the label is only exposed through
 * getDisplayName.
 */
package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** Weapon categories for the combat system */
public enum WeaponCategory implements StringRepresentable {
    FIST("fist", "Fist"),
    JIAN("jian", "Jian (Straight Sword)"),
    DAO("dao", "Dao (Broadsword)"),
    STAFF("staff", "Staff"),
    HIDDEN_WEAPON("hidden_weapon", "Hidden Weapons"),
    DAGGER("dagger", "Dagger"),
    TRIDENT("trident", "Trident"),
    BOW("bow", "Bow"),
    CROSSBOW("crossbow", "Crossbow"),
    QI_ENERGY("qi_energy", "Qi Energy"),
    ADAPTIVE("adaptive", "Adaptive"),
    SWORD_NEEDLES("sword_needles", "Sword & Needles");

    /**
     * Encodes a category as its id string, for example DAO as "dao", and decodes by matching that
     * string.
     */
    public static final Codec<WeaponCategory> CODEC = StringRepresentable.fromEnum(WeaponCategory::values);

    private final String id;
    private final String displayName;

    WeaponCategory(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    @Override
    public String getSerializedName() { return id; }

    /**
     * The label can differ a lot from the id, for example "Sword & Needles" for sword_needles, so
     * it should not be used for serialization.
     */
    public String getDisplayName() { return displayName; }
}
