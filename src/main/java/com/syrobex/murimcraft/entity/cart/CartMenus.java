/*
 * Registers the wagon's menu type and exposes its cargo as item capabilities, all hooked onto the
 * mod event bus by register. The client menu factory reads two var-ints, the entity id and then
 * the capacity, so the server's open packet must write them in that order.
 */
package com.syrobex.murimcraft.entity.cart;

import com.syrobex.murimcraft.entity.MurimEntities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CartMenus {
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "murimcraft");

    // Client-side factory reading the wagon's entity id and capacity from the open packet.
    public static final DeferredHolder<MenuType<?>, MenuType<CartMenu>> CART =
            MENUS.register("cart", () -> IMenuTypeExtension.create(
                    (id, inv, data) -> CartMenu.client(id, inv, data.readVarInt(), data.readVarInt())));

    private CartMenus() {}

    public static void register(IEventBus modBus) {
        // CART.get() resolves only after this register has run its registration on the bus.
        MENUS.register(modBus);
        // Expose the cart's cargo as an item capability.
        modBus.addListener(CartMenus::capabilities);
        CartTickHandler.register();
        CartSleep.register();
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Both capabilities hand out the cart's own CartInventory, so outside transfers change the
        // same slots and occupied count that the menu and the load level read.
        event.registerEntity(
                Capabilities.Item.ENTITY,
                MurimEntities.CART.get(),
                (entity, ctx) -> entity.inventory());
        event.registerEntity(
                Capabilities.Item.ENTITY_AUTOMATION,
                MurimEntities.CART.get(),
                (entity, side) -> entity.inventory());
    }
}
