/*
 * Builds a scrollable dialog with one row for each limit the stat sheet marks adjustable. Each row
 * has a slider, a numeric field, a Max button and a revert button. Every edit goes into the shared
 * pending map, and the slider, the field and the render pass all read it back from there. show
 * writes pending into a field, with the syncing flag keeping the field's responder quiet while it
 * does. Only Defaults, All max and Apply (or its two key codes) send a Stats.Set packet; Reset and
 * the per-row buttons only change pending. Rendering clamps pending to the sheet's current range
 * on every frame.
 */
package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.client.gui.FilteredEditBox;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.stats.Limit;
import com.syrobex.murimcraft.stats.SelfLimits;
import com.syrobex.murimcraft.stats.StatSheet;
import com.syrobex.murimcraft.stats.Stats;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Lets the player lower their own adjustable {@link Limit}s below the ceiling their
 * {@link StatSheet} allows.
 *
 * <p>Dragging a slider or typing a value only changes {@link #pending}; nothing reaches the server
 * until Apply, All max or Defaults is pressed.
 */
public final class SelfLimitScreen extends Screen {

    /**
     * Layout constants in GUI pixels; each row control is placed left to right from these, so
     * widening one shifts every control after it.
     */
    static final int W = 320, H = 200;
    static final int ROW_H = 14, TOP = 28;
    static final int LABEL_W = 78, SLIDER_W = 92, FIELD_W = 44, MAX_W = 26, REVERT_W = 14;
    static final int BUTTON_H = 13;

    /**
     * Screen restored by onClose; when it is null, setScreen(null) closes the GUI back to the
     * game.
     */
    private final @Nullable Screen parent;

    /** Values shown per row; edits stay here until sent. */
    private final Map<Limit, Float> pending = new EnumMap<>(Limit.class);

    /**
     * Edit boxes exist only for the rows now visible; init rebuilds this map whenever the scroll
     * changes.
     */
    private final Map<Limit, EditBox> fields = new EnumMap<>(Limit.class);

    /** Adjustable rows in display order; may be longer than the visible rows. */
    private final List<Limit> rows = new ArrayList<>();

    /**
     * Rows shown at once; with 13 adjustable rows the scroll ranges from 0 to 3.
     */
    static final int VISIBLE = 10;
    private int scroll;

    /**
     * Limit whose slider is held; it is set on press inside the slider and cleared on any mouse
     * release.
     */
    private @Nullable Limit dragging;
    /**
     * True while show writes into a field, so typed ignores the change it causes.
     */
    private boolean syncing;

    private Component status = Component.empty();
    private int statusColor = 0xFF746C78;
    private int x0, y0;
    /**
     * Nanotime of the first init; because it is not reset, the open sound plays once and not on
     * every rebuild.
     */
    private long opened;

    public SelfLimitScreen(@Nullable Screen parent) {
        super(Component.translatable("murimcraft.intro.limits.title"));
        this.parent = parent;
    }

    private StatSheet sheet() {
        return Stats.sheet(minecraft.player);
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // init runs again on resize and on scroll, so one-time work is guarded here.
        if (opened == 0) {
            opened = System.nanoTime();
            UiFx.open();
        }
        StatSheet sheet = sheet();
        SelfLimits limits = Stats.limits(minecraft.player);
        rows.clear();
        fields.clear();
        for (Limit l : Limit.values()) {
            if (!sheet.adjustable(l)) continue;
            rows.add(l);
            // putIfAbsent keeps unsent edits across rebuilds; only new rows start from the applied
            // effective value.
            pending.putIfAbsent(l, limits.effective(l, sheet));
        }
        // Rows can change between rebuilds, so the saved scroll is clamped before widgets are
        // placed.
        scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() - VISIBLE));
        for (int i = scroll; i < last(); i++) {
            Limit l = rows.get(i);
            FilteredEditBox box = new FilteredEditBox(font, fieldX(), rowY(i) - 2, FIELD_W, 12,
                    Component.translatable("murimcraft.intro.limit." + l.getSerializedName()));
            box.setMaxLength(8);
            // Accepts up to five integer digits and an optional dot with up to two decimals, which
            // fits the 8-character limit; the empty string and "." also pass, so typed skips them.
            box.setFilter(s -> s.matches("[0-9]{0,5}(\\.[0-9]{0,2})?"));
            box.setResponder(s -> typed(l, s));
            fields.put(l, box);
            addRenderableWidget(box);
            show(l);
        }
    }

    int rowY(int i) {
        // Row i sits ROW_H below the first visible row; with scroll 2, row 2 is drawn at y0 + 28.
        return y0 + TOP + (i - scroll) * ROW_H;
    }

    int last() {
        return Math.min(rows.size(), scroll + VISIBLE);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // A positive wheel delta moves up one row. When the clamp leaves the scroll unchanged the
        // event is reported unhandled, so it can reach other listeners.
        int next = Math.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, rows.size() - VISIBLE));
        if (next == scroll) return false;
        scroll = next;
        // Recreates the edit boxes so fields exist only for the newly visible rows.
        rebuildWidgets();
        return true;
    }

    int sliderX() {
        // Worked layout: slider at x0+92, field at x0+190, Max at x0+238, revert at x0+266, ending
        // at x0+280 inside the 320-wide frame.
        return x0 + 10 + LABEL_W + 4;
    }

    int fieldX() {
        return sliderX() + SLIDER_W + 6;
    }

    int maxX() {
        return fieldX() + FIELD_W + 4;
    }

    int revertX() {
        return maxX() + MAX_W + 2;
    }

    /** Refresh a row's field from {@link #pending} without firing its responder. */
    private void show(Limit l) {
        EditBox box = fields.get(l);
        if (box == null) return;
        String text = number(l, pending.getOrDefault(l, 0F));
        // Skips rewriting identical text so the cursor in an unchanged field is left alone.
        if (text.equals(box.getValue())) return;
        syncing = true;
        box.setValue(text);
        syncing = false;
    }

    static String number(Limit l, float v) {
        // Integer-like units are shown rounded, BLOCKS with two decimals (3.5 becomes "3.50"), and
        // every other unit with one.
        return switch (l.unit) {
            case COUNT, PERCENT, HEALTH, TOGGLE -> String.valueOf(Math.round(v));
            case BLOCKS -> String.format(Locale.ROOT, "%.2f", v);
            default -> String.format(Locale.ROOT, "%.1f", v);
        };
    }

    /** Hand-entered numbers are checked against the same range as the slider. */
    private void typed(Limit l, String text) {
        if (syncing || text.isEmpty() || text.equals(".")) return;
        float v;
        try {
            v = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return;
        }
        StatSheet sheet = sheet();
        float max = sheet.max(l), min = sheet.min(l);
        // A value above the ceiling is replaced by the ceiling and the field is rewritten; the
        // small tolerance lets a typed ceiling such as "2.00" through unchanged.
        if (v > max + 1e-3f) {
            pending.put(l, max);
            show(l);
            say(Component.translatable("murimcraft.intro.limits.over", StatsTab.format(l, max)), 0xFFE0302A);
            return;
        }
        // A value below the minimum only shows a hint and leaves pending as it was, so partial
        // input such as "1" on the way to "15" is not overwritten.
        if (v < min) {
            say(Component.translatable("murimcraft.intro.limits.under", StatsTab.format(l, min)), 0xFFA69D8F);
            return;
        }
        // AIR_STEPS is stored as a whole number even when typed with decimals.
        pending.put(l, l == Limit.AIR_STEPS ? Math.round(v) : v);
        say(Component.empty(), 0xFF746C78);
    }

    private void say(Component text, int color) {
        status = text;
        statusColor = color;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // The sheet and the palette need the player, so nothing is drawn without one.
        if (minecraft.player == null) return;
        GuiStyle.Palette p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);
        g.text(font, Component.literal(GuiStyle.fit(font, Component.translatable("murimcraft.intro.limits.head").getString(), W - 20)),
                x0 + 10, y0 + 16, 0xFF746C78, false);

        StatSheet sheet = sheet();
        SelfLimits applied = Stats.limits(minecraft.player);
        Component tip = null;

        for (int i = scroll; i < last(); i++) {
            Limit l = rows.get(i);
            int y = rowY(i);
            float max = sheet.max(l), min = sheet.min(l);
            // The sheet's range can change while the screen is open, so each frame pulls the
            // stored value back inside it.
            float v = Math.clamp(pending.getOrDefault(l, max), min, max);
            if (v != pending.getOrDefault(l, max)) {
                pending.put(l, v); // keep the stored value inside the current range
                // The field is not rewritten while focused, so the clamp does not fight the
                // player's typing.
                if (fields.get(l) != null && !fields.get(l).isFocused()) show(l);
            }
            // A row counts as changed when its pending value differs from the applied one by more
            // than 1e-3; that tints the label and enables revert.
            boolean changed = Math.abs(v - applied.effective(l, sheet)) > 1e-3f;

            g.text(font, Component.literal(GuiStyle.fit(font, Component.translatable("murimcraft.intro.limit." + l.getSerializedName()).getString(), LABEL_W)),
                    x0 + 10, y, changed ? 0xFFF2DCA0 : 0xFFEFE8DA, false);
            if (GuiStyle.inside(mouseX, mouseY, x0 + 10, y - 2, LABEL_W, 12))
                tip = Component.translatable("murimcraft.intro.limit." + l.getSerializedName() + ".tip")
                        .append("\n").append(Component.translatable("murimcraft.intro.limits.range",
                                StatsTab.format(l, min), StatsTab.format(l, max)));

            int sx = sliderX(), sy = y + 2;
            // An empty range (max equal to min) draws the slider full.
            float frac = max > min ? (v - min) / (max - min) : 1f;
            GuiStyle.bar(g, sx, sy, SLIDER_W, 4, frac, v < max ? 0xFFD0AA5E : p.light(), p.pale(), 0);
            // The knob spans pixels 0 to SLIDER_W-1, matching the mapping slide uses.
            int knob = sx + Math.round(frac * (SLIDER_W - 1));
            g.fill(knob - 2, sy - 3, knob + 3, sy + 7, 0xFFF2DCA0);
            if (GuiStyle.inside(mouseX, mouseY, sx - 2, sy - 4, SLIDER_W + 4, 12))
                tip = Component.translatable("murimcraft.intro.limits.slider", StatsTab.format(l, v), StatsTab.format(l, max));

            boolean atMax = v >= max - 1e-3f;
            GuiStyle.button(g, font, Component.translatable("murimcraft.intro.limits.max"), maxX(), y - 2, MAX_W, 12, !atMax,
                    !atMax && GuiStyle.inside(mouseX, mouseY, maxX(), y - 2, MAX_W, 12), p);
            GuiStyle.button(g, font, Component.literal("↺"), revertX(), y - 2, REVERT_W, 12, changed,
                    changed && GuiStyle.inside(mouseX, mouseY, revertX(), y - 2, REVERT_W, 12), p);
            if (changed && GuiStyle.inside(mouseX, mouseY, revertX(), y - 2, REVERT_W, 12))
                tip = Component.translatable("murimcraft.intro.limits.revert.tip");
        }

        if (rows.size() > VISIBLE) { // a dim rail and thumb, right of the rows
            int top = y0 + TOP - 2, h = VISIBLE * ROW_H;
            // Thumb height is proportional but at least 8; with 15 rows it is 140*10/15 = 93 and
            // moves over the remaining 47 pixels across 5 scroll steps.
            int th = Math.max(8, h * VISIBLE / rows.size());
            int ty = top + (h - th) * scroll / Math.max(1, rows.size() - VISIBLE);
            g.fill(x0 + W - 9, top, x0 + W - 7, top + h, 0xFF1A151D);
            g.fill(x0 + W - 9, ty, x0 + W - 7, ty + th, 0xFF6E5A34);
        }
        if (rows.isEmpty())
            g.text(font, Component.translatable("murimcraft.intro.limits.empty"), x0 + 10, y0 + TOP, 0xFFA69D8F, false);

        int by = y0 + H - 14 - BUTTON_H;
        button(g, "all_max", x0 + 10, 56, mouseX, mouseY, p);
        button(g, "defaults", x0 + 70, 60, mouseX, mouseY, p);
        button(g, "reset", x0 + 134, 50, mouseX, mouseY, p);
        // Apply sits at x0+190 and Back at x0+254, right-aligned with a 4-pixel gap; mouseClicked
        // repeats these same rectangles.
        button(g, "apply", x0 + W - 10 - 56 - 4 - 60, 60, mouseX, mouseY, p);
        button(g, "back", x0 + W - 10 - 56, 56, mouseX, mouseY, p);
        // Later assignments win, so a bottom-button tooltip replaces any row tooltip.
        if (GuiStyle.inside(mouseX, mouseY, x0 + 10, by, 56, BUTTON_H))
            tip = Component.translatable("murimcraft.intro.limits.all_max.tip");
        if (GuiStyle.inside(mouseX, mouseY, x0 + 70, by, 60, BUTTON_H))
            tip = Component.translatable("murimcraft.intro.limits.defaults.tip");
        if (GuiStyle.inside(mouseX, mouseY, x0 + 134, by, 50, BUTTON_H))
            tip = Component.translatable("murimcraft.intro.limits.reset.tip");

        GuiStyle.footer(g, font, status.getString().isEmpty() ? Component.translatable("murimcraft.intro.limits.footer") : status,
                x0 + 8, y0 + H - 12, W - 16, status.getString().isEmpty() ? 0xFF746C78 : statusColor);

        // The edit boxes are drawn after the custom content, and the tooltip last so it stays on
        // top.
        super.extractRenderState(g, mouseX, mouseY, a);
        if (tip != null) GuiStyle.tooltip(g, font, tip, 220, mouseX, mouseY);
    }

    private void button(GuiGraphicsExtractor g, String key, int x, int w, int mx, int my, GuiStyle.Palette p) {
        int y = y0 + H - 14 - BUTTON_H;
        GuiStyle.button(g, font, Component.translatable("murimcraft.intro.limits." + key), x, y, w, BUTTON_H, true,
                GuiStyle.inside(mx, my, x, y, w, BUTTON_H), p);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = (int) event.x(), my = (int) event.y();
        StatSheet sheet = sheet();
        // Row controls are tested before the bottom buttons; clicks on the fields fall through to
        // super, which focuses them.
        for (int i = scroll; i < last(); i++) {
            Limit l = rows.get(i);
            int y = rowY(i);
            if (GuiStyle.inside(mx, my, sliderX() - 2, y - 2, SLIDER_W + 4, 12)) {
                dragging = l;
                // Sets the value at the press point straight away, so a click without dragging
                // also moves the knob.
                slide(event.x());
                return true;
            }
            if (GuiStyle.inside(mx, my, maxX(), y - 2, MAX_W, 12)) {
                // Max and revert change pending only and send nothing until Apply.
                pending.put(l, sheet.max(l));
                show(l);
                UiFx.tick(i);
                return true;
            }
            if (GuiStyle.inside(mx, my, revertX(), y - 2, REVERT_W, 12)) {
                pending.put(l, Stats.limits(minecraft.player).effective(l, sheet));
                show(l);
                UiFx.tick(i);
                return true;
            }
        }
        int by = y0 + H - 14 - BUTTON_H;
        if (GuiStyle.inside(mx, my, x0 + 70, by, 60, BUTTON_H)) {
            // Sends the default limits, then rebuilds pending from SelfLimits.NONE rather than
            // from the applied limits, which have not yet been updated from the server.
            ClientPacketDistributor.sendToServer(new Stats.Set(SelfLimits.defaults()));
            SelfLimits fresh = SelfLimits.NONE;
            for (Limit l : rows) pending.put(l, fresh.effective(l, sheet));
            rows.forEach(this::show);
            UiFx.confirm();
            say(Component.translatable("murimcraft.intro.limits.defaults.done"), 0xFF8FD694);
            return true;
        }
        if (GuiStyle.inside(mx, my, x0 + 10, by, 56, BUTTON_H)) {
            // pending is set to the ceilings before the packet so the rows show them at once.
            for (Limit l : rows) pending.put(l, sheet.max(l));
            ClientPacketDistributor.sendToServer(new Stats.Set(SelfLimits.allMax()));
            rows.forEach(this::show);
            UiFx.confirm();
            say(Component.translatable("murimcraft.intro.limits.all_max.done"), 0xFF8FD694);
            return true;
        }
        if (GuiStyle.inside(mx, my, x0 + 134, by, 50, BUTTON_H)) {
            // RESET discards pending edits without sending anything.
            SelfLimits applied = Stats.limits(minecraft.player);
            for (Limit l : rows) pending.put(l, applied.effective(l, sheet));
            rows.forEach(this::show);
            UiFx.cancel();
            say(Component.translatable("murimcraft.intro.limits.reset.done"), 0xFFA69D8F);
            return true;
        }
        if (GuiStyle.inside(mx, my, x0 + W - 10 - 56 - 4 - 60, by, 60, BUTTON_H)) {
            apply(sheet);
            return true;
        }
        if (GuiStyle.inside(mx, my, x0 + W - 10 - 56, by, 56, BUTTON_H)) {
            onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Sends the rows whose pending value differs from the applied one; unchanged rows are omitted. */
    private void apply(StatSheet sheet) {
        Map<Limit, Float> request = new EnumMap<>(Limit.class);
        SelfLimits applied = Stats.limits(minecraft.player);
        // Only visible-or-scrolled adjustable rows are considered; each value is clamped to the
        // current range first.
        for (Limit l : rows) {
            float max = sheet.max(l);
            float v = Math.min(max, Math.max(sheet.min(l), pending.getOrDefault(l, max)));
            if (Math.abs(v - applied.effective(l, sheet)) <= 1e-3f) continue;
            request.put(l, v >= max - 1e-3f ? -1f : v); // at the ceiling: sent as -1 instead of the number
        }
        // A packet is sent even when nothing changed and the request is empty.
        ClientPacketDistributor.sendToServer(new Stats.Set(request));
        UiFx.confirm();
        say(Component.translatable("murimcraft.intro.limits.applied"), 0xFF8FD694);
    }

    /** Dragged value → preview. */
    private void slide(double x) {
        if (dragging == null) return;
        StatSheet sheet = sheet();
        float max = sheet.max(dragging), min = sheet.min(dragging);
        // Maps the pointer across SLIDER_W-1 pixels: x = sliderX() gives frac 0 (the minimum), x =
        // sliderX()+91 gives frac 1.
        float frac = (float) Math.clamp((x - sliderX()) / (double) (SLIDER_W - 1), 0, 1);
        // The pixel before the last gives 90/91, about 0.989, so only the last pixel reaches the
        // threshold.
        float v = frac >= 0.999f ? max // the last pixel is exactly the ceiling
                : Math.clamp(dragging.snap(min + frac * (max - min)), min, max);
        pending.put(dragging, v);
        show(dragging);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging != null) {
            slide(event.x());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Dragging ends on any release, even outside the slider.
        dragging = null;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The introspection key closes the screen only when no field is focused, so it can still
        // be typed into a field.
        if (IntrospectClient.KEY.matches(event)
                && fields.values().stream().noneMatch(AbstractWidget::isFocused)) {
            onClose();
            return true;
        }
        // Key codes 40 and 88 run apply; the player check guards sheet(), which reads
        // minecraft.player.
        if ((event.key() == 40 || event.key() == 88) && minecraft.player != null) {
            apply(sheet()); // these keys act like the Apply button
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /** Puts values into the pending edits without sending them; used by the capture reel. */
    public void preview(Map<Limit, Float> values) {
        // Values go in unclamped; the next render clamps them, and limits with no row are stored
        // but not shown.
        pending.putAll(values);
        rows.forEach(this::show);
    }
}
