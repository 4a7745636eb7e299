/*
 * Checks that the guide's sects section lists a sect together with its route to its structure.
 */
package com.syrobex.murimcraft.client.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;

import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

class SectRoutesJobTest {
    @Test
    void theSectsSectionShowsEachSectsRouteToItsStructure() {
        ScreenDriver.client("sc_routes");
        ScreenDriver.open(null);
        // Setting the static last before the key press makes the guide open on the sects section.
        GuideScreen.last = GuidePages.Section.SECTS;
        Screen guide = ScreenDriver.press(GuideKeys.GUIDE);
        // the column wraps long lines, so the text is read without its line breaks and spaces
        String text = ScreenDriver.text(guide).replaceAll("\\s", "");
        assertTrue(text.contains("murimcraft.guide.sects.line[sect.murimcraft.emei,")
                && text.contains("murimcraft.guide.route.structure[structure.murimcraft.emei,structure.murimcraft.emei.where]"), text);
        ScreenDriver.open(null);
        // Restored to START so that later guide tests open on the first section.
        GuideScreen.last = GuidePages.Section.START;
    }
}
