package com.syrobex.murimcraft.combat.guard;

import com.syrobex.murimcraft.combat.motion.BodyHooks;

import net.minecraft.world.entity.LivingEntity;

/**
 * BodyRungsHook — the guard's single read of the body's external rungs.
 *
 * <p>Delegates to {@link BodyHooks#external}; the result feeds the held-guard reduction and the stability term.</p>
 */
public final class BodyRungsHook {

    private BodyRungsHook() {}

    /** External body rungs for this entity right now. */
    public static int external(LivingEntity entity) {
        // Returns whatever BodyHooks reports unclamped; GuardMath treats negative rung counts as
        // zero in both reduction and stability.
        return BodyHooks.external(entity);
    }
}
