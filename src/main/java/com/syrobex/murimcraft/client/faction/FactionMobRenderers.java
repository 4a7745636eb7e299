/*
 * Hooks the client renderer registration event to give the green forest bandit entity the shared
 * village NPC renderer. Every bandit is drawn with the same look, because the look function
 * ignores its argument and returns one constant.
 */
package com.syrobex.murimcraft.client.faction;

import com.syrobex.murimcraft.client.village.NpcRenderer;
import com.syrobex.murimcraft.faction.FactionMobs;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Faction mob renderers. Bandits use the village NPC renderer with the
 *  green forest look. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FactionMobRenderers {
    /**
     * Built once and shared by every bandit this renderer draws.
     */
    private static final NpcRenderer.Look BANDIT =
            new NpcRenderer.Look(Identifier.fromNamespaceAndPath("murimcraft", "green_forest"), "bandit");

    private FactionMobRenderers() {}

    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(FactionMobs.GREEN_FOREST_BANDIT.get(),
                c -> new NpcRenderer<>(c, b -> BANDIT));
    }
}
