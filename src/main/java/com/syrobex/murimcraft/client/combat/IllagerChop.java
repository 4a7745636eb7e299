package com.syrobex.murimcraft.client.combat;

import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.item.component.SwingAnimation;

/**
 * An illager's blow is always the overhand chop: its swing is stamped on the render state as a
 * whack, so a body drawn for it never reads the swing as a stab.
 */
public final class IllagerChop {
    private IllagerChop() {}

    /** Stamps an illager's swing as a chop; other mobs keep the swing they have. */
    public static void mark(Mob mob, ArmedEntityRenderState state) {
        // Non-illagers return before currentSwing is touched, so whatever it holds stays.
        if (!(mob instanceof AbstractIllager)) return;
        // Render states are reused, so an idle illager's stamp is cleared.
        state.currentSwing = state.swingAnimation > 0f
                ? new ArmedEntityRenderState.CurrentSwing(SwingAnimation.DEFAULT, state.swingAnimation)
                : null;
    }
}
