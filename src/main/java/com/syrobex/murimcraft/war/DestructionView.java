package com.syrobex.murimcraft.war;

import net.minecraft.resources.Identifier;

/**
 * The warfront as the destruction rules read it: whether offline destruction is allowed, and
 * whether a holder's defenders are offline.
 */
public interface DestructionView {

    /** Offline destruction allowed, and every holder's defenders count as offline. */
    DestructionView OFFLINE_ALLOWED = new DestructionView() {
        // Both answers are true, so destruction is always allowed here.
        @Override public boolean offlineToggle() { return true; }
        @Override public boolean defendersOffline(Identifier holder) { return true; }
    };

    /** Offline destruction allowed, but every holder's defenders count as online. */
    DestructionView ONLINE = new DestructionView() {
        @Override public boolean offlineToggle() { return true; }
        // With defenders always online, the offline toggle never comes into play.
        @Override public boolean defendersOffline(Identifier holder) { return false; }
    };

    /** Whether a holding may be destroyed while its defenders are offline. */
    boolean offlineToggle();

    /** Whether {@code holder}'s defenders are offline right now. */
    boolean defendersOffline(Identifier holder);
}
