/*
 * Checks the cart screen's paging. One test builds client menus directly with a given slot count
 * and reads the page label. The other places a merchant wagon in the world and turns its pages
 * through the server. The page label is read from the drawn text as a translation key with its
 * arguments, current page first and page count second.
 */
package com.syrobex.murimcraft.client.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.entity.cart.CartEntity;
import com.syrobex.murimcraft.entity.cart.CartMenu;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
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
        // Exactly 54 slots fill one page with none left over, so the label reads 1 of 1.
        Screen small = ScreenDriver.open(new CartScreen(CartMenu.client(2, inventory, -1, 54), inventory, Component.literal("Cart")));
        assertTrue(ScreenDriver.text(small).contains("murimcraft.cart.page[1, 1]"), ScreenDriver.text(small));
        ScreenDriver.open(null);
    }

    @Test
    void theNextPageButtonOfAMerchantWagonShowsItsSecondPageAndThePreviousButtonTheFirstAgain() {
        ServerPlayer p = ScreenDriver.client("sc_wagon");
        ScreenDriver.open(null);
        // These coordinates are apart from the other cart test's, so the box search below finds
        // this wagon.
        p.teleportTo(p.level(), 9461.5, 64, 9461.5, 0f, 0f);
        BlockPos ground = p.blockPosition().offset(2, -1, 0);
        ItemUse.useOn(p, new ItemStack(MurimItems.MERCHANT_WAGON.get()), ground);
        // The box is inflated by 2, wider than the hand cart test's 1, when searching for the
        // placed wagon.
        CartEntity wagon = p.level().getEntitiesOfClass(CartEntity.class, new AABB(ground.above()).inflate(2)).getFirst();
        StartHarness.seen(() -> wagon.interact(p, InteractionHand.MAIN_HAND, wagon.position()));
        ScreenDriver.tick();
        CartScreen screen = assertInstanceOf(CartScreen.class, ScreenDriver.current());
        // The next-page arrow is sent to the server, and the tick lets the turned page come back
        // to the client.
        ScreenDriver.click(screen, "›");
        ScreenDriver.tick();
        // page() counts from 0 on the server's menu, so 1 is the second page, drawn as 2 of 4.
        assertEquals(1, ((CartMenu) p.containerMenu).page(), "the server's menu turned the page");
        assertTrue(ScreenDriver.text(screen).contains("murimcraft.cart.page[2, 4]"), ScreenDriver.text(screen));
        // The previous arrow from page 2 returns to page 1. The page count stays 4.
        ScreenDriver.click(screen, "‹");
        ScreenDriver.tick();
        assertTrue(ScreenDriver.text(screen).contains("murimcraft.cart.page[1, 4]"), ScreenDriver.text(screen));
        ScreenDriver.open(null);
        wagon.discard();
    }
}
