package com.syrobex.murimcraft.client.tang;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.tang.MechanismKit;
import com.syrobex.murimcraft.tang.MechanismState;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The sleeved stance: a mechanism case set to its sleeve mode is held hidden in the sleeve, so
 * the hands show no item and keep vanilla's pose.
 */
public final class TangStance {
    private TangStance() {}

    /** Whether a drawn humanoid holds a sleeve-mode case in either hand. */
    public static boolean sleeved(HumanoidRenderState state) {
        // Either hand counts, so a sleeve-mode case in the off hand alone is enough.
        return sleeve(state.rightHandItemStack) || sleeve(state.leftHandItemStack);
    }

    /** Whether the player holds a sleeve-mode case in either hand. */
    public static boolean holds(Player player) {
        return sleeve(player.getMainHandItem()) || sleeve(player.getOffhandItem());
    }

    /**
     * A null stack is not sleeved, and the mode is read only after the stack is known to be a
     * mechanism case.
     */
    private static boolean sleeve(ItemStack stack) {
        return stack != null && stack.is(MurimItems.MECHANISM_CASE.get())
                && MechanismKit.state(stack).selected() == MechanismState.Mode.SLEEVE;
    }
}
