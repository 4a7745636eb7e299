/*
 * Opens the alchemy reading screens the way a player does, by using the item in the main hand, and
 * checks which page or state each screen shows. The use helper clears any screen and uses the
 * item. It then ticks once so the server's answer reaches the client before the current screen is
 * read.
 */
package com.syrobex.murimcraft.client.alchemy;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.PillRecipeItem;
import com.syrobex.murimcraft.client.ScreenDriver;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    /**
     * Returns whatever screen the use opened, or null if none did. Because it clears the screen
     * first, an earlier screen cannot be mistaken for the new one.
     */
    private static Screen use(ServerPlayer player, ItemStack stack) {
        ScreenDriver.open(null);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.use(player.level(), player, InteractionHand.MAIN_HAND);
        ScreenDriver.tick();
        return ScreenDriver.current();
    }

    @Test
    void readingAFarmerCanonChapterOpensItAndOnlyReadChaptersCanBeTurnedTo() {
        ServerPlayer player = ScreenDriver.client("sc_canon");
        Screen canon = use(player, new ItemStack(AlchemyItems.FARMER_CANON_FIRE.get()));
        assertInstanceOf(FarmerCanonScreen.class, canon);
        String shown = ScreenDriver.text(canon);
        assertTrue(shown.contains("murimcraft.farmer_canon.fire.title"), shown);
        // Texts in order: title, the five chapter tabs (herb, earth, fire, heaven, heart), the page.
        // The unread herb chapter's tab does not turn the page.
        ScreenDriver.clickNth(canon, 1, 1);
        assertTrue(ScreenDriver.text(canon).contains("murimcraft.farmer_canon.fire.title"));
        // Once the herb chapter is read too, its book opens on it and the fire tab turns back.
        canon = use(player, new ItemStack(AlchemyItems.FARMER_CANON_HERB.get()));
        assertTrue(ScreenDriver.text(canon).contains("murimcraft.farmer_canon.herb.title"));
        // Index 3 in the drawn order is the fire tab: title 0, herb 1, earth 2, fire 3. Fire was
        // read earlier, so its tab turns the page.
        ScreenDriver.clickNth(canon, 3, 1);
        assertTrue(ScreenDriver.text(canon).contains("murimcraft.farmer_canon.fire.title"));
        ScreenDriver.open(null);
    }

    @Test
    void readingARecipeScrollWhoseFormulaIsUnknownOpensItAsLostAndClosingReturnsToNothing() {
        ServerPlayer player = ScreenDriver.client("sc_scroll");
        // The scroll names a formula id that matches no known recipe, which is what makes the
        // screen show the lost state.
        Screen scroll = use(player, PillRecipeItem.scroll(Identifier.fromNamespaceAndPath("murimcraft", "sc_no_such_pill")));
        assertInstanceOf(PillScrollScreen.class, scroll);
        assertTrue(ScreenDriver.text(scroll).contains("murimcraft.pill_scroll.lost"), ScreenDriver.text(scroll));
        // The scroll was opened from no screen, so closing it leaves no screen at all.
        scroll.onClose();
        assertNull(ScreenDriver.current());
    }
}
