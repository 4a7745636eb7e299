/*
 * Shows a centered status panel built from the static fields of ClientQiData, drawn top to bottom
 * by advancing a row cursor line by line. Rendering records the y of the Techniques heading in
 * techniquesTextY, which mouseClicked reads to hit-test that heading. A click therefore reaches
 * the heading only after at least one frame has been drawn. The Skills tab and the heading both
 * switch to HPSkillsScreen, and the screen does not pause the game.
 */
package com.syrobex.murimcraft.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class HPIntrospectionScreen extends Screen {
    private static final int PANEL_WIDTH = 340;
    private static final int MAX_PANEL_HEIGHT = 310;
    private static final int BACKGROUND = 0xee060912;
    private static final int BORDER = 0xff8ea7ff;
    private static final int TEXT = 0xffece8d8;
    private static final int MUTED = 0xffaaa8a0;
    private static final int GOLD = 0xffffd36a;
    private static final int PURE = 0xff77b7ff;
    private static final int DEMONIC = 0xffb01828;
    private static final int READY = 0xff78e08f;
    private static final int LOCKED = 0xff777777;
    private static final int TAB_ACTIVE = 0xff2a3558;
    private static final int TAB_INACTIVE = 0xff0e1420;
    private static final int SLOT_BORDER = 0xff556688;
    private static final int TAB_WIDTH = 60;
    private static final int TAB_HEIGHT = 16;

    /**
     * Stays -1 until the first frame is drawn; mouseClicked skips the heading check while it is
     * negative.
     */
    private int techniquesTextY = -1;

    public HPIntrospectionScreen() {
        super(Component.literal("Murimcraft Introspection"));
    }

    /**
     * Capped at 310 and kept 6px shorter than the screen: a 240px tall screen gives 234, a 400px
     * one gives 310.
     */
    private int panelHeight() {
        return Math.min(MAX_PANEL_HEIGHT, height - 6);
    }

    /**
     * Centers the panel with at least 3px above it: height 240 gives (240 - 234) / 2 = 3, height
     * 400 gives 45.
     */
    private int panelY() {
        return Math.max(3, (height - panelHeight()) / 2);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int panelH = panelHeight();
        int x = (width - PANEL_WIDTH) / 2;
        int y = panelY();
        int bottom = y + panelH;

        drawPanel(graphics, x, y, PANEL_WIDTH, panelH);
        int left = x + 12;
        int row = y + 8;

        // Tabs start 8px below the panel top; mouseClicked repeats this offset and the tab x
        // positions, so a layout change here has to be mirrored there.
        drawTabs(graphics, x, row);
        row += 20;

        graphics.text(font, organizationName() + " - " + ClientQiData.realmName, left, row, GOLD, true);
        row += 12;
        drawLine(graphics, x, row);
        row += 4;

        drawRow(graphics, left, row, "Qi", ClientQiData.qi + " / " + ClientQiData.maxQi, pathColor());
        drawRowRight(graphics, x, row, "Purity " + percent(ClientQiData.qiPurity));
        row += 10;
        drawBar(graphics, left, row, PANEL_WIDTH - 24, 5, ClientQiData.getQiRatio(), 0xff1b263a, pathColor());
        row += 8;

        drawRow(graphics, left, row, "Path", ClientQiData.pathName, pathColor());
        drawRowRight(graphics, x, row, ClientQiData.qiTypeName);
        row += 10;
        drawRow(graphics, left, row, "Innate Qi", String.valueOf(ClientQiData.innateQi), TEXT);
        drawRowRight(graphics, x, row, "Kills: " + ClientQiData.totalKills);
        row += 10;
        drawRow(graphics, left, row, "Comprehension", percent(ClientQiData.averageComprehension), TEXT);
        row += 12;
        drawLine(graphics, x, row);
        row += 4;

        graphics.text(font, "Breakthrough", left, row, GOLD, true);
        row += 10;
        // When not ready, requirementText names the first unmet requirement in place of a chance.
        int btColor = ClientQiData.breakthroughReady ? READY : LOCKED;
        String btText = ClientQiData.breakthroughReady
                ? "READY - " + percent(ClientQiData.breakthroughChance) + " chance"
                : requirementText();
        graphics.text(font, btText, left, row, btColor, false);
        if (ClientQiData.breakthroughAttempts > 0) {
            drawRowRight(graphics, x, row, "Attempts: " + ClientQiData.breakthroughAttempts);
        }
        row += 12;
        drawLine(graphics, x, row);
        row += 4;

        graphics.text(font, "Body", left, row, GOLD, true);
        row += 10;
        drawRow(graphics, left, row, "Footwork", ClientQiData.mobilityModeName, TEXT);
        row += 10;
        String speedText = ClientQiData.maxSpeedEnabled ? "Active" : "Restrained";
        String jumpText = ClientQiData.maxJumpEnabled ? "Active" : "Restrained";
        drawRow(graphics, left, row, "Speed", speedText, ClientQiData.maxSpeedEnabled ? READY : MUTED);
        drawRowRight(graphics, x, row, "Jump: " + jumpText);
        row += 10;
        // The poison row appears only with a positive resistance, shifting every later row down
        // 10px.
        if (ClientQiData.strongestPoisonResistance > 0) {
            drawRow(graphics, left, row, "Poison Resist",
                    ClientQiData.strongestPoisonResistanceName + " " + percent(ClientQiData.strongestPoisonResistance),
                    TEXT);
            row += 10;
        }
        // Battle stance wins over meditation when both flags are set.
        String stanceText = ClientQiData.battleStance ? "Battle Stance" : (ClientQiData.meditating ? "Meditating" : "Idle");
        int stanceColor = ClientQiData.battleStance ? DEMONIC : (ClientQiData.meditating ? PURE : MUTED);
        drawRow(graphics, left, row, "State", stanceText, stanceColor);
        row += 12;
        drawLine(graphics, x, row);
        row += 4;

        techniquesTextY = row;
        graphics.text(font, "Techniques", left, row, GOLD, true);
        row += 10;
        // Stops after five slots, or when another 10px row would cross 4px above the panel bottom;
        // slots with blank names are skipped without taking a row, so the listed numbers can have
        // gaps.
        for (int slot = 0; slot < 5 && row + 10 <= bottom - 4; slot++) {
            String name = ClientQiData.techniqueNames[slot];
            if (name == null || name.isBlank()) {
                continue;
            }
            boolean unlocked = ClientQiData.techniqueUnlocked[slot];
            int color = unlocked ? READY : LOCKED;
            String status = getShortStatus(slot);
            graphics.text(font, (slot + 1) + ". " + name, left, row, color, false);
            // Right-aligned 12px inside the panel's right edge, matching the left margin.
            graphics.text(font, status, x + PANEL_WIDTH - 12 - font.width(status), row, MUTED, false);
            row += 10;
        }

        // The hint needs 14px of space left, a 2px gap plus a line, and is cut to 52 characters.
        if (ClientQiData.breakthroughReady && row + 14 <= bottom) {
            row += 2;
            graphics.text(font, truncate(ClientQiData.breakthroughHint, 52), left, row, READY, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean fromChild) {
        // Only button index 1, the right button in GLFW numbering, is handled; other buttons pass
        // straight to the superclass.
        if (event.button() != 1) return super.mouseClicked(event, fromChild);
        double mouseX = event.x();
        double mouseY = event.y();
        int x = (width - PANEL_WIDTH) / 2;
        int tabY = panelY() + 8;
        // Same position drawTabs gives the second tab: 12px margin, then the first tab's width,
        // then a 4px gap.
        int skillsTabX = x + 12 + TAB_WIDTH + 4;

        if (mouseY >= tabY && mouseY < tabY + TAB_HEIGHT
                && mouseX >= skillsTabX && mouseX < skillsTabX + TAB_WIDTH) {
            Minecraft.getInstance().setScreen(new HPSkillsScreen());
            return true;
        }

        int left = x + 12;
        // The hit box is one 10px line tall and as wide as the rendered heading text.
        if (techniquesTextY >= 0 && mouseY >= techniquesTextY && mouseY < techniquesTextY + 10
                && mouseX >= left && mouseX < left + font.width("Techniques")) {
            Minecraft.getInstance().setScreen(new HPSkillsScreen());
            return true;
        }

        return super.mouseClicked(event, fromChild);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The active Status tab gets top, left and right edges but no bottom one, while the inactive
     * Skills tab gets all four; each label is centered by measuring its width.
     */
    private void drawTabs(GuiGraphicsExtractor graphics, int panelX, int y) {
        int tabX = panelX + 12;
        graphics.fill(tabX, y, tabX + TAB_WIDTH, y + TAB_HEIGHT, TAB_ACTIVE);
        graphics.fill(tabX, y, tabX + TAB_WIDTH, y + 1, BORDER);
        graphics.fill(tabX + TAB_WIDTH - 1, y, tabX + TAB_WIDTH, y + TAB_HEIGHT, BORDER);
        graphics.fill(tabX, y, tabX + 1, y + TAB_HEIGHT, BORDER);
        int statusTextW = font.width("Status");
        graphics.text(font, "Status", tabX + (TAB_WIDTH - statusTextW) / 2, y + 4, GOLD, false);

        tabX += TAB_WIDTH + 4;
        graphics.fill(tabX, y, tabX + TAB_WIDTH, y + TAB_HEIGHT, TAB_INACTIVE);
        graphics.fill(tabX, y, tabX + TAB_WIDTH, y + 1, SLOT_BORDER);
        graphics.fill(tabX, y + TAB_HEIGHT - 1, tabX + TAB_WIDTH, y + TAB_HEIGHT, SLOT_BORDER);
        graphics.fill(tabX, y, tabX + 1, y + TAB_HEIGHT, SLOT_BORDER);
        graphics.fill(tabX + TAB_WIDTH - 1, y, tabX + TAB_WIDTH, y + TAB_HEIGHT, SLOT_BORDER);
        int skillsTextW = font.width("Skills");
        graphics.text(font, "Skills", tabX + (TAB_WIDTH - skillsTextW) / 2, y + 4, MUTED, false);
    }

    /**
     * Locked slots show Locked regardless of cost; otherwise a cost of 25 and comprehension 0.5
     * give 25qi 50%.
     */
    private String getShortStatus(int slot) {
        int qi = ClientQiData.techniqueQiCosts[slot];
        int comp = Math.round(ClientQiData.techniqueComprehension[slot] * 100f);
        if (!ClientQiData.techniqueUnlocked[slot]) {
            return "Locked";
        }
        return qi + "qi " + comp + "%";
    }

    private void drawRow(GuiGraphicsExtractor graphics, int x, int y, String label, String value, int valueColor) {
        graphics.text(font, label + ": ", x, y, MUTED, false);
        graphics.text(font, value, x + font.width(label + ": "), y, valueColor, false);
    }

    private void drawRowRight(GuiGraphicsExtractor graphics, int panelX, int y, String text) {
        int textWidth = font.width(text);
        graphics.text(font, text, panelX + PANEL_WIDTH - 12 - textWidth, y, MUTED, false);
    }

    private void drawLine(GuiGraphicsExtractor graphics, int panelX, int y) {
        // A translucent white 1px divider inset 8px from each side of the panel.
        graphics.fill(panelX + 8, y, panelX + PANEL_WIDTH - 8, y + 1, 0x44ffffff);
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, BACKGROUND);
        graphics.fill(x, y, x + w, y + 1, BORDER);
        graphics.fill(x, y + h - 1, x + w, y + h, BORDER);
        graphics.fill(x, y, x + 1, y + h, BORDER);
        graphics.fill(x + w - 1, y, x + w, y + h, BORDER);
    }

    private void drawBar(GuiGraphicsExtractor graphics, int x, int y, int w, int h, float ratio, int bg, int fg) {
        int fillW = Math.round(w * Math.max(0f, Math.min(1f, ratio)));
        graphics.fill(x, y, x + w, y + h, bg);
        graphics.fill(x, y, x + fillW, y + h, fg);
    }

    /**
     * Checks Qi density, then purity, then comprehension, and reports only the first shortfall; if
     * all three are met, it falls back to Not ready.
     */
    private static String requirementText() {
        if (ClientQiData.getQiRatio() < ClientQiData.requiredQiRatio) {
            return "Need more Qi density";
        }
        if (ClientQiData.qiPurity < ClientQiData.requiredPurity) {
            return "Need higher purity";
        }
        if (ClientQiData.averageComprehension < ClientQiData.requiredComprehension) {
            return "Need more comprehension";
        }
        return "Not ready";
    }

    private static String organizationName() {
        return ClientQiData.organizationName.isBlank() ? "Unaffiliated" : ClientQiData.organizationName;
    }

    /**
     * Case-insensitive substring test on the Qi type name: any name containing demonic gets the
     * red color, everything else gets blue.
     */
    private static int pathColor() {
        return ClientQiData.qiTypeName.toLowerCase().contains("demonic") ? DEMONIC : PURE;
    }

    /**
     * 0.456 rounds to 46%; values above 1 are not clamped, so 1.25 shows 125%.
     */
    private static String percent(float value) {
        return Math.round(value * 100f) + "%";
    }

    /**
     * Null becomes an empty string; a 60-character hint with a limit of 52 keeps 49 characters
     * plus three dots, exactly 52.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value == null ? "" : value;
        }
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }
}
