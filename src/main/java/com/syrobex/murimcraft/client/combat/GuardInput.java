package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.combat.guard.GuardItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/// Latched guard: with the toggle on, a guard once raised is pinned by
/// holding the use key down; the next use or attack click lifts it.
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class GuardInput {

    private static boolean latched;

    private GuardInput() {}

    @SubscribeEvent
    static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) {
            latched = false;
            return;
        }
        // Pinning only applies while an item that guards is actually being used.
        boolean guarding = p.isUsingItem()
                && GuardItems.guards(p.getUseItem());
        if (!GuiConfig.get(GuiConfig.GUARD_TOGGLE) || !guarding
                || mc.gui.screen() != null) {
            // The use key is released only if this class pinned it, so a key the player holds
            // themselves is left alone.
            if (latched) mc.options.keyUse.setDown(false);
            latched = false;
            return;
        }
        if (!latched) {
            // Takes effect from the next tick, so the raising click is not consumed as a lift.
            latched = true; // pinned from the next tick on
            return;
        }
        boolean lift = false;
        while (mc.options.keyUse.consumeClick()) lift = true;
        while (mc.options.keyAttack.consumeClick()) lift = true;
        if (lift) {
            mc.options.keyUse.setDown(false);
            latched = false;
        } else {
            // The use key is re-pinned every tick; vanilla would otherwise reset it from the
            // physical key state.
            mc.options.keyUse.setDown(true);
        }
    }
}
