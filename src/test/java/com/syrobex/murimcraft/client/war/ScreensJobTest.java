package com.syrobex.murimcraft.client.war;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;

import com.syrobex.murimcraft.client.realm.StrategyTableScreen;
import com.syrobex.murimcraft.war.WarTableClose;
import com.syrobex.murimcraft.war.WarTableView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void fieldOrdersKeyOpensTheOrdersPanelWhichSaysSoWhenTheServerListsNoPosts() {
        ScreenDriver.client("sc_field");
        ScreenDriver.open(null);
        Screen orders = ScreenDriver.press(FieldOrderScreen.KEY);
        assertInstanceOf(FieldOrderScreen.class, orders);
        assertTrue(ScreenDriver.text(orders).contains("murimcraft.war.field.none"), ScreenDriver.text(orders));
        ScreenDriver.open(null);
    }

    @Test
    void commandWheelKeyOpensTheWheelWithoutAnArmyAndAClickOutsideTheCentreClosesIt() {
        ScreenDriver.client("sc_wheel");
        ScreenDriver.open(null);
        Screen wheel = ScreenDriver.press(CommanderClient.WHEEL);
        assertInstanceOf(CommandWheelScreen.class, wheel);
        assertTrue(ScreenDriver.text(wheel).contains("murimcraft.war.wheel.finding"), ScreenDriver.text(wheel));
        ScreenDriver.click(wheel, wheel.width / 2.0, wheel.height / 2.0 - 60, 1);
        assertNull(ScreenDriver.current());
    }

    @Test
    void aWarViewOpensTheTableWhoseWarOrdersOpenTheWarTableAndItsCommanderButtonTheCommanderAndTheServerClosesThem() {
        ScreenDriver.client("sc_war");
        ScreenDriver.open(null);
        NetworkRegistry.deliverToClient(WarTableView.theatre());
        Screen table = ScreenDriver.current();
        assertInstanceOf(StrategyTableScreen.class, table);
        GuiGraphicsExtractor.Text orders = ScreenDriver.find(table, "War orders");
        ScreenDriver.click(table, orders.x() + 2, orders.y() + 2, 1);
        Screen war = ScreenDriver.current();
        assertInstanceOf(WarTableScreen.class, war);
        GuiGraphicsExtractor.Text commander = ScreenDriver.find(war, "murimcraft.war.command.open");
        ScreenDriver.click(war, commander.x() + Minecraft.getInstance().font.width(commander.text()) / 2.0, commander.y() + 2, 1);
        Screen command = ScreenDriver.current();
        assertInstanceOf(CommanderScreen.class, command);
        command.onClose();
        assertSame(war, ScreenDriver.current());
        NetworkRegistry.deliverToClient(new WarTableClose());
        assertNull(ScreenDriver.current());
    }
}
