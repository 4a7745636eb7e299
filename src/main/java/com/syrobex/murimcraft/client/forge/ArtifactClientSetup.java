/*
 * Registers ArtifactRackRenderer as the client renderer for the rack's block entity type, once,
 * during renderer registration.
 */
package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.forge.artifact.Artifacts;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only wiring for the rack's renderer. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ArtifactClientSetup {

    private ArtifactClientSetup() {}

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Casting to the raw BlockEntityType makes this call unchecked, so it compiles whatever
        // block entity type RACK_TYPE declares.
        event.registerBlockEntityRenderer(
                (BlockEntityType) Artifacts.RACK_TYPE.get(),
                ArtifactRackRenderer::new);
    }
}
