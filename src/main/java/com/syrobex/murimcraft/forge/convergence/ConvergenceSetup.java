/*
 * Runs the convergence registrations in one place: Convergence, then LongquanTrial, then items on
 * the mod bus, then the network payloads.
 */
package com.syrobex.murimcraft.forge.convergence;

import net.neoforged.bus.api.IEventBus;

/** Registers convergence content and payloads. */
public final class ConvergenceSetup {

    private ConvergenceSetup() {
    }

    public static void register(IEventBus modBus) {
        Convergence.register();
        LongquanTrial.register();
        ConvergenceItems.register(modBus);
        ConvergencePayloads.register(modBus);
    }
}
