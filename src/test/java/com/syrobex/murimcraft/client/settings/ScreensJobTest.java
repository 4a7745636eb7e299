package com.syrobex.murimcraft.client.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.client.introspect.IntrospectionScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void settingsCycleAChoiceForwardAndBackAndTheSearchKeepsOnlyMatchingRows() {
        ScreenDriver.client("sc_settings");
        ScreenDriver.open(null);
        Screen settings = ScreenDriver.open(new ModSettingsScreen(new IntrospectionScreen()));
        assertInstanceOf(ModSettingsScreen.class, settings);
        GuiGraphicsExtractor.Text quality = ScreenDriver.find(settings, "‹ ");
        String was = quality.text();
        ScreenDriver.click(settings, quality.x() + 4, quality.y() + 2, 1);
        String next = ScreenDriver.find(settings, "‹ ").text();
        assertNotEquals(was, next);
        ScreenDriver.click(settings, quality.x() + 4, quality.y() + 2, 3);
        assertTrue(ScreenDriver.text(settings).contains(was));
        ScreenDriver.click(settings, "murimcraft.settings.search");
        ScreenDriver.type(settings, "hitstop");
        String shown = ScreenDriver.text(settings);
        assertTrue(shown.contains("murimcraft.settings.feel.hitStop.desc"), shown);
        assertFalse(shown.contains("murimcraft.settings.feel.shake.desc"), shown);
        ScreenDriver.open(null);
    }
}
