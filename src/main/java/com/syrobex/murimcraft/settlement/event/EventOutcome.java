package com.syrobex.murimcraft.settlement.event;

/** How a settlement event ended. */
public enum EventOutcome {
    /**
     * The settlement held, the settlement lost, or the event was called off with no result.
     */
    VICTORY,
    /**
     * EventProfile.delta keys outcomes by these names in lower case.
     */
    DEFEAT,
    ABORTED
}
