package com.syrobex.murimcraft.entity.cart;

/** Exposes a reset of the implementing object's sleep counter. */
public interface SleepCounter {
    /**
     * The odd prefix is part of the method name; implementers must declare it exactly as written.
     */
    void murimcraft$resetSleepCounter();
}
