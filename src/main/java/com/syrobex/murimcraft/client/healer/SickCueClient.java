package com.syrobex.murimcraft.client.healer;

import com.syrobex.murimcraft.healer.HealerAttachments;

import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/** Marks the sick on sight: their name plate grows an icon, and the plate is forced to render. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class SickCueClient {

    private SickCueClient() {}

    @SubscribeEvent
    static void name(RenderNameTagEvent.CanRender event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // Only living entities flagged sick get the cue; any other plate is left as it was.
        if (!HealerAttachments.sickness(living).sick()) return;
        // The icon joins whatever name the mob already wears.
        Component content = Component.translatable("murimcraft.healer.icon")
            .withStyle(style -> style.withColor(0xFFD5DDE6));
        Component name = event.getContent();
        // An absent or blank name becomes the icon alone, so the plate never starts with a stray
        // space.
        event.setContent(name == null || name.getString().isEmpty()
            ? content
            : name.copy().append(" ").append(content));
        // Show the plate even where it would otherwise stay hidden.
        event.setCanRender(TriState.TRUE);
    }
}
