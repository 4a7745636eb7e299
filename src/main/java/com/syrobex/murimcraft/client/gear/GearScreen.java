/*
 * Container screen for GearMenu that draws the gear texture and a mouse-following player model,
 * with a side panel showing the worn gear's load and stat bonuses. loadPercent turns
 * ArmourWeight's factor into a signed percent, which sets both the coloured load line in
 * extractLabels and the hover tooltip in extractRenderState. worn reads the menu's gear slots into
 * GearStats.Worn records, and GearStats.resolve turns them into the stat lines. Labels use
 * menu-relative coordinates, so the tooltip hit box subtracts leftPos and topPos from the mouse
 * position to match them.
 */
package com.syrobex.murimcraft.client.gear;

import com.syrobex.murimcraft.gear.ArmourWeight;
import com.syrobex.murimcraft.gear.GearMenu;
import com.syrobex.murimcraft.gear.GearSlot;
import com.syrobex.murimcraft.gear.GearStat;
import com.syrobex.murimcraft.gear.GearStats;
import com.syrobex.murimcraft.gear.TreasureSlotItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class GearScreen extends AbstractContainerScreen<GearMenu> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("murimcraft", "textures/gui/gear.png");

    /**
     * Text colours in ARGB: HEAVY marks a positive load, GOOD marks a negative load and every stat
     * line, and DIM marks a zero load or the no-stats line.
     */
    private static final int TEXT = 0xFF404040;
    private static final int LIGHT = 0xFFE0E0E0;
    private static final int GOOD = 0xFF1E6B2A;
    private static final int HEAVY = 0xFF8A2E1E;
    private static final int DIM = 0xFF5A5A5A;

    // Position of the load line, relative to the menu's top-left corner.
    private static final int LOAD_X = 102;
    /**
     * Must equal the label y in extractLabels, which is 10 plus 11, or the tooltip box drifts off
     * the load text.
     */
    private static final int LOAD_Y = 21;

    public GearScreen(GearMenu menu, Inventory inventory, Component title) {
        // Fixes imageWidth and imageHeight at 176 by 166, the region blitted from the texture.
        super(menu, inventory, title, 176, 166);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Copies the 176 by 166 region at (0, 0) of a 256 by 256 texture sheet.
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0f, 0f, imageWidth, imageHeight, 256, 256);
        if (minecraft != null && minecraft.player != null) {
            // The model is framed between (26, 8) and (78, 78) relative to the panel, drawn at
            // scale 30.
            InventoryScreen.extractEntityInInventoryFollowsMouse(
                g, leftPos + 26, topPos + 8, leftPos + 78, topPos + 78, 30, 0.0625f,
                mouseX, mouseY, minecraft.player);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int mx = mouseX - leftPos;
        int my = mouseY - topPos;
        // The box starts one pixel left of and above the load line and is 73 pixels wide and 10
        // tall. For example, leftPos 100 and mouseX 205 give mx 105, which lies inside 101..173.
        if (mx >= LOAD_X - 1 && mx < LOAD_X + 72 && my >= LOAD_Y - 1 && my < LOAD_Y + 9) {
            int pct = loadPercent();
            g.setTooltipForNextFrame(font, Component.translatable(
                "murimcraft.gear.panel.load." + (pct > 0 ? "heavy" : pct < 0 ? "light" : "none"),
                Math.abs(pct) + "%"), mouseX, mouseY);
            return;
        }
    }

    /** How far the worn gear's weight factor sits from 1, as a signed percent. */
    private int loadPercent() {
        // For example, factor 1.15 gives 15, and factor 0.92 gives (−0.08 × 100) rounded to −8.
        return Math.round((ArmourWeight.factor(menu.player()) - 1f) * 100f);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = LOAD_X;
        int y = 10;
        g.text(font, Component.translatable("murimcraft.gear.panel.title"), x, y, TEXT, false);
        y += 11;

        int pct = loadPercent();
        Component weight = Component.translatable("murimcraft.gear.panel.load",
            (pct > 0 ? "+" : pct < 0 ? "−" : "±") + Math.abs(pct) + "%");
        g.text(font, weight, x, y, pct > 0 ? HEAVY : pct < 0 ? GOOD : DIM, false);
        y += 10;

        Map<GearStat, Float> lines = GearStats.resolve(worn());
        // With no stats to show, a single dim line replaces the list.
        if (lines.isEmpty()) {
            g.text(font, Component.translatable("murimcraft.gear.panel.none"), x, y, DIM, false);
            return;
        }
        for (var e : lines.entrySet()) {
            // Stat lines start at y 31, so at most four fit, at 31, 41, 51 and 61; any further
            // entries are dropped.
            if (y > 70) break;
            Component line = Component.translatable(
                "murimcraft.gear.short." + e.getKey().id, Math.round(e.getValue() * 100));
            g.text(font, line, x, y, GOOD, false);
            y += 10;
        }
    }

    /** The treasure items worn in the menu's gear slots. */
    private List<GearStats.Worn> worn() {
        List<GearStats.Worn> out = new ArrayList<>();
        for (GearSlot slot : GearSlot.values()) {
            // Assumes menu slot index equals the GearSlot ordinal, so the gear slots must come
            // first and in declaration order.
            ItemStack stack = menu.getSlot(slot.ordinal()).getItem();
            TreasureSlotItem t = TreasureSlotItem.of(stack);
            // Stacks for which TreasureSlotItem.of returns null are skipped, so empty or
            // non-treasure slots add nothing.
            if (t != null) out.add(new GearStats.Worn(slot.kind, t.slot(), t.stat(), t.value()));
        }
        return out;
    }
}
