/*
 * Opens the guide with its key through ScreenDriver and checks that it starts on the remembered
 * section and that a click on a section row switches the page.
 */
package com.syrobex.murimcraft.client.guide;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void guideKeyOpensTheGuideOnItsFirstSectionAndClickingASectionRowShowsThatSection() {
        ScreenDriver.client("sc_guide");
        ScreenDriver.open(null);
        // last is static and outlives screens, so it is reset to START to give a known first page.
        GuideScreen.last = GuidePages.Section.START;
        Screen guide = ScreenDriver.press(GuideKeys.GUIDE);
        assertInstanceOf(GuideScreen.class, guide);
        assertTrue(ScreenDriver.text(guide).contains("murimcraft.guide.start.title"), ScreenDriver.text(guide));
        // The section list: the rows under the "sections" heading; the second row is the next section.
        GuiGraphicsExtractor.Text heading = ScreenDriver.find(guide, "murimcraft.guide.sections");
        // Section rows are the texts 3 to 20 pixels right of the heading and more than 15 below
        // it, and the first such text is taken.
        GuiGraphicsExtractor.Text second = ScreenDriver.shown(guide).stream()
                .filter(t -> t.x() > heading.x() + 3 && t.x() < heading.x() + 20 && t.y() > heading.y() + 15).findFirst().orElseThrow();
        ScreenDriver.click(guide, second.x() + 2, second.y() + 1);
        assertFalse(ScreenDriver.text(guide).contains("murimcraft.guide.start.title"), ScreenDriver.text(guide));
        ScreenDriver.open(null);
    }
}
