/*
 * Binds the notice board's block-entity type to a renderer factory during client renderer
 * registration. Each board block entity is then drawn by a new NoticeBoardRenderer, and the
 * factory ignores the supplied context.
 */
package com.syrobex.murimcraft.client.quest;

import com.syrobex.murimcraft.realm.quest.NoticeBoardBlock;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers the {@linkplain NoticeBoardRenderer board} with the renderer dispatcher. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class NoticeBoardClientSetup {

    private NoticeBoardClientSetup() {
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(NoticeBoardBlock.TYPE.get(),
                context -> new NoticeBoardRenderer());
    }
}
