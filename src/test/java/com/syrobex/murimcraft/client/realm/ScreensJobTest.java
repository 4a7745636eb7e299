/*
 * Opens the strategy table from the server side and walks through its buttons. Desk opens the
 * strategy desk, closing the desk returns to the same table instance, and Close clears the screen.
 */
package com.syrobex.murimcraft.client.realm;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.client.strategy.StrategyScreen;
import com.syrobex.murimcraft.strategy.StrategyService;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    /**
     * Clicks two pixels inside the label's top-left corner, passing button value 1.
     */
    private static void press(Screen screen, String label) {
        GuiGraphicsExtractor.Text t = ScreenDriver.find(screen, label);
        ScreenDriver.click(screen, t.x() + 2, t.y() + 2, 1);
    }

    @Test
    void openingTheDeskShowsTheStrategyTableWhoseDeskButtonOpensTheDeskThatReturnsToItAndCloseCloses() {
        ServerPlayer player = ScreenDriver.client("sc_table");
        ScreenDriver.open(null);
        StrategyService.open(player);
        // The open request starts on the server, so one tick passes before the client shows the
        // table.
        ScreenDriver.tick();
        Screen table = ScreenDriver.current();
        assertInstanceOf(StrategyTableScreen.class, table);
        press(table, "Desk");
        Screen desk = ScreenDriver.current();
        assertInstanceOf(StrategyScreen.class, desk);
        ScreenDriver.shown(desk);
        desk.onClose();
        // assertSame requires that closing the desk returns to the original table object, not to a
        // rebuilt one.
        assertSame(table, ScreenDriver.current());
        press(table, "Close");
        assertNull(ScreenDriver.current());
    }
}
