/*
 * Registers a StreetPlaqueRenderer for the street plaque block entity type when the client fires
 * its block entity renderer registration event.
 */
package com.syrobex.murimcraft.client.city;

import com.syrobex.murimcraft.village.city.names.StreetPlaqueBlock;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-side registration of the street plaque renderer. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CityClientSetup {
    private CityClientSetup() {}

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The factory ignores its context and builds a new renderer, since StreetPlaqueRenderer
        // takes no constructor arguments.
        event.registerBlockEntityRenderer(StreetPlaqueBlock.TYPE.get(), context -> new StreetPlaqueRenderer());
    }
}
