/*
 * Tests the mod settings screen opened over an introspection screen. The first test cycles a
 * choice row forward and back by clicking its ‹ label, and narrows the rows with typed search
 * text. The second types into a number field, clicks inside it again, and checks that the final
 * key press stores the value in GuiConfig.
 */
package com.syrobex.murimcraft.client.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.client.gui.GuiConfig;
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
        // Takes the first label containing the ‹ arrow as the choice row. Its text carries the
        // current value, so comparing texts shows whether the choice moved.
        GuiGraphicsExtractor.Text quality = ScreenDriver.find(settings, "‹ ");
        String was = quality.text();
        // Button value 1 moves the choice one way. Button value 3 at the same spot moves it back,
        // so the original text must show again.
        ScreenDriver.click(settings, quality.x() + 4, quality.y() + 2, 1);
        String next = ScreenDriver.find(settings, "‹ ").text();
        assertNotEquals(was, next);
        ScreenDriver.click(settings, quality.x() + 4, quality.y() + 2, 3);
        assertTrue(ScreenDriver.text(settings).contains(was));
        ScreenDriver.click(settings, "murimcraft.settings.search");
        // The lower-case search still keeps the hitStop row and drops the shake row, so the test
        // expects matching to ignore letter case.
        ScreenDriver.type(settings, "hitstop");
        String shown = ScreenDriver.text(settings);
        assertTrue(shown.contains("murimcraft.settings.feel.hitStop.desc"), shown);
        assertFalse(shown.contains("murimcraft.settings.feel.shake.desc"), shown);
        ScreenDriver.open(null);
    }

    @Test
    void aClickInsideTheNumberBeingTypedKeepsTheTypedValueAndEnterSavesIt() {
        ScreenDriver.client("sc_settings_num");
        ScreenDriver.open(null);
        Screen settings = ScreenDriver.open(new ModSettingsScreen(new IntrospectionScreen()));
        ScreenDriver.click(settings, "murimcraft.settings.search");
        ScreenDriver.type(settings, "offsetx");
        GuiGraphicsExtractor.Text box = ScreenDriver.shown(settings).stream()
                .filter(t -> t.text().equals("0")).findFirst().orElseThrow(); // the offset's value
        ScreenDriver.click(settings, box.x() + 1, box.y() + 3); // starts typing the number
        ScreenDriver.key(settings, 42);
        // After the key press the field is expected to hold only the typed 25.
        ScreenDriver.type(settings, "25");
        ScreenDriver.click(settings, box.x() + 1, box.y() + 3); // inside the box, as to move the cursor
        ScreenDriver.key(settings, 40);
        // The second click inside the box must not end editing, and the closing key press must
        // still commit the typed 25 to OFFSET_X.
        assertEquals(25, GuiConfig.OFFSET_X.get());
        // OFFSET_X is shared configuration, so it is put back to 0 before the test ends.
        GuiConfig.OFFSET_X.set(0);
        ScreenDriver.open(null);
    }
}
