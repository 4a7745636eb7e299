package com.syrobex.murimcraft.client.identity;

import com.syrobex.murimcraft.identity.Hats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/**
 * Hides the name tag of a living entity whenever {@link Hats#hidesName} says its headwear
 * hides the name from the local player at the current distance.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class VeilNameTag {

    private VeilNameTag() {}

    @SubscribeEvent
    static void nameTag(RenderNameTagEvent.CanRender event) {
        LocalPlayer viewer = Minecraft.getInstance().player;
        // Only living entities are checked, and only while a local player exists to measure
        // distance from.
        if (viewer == null || !(event.getEntity() instanceof LivingEntity wearer)) {
            return;
        }
        // The distance is measured from the local player, so the same wearer's tag can show to a
        // near viewer and stay hidden from a far one.
        if (Hats.hidesName(wearer, viewer.distanceTo(wearer))) {
            event.setCanRender(TriState.FALSE);
        }
    }
}
