/*
 * Opens the province map with its key binding and flips the territory layer twice through the
 * on-screen toggle. After each click both the global layer flag and the toggle label's colour must
 * change, and two clicks must restore the starting state.
 */
package com.syrobex.murimcraft.client.province;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.client.map.MapLayers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    /** Clicks the middle of the territory toggle (its label is centred on it). */
    private static void toggle(Screen map) {
        GuiGraphicsExtractor.Text label = ScreenDriver.find(map, "map.layer.territory");
        // Aims at the horizontal middle of the label by adding half its rendered width to its left
        // edge. Adding 2 to y puts the click just inside the text row.
        ScreenDriver.click(map, label.x() + Minecraft.getInstance().font.width(label.text()) / 2.0, label.y() + 2);
    }

    @Test
    void mapKeyOpensTheProvinceMapWhoseLayerToggleSwitchesThatLayer() {
        ScreenDriver.client("sc_map");
        ScreenDriver.open(null);
        Screen map = ScreenDriver.press(ProvinceMapClient.KEY);
        assertInstanceOf(ProvinceMapScreen.class, map);
        // The flag comes from a static call outside the screen, so the test records its starting
        // value rather than assuming one.
        boolean territory = MapLayers.territory();
        int colour = ScreenDriver.find(map, "map.layer.territory").color();
        toggle(map);
        assertEquals(!territory, MapLayers.territory());
        // The label's colour is the only on-screen sign of the toggle's state that the test
        // checks.
        assertNotEquals(colour, ScreenDriver.find(map, "map.layer.territory").color());
        toggle(map);
        assertEquals(territory, MapLayers.territory());
        ScreenDriver.open(null);
    }
}
