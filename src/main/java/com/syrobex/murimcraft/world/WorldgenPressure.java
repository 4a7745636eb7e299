package com.syrobex.murimcraft.world;

/**
 * Background surveys that read the world generator give way to the
 * generator's own threads between their steps.
 */
public final class WorldgenPressure {

    private WorldgenPressure() {}

    /** Gives the rest of the processor to other threads once, between two steps of a survey. */
    public static void yieldTo() {
        // Only a hint to the scheduler; it may return at once.
        Thread.yield();
    }
}
