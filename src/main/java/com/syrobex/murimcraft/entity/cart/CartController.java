package com.syrobex.murimcraft.entity.cart;

/**
 * Movement of the wagon as the player steers it: forward to go, back to check
 * it, shift to walk.
 */
public final class CartController {
    /** Shift slows to a walk. */
    static final float WALK_SCALE = 0.5f;

    private CartController() {}

    /** The horse takes the driver's heading unchanged. */
    public static float horseYaw(float driverYaw) {
        return driverYaw;
    }

    public static float horsePitch(float driverPitch) {
        // Pitch is halved, so a driver looking 60 degrees down tilts the horse only 30.
        return driverPitch * 0.5f;
    }

    /**
     * Desired forward speed from the input: forward, back, and shift for a
     * walk. No input gives zero.
     */
    public static float forward(boolean up, boolean down, boolean slow) {
        // Forward and back together cancel to zero; forward alone gives 1, back alone -1.
        float z = (up ? 1.0f : 0.0f) - (down ? 1.0f : 0.0f);
        return slow ? z * WALK_SCALE : z;
    }
}
