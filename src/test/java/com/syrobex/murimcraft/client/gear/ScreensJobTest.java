package com.syrobex.murimcraft.client.gear;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.gear.GearMenu;
import com.syrobex.murimcraft.gear.GearMenus;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void theGearOpenRequestOpensTheServersGearMenuAndItsRegisteredScreenWhichShowsANeutralLoadWithNothingWorn() {
        ServerPlayer player = ScreenDriver.client("sc_gear");
        ScreenDriver.open(null);
        ClientPacketDistributor.sendToServer(new GearMenus.Open());
        assertInstanceOf(GearMenu.class, player.containerMenu);
        // The client builds the registered screen around its own copy of the menu.
        GearScreen gear = assertInstanceOf(GearScreen.class, ScreenDriver.current());
        assertSame(Minecraft.getInstance().player.containerMenu, gear.getMenu());
        String shown = ScreenDriver.text(gear);
        assertTrue(shown.contains("murimcraft.gear.panel.load[±0%]"), shown);
        assertTrue(shown.contains("murimcraft.gear.panel.none"), shown);
        ScreenDriver.open(null);
    }
}
