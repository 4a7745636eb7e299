package com.syrobex.murimcraft.settlement.event;

/** What a settlement event asks of those taking part. */
public enum ObjectiveKind {
    /**
     * Objective kinds a settlement event can set.
     */
    CLEAR_HOSTILES,
    LOOT_AND_ESCAPE,
    DUEL,
    CURE,
    SUPPLY,
    EXTINGUISH,
    CONTEST,
    PROTECT,
    EXPOSE,
    CLAIM
}
