/*
 * Registers the smithy's client-side pieces: one work renderer factory each for the anvil and
 * hearth block entity types, and the codec for the "murimcraft:forge_heat" item tint source.
 */
package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.forge.SmithyBlocks;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * The smithy's client-only wiring: the two work renderers, and the forge heat item tint.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class SmithyClientSetup {

    private SmithyClientSetup() {}

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw cast lets each generic factory reference fit the registration signature; the
        // anvil and hearth factories differ only in the height at which the work lies.
        event.registerBlockEntityRenderer((BlockEntityType) SmithyBlocks.ANVIL_TYPE.get(), SmithyWorkRenderer::anvil);
        event.registerBlockEntityRenderer((BlockEntityType) SmithyBlocks.HEARTH_TYPE.get(), SmithyWorkRenderer::hearth);
    }

    /** Registers the forge heat item tint source. */
    @SubscribeEvent
    static void tints(RegisterColorHandlersEvent.ItemTintSources event) {
        // Item models name this tint source type by this id, and the codec decodes its settings.
        event.register(
                Identifier.fromNamespaceAndPath("murimcraft", "forge_heat"),
                ForgeHeatTint.MAP_CODEC);
    }
}
