/*
 * Registers the cart's client pieces on the mod bus: the CartModel layer definition under
 * CartModel.LAYER, and a screen factory for the CART menu type.
 */
package com.syrobex.murimcraft.client.cart;

import com.syrobex.murimcraft.entity.cart.CartMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-only registrations: the model layer and the menu screen.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CartClient {

    private CartClient() {}

    @SubscribeEvent
    static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(CartModel.LAYER, CartModel::createBodyLayer);
    }

    @SubscribeEvent
    static void screens(RegisterMenuScreensEvent event) {
        // The factory builds a new CartScreen from the menu, player inventory and title each time
        // it is called.
        event.register(CartMenus.CART.get(),
                (menu, playerInv, title) -> new CartScreen(menu, playerInv, title));
    }
}
