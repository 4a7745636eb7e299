package com.syrobex.murimcraft.entity.cart;

/** Shared constants and types of the cart stations. */
public final class CartStation {
    /**
     * Units are items per tick.
     */
    public static final int TRANSFER_PER_TICK = 1;
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    public static final int HOLD_TIMEOUT_TICKS = 600;

    private CartStation() {}

    public enum Mode { PASS, HOLD }

    public enum Kind { UNLOADER, LOADER }
}
