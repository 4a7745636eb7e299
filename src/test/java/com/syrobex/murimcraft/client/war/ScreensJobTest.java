package com.syrobex.murimcraft.client.war;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;

import net.minecraft.client.gui.screens.Screen;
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
}
