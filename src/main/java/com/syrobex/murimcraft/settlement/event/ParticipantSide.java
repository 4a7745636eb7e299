package com.syrobex.murimcraft.settlement.event;

/** The sides a participant in a settlement event can be on. */
public enum ParticipantSide {
    /**
     * Sides a participant can take.
     */
    ATTACKER,
    DEFENDER,
    CIVILIAN,
    TARGET,
    BYSTANDER
}
