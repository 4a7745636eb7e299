package com.syrobex.murimcraft.npc;

/**
 * The two tiers of NPC: {@code ESSENTIAL} for named NPCs with an identity, {@code MISCELLANEOUS} for filler.
 */
public enum NpcTier {
    ESSENTIAL,
    MISCELLANEOUS;

    /** Lenient inverse of {@link #id()}: any id other than {@code "essential"} reads as the filler tier. */
    public static NpcTier parse(String id) {
        return "essential".equals(id) ? ESSENTIAL : MISCELLANEOUS;
    }

    public String id() {
        // These ids are what the standing codec writes; changing them changes saved data.
        return this == ESSENTIAL ? "essential" : "miscellaneous";
    }
}
