/*
 * Defines the three qi kinds. Each carries a serialized id, a display name, damage and drain
 * multipliers, and a meditatable flag. CODEC encodes a kind by its id. INNATE is the only kind
 * that is not inner qi and not meditatable.
 */
package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

// ==========================================
// QI TYPE - Qi variation type
// ==========================================
public enum QiType implements StringRepresentable {
    /** Innate Qi; not Inner Qi and not meditatable. */
    INNATE("innate", "Innate Qi", 1.0f, 1.0f, false),

    /** Pure Inner Qi. */
    PURE("pure", "Pure Inner Qi", 1.0f, 1.0f, true),

    /** Demonic Inner Qi. Stronger, but drains more. */
    DEMONIC("demonic", "Demonic Inner Qi", 1.2f, 1.3f, true);
    
    /**
     * Encodes each constant as its id: "innate", "pure" or "demonic".
     */
    public static final Codec<QiType> CODEC = StringRepresentable.fromEnum(QiType::values);
    
    private final String id;
    private final String displayName;
    private final float damageMultiplier;
    private final float drainMultiplier;
    private final boolean meditatable;
    
    QiType(String id, String displayName, float damageMultiplier, float drainMultiplier, boolean meditatable) {
        this.id = id;
        this.displayName = displayName;
        this.damageMultiplier = damageMultiplier;
        this.drainMultiplier = drainMultiplier;
        this.meditatable = meditatable;
    }
    
    @Override
    public String getSerializedName() {
        return id;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public float getDamageMultiplier() {
        return damageMultiplier;
    }
    
    public float getDrainMultiplier() {
        return drainMultiplier;
    }
    
    public boolean isMeditatable() {
        return meditatable;
    }

    /**
     * True for PURE and DEMONIC and false only for INNATE.
     */
    public boolean isInnerQi() {
        return this != INNATE;
    }

    /**
     * Demonic Inner Qi overpowers Pure Inner Qi, but not vice versa.
     */
    public boolean overpowers(QiType other) {
        // True only for DEMONIC against PURE; the same type, INNATE on either side, or null all
        // give false.
        return other != null
                && this.isInnerQi()
                && other.isInnerQi()
                && this == DEMONIC
                && other == PURE;
    }
}
