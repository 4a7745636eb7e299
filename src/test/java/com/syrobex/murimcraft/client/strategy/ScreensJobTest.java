/*
 * Opens the strategy desk from the table and checks that pressing a tab changes its label colour.
 * It then presses Apply on the seats tab and checks that the server's refusal is both told to the
 * player and shown on the desk.
 */
package com.syrobex.murimcraft.client.strategy;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.strategy.StrategyService;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    /**
     * Matches the exact label text. When nothing matches, the failure message carries the whole
     * screen text.
     */
    private static void press(Screen screen, String exact) {
        GuiGraphicsExtractor.Text t = ScreenDriver.shown(screen).stream().filter(x -> x.text().equals(exact))
                .findFirst().orElseThrow(() -> new AssertionError(exact + " in\n" + ScreenDriver.text(screen)));
        ScreenDriver.click(screen, t.x() + 2, t.y() + 2, 1);
    }

    @Test
    void deskFromTheTableSwitchesTabsAndItsApplyIsJudgedByTheServer() {
        ServerPlayer player = ScreenDriver.client("sc_desk");
        ScreenDriver.open(null);
        StrategyService.open(player);
        ScreenDriver.tick();
        press(ScreenDriver.current(), "Desk");
        Screen desk = ScreenDriver.current();
        assertInstanceOf(StrategyScreen.class, desk);
        // The Troops colour is sampled before the press, and a different colour afterwards is how
        // the test sees the tab become selected.
        int idle = ScreenDriver.find(desk, "Troops").color();
        press(desk, "Troops");
        assertNotEquals(idle, ScreenDriver.find(desk, "Troops").color());
        press(desk, "Seats");
        String told = ScreenDriver.told(() -> press(desk, "Apply"));
        // Applying is judged by the server: away from a strategy desk the seat is refused.
        assertTrue(told.contains("[to sc_desk] murimcraft.strategy.desk.away"), told);
        // After the refusal the desk reports no seat.
        assertTrue(ScreenDriver.text(desk).contains("no seat"));
        ScreenDriver.open(null);
    }
}
