package com.syrobex.murimcraft.fengshui;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Feng Shui elements — the 5 Wu Xing (Five Elements) are the core classification system.
 *
 * All elements are defined upfront. Only Wu Xing and Demonic are active.
 */
public enum FengShuiElement implements StringRepresentable {
    // ================================================================
    // Wu Xing — ACTIVE (the five elements)
    // ================================================================
    WOOD    ("wood",      "Wood",       ElementTier.WU_XING),
    FIRE    ("fire",      "Fire",       ElementTier.WU_XING),
    EARTH   ("earth",     "Earth",      ElementTier.WU_XING),
    METAL   ("metal",     "Metal",      ElementTier.WU_XING),
    WATER   ("water",     "Water",      ElementTier.WU_XING),

    // ================================================================
    // Corruption — ACTIVE
    // Demonic is not a Wu Xing element; it is tracked separately in FengShuiData.
    // ================================================================
    DEMONIC ("demonic",   "Demonic",    ElementTier.CORRUPTION),

    // ================================================================
    // Yin/Yang — RESERVED
    // ================================================================
    YIN     ("yin",       "Yin",        ElementTier.YIN_YANG),
    YANG    ("yang",      "Yang",       ElementTier.YIN_YANG),

    // ================================================================
    // Emergent Elements — RESERVED
    // ================================================================
    ICE     ("ice",       "Ice",        ElementTier.EMERGENT),
    LIGHTNING("lightning","Lightning",   ElementTier.EMERGENT),
    WIND    ("wind",      "Wind",       ElementTier.EMERGENT),
    POISON  ("poison",    "Poison",     ElementTier.EMERGENT),
    BLOOD   ("blood",     "Blood",      ElementTier.EMERGENT),

    // ================================================================
    // Transcendent Elements — RESERVED
    // ================================================================
    VOID    ("void",      "Void",       ElementTier.TRANSCENDENT),
    SPACE   ("space",     "Space",      ElementTier.TRANSCENDENT),
    TIME    ("time",      "Time",       ElementTier.TRANSCENDENT),
    CHAOS   ("chaos",     "Chaos",      ElementTier.TRANSCENDENT),
    STAR    ("star",      "Star",       ElementTier.TRANSCENDENT),

    // ================================================================
    // Abstract Elements — RESERVED
    // ================================================================
    SOUL        ("soul",         "Soul",       ElementTier.ABSTRACT),
    SWORD_INTENT("sword_intent",  "Sword Intent", ElementTier.ABSTRACT),
    BUDDHA      ("buddha",       "Buddha Heart", ElementTier.ABSTRACT),
    LIFE        ("life",         "Life",       ElementTier.ABSTRACT),
    DEATH       ("death",        "Death",      ElementTier.ABSTRACT);

    /**
     * Serialized by the lowercase id, so renaming an id breaks saved data that refers to it, while
     * reordering constants does not.
     */
    public static final Codec<FengShuiElement> CODEC =
        StringRepresentable.fromEnum(FengShuiElement::values);

    private final String id;
    private final String displayName;
    private final ElementTier tier;

    FengShuiElement(String id, String displayName, ElementTier tier) {
        this.id = id;
        this.displayName = displayName;
        this.tier = tier;
    }

    @Override
    public String getSerializedName() { return id; }

    public String getDisplayName() { return displayName; }

    public ElementTier getTier() { return tier; }

    /** Only Wu Xing and corruption elements are active. */
    public boolean isActive() { return tier == ElementTier.WU_XING || tier == ElementTier.CORRUPTION; }

    /** True for the five Wu Xing elements. */
    public boolean isWuXing() { return tier == ElementTier.WU_XING; }

    /** Display color for tooltips and visual effects. */
    public int getColor() {
        // The switch covers every constant with no default, so adding a new constant without a
        // color here fails to compile.
        return switch (this) {
            case WOOD -> 0x228B22;       // dark green
            case FIRE -> 0xFF4500;       // orange red
            case EARTH -> 0xDAA520;      // goldenrod
            case METAL -> 0xC0C0C0;      // silver
            case WATER -> 0x4169E1;      // royal blue
            case DEMONIC -> 0x8B0000;    // dark red
            case YIN -> 0x191970;        // midnight blue
            // Yang and Buddha share the same gold color, so color alone cannot tell them apart.
            case YANG -> 0xFFD700;       // gold
            case ICE -> 0x87CEEB;        // sky blue
            case LIGHTNING -> 0xFFFF00;  // electric yellow
            case WIND -> 0x98FB98;       // pale green
            case POISON -> 0x9ACD32;     // yellow-green
            case BLOOD -> 0xDC143C;      // crimson
            case VOID -> 0x2F0040;       // dark purple
            case SPACE -> 0x4B0082;      // indigo
            case TIME -> 0xE6E6FA;       // lavender
            case CHAOS -> 0x800080;      // purple
            case STAR -> 0xFFF8DC;       // cornsilk
            case SOUL -> 0x00CED1;       // dark cyan
            case SWORD_INTENT -> 0xB0C4DE; // light steel blue
            case BUDDHA -> 0xFFD700;     // gold
            case LIFE -> 0x32CD32;       // lime green
            case DEATH -> 0x2F4F4F;      // dark slate gray
        };
    }

    /** Array of the 5 Wu Xing elements. */
    public static final FengShuiElement[] WU_XING = {WOOD, FIRE, EARTH, METAL, WATER};

    /**
     * Tier decides behaviour: isWuXing and isActive test it, so moving a constant to another tier
     * changes whether FengShuiData stores it.
     */
    public enum ElementTier {
        WU_XING,        // ACTIVE — the classic five elements
        CORRUPTION,     // ACTIVE — demonic tracking (not a true element)
        YIN_YANG,       // RESERVED
        EMERGENT,       // RESERVED
        TRANSCENDENT,   // RESERVED
        ABSTRACT        // RESERVED
    }
}
