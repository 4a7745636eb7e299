/*
 * The first test opens the field orders panel with its key, fills it from a posts packet, and
 * presses its order key to send an order the server refuses. The second opens the command wheel
 * with its key and closes it with a click away from the centre. The third delivers a war view that
 * opens the strategy table. Its War orders button leads to the war table, whose commander button
 * opens the commander screen, and a close packet from the server then clears the screen.
 */
package com.syrobex.murimcraft.client.war;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.client.realm.StrategyTableScreen;
import com.syrobex.murimcraft.war.FieldOrders;
import com.syrobex.murimcraft.war.WarTableClose;
import com.syrobex.murimcraft.war.WarTableView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void fieldOrdersKeyOpensTheOrdersPanelWhoseOrderKeySendsTheFirstPostsOrderToTheServer() {
        ScreenDriver.client("sc_field");
        ScreenDriver.open(null);
        Screen orders = ScreenDriver.press(FieldOrderScreen.KEY);
        assertInstanceOf(FieldOrderScreen.class, orders);
        // Before any posts arrive the panel shows the none message.
        assertTrue(ScreenDriver.text(orders).contains("murimcraft.war.field.none"), ScreenDriver.text(orders));
        // Delivers one row whose army is sc_army, not the sc_field player, and the test expects
        // its name, Vanguard, to appear on the panel.
        NetworkRegistry.deliverToClient(new FieldOrders.Posts(List.of(new FieldOrders.Row(7, 1, "sc_army",
                Component.literal("Vanguard"), Component.literal("First post"), "hold", Component.literal("Lin"), false, 0)),
                Component.empty(), false));
        assertTrue(ScreenDriver.text(orders).contains("Vanguard"), ScreenDriver.text(orders));
        String told = ScreenDriver.told(() -> ScreenDriver.key(orders, 30));
        // The first order key sends the first row's first order; the server refuses a post not the
        // player's and answers with fresh posts carrying the reason.
        assertTrue(told.contains("[to sc_field] murimcraft.war.field.not_yours"), told);
        // One tick lets the server's answer reach the open panel.
        ScreenDriver.tick();
        assertTrue(ScreenDriver.text(orders).contains("murimcraft.war.field.not_yours"), ScreenDriver.text(orders));
        ScreenDriver.open(null);
    }

    @Test
    void commandWheelKeyOpensTheWheelStillFindingAnArmyAndAClickOutsideTheCentreClosesIt() {
        ScreenDriver.client("sc_wheel");
        ScreenDriver.open(null);
        Screen wheel = ScreenDriver.press(CommanderClient.WHEEL);
        assertInstanceOf(CommandWheelScreen.class, wheel);
        assertTrue(ScreenDriver.text(wheel).contains("murimcraft.war.wheel.finding"), ScreenDriver.text(wheel));
        // Clicks 60 pixels above the wheel's centre while it is still finding an army, and the
        // wheel is expected to close.
        ScreenDriver.click(wheel, wheel.width / 2.0, wheel.height / 2.0 - 60, 1);
        assertNull(ScreenDriver.current());
    }

    @Test
    void aWarViewOpensTheTableWhoseWarOrdersOpenTheWarTableAndItsCommanderButtonTheCommanderAndTheServerClosesThem() {
        ScreenDriver.client("sc_war");
        ScreenDriver.open(null);
        // Delivering this view opens a StrategyTableScreen, not the war table itself.
        NetworkRegistry.deliverToClient(WarTableView.theatre());
        Screen table = ScreenDriver.current();
        assertInstanceOf(StrategyTableScreen.class, table);
        GuiGraphicsExtractor.Text orders = ScreenDriver.find(table, "War orders");
        ScreenDriver.click(table, orders.x() + 2, orders.y() + 2, 1);
        Screen war = ScreenDriver.current();
        assertInstanceOf(WarTableScreen.class, war);
        GuiGraphicsExtractor.Text commander = ScreenDriver.find(war, "murimcraft.war.command.open");
        // Aims at the middle of the commander label by adding half its rendered width.
        ScreenDriver.click(war, commander.x() + Minecraft.getInstance().font.width(commander.text()) / 2.0, commander.y() + 2, 1);
        Screen command = ScreenDriver.current();
        assertInstanceOf(CommanderScreen.class, command);
        command.onClose();
        // Closing the commander returns to the same war table instance.
        assertSame(war, ScreenDriver.current());
        NetworkRegistry.deliverToClient(new WarTableClose());
        // The close packet from the server clears the war table with no further input.
        assertNull(ScreenDriver.current());
    }
}
