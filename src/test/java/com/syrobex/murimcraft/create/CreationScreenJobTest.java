package com.syrobex.murimcraft.create;

import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.seen;
import static com.syrobex.murimcraft.StartHarness.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.client.create.CreationScreen;
import com.syrobex.murimcraft.cultivation.Baihui;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.CultivationInput;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * The blank scroll opens the art creation screen for a meditating player, who seals an art there: at realm 1 the first
 * press is refused until the player circulates, and the next press seals.
 */
class CreationScreenJobTest {
    @Test
    void aMeditatingRealmOnePlayerOpensTheCreationScreenWithABlankScrollAndSealsAnArtOnceCirculating() throws Exception {
        ServerPlayer p = ScreenDriver.client("csj1");
        run("csj1", "murim cultivation realm 1");
        run("csj1", "murim cultivation method murimcraft:orthodox_breathing");
        run("csj1", "murim technique learn murimcraft:plum_cleave");
        run("csj1", "murim cultivation qi 100");
        run("csj1", "murim cultivation comprehension csj1 set 100");
        Baihui.grant(p, 4);
        ItemStack scrolls = new ItemStack(MurimItems.EMPTY_SCROLL.get(), 2);
        // Outside meditation the scroll is refused and opens no screen; the stack of 2 leaves 1
        // once an art is sealed.
        assertTrue(ItemUse.use(p, scrolls).contains("[to csj1] murimcraft.create.meditate"));
        assertFalse(ScreenDriver.current() instanceof CreationScreen);

        p.setOnGround(true);
        send(p, new CultivationInput(CultivationInput.Kind.CULTIVATE));
        ItemUse.use(p, scrolls);
        ScreenDriver.tick();
        Screen screen = ScreenDriver.current();
        assertTrue(screen instanceof CreationScreen, String.valueOf(screen));

        // The mod's screens take SDL's main button, 1. A piece row is clicked on its name, shown before its form.
        List<GuiGraphicsExtractor.Text> shown = ScreenDriver.shown(screen);
        // The row just before the wave form text is the piece's name, which is where the click has
        // to land.
        GuiGraphicsExtractor.Text piece = shown.get(shown.indexOf(ScreenDriver.find(screen, "murimcraft.create.form.wave")) - 1);
        assertTrue(ScreenDriver.click(screen, piece.x() + 2, piece.y() + 3, 1));
        // The name box shows once the sheet has unrolled (560 ms); it sits under its label.
        Thread.sleep(700);
        GuiGraphicsExtractor.Text label = ScreenDriver.find(screen, "murimcraft.create.name_label");
        assertTrue(ScreenDriver.click(screen, label.x() + 2, label.y() + 12, 1));
        ScreenDriver.type(screen, "Csj Wave");
        // The seal button spans the column whose secret box text starts 11 in, at the height of its glyph.
        int x = ScreenDriver.find(screen, "murimcraft.create.secret_box").x() - 9;
        int y = ScreenDriver.find(screen, "封").y() + 3;
        // Not circulating yet: the press is refused and starts the gather; the refusal reaches the sheet on a tick.
        String out = seen(() -> ScreenDriver.click(screen, x, y, 1));
        assertTrue(out.contains("[overlay to csj1] murimcraft.circulate.first"), out);
        assertFalse(out.contains("murimcraft.create.sealed"), out);
        // Ticks are capped at 200, so the test fails instead of hanging if circulation never
        // starts.
        for (int i = 0; i < 200 && !Circulation.active(p); i++) {
            ScreenDriver.tick();
        }
        assertTrue(Circulation.active(p));
        out = seen(() -> ScreenDriver.click(screen, x, y, 1));
        assertTrue(out.contains("[to csj1] murimcraft.create.sealed[Csj Wave]"), out);
        assertEquals(1, scrolls.getCount());
    }
}
