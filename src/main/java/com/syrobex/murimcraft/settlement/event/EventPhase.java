package com.syrobex.murimcraft.settlement.event;

/**
 * One engagement of a settlement event.
 *
 * @param id   name of the phase, e.g. {@code "announce"}
 * @param kind the lifecycle stage it belongs to
 * @param n    how many rounds, waves or goals the phase holds; 0 for a plain stage
 */
public record EventPhase(String id, PhaseKind kind, int n) {
}
