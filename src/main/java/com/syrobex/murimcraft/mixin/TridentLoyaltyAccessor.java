/*
 * Exposes the thrown trident's private loyalty data key so its synced loyalty byte can be read.
 */
package com.syrobex.murimcraft.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ThrownTrident.class)
public interface TridentLoyaltyAccessor {
    /**
     * Mixin replaces this body when it applies the accessor; the AssertionError is reached only if
     * it was never applied.
     */
    @Accessor("ID_LOYALTY") static EntityDataAccessor<Byte> murimcraft$loyalty() { throw new AssertionError(); }
}
