package com.syrobex.murimcraft.settlement.event;

/** The stages of an event's lifecycle. */
public enum PhaseKind {
    /**
     * Lifecycle phases, in the order they occur.
     */
    ANNOUNCE,
    WAVE,
    OBJECTIVE,
    RESOLVE
}
