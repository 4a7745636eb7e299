/*
 * On the client, reads the manual id component from a hovered stack and resolves it through the
 * registry. Stacks without the id, and ids with no matching manual, add nothing. A resolved manual
 * gets a coloured compatibility line and, when the player has learned that id, a grey known line
 * after it.
 */
package com.syrobex.murimcraft.client.body;

import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.BodyManual;
import com.syrobex.murimcraft.body.BodyManuals;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Manual tooltip lines that depend on the viewing player: how well the manual fits them,
 * and whether they have already learned it.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class BodyManualTooltips {

    private BodyManualTooltips() {}

    @SubscribeEvent
    static void onTooltip(ItemTooltipEvent event) {
        var player = event.getEntity();
        if (player == null) return;

        // Stacks without the MANUAL component return null here, so every other item leaves at
        // once.
        var id = event.getItemStack().get(MurimItems.MANUAL.get());
        if (id == null) return;
        var manual = BodyManual.of(player.registryAccess(), id).orElse(null);
        if (manual == null) return;   // unknown manual

        // The manual's compatibility with this player, coloured by band.
        float fit = BodyManuals.compatibility(player, manual);
        // The colour tests the raw value, not the printed one: 0.79 prints as "0.8" yet is red,
        // 0.8 up to below 1.0 is yellow, and 1.0 or more is green.
        event.getToolTip().add(Component.translatable(
                "murimcraft.body.manual.tip.fit", String.format(java.util.Locale.ROOT, "%.1f", fit))
                .withStyle(fit >= 1.0F ? ChatFormatting.GREEN
                        : fit >= 0.8F ? ChatFormatting.YELLOW : ChatFormatting.RED));

        // The same id used for the registry lookup is checked against the player's learned set.
        if (Bodies.get(player).learned().contains(id))
            event.getToolTip()
                    .add(Component.translatable("murimcraft.body.manual.tip.known")
                            .withStyle(ChatFormatting.DARK_GRAY));
    }
}
