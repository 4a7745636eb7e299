package com.syrobex.murimcraft.entity.cart;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Cart interpolation. While a cart is hitched to a lead on the client, server
 * position updates are not interpolated; only their end position is kept in
 * {@link #server}.
 */
final class CartSync implements InterpolationHandler {
    private final CartEntity cart;
    /** The last server position received while towed. */
    @Nullable Vec3 server;

    CartSync(CartEntity cart) { this.cart = cart; }

    public boolean interpolateTo(@Nullable PositionPath path,
                                 float yRot, float xRot, boolean collision) {
        // Only a client-side cart hitched to a present lead is handled here.
        if (!cart.level().isClientSide() || !cart.isHitched()
            || cart.leadEntity() == null) {
            server = null;
            return false;
        }
        // A null path keeps the previous stored end position.
        if (path != null) server = path.endPosition();
        // True means the update is consumed, so no interpolation runs and the cart stays led by
        // its lead.
        return true;
    }

    @Override
    public @Nullable PositionAndRotation target() { return null; }

    @Override
    public void interpolate() {}

    public void applyPredictedMovement(Vec3 delta) {}

    /**
     * Never reports active interpolation, as it never interpolates.
     */
    public boolean hasActiveInterpolation() { return false; }

    public void cancel() { server = null; }
}
