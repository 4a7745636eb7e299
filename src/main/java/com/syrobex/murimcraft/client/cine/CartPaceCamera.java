package com.syrobex.murimcraft.client.cine;

import com.syrobex.murimcraft.client.CaptureHook;
import com.syrobex.murimcraft.entity.cart.CartEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Camera for the {@code cart_keep_pace} capture: watches a cart near the capturing entity from
 * behind and above.
 */
public final class CartPaceCamera {

    private CartPaceCamera() {}

    public static Director.View view(Entity owner) {
        if (owner == null || !"cart_keep_pace".equals(CaptureHook.captureId())) return null;
        CartEntity cart = firstCart(owner);
        if (cart == null) return null;
        // Behind and above the cart, looking at a point just over it.
        Vec3 focus = cart.position().add(0, 0.9, 0);
        // This is a fixed world-space offset, so the view does not turn with the cart's heading.
        Vec3 eye = focus.add(-2.6, 1.35, -2.4);
        return LivingSitCamera.look(eye, focus);
    }

    /** The first cart found within 8 blocks of the owner's bounding box, or {@code null}. */
    private static CartEntity firstCart(Entity owner) {
        // The owner is excluded, and the first match in iteration order is taken, not the nearest
        // one.
        for (Entity e : owner.level().getEntities(owner, owner.getBoundingBox().inflate(8),
                candidate -> candidate instanceof CartEntity)) {
            return (CartEntity) e;
        }
        return null;
    }
}
