package com.syrobex.murimcraft.settlement.event;

/**
 * When a settlement event may start.
 *
 * @param nearBlocks         a player must be within this many blocks of the settlement
 * @param nightOnly          whether it only rolls at night
 * @param weight             its share of the roll
 * @param intervalMultiplier how many event intervals pass between its rolls
 */
public record EventTrigger(int nearBlocks, boolean nightOnly, int weight, int intervalMultiplier) {

    /** A trigger that rolls at any time, with weight 1 and the plain interval. */
    public static EventTrigger always(int nearBlocks) {
        // Unlike EventTuning.Spec.trigger, nearBlocks is used as given, with no floor of 16.
        return new EventTrigger(nearBlocks, false, 1, 1);
    }
}
