package com.syrobex.murimcraft.client.cart;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.entity.cart.CartMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void cartScreenNumbersItsPagesByTheCartsCapacity() {
        ScreenDriver.client("sc_cart");
        ScreenDriver.open(null);
        Inventory inventory = Minecraft.getInstance().player.getInventory();
        // As the registered screen factory builds it around the client's menu: 60 goods slots are two pages of 54.
        Screen cart = ScreenDriver.open(new CartScreen(CartMenu.client(1, inventory, -1, 60), inventory, Component.literal("Cart")));
        assertTrue(ScreenDriver.text(cart).contains("murimcraft.cart.page[1, 2]"), ScreenDriver.text(cart));
        Screen small = ScreenDriver.open(new CartScreen(CartMenu.client(2, inventory, -1, 54), inventory, Component.literal("Cart")));
        assertTrue(ScreenDriver.text(small).contains("murimcraft.cart.page[1, 1]"), ScreenDriver.text(small));
        ScreenDriver.open(null);
    }
}
