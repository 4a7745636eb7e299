/*
 * Draws a cultivation HUD after vanilla GUI rendering, reading every game value from the static
 * fields of ClientQiData and keeping no state of its own. The single event handler returns early
 * when the GUI is hidden, when there is no player, or when the player has no level, organization
 * or Qi. Otherwise it draws a row of technique slots in the bottom-right corner, and the realm
 * name with state icons in the bottom-left. The realm name is colored by organization, and each
 * slot's color and label follow one shared priority order.
 */
package com.syrobex.murimcraft.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HPCultivationHud {
    private static final int BACKGROUND = 0x9905080d;
    private static final int BORDER = 0xaa8ea7ff;
    private static final int TEXT = 0xffece8d8;
    private static final int MUTED = 0xffaaa8a0;
    private static final int LOCKED = 0xff666666;
    private static final int READY = 0xff78e08f;
    private static final int COOLDOWN = 0xffff9f43;
    /**
     * Number of slots the bar draws; the technique arrays in ClientQiData are indexed from 0 up to
     * this count, so they need at least this many entries.
     */
    private static final int HUD_TECHNIQUE_SLOTS = 4;

    private HPCultivationHud() {
    }

    @SubscribeEvent
    public static void renderCultivationHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui || minecraft.player == null) {
            return;
        }
        // A player with level 0 or below, a blank organization name and no Qi sees no HUD at all;
        // any one of the three being set is enough to draw it.
        if (ClientQiData.level <= 0 && ClientQiData.organizationName.isBlank() && ClientQiData.qi <= 0) {
            return;
        }

        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        Font font = minecraft.font;
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        // Four slots at a 46px pitch, each 42px wide: the last ends at 3 * 46 + 42 = 180, so 184
        // leaves a small margin and the bar starts 194px left of the right edge.
        int techBarWidth = 184;
        // Keeps the technique bar clear of the hotbar
        int hotbarClearance = screenHeight - 22 - 7 - 2 - 18;

        // With a 240px tall GUI the bar's top is 240 - 49 = 191, and its 18px slots end at 209,
        // 31px above the bottom edge.
        drawTechniqueBar(graphics, font, screenWidth - techBarWidth - 10, hotbarClearance);
        int realmY = screenHeight - font.lineHeight - 1;
        drawRealmName(graphics, font, 10, realmY);
        // The icons start 6px right of the realm name; the width is measured with the same
        // getRealmName call drawRealmName uses, so both must keep agreeing on the text.
        drawStateIndicators(graphics, font, 10 + font.width(getRealmName(ClientQiData.level)) + 6, realmY);
    }

    /**
     * Frames a 6px bar in a panel 2px larger on each side and fills it with the organization color
     * by the Qi ratio. Above the bar it writes the label on the left and the current/max count
     * right-aligned to the bar's end.
     */
    private static void drawQiBar(GuiGraphicsExtractor graphics, Font font, int x, int y, int width) {
        float qiRatio = ClientQiData.getQiRatio();
        int orgColor = getOrgColor();
        drawPanel(graphics, x - 2, y - 2, width + 4, 10);
        drawBar(graphics, x, y, width, 6, qiRatio, 0xff1a1a2e, orgColor);

        graphics.text(font, "Qi", x - 2, y - 10, MUTED, false);
        String qiText = ClientQiData.qi + "/" + ClientQiData.maxQi;
        int textWidth = font.width(qiText);
        graphics.text(font, qiText, x + width - textWidth, y - 10, TEXT, false);
    }

    private static void drawRealmName(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        String realmName = getRealmName(ClientQiData.level);
        int orgColor = getOrgColor();
        graphics.text(font, realmName, x, y, orgColor, false);
    }

    private static String getRealmName(int level) {
        return switch (level) {
            case 0 -> "Mortal";
            case 1 -> "Body Refinement";
            case 2 -> "Qi Condensation";
            case 3 -> "Third Rate";
            case 4 -> "Second Rate";
            case 5 -> "First Rate";
            case 6 -> "Peak Master";
            case 7 -> "Absolute Master";
            case 8 -> "Transcendent";
            default -> "Unknown";
        };
    }

    /**
     * Uses a fixed 2px height; the color thresholds are strict, so a purity of exactly 0.7 is gold
     * and exactly 0.3 is red, while the fill width is clamped to 0..1 separately.
     */
    private static void drawPurityBar(GuiGraphicsExtractor graphics, int x, int y, int width) {
        float purityRatio = ClientQiData.qiPurity;
        int purityColor = purityRatio > 0.7f ? 0xff78e08f : purityRatio > 0.3f ? 0xffffd700 : 0xffff4444;
        int fillWidth = Math.round(width * Math.max(0f, Math.min(1f, purityRatio)));

        graphics.fill(x, y, x + width, y + 2, 0xff0a0a15);
        graphics.fill(x, y, x + fillWidth, y + 2, purityColor);
    }

    private static void drawStateIndicators(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        int offset = 0;
        // Each shown icon pushes the next one up 10px, so the icons stack instead of
        // overlapping.
        if (ClientQiData.battleStance) {
            graphics.text(font, "\u2694", x, y + offset, 0xffff4444, false);
            offset -= 10;
        }
        if (ClientQiData.meditating) {
            graphics.text(font, "\u2638", x, y + offset, 0xff77b7ff, false);
            offset -= 10;
        }
        // Domain shows when any of the first five technique status strings contains ACTIVE as a
        // substring; null entries are skipped, and the label sits above whichever icons were
        // drawn.
        boolean domainActive = false;
        for (int i = 0; i < 5; i++) {
            String status = ClientQiData.techniqueStatuses[i];
            if (status != null && status.contains("ACTIVE")) {
                domainActive = true;
                break;
            }
        }
        if (domainActive) {
            graphics.text(font, "Domain", x, y + offset, 0xff8866ff, false);
        }
    }

    /**
     * Each slot is a dark 42x18 box with a 1px colored strip along its bottom, its 1-based number
     * 3px in and its status label 13px in, both 5px from the top.
     */
    private static void drawTechniqueBar(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        for (int slot = 0; slot < HUD_TECHNIQUE_SLOTS; slot++) {
            int slotX = x + slot * 46;
            int color = getTechniqueColor(slot);
            graphics.fill(slotX, y, slotX + 42, y + 18, 0xaa05080d);
            graphics.fill(slotX, y + 17, slotX + 42, y + 18, color);
            graphics.text(font, String.valueOf(slot + 1), slotX + 3, y + 5, TEXT, false);
            String label = getTechniqueLabel(slot);
            graphics.text(font, label, slotX + 13, y + 5, color, false);
        }
    }

    /**
     * Checks run in the same order as getTechniqueLabel, so a slot's color and label always
     * describe the same case: no name, then locked, then cooling down, otherwise ready.
     */
    private static int getTechniqueColor(int slot) {
        if (ClientQiData.techniqueNames[slot] == null || ClientQiData.techniqueNames[slot].isBlank()) {
            return LOCKED;
        }
        if (!ClientQiData.techniqueUnlocked[slot]) {
            return LOCKED;
        }
        if (ClientQiData.techniqueCooldownSeconds[slot] > 0) {
            return COOLDOWN;
        }
        return READY;
    }

    /**
     * A cooldown of 12 shows 12s; with no cooldown a positive Qi cost of 30 shows 30q, and only a
     * technique with no cost falls through to its comprehension.
     */
    private static String getTechniqueLabel(int slot) {
        if (ClientQiData.techniqueNames[slot] == null || ClientQiData.techniqueNames[slot].isBlank()) {
            return "--";
        }
        if (!ClientQiData.techniqueUnlocked[slot]) {
            return "lock";
        }
        if (ClientQiData.techniqueCooldownSeconds[slot] > 0) {
            return ClientQiData.techniqueCooldownSeconds[slot] + "s";
        }
        if (ClientQiData.techniqueQiCosts[slot] > 0) {
            return ClientQiData.techniqueQiCosts[slot] + "q";
        }
        // Comprehension is a fraction: 0.456 rounds to 46 and shows 46%, and a negative value is
        // shown as 0%.
        int comprehension = Math.round(ClientQiData.techniqueComprehension[slot] * 100f);
        return Math.max(0, comprehension) + "%";
    }

    /**
     * Exact, case-sensitive match on the full name; a null, empty or unrecognized name gets the
     * default light blue, and several organizations share a color.
     */
    private static int getOrgColor() {
        String org = ClientQiData.organizationName;
        if (org != null && !org.isEmpty()) {
            return switch (org) {
                case "Shaolin Temple" -> 0xffffd700;
                case "Wudang Sect" -> 0xff808080;
                case "Mount Hua Sect" -> 0xffffb6c1;
                case "Emei Sect" -> 0xffc0c0c0;
                case "Northern Palace" -> 0xff87ceeb;
                case "Kongtong Sect" -> 0xffff8c00;
                case "Qingcheng Sect" -> 0xff006400;
                case "Beggar Sect" -> 0xffdaa520;
                case "Zhongnan Sect" -> 0xffadd8e6;
                case "Diancang Sect" -> 0xff50c878;
                case "Tang Clan" -> 0xff8b008b;
                case "Namgung Clan" -> 0xffffd700;
                case "Zhuge Clan" -> 0xffa9a9a9;
                case "Peng Clan" -> 0xff8b0000;
                case "Moyong Clan" -> 0xffff00ff;
                case "Asura Sword Palace" -> 0xff8b0000;
                case "Iron Demon Fist Palace" -> 0xff8b0000;
                case "Shadow Venom Palace" -> 0xff2d1b4e;
                case "Eclipse Bow Palace" -> 0xff1a0033;
                case "Abyssal Spear Palace" -> 0xff003366;
                case "Crimson Devouring Palace" -> 0xffcc0000;
                case "Fist King Lineage" -> 0xffff4500;
                case "Medicine Immortal Lineage" -> 0xff90ee90;
                case "Sword Saint Lineage" -> 0xffffffff;
                case "Phantom Thief Lineage" -> 0xffbebebe;
                case "Martial Dragon Sect" -> 0xffffd700;
                default -> 0xff77b7ff;
            };
        }
        return 0xff77b7ff;
    }

    /**
     * Fills the background first, then draws four 1px border lines inside the given rectangle, so
     * the border covers the outermost pixels instead of enlarging the panel.
     */
    private static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, BACKGROUND);
        graphics.fill(x, y, x + width, y + 1, BORDER);
        graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
        graphics.fill(x, y, x + 1, y + height, BORDER);
        graphics.fill(x + width - 1, y, x + width, y + height, BORDER);
    }

    /**
     * The ratio is clamped to 0..1 before scaling: width 100 with 0.456 fills 46px, and 1.3 fills
     * all 100.
     */
    private static void drawBar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float ratio, int background, int foreground) {
        int fillWidth = Math.round(width * Math.max(0f, Math.min(1f, ratio)));
        graphics.fill(x, y, x + width, y + height, background);
        graphics.fill(x, y, x + fillWidth, y + height, foreground);
    }
}
