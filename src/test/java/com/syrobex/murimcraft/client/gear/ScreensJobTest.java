package com.syrobex.murimcraft.client.gear;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.gear.GearMenu;
import com.syrobex.murimcraft.gear.GearMenus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void theServersGearMenuOpensTheGearScreenWhichShowsANeutralLoadAndNoBonusesWithNothingWorn() {
        ServerPlayer player = ScreenDriver.client("sc_gear");
        ScreenDriver.open(null);
        GearMenus.open(player);
        assertInstanceOf(GearMenu.class, player.containerMenu);
        // The client builds the registered screen around its own copy of the menu.
        Minecraft mc = Minecraft.getInstance();
        Screen gear = ScreenDriver.open(new GearScreen(GearMenu.client(player.containerMenu.containerId, mc.player.getInventory()),
                mc.player.getInventory(), Component.translatable("container.murimcraft.gear")));
        String shown = ScreenDriver.text(gear);
        assertTrue(shown.contains("murimcraft.gear.panel.load[±0%]"), shown);
        assertTrue(shown.contains("murimcraft.gear.panel.none"), shown);
        ScreenDriver.open(null);
    }
}
