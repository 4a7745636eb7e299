package com.syrobex.murimcraft.war.mass;

/**
 * Advances one tick of a unit entity's in-flight swing.
 */
public interface SwingTicker {
    /**
     * Meant to be called once per tick while a swing is in flight.
     */
    void murimcraft$tickSwing();
}
