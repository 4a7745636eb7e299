/*
 * Draws a non-pausing panel where the player picks one of five technique slots and then clicks a
 * list row to assign a technique to it, sending an AssignTechniqueSlotPayload to the server. The
 * list is built from the technique registry, filtered by client-side comprehension and
 * organization, and rebuilt every 10 ticks so changes in ClientQiData appear while the screen is
 * open. Rendering moves a running y cursor down the panel, while mouseClicked and
 * getMaxVisibleRows add up the same offsets again on their own, so any spacing change must be made
 * in all three. selectedSlot is shared state: when a slot is selected, a hint line appears and
 * pushes the list down 12 pixels in every one of those calculations.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.network.AssignTechniqueSlotPayload;
import com.syrobex.murimcraft.technique.MartialTechnique;
import com.syrobex.murimcraft.technique.TechniqueRegistry;
import com.syrobex.murimcraft.technique.TechniqueType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Murimcraft Skills Screen — the cultivator's martial technique browser.
 * <p>
 * Features:
 * <ul>
 *   <li>Top: slot selector row ([1][2][3][4][5])</li>
 *   <li>Middle: scrollable list of the techniques the player has comprehended or
 *       that belong to the player's organization, grouped by organization,
 *       with type, qi cost, and comprehension progress</li>
 *   <li>Click a technique in the list to assign it to the selected slot</li>
 *   <li>Click the Status tab to return to the introspection screen</li>
 * </ul>
 */
public class HPSkillsScreen extends Screen {

    /**
     * The panel has a fixed width; its height is clamped to the screen height minus 10 wherever
     * the layout is computed.
     */
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 320;
    /**
     * Colours are ARGB, with the top byte as alpha, so 0xEE is nearly opaque and 0x22 is a faint
     * overlay.
     */
    private static final int BACKGROUND = 0xEE060912;
    private static final int BORDER = 0xFF8EA7FF;
    private static final int TEXT = 0xFFECE8D8;
    private static final int MUTED = 0xFFAAA8A0;
    private static final int GOLD = 0xFFFFD36A;
    private static final int PURE = 0xFF77B7FF;
    private static final int DEMONIC = 0xFFB01828;
    private static final int READY = 0xFF78E08F;
    private static final int LOCKED = 0xFF777777;
    private static final int SELECTED_BG = 0x44FFFFFF;
    private static final int HOVER_BG = 0x22FFFFFF;
    private static final int SLOT_BG = 0xFF1B263A;
    private static final int SLOT_SELECTED = 0xFF2A4080;
    private static final int SLOT_BORDER = 0xFF556688;
    private static final int TAB_ACTIVE = 0xFF2A3558;
    private static final int TAB_INACTIVE = 0xFF0E1420;
    /**
     * ROW_HEIGHT sets both the spacing between drawn rows and the pixel-to-index mapping for
     * clicks, so the two stay aligned.
     */
    private static final int ROW_HEIGHT = 14;
    private static final int SLOT_WIDTH = 64;
    private static final int SLOT_HEIGHT = 28;
    private static final int SLOT_GAP = 4;
    private static final int TAB_WIDTH = 60;
    private static final int TAB_HEIGHT = 16;

    /**
     * -1 means no slot is selected; 0 to 4 index the slots, which are shown to the player as 1 to
     * 5.
     */
    private int selectedSlot = -1;
    /**
     * Index of the first visible entry in rows, clamped to the range 0 to maxScroll on every
     * render and every scroll.
     */
    private int scrollOffset = 0;
    private int lastMouseX;
    private int lastMouseY;
    /**
     * Counts ticks since the last rebuild of rows.
     */
    private int rebuildCounter = 0;

    /**
     * A flat list that mixes organization header rows and technique rows, in display order; it is
     * null until init runs.
     */
    private List<RowEntry> rows;

    public HPSkillsScreen() {
        super(Component.literal("Murimcraft Skills"));
    }

    @Override
    protected void init() {
        super.init();
        rebuildRows();
    }

    /**
     * Grouping uses a LinkedHashMap, so groups keep the order in which registry iteration first
     * meets them. Example: A (org X, 30%), B (no org, 50%), C (org X, 0%) with the player in X
     * gives rows X, A, C, Independent, B.
     */
    private void rebuildRows() {
        rows = new ArrayList<>();
        // Group techniques by organization
        Map<String, List<MartialTechnique>> byOrg = new LinkedHashMap<>();
        for (var tech : TechniqueRegistry.getAll()) {
            // A technique with no comprehension entry counts as 0, so it is listed only if it
            // belongs to the player's organization.
            float comp = ClientQiData.allComprehension.getOrDefault(tech.id(), 0f);
            boolean isOrgTechnique = false;
            if (tech.organization().isPresent()) {
                // Organization membership is decided by comparing display-name strings against the
                // name held in ClientQiData.
                isOrgTechnique = tech.organization().get().getDisplayName().equals(ClientQiData.organizationName);
            }
            // Show techniques with any comprehension OR from player's organization
            if (comp > 0f || isOrgTechnique) {
                String orgName = tech.organization().map(Organization::getDisplayName).orElse("Independent");
                byOrg.computeIfAbsent(orgName, k -> new ArrayList<>()).add(tech);
            }
        }
        for (var entry : byOrg.entrySet()) {
            // A header row has a non-null orgName and a null technique, and a technique row is the
            // reverse; isHeader relies on this split.
            rows.add(new RowEntry(entry.getKey(), null));
            for (var tech : entry.getValue()) {
                rows.add(new RowEntry(null, tech));
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        rebuildCounter++;
        // Every 10th tick the list is rebuilt without resetting scrollOffset; if the list shrinks,
        // the next render clamps the offset.
        if (rebuildCounter >= 10) {
            rebuildCounter = 0;
            rebuildRows();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        // The same panel geometry appears in mouseClicked and getMaxVisibleRows. For a screen 240
        // high: panelH = min(320, 230) = 230, and y = max(5, 5) = 5.
        int panelH = Math.min(PANEL_HEIGHT, height - 10);
        int x = (width - PANEL_WIDTH) / 2;
        int y = Math.max(5, (height - panelH) / 2);

        drawPanel(graphics, x, y, PANEL_WIDTH, panelH);

        int left = x + 10;
        // row is the running y cursor; each section draws at it and then advances it.
        int row = y + 12;

        // Tabs row
        drawTabs(graphics, x, row, mouseX, mouseY);
        row += TAB_HEIGHT + 6;

        // Mini-divider
        drawLine(graphics, x, row);
        row += 4;

        // Slot selector row
        graphics.text(font, "Technique Slots", left, row, GOLD, true);
        row += 12;
        drawSlotBoxes(graphics, x, row, mouseX, mouseY);
        row += SLOT_HEIGHT + 6;

        // Hint text
        if (selectedSlot >= 0) {
            // The slot is shown 1-based to match the numbers drawn on the slot boxes.
            String hint = "Select a technique below to assign to Slot " + (selectedSlot + 1);
            graphics.text(font, hint, left, row, PURE, false);
            row += 12;
        }

        // Thin line before list
        drawLine(graphics, x, row);
        row += 4;

        // Header
        String header = "Available Techniques (" + countTechniques() + ")";
        graphics.text(font, header, left, row, GOLD, true);
        row += 14;

        int listTop = row;
        int listBottom = y + panelH - 14;
        // Header rows take a row of space, so maxVisible counts headers as well. The clamp covers
        // a list that shrank on rebuild or lost height because the hint line appeared.
        int maxVisible = (listBottom - listTop) / ROW_HEIGHT;
        int maxScroll = Math.max(0, rows.size() - maxVisible);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        // The loop stops at the end of rows or once the cursor reaches listBottom, whichever comes
        // first.
        for (int i = scrollOffset; i < rows.size() && row < listBottom; i++, row += ROW_HEIGHT) {
            RowEntry entry = rows.get(i);

            if (entry.isHeader()) {
                graphics.text(font, entry.orgName(), left, row, GOLD, false);
                continue;
            }

            var tech = entry.technique();
            // The hover area runs from the text's left edge to 10 px inside the panel's right
            // border, the same span mouseClicked accepts.
            boolean isHovered = mouseX >= left && mouseX < x + PANEL_WIDTH - 10 && mouseY >= row && mouseY < row + ROW_HEIGHT;
            if (isHovered) {
                graphics.fill(left - 2, row - 1, x + PANEL_WIDTH - 10, row + ROW_HEIGHT - 2, HOVER_BG);
            }

            int assignedSlot = ClientQiData.getSlotForTechnique(tech.id());
            float comp = ClientQiData.allComprehension.getOrDefault(tech.id(), 0f);
            // A technique listed only through organization membership has 0 comprehension and is
            // drawn grey.
            int nameColor = comp > 0f ? TEXT : LOCKED;

            // Technique name
            String name = truncate(tech.displayName(), 22);
            graphics.text(font, name, left + 4, row, nameColor, false);

            // Type tag
            String typeTag = shortType(tech.type());
            int typeX = left + 150;
            graphics.text(font, typeTag, typeX, row, MUTED, false);

            // Comprehension percentage
            String compText = Math.round(comp * 100) + "%";
            int compX = left + 210;
            graphics.text(font, compText, compX, row, comp >= 1f ? READY : MUTED, false);

            // Slot assignment indicator
            if (assignedSlot >= 0) {
                String slotTag = "[" + (assignedSlot + 1) + "]";
                int slotX = left + 260;
                graphics.text(font, slotTag, slotX, row, PURE, false);
            }

            // Qi cost (right-aligned)
            String costText = tech.qiCost() + "qi";
            // Right-aligns the cost so the text ends 10 px inside the panel's right border.
            int costX = x + PANEL_WIDTH - 10 - font.width(costText);
            graphics.text(font, costText, costX, row, MUTED, false);
        }

        // Scroll indicator
        if (rows.size() > maxVisible) {
            int scrollBarX = x + PANEL_WIDTH - 6;
            int scrollBarTop = listTop;
            int scrollBarHeight = listBottom - listTop;
            graphics.fill(scrollBarX, scrollBarTop, scrollBarX + 3, scrollBarTop + scrollBarHeight, 0x33FFFFFF);
            int thumbHeight = Math.max(8, scrollBarHeight * maxVisible / rows.size());
            int thumbOffset = maxScroll > 0 ? (scrollBarHeight - thumbHeight) * scrollOffset / maxScroll : 0;
            graphics.fill(scrollBarX, scrollBarTop + thumbOffset, scrollBarX + 3, scrollBarTop + thumbOffset + thumbHeight, 0xAAFFFFFF);
        }
    }

    private void drawTabs(GuiGraphicsExtractor graphics, int panelX, int y, int mouseX, int mouseY) {
        // The Status tab starts 10 px inside the panel, and the Skills tab sits TAB_WIDTH + 4 px
        // to its right; mouseClicked hit-tests only the Status tab's box.
        int tabX = panelX + 10;
        // Status tab (inactive)
        graphics.fill(tabX, y, tabX + TAB_WIDTH, y + TAB_HEIGHT, TAB_INACTIVE);
        graphics.fill(tabX, y, tabX + TAB_WIDTH, y + 1, SLOT_BORDER);
        graphics.fill(tabX, y + TAB_HEIGHT - 1, tabX + TAB_WIDTH, y + TAB_HEIGHT, SLOT_BORDER);
        graphics.fill(tabX, y, tabX + 1, y + TAB_HEIGHT, SLOT_BORDER);
        graphics.fill(tabX + TAB_WIDTH - 1, y, tabX + TAB_WIDTH, y + TAB_HEIGHT, SLOT_BORDER);
        // Status tab label
        String statusLabel = "Status";
        int statusTextW = font.width(statusLabel);
        graphics.text(font, statusLabel, tabX + (TAB_WIDTH - statusTextW) / 2, y + 4, MUTED, false);

        tabX += TAB_WIDTH + 4;
        // Skills tab (active)
        graphics.fill(tabX, y, tabX + TAB_WIDTH, y + TAB_HEIGHT, TAB_ACTIVE);
        graphics.fill(tabX, y, tabX + TAB_WIDTH, y + 1, BORDER);
        graphics.fill(tabX + TAB_WIDTH - 1, y, tabX + TAB_WIDTH, y + TAB_HEIGHT, BORDER);
        graphics.fill(tabX, y, tabX + 1, y + TAB_HEIGHT, BORDER);
        // Skills tab label
        String skillsLabel = "Skills";
        int skillsTextW = font.width(skillsLabel);
        graphics.text(font, skillsLabel, tabX + (TAB_WIDTH - skillsTextW) / 2, y + 4, GOLD, false);
    }

    private void drawSlotBoxes(GuiGraphicsExtractor graphics, int panelX, int y, int mouseX, int mouseY) {
        // 5*64 + 4*4 = 336 px, so the row starts (360-336)/2 = 12 px inside the panel;
        // mouseClicked repeats this calculation.
        int totalWidth = SLOT_WIDTH * 5 + SLOT_GAP * 4;
        int startX = panelX + (PANEL_WIDTH - totalWidth) / 2;

        for (int i = 0; i < 5; i++) {
            int sx = startX + i * (SLOT_WIDTH + SLOT_GAP);
            boolean isSelected = selectedSlot == i;
            boolean isHovered = mouseX >= sx && mouseX < sx + SLOT_WIDTH && mouseY >= y && mouseY < y + SLOT_HEIGHT;

            int bg = isSelected ? SLOT_SELECTED : SLOT_BG;
            // Border priority is selected, then hovered, then the plain slot border.
            int border = isSelected ? BORDER : (isHovered ? 0xFF7799BB : SLOT_BORDER);
            graphics.fill(sx, y, sx + SLOT_WIDTH, y + SLOT_HEIGHT, bg);
            graphics.fill(sx, y, sx + SLOT_WIDTH, y + 1, border);
            graphics.fill(sx, y + SLOT_HEIGHT - 1, sx + SLOT_WIDTH, y + SLOT_HEIGHT, border);
            graphics.fill(sx, y, sx + 1, y + SLOT_HEIGHT, border);
            graphics.fill(sx + SLOT_WIDTH - 1, y, sx + SLOT_WIDTH, y + SLOT_HEIGHT, border);

            // Slot number
            String label = String.valueOf(i + 1);
            graphics.text(font, label, sx + 3, y + 3, MUTED, false);

            // Assigned technique name
            String techName = ClientQiData.techniqueNames[i];
            if (techName != null && !techName.isEmpty()) {
                String shortName = truncate(techName, 8);
                int tw = font.width(shortName);
                graphics.text(font, shortName, sx + (SLOT_WIDTH - tw) / 2, y + 14, TEXT, false);
            } else {
                String empty = "Empty";
                int ew = font.width(empty);
                graphics.text(font, empty, sx + (SLOT_WIDTH - ew) / 2, y + 14, LOCKED, false);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean fromChild) {
        // Only mouse button 1 (the right button in GLFW numbering) is handled here; every other
        // button goes straight to the base Screen.
        if (event.button() != 1) return super.mouseClicked(event, fromChild);

        double mouseX = event.x();
        double mouseY = event.y();
        int panelH = Math.min(PANEL_HEIGHT, height - 10);
        int x = (width - PANEL_WIDTH) / 2;
        int y = Math.max(5, (height - panelH) / 2);

        // Check tab click
        int tabX = x + 10;
        int tabY = y + 12;
        // Only the Status tab is hit-tested; a click on the Skills tab falls through to the checks
        // below.
        if (mouseY >= tabY && mouseY < tabY + TAB_HEIGHT) {
            if (mouseX >= tabX && mouseX < tabX + TAB_WIDTH) {
                // Status tab — go back to introspection
                Minecraft.getInstance().setScreen(new HPIntrospectionScreen());
                return true;
            }
        }

        // Check slot clicks
        int slotRowY = tabY + TAB_HEIGHT + 6 + 4 + 12;
        int totalSlotWidth = SLOT_WIDTH * 5 + SLOT_GAP * 4;
        int slotStartX = x + (PANEL_WIDTH - totalSlotWidth) / 2;
        if (mouseY >= slotRowY && mouseY < slotRowY + SLOT_HEIGHT) {
            for (int i = 0; i < 5; i++) {
                int sx = slotStartX + i * (SLOT_WIDTH + SLOT_GAP);
                if (mouseX >= sx && mouseX < sx + SLOT_WIDTH) {
                    // Clicking the already selected slot sends an empty technique ID for that slot
                    // and clears the selection; any other slot only becomes selected.
                    if (selectedSlot == i) {
                        // Deselect slot → server assignment with empty technique ID = remove
                        ClientPacketDistributor.sendToServer(new AssignTechniqueSlotPayload(i, ""));
                        selectedSlot = -1;
                    } else {
                        selectedSlot = i;
                    }
                    return true;
                }
            }
        }

        // Check technique list clicks
        int listStartY = slotRowY + SLOT_HEIGHT + 6;
        if (selectedSlot >= 0) {
            listStartY += 12; // hint text
        }
        listStartY += 18; // header + line

        int listBottom = y + panelH - 14;
        int left = x + 10;
        int right = x + PANEL_WIDTH - 10;

        if (mouseX >= left && mouseX < right && mouseY >= listStartY && mouseY < listBottom) {
            int relativeY = (int) mouseY - listStartY;
            // Example: a click 30 px below listStartY with scrollOffset 5 gives 5 + 30/14 = index
            // 7. Clicks on header rows do nothing here and fall through.
            int clickedIndex = scrollOffset + relativeY / ROW_HEIGHT;
            if (clickedIndex >= 0 && clickedIndex < rows.size()) {
                RowEntry entry = rows.get(clickedIndex);
                if (!entry.isHeader() && entry.technique() != null) {
                    // With a slot selected, the click assigns the technique to that slot and
                    // clears the selection in one step.
                    if (selectedSlot >= 0) {
                        // Assign technique to selected slot
                        ClientPacketDistributor.sendToServer(new AssignTechniqueSlotPayload(selectedSlot, entry.technique().id()));
                        selectedSlot = -1;
                    } else {
                        // Quick-assign to first empty slot
                        int currentSlot = ClientQiData.getSlotForTechnique(entry.technique().id());
                        if (currentSlot >= 0) {
                            // Already assigned — deselect if selected
                            selectedSlot = -1;
                        } else {
                            // Find first empty slot
                            for (int s = 0; s < 5; s++) {
                                String id = ClientQiData.slotTechniqueIds[s];
                                if (id == null || id.isEmpty()) {
                                    ClientPacketDistributor.sendToServer(new AssignTechniqueSlotPayload(s, entry.technique().id()));
                                    return true;
                                }
                            }
                            // No empty slot — select the first slot
                            selectedSlot = 0;
                        }
                    }
                    return true;
                }
            }
        }

        return super.mouseClicked(event, fromChild);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up gives a positive scrollY and moves the list toward the top. The int cast
        // truncates fractional deltas, so 0.5 scrolls nothing, and the event is always reported as
        // handled.
        scrollOffset -= (int) scrollY;
        int maxVisible = getMaxVisibleRows();
        int maxScroll = Math.max(0, rows.size() - maxVisible);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    /**
     * List top is y + 12 + 16 + 6 + 4 + 12 + 28 + 6 = y + 84, plus 12 for the hint and 18 more.
     * Example: height 400 gives panelH 320, y 40, listStart 142, bottom 346, so 204/14 = 14 rows.
     */
    private int getMaxVisibleRows() {
        int panelH = Math.min(PANEL_HEIGHT, height - 10);
        int y = Math.max(5, (height - panelH) / 2);
        int listStartY = y + 12 + TAB_HEIGHT + 6 + 4 + 12 + SLOT_HEIGHT + 6;
        if (selectedSlot >= 0) {
            listStartY += 12;
        }
        listStartY += 18;
        int listBottom = y + panelH - 14;
        return (listBottom - listStartY) / ROW_HEIGHT;
    }

    /**
     * Counts the non-header rows; this runs on every render.
     */
    private int countTechniques() {
        int count = 0;
        for (RowEntry entry : rows) {
            if (!entry.isHeader()) count++;
        }
        return count;
    }

    /**
     * The divider is 1 px high and stops 8 px short of each panel edge.
     */
    private void drawLine(GuiGraphicsExtractor graphics, int panelX, int y) {
        graphics.fill(panelX + 8, y, panelX + PANEL_WIDTH - 8, y + 1, 0x44FFFFFF);
    }

    /**
     * Fills the background first, then draws the four 1 px borders over it so they stay visible.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, BACKGROUND);
        graphics.fill(x, y, x + w, y + 1, BORDER);
        graphics.fill(x, y + h - 1, x + w, y + h, BORDER);
        graphics.fill(x, y, x + 1, y + h, BORDER);
        graphics.fill(x + w - 1, y, x + w, y + h, BORDER);
    }

    /**
     * This switch expression has no default, so adding a TechniqueType constant without a case
     * here stops compilation.
     */
    private static String shortType(TechniqueType type) {
        return switch (type) {
            case MELEE_SINGLE -> "Strike";
            case MELEE_AOE -> "AOE";
            case RANGED_PROJECTILE -> "Ranged";
            case RANGED_AOE -> "R.AOE";
            case BUFF -> "Buff";
            case DEBUFF -> "Debuff";
            case HEAL -> "Heal";
            case MOVEMENT -> "Move";
            case PRESSURE -> "Press";
            case DOMAIN -> "Domain";
        };
    }

    /**
     * Null becomes "". Longer strings keep maxLength - 2 characters plus "..", so the result is
     * exactly maxLength long: "Heavenly Demon" at 8 becomes "Heaven..". Math.max guards against a
     * maxLength below 2.
     */
    private static String truncate(String value, int maxLength) {
        if (value != null && value.length() > maxLength) {
            return value.substring(0, Math.max(0, maxLength - 2)) + "..";
        }
        return value == null ? "" : value;
    }

    /**
     * One entry type serves both kinds of list row; which field is non-null decides how render and
     * mouseClicked treat it.
     */
    private record RowEntry(String orgName, MartialTechnique technique) {
        boolean isHeader() { return orgName != null; }
    }
}
