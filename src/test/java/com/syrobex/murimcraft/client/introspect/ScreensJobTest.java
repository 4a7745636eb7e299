/*
 * Drives the introspection screen and the screens it leads to (self limits, dantian colours and
 * the stored qi lots) and checks the server state each click changes. The static
 * IntrospectionScreen.last picks the tab a fresh screen opens on, so tests set it before opening.
 * Key code 30 plus a tab's ordinal switches to that tab and records it in last. Buttons are found
 * by the positions of their rendered texts and clicked a couple of pixels inside.
 */
package com.syrobex.murimcraft.client.introspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.stats.SelfLimits;
import com.syrobex.murimcraft.stats.Stats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    /** The texts of the bottom button row, left to right (the lowest row of texts above the footer). */
    private static List<GuiGraphicsExtractor.Text> bottomRow(Screen screen, int y) {
        // Matches y exactly, so a text drawn a pixel off the row is left out.
        return ScreenDriver.shown(screen).stream().filter(t -> t.y() == y).toList();
    }

    @Test
    void introspectionKeyOpensTheStatsTabByNumberKeyWhoseLimitsButtonOpensSelfLimitsWhichSetsTheServersLimits() {
        ServerPlayer player = ScreenDriver.client("sc_limits");
        ScreenDriver.open(null);
        IntrospectionScreen.last = IntrospectionScreen.Tab.CULTIVATION;
        Screen intro = ScreenDriver.press(IntrospectClient.KEY);
        assertInstanceOf(IntrospectionScreen.class, intro);
        ScreenDriver.key(intro, 30 + IntrospectionScreen.Tab.STATS.ordinal());
        assertEquals(IntrospectionScreen.Tab.STATS, IntrospectionScreen.last);
        // The stats tab ends with its Limits button, then its page button, then the screen's footer.
        List<GuiGraphicsExtractor.Text> shown = ScreenDriver.shown(intro);
        // Scans for the first footer text; if none is drawn, get throws.
        int footer = 0;
        while (!shown.get(footer).text().startsWith("murimcraft.intro.footer")) {
            footer++;
        }
        // footer − 2 is the Limits button, because the page button sits between it and the footer.
        ScreenDriver.click(intro, shown.get(footer - 2).x() + 2, shown.get(footer - 2).y() + 2);
        Screen limits = ScreenDriver.current();
        assertInstanceOf(SelfLimitScreen.class, limits);
        // Bottom buttons: all max, defaults, reset, ...
        GuiGraphicsExtractor.Text limitsFooter = ScreenDriver.find(limits, "murimcraft.intro.limits.footer");
        // The button row is looked for 11 pixels above the footer label.
        List<GuiGraphicsExtractor.Text> buttons = bottomRow(limits, limitsFooter.y() - 11);
        ScreenDriver.click(limits, buttons.get(0).x() + 2, buttons.get(0).y() + 2);
        // "All max" asks for every limit at its maximum; the server keeps the ones the player has.
        assertFalse(Stats.limits(player).chosen().isEmpty());
        // Each kept limit holds Float.MAX_VALUE as sent.
        assertTrue(Stats.limits(player).chosen().values().stream().allMatch(v -> v == Float.MAX_VALUE));
        // The second button, defaults, returns the limits to SelfLimits.NONE.
        ScreenDriver.click(limits, buttons.get(1).x() + 2, buttons.get(1).y() + 2);
        assertEquals(SelfLimits.NONE, Stats.limits(player));
        // Closing self limits goes back to the introspection screen it was opened from.
        limits.onClose();
        assertSame(intro, ScreenDriver.current());
        ScreenDriver.open(null);
    }

    @Test
    void afterDeityTheIntrospectionScreenShowsTheSyncedPeakRealmAndListsTheLearnedTechniques() {
        ServerPlayer player = ScreenDriver.client("sc_deity");
        ScreenDriver.open(null);
        // Runs the admin deity command for this player, which leaves learned techniques that sync
        // to the client copy checked next.
        StartHarness.run("sc_deity", "murim admin deity");
        Cultivation synced = MurimAttachments.get(player);
        assertFalse(synced.learned().isEmpty());
        assertEquals(synced, MurimAttachments.get(Minecraft.getInstance().player));
        IntrospectionScreen.last = IntrospectionScreen.Tab.CULTIVATION;
        Screen intro = ScreenDriver.press(IntrospectClient.KEY);
        assertTrue(ScreenDriver.text(intro).contains("murimcraft.intro.peak"), ScreenDriver.text(intro));
        ScreenDriver.key(intro, 30 + IntrospectionScreen.Tab.TECHNIQUES.ordinal());
        // The list shows its first rows, each name cut to the row with "…" where it is too long.
        List<String> shown = ScreenDriver.shown(intro).stream().map(GuiGraphicsExtractor.Text::text).toList();
        // Only the first TechniquesTab.ROWS learned entries are checked, or all of them if there
        // are fewer.
        for (Identifier id : synced.learned().subList(0, Math.min(TechniquesTab.ROWS, synced.learned().size()))) {
            String name = IntrospectionScreen.move(id).getString();
            // A text matches if it equals the name, or if it ends in an ellipsis and the part
            // before the ellipsis begins the name.
            assertTrue(shown.stream().anyMatch(t -> t.equals(name) || t.endsWith("…")
                    && name.startsWith(t.substring(0, t.length() - 1))), name + " in " + shown);
        }
        ScreenDriver.open(null);
    }

    @Test
    void dantianColourApplySetsTheServersColourResetClearsItAndBackReturnsToTheParent() {
        ServerPlayer player = ScreenDriver.client("sc_dantian");
        ScreenDriver.open(null);
        // The introspection screen opened first becomes the parent that the colour screen's back
        // button returns to.
        Screen parent = ScreenDriver.open(new IntrospectionScreen());
        Screen colours = ScreenDriver.open(new DantianColourScreen(parent));
        GuiGraphicsExtractor.Text presets = ScreenDriver.find(colours, "murimcraft.dantian.presets");
        List<GuiGraphicsExtractor.Text> buttons = ScreenDriver.shown(colours).stream()
                .filter(t -> t.y() > presets.y() + 60 && t.x() > presets.x() && !t.text().isEmpty()).toList();
        ScreenDriver.click(colours, buttons.get(0).x() + 2, buttons.get(0).y() + 2); // apply
        assertTrue(DantianColours.of(player).isPresent());
        // Clears the player's colour cooldown between apply and reset, so the reset click is
        // judged without it.
        DantianColours.resetCooldown(player);
        ScreenDriver.click(colours, buttons.get(1).x() + 2, buttons.get(1).y() + 2); // reset
        assertEquals(Optional.empty(), DantianColours.of(player));
        ScreenDriver.click(colours, buttons.get(2).x() + 2, buttons.get(2).y() + 2); // back
        assertSame(parent, ScreenDriver.current());
        ScreenDriver.open(null);
    }

    @Test
    void aClickOnAStoredQiLotFocusesItOnTheCultivationTabButNotWhereItWasDrawnOnAnotherTab() {
        ServerPlayer player = ScreenDriver.client("sc_lots");
        ScreenDriver.open(null);
        // Choosing a method and eating the pill gives the player a stored qi lot, and the tick
        // syncs it to the client.
        StartHarness.run("sc_lots", "murim cultivation method murimcraft:orthodox_breathing");
        ItemUse.eat(player, new ItemStack(AlchemyItems.QI_GATHERING_PILL.get()));
        ScreenDriver.tick();
        IntrospectionScreen.last = IntrospectionScreen.Tab.CULTIVATION;
        Screen intro = ScreenDriver.open(new IntrospectionScreen());
        // The lot's position is taken on the cultivation tab, before switching away.
        GuiGraphicsExtractor.Text lot = ScreenDriver.find(intro, "qi_type.murimcraft.neutral");
        ScreenDriver.key(intro, 30 + IntrospectionScreen.Tab.STATS.ordinal());
        // Rendering once lays out the stats tab, so the click below lands on that layout rather
        // than the cultivation one.
        ScreenDriver.shown(intro);
        ScreenDriver.click(intro, lot.x() + 2, lot.y() + 3);
        ScreenDriver.tick();
        // There is no focus, because the old position means nothing on the stats tab.
        assertEquals(Optional.empty(), StoredQiLoop.get(player).focus());
        ScreenDriver.open(intro);
        ScreenDriver.key(intro, 30 + IntrospectionScreen.Tab.CULTIVATION.ordinal());
        // Back on the cultivation tab, clicking the lot's text focuses it once the tick reaches
        // the server.
        ScreenDriver.click(intro, "qi_type.murimcraft.neutral");
        ScreenDriver.tick();
        assertTrue(StoredQiLoop.get(player).focus().isPresent());
        ScreenDriver.open(null);
    }
}
