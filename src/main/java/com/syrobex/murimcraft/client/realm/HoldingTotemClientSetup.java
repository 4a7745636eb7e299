/*
 * Runs only on the client: when NeoForge fires the renderer-registration event, it binds the
 * holding totem's block entity type to a factory that builds a new HoldingTotemRenderer per
 * context.
 */
package com.syrobex.murimcraft.client.realm;

import com.syrobex.murimcraft.realm.HoldingTotemBlock;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers the totem's block entity renderer. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HoldingTotemClientSetup {

    private HoldingTotemClientSetup() {
    }

    /**
     * Static, so the class-level subscriber annotation can call it without any instance.
     */
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The factory ignores the context it is given.
        event.registerBlockEntityRenderer((BlockEntityType) HoldingTotemBlock.TYPE.get(),
                context -> new HoldingTotemRenderer());
    }
}
