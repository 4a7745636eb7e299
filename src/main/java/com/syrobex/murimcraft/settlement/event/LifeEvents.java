/*
 * Wires settlement life events into the game once: the event-bus listener forwards server-side
 * entity interactions to plague handling, and the spy watcher is registered with SpyBodies.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.spy.SpyBodies;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class LifeEvents {
    private static boolean registered;

    private LifeEvents() {
    }

    public static void bootstrap() {
        // A static flag makes repeated bootstrap calls no-ops, so listeners are not added twice.
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(LifeEvents::onInteract);
        SpyBodies.register(InfiltratorBehavior.SPY_WATCHER);
    }

    private static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        PlagueBehavior.onInteract(event);
    }
}
