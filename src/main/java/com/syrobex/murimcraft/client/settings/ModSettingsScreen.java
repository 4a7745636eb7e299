/*
 * Draws and drives a settings panel with a category tab column, a search field and a scrollable
 * list of setting rows, each showing the control its spec's kind calls for. Each frame rows()
 * builds the visible list from the player settings plus admin rows, which are rebuilt only when
 * SettingsClient.version changes. The render pass records every row's real y in placed, and the
 * mouse handlers read placed back, so clicks hit what was last painted. Value changes go through
 * change(), which normalizes, applies and reports in the footer; sliders buffer into dragValue
 * until release, and numeric fields share one hidden edit box committed on some keys, outside
 * clicks, scrolling or closing.
 */
package com.syrobex.murimcraft.client.settings;

import com.syrobex.murimcraft.client.gui.FilteredEditBox;
import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.introspect.DantianColourScreen;
import com.syrobex.murimcraft.client.introspect.IntrospectClient;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.introspect.IntrospectRequest;
import com.syrobex.murimcraft.settings.AdminSettings;
import com.syrobex.murimcraft.settings.SettingSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/** Mod settings screen — search, category tabs, setting list, sliders. */
public final class ModSettingsScreen extends Screen {
    /**
     * Outer panel size; init centres the panel by halving the screen space left around it.
     */
    static final int W = 412;
    static final int H = 224;
    /**
     * LIST_W is the tab column width; CAT_H is the vertical step per tab, each tab being drawn
     * CAT_H - 2 tall to leave a gap.
     */
    static final int LIST_W = 112;
    static final int CAT_H = 15;
    /**
     * CTRL_W is the width of every row control; RESET_W is the reset button placed to its right.
     */
    static final int CTRL_W = 92;
    static final int RESET_W = 12;
    static final int LINE = 10;
    /**
     * DESC_LINE spaces description and note lines and feeds the row height formula, so drawing and
     * layout must use the same value.
     */
    static final int DESC_LINE = 9;

    /** Category remembered across reopenings. */
    static ClientSettings.Category last = ClientSettings.Category.DISPLAY;

    /**
     * Screen restored by onClose; may be null.
     */
    private final @Nullable Screen parent;
    /**
     * player is rebuilt on every init; admin is rebuilt only by adminRows when adminVersion falls
     * behind SettingsClient.version, and -1 makes the first call rebuild unless the version is
     * also -1.
     */
    private List<ClientSettings.Setting> player = List.of();
    private List<ClientSettings.Setting> admin = List.of();
    private int adminVersion = -1;
    /**
     * Both widgets are recreated in init; number is the single numeric editor, hidden except while
     * a setting is being typed into.
     */
    private @Nullable EditBox search;
    private @Nullable FilteredEditBox number;
    /**
     * editing is the setting whose value is in the number box; dragging is the slider held under
     * the mouse, whose pending value lives in dragValue rather than in the setting.
     */
    private ClientSettings.@Nullable Setting editing;
    private ClientSettings.@Nullable Setting dragging;
    private String dragValue = "";
    /**
     * scroll is in pixels and is clamped each frame to 0..contentH minus the view height; contentH
     * is the total row height measured on the last frame.
     */
    private int scroll;
    private int contentH;
    /**
     * Panel top-left corner, recomputed on each init.
     */
    private int x0;
    private int y0;
    /**
     * nanoTime of the first init; zero means not yet opened, so the open effects and requests fire
     * once although init can run again.
     */
    private long opened;
    /**
     * Footer text when non-empty; otherwise the footer shows the key hint, and statusColor is only
     * used with a status.
     */
    private Component status = Component.empty();
    private int statusColor = -9147272;

    /** One laid-out list row: a category heading or a setting, with the y it was placed at —
     *  painting places the controls, so hit detection needs the same numbers. */
    private record Placed(ClientSettings.@Nullable Setting setting, Component heading, int y, int h) {}
    /**
     * Refilled during each render with scrolled positions, off-screen rows included, so find and
     * mouseClicked match the last frame.
     */
    private final List<Placed> placed = new ArrayList<>();

    public ModSettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("murimcraft.settings.title"));
        this.parent = parent;
    }

    public ModSettingsScreen(@Nullable Screen parent, ClientSettings.Category category) {
        this(parent);
        // last is static, so this choice also sticks for later openings.
        last = category;
    }

    @Override
    protected void init() {
        x0 = (this.width - W) / 2;
        y0 = (this.height - H) / 2;
        // Only the first init plays the open effect and asks the server for admin settings and
        // introspection data.
        if (opened == 0L) {
            opened = System.nanoTime();
            UiFx.open();
            SettingsClient.requestAdmin();
            ClientPacketDistributor.sendToServer(IntrospectRequest.INSTANCE);
        }
        // The action callback opens the colour screen with this screen as parent, so leaving it
        // comes back here.
        player = ClientSettings.player(() -> this.minecraft.gui.setScreen(new DantianColourScreen(this)));
        String query = search == null ? "" : search.getValue();
        search = new EditBox(font, cx() + 4, y0 + 26, CW - 8, 10,
                Component.translatable("murimcraft.settings.search"));
        search.setBordered(false);
        search.setMaxLength(40);
        search.setHint(Component.translatable("murimcraft.settings.search"));
        search.setValue(query);
        // Any edit to the query resets scroll, since the row list changes under it.
        search.setResponder(s -> scroll = 0);
        addRenderableWidget(search);

        number = new FilteredEditBox(font, 0, 0, CTRL_W - 8, 10,
                Component.translatable("murimcraft.settings.number"));
        number.setBordered(false);
        number.setMaxLength(12);
        // Accepts an optional minus, digits and at most one dot, so partial text such as "-" or
        // "." still passes and validation is left to the spec's normalize in change().
        number.setFilter(s -> s.matches("-?[0-9]*\\.?[0-9]*"));
        number.visible = false;
        addRenderableWidget(number);
        // Re-initialising drops an in-progress numeric edit without committing it.
        editing = null;
    }

    // ---- layout --------------------------------------------------------------------------------

    private int cx() { return x0 + LIST_W + 16; }
    /**
     * The list viewport; the scissor, row culling, scrollbar and click checks all use these
     * bounds.
     */
    private int viewTop() { return y0 + 42; }
    private int viewBottom() { return y0 + H - 18; }

    /**
     * When the version changes, the admin rows are rebuilt and, if an outcome id is present and
     * its outcome is not OK, the lowercased outcome name becomes a refusal message key.
     */
    private List<ClientSettings.Setting> adminRows() {
        if (adminVersion != SettingsClient.version) {
            adminVersion = SettingsClient.version;
            admin = SettingsClient.admin == null ? List.of() : ClientSettings.admin(SettingsClient.admin);
            if (!SettingsClient.outcomeId.isEmpty() && !SettingsClient.outcome.equals(AdminSettings.Outcome.OK.name())) {
                status = Component.translatable("murimcraft.settings.refused."
                        + SettingsClient.outcome.toLowerCase(Locale.ROOT));
                statusColor = -2084822;
            }
        }
        return admin;
    }

    /**
     * The ADMIN tab and category are only offered when admin rows exist.
     */
    private boolean hasAdmin() { return !adminRows().isEmpty(); }

    /**
     * Enum order minus ADMIN when there are no admin rows; drawing and clicking both walk this
     * list, so tab positions agree.
     */
    private List<ClientSettings.Category> categories() {
        List<ClientSettings.Category> list = new ArrayList<>();
        for (ClientSettings.Category c : ClientSettings.Category.values()) {
            if (c != ClientSettings.Category.ADMIN || hasAdmin()) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * Trimmed and lowercased, so matching is case-insensitive and blank input means no search.
     */
    private String query() {
        return search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
    }

    /** The rows of the current view with their group headings — an active search flattens every
     *  category into one list grouped by category. */
    private List<Placed> rows() {
        // A heading is inserted whenever the group key differs from the previous shown row's, so a
        // group that reappears after another gets a second heading; y and h are placeholders
        // filled in by the render pass.
        List<Placed> out = new ArrayList<>();
        String q = query();
        ClientSettings.Category shown = shown();
        // Player settings come first and admin settings after them.
        java.util.List<ClientSettings.Setting> all = new ArrayList<>(player);
        all.addAll(adminRows());
        // Without a search the key is the setting's group, and a null group adds no heading; with
        // a search the key is the category, grouping matches by category.
        Object group = null;
        for (ClientSettings.Setting s : all) {
            boolean show = q.isEmpty() ? s.category() == shown : matches(s, q);
            if (!show) {
                continue;
            }
            Object g = q.isEmpty() ? s.group() : s.category();
            if (g != null && !g.equals(group)) {
                // A group key that is an AdminSettings.Group uses a group translation; any other
                // key is cast to Category and uses the category translation.
                String key = g instanceof AdminSettings.Group ag
                        ? "murimcraft.settings.group." + ag.name().toLowerCase(Locale.ROOT)
                        : "murimcraft.settings.category."
                                + ((ClientSettings.Category) g).name().toLowerCase(Locale.ROOT);
                out.add(new Placed(null, Component.translatable(key), 0, HEADER_H));
            }
            group = g;
            out.add(new Placed(s, Component.empty(), 0, 0));
        }
        return out;
    }

    /**
     * Falls back to DISPLAY when ADMIN was remembered but no admin rows exist now.
     */
    private ClientSettings.Category shown() {
        return last == ClientSettings.Category.ADMIN && !hasAdmin() ? ClientSettings.Category.DISPLAY : last;
    }

    /**
     * Replaces the query text from outside the screen; does nothing before the first init.
     */
    void captureSearch(String text) {
        if (search != null) {
            search.setValue(text);
        }
    }

    /**
     * Substring test on name or description; q is already lowercased, so both texts are lowercased
     * too.
     */
    private static boolean matches(ClientSettings.Setting s, String q) {
        return s.name().getString().toLowerCase(Locale.ROOT).contains(q)
                || s.description().getString().toLowerCase(Locale.ROOT).contains(q);
    }

    // ---- rendering -----------------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Nothing is drawn without a player, since the palette comes from the player's sect.
        if (this.minecraft.player == null) {
            return;
        }
        GuiStyle.Palette p = GuiStyle.palette(MurimAttachments.get(this.minecraft.player).sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);

        // Tabs start at y0 + 24 and step by CAT_H, the same geometry mouseClicked tests.
        int ly = y0 + 24;
        for (ClientSettings.Category c : categories()) {
            // A tab only shows as selected when no search is active, because a search lists every
            // category.
            boolean on = c == shown() && query().isEmpty();
            GuiStyle.tab(g, font, Component.translatable("murimcraft.settings.category."
                            + c.name().toLowerCase(Locale.ROOT)), x0 + 8, ly, LIST_W, CAT_H - 2, on,
                    GuiStyle.inside(mouseX, mouseY, x0 + 8, ly, LIST_W, CAT_H - 2), p);
            ly += CAT_H;
        }
        g.fill(x0 + LIST_W + 11, y0 + 24, x0 + LIST_W + 12, y0 + H - 18, -2140251596);

        // The search well's border colour switches while the box has focus.
        GuiStyle.well(g, cx(), y0 + 24, CW, 13, search != null && search.isFocused()
                ? -3102114 : -9545164, false);

        int top = viewTop();
        int bottom = viewBottom();
        List<Placed> rows = rows();
        // Every row, visible or not, is recorded with its scrolled y, so the numeric editor can
        // follow or be committed when its row leaves view.
        placed.clear();
        // Layout starts above the viewport by the scroll amount.
        int y = top - scroll;
        Component hover = null;
        // Clips rows to the viewport, so partly visible rows are cut at its edges.
        g.enableScissor(cx() - 2, top, cx() + CW + 6, bottom);
        try {
            if (rows.isEmpty()) {
                g.text(font, Component.translatable("murimcraft.settings.none"),
                        cx() + 2, top + 4, -9147272, false);
            }
            for (Placed r : rows) {
                if (r.setting() == null) {
                    // Headings are painted only when they intersect the viewport.
                    if (y + HEADER_H > top && y < bottom) {
                        GuiStyle.header(g, font, r.heading(), cx(), y + 3, CW, p);
                    }
                    placed.add(new Placed(null, r.heading(), y, HEADER_H));
                    y += HEADER_H;
                    continue;
                }
                ClientSettings.Setting s = r.setting();
                List<FormattedCharSequence> desc = font.split(s.description(), CW - 6);
                Component note = s.enabled().getAsBoolean() ? null : s.note().get();
                List<FormattedCharSequence> noteLines = note == null ? List.<FormattedCharSequence>of() : font.split(note, CW - 6);
                // Row height is 16 for the name and control line, DESC_LINE per description and
                // note line, and 5 of padding; two description lines and no note give 16 + 18 + 5
                // = 39.
                int h = 16 + (desc.size() + noteLines.size()) * DESC_LINE + 5;
                if (y + h > top && y < bottom) {
                    Component hv = row(g, s, desc, noteLines, y, mouseX, mouseY, p);
                    // Only rows under a pointer inside the viewport give a tooltip, since clipped
                    // parts can still report a hover.
                    if (hv != null && mouseY >= top && mouseY < bottom) {
                        hover = hv;
                    }
                }
                placed.add(new Placed(s, Component.empty(), y, h));
                y += h;
            }
        } finally {
            g.disableScissor();
        }
        // y ended at top - scroll + content height, so adding scroll back and removing top gives
        // the content height.
        contentH = y + scroll - top;
        // Clamping after measuring keeps scroll valid when the list shrinks, for example after a
        // search narrows it.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentH - (bottom - top)));
        if (contentH > bottom - top) {
            int view = bottom - top;
            // The bar length is proportional to the visible share with a minimum of 10; with a 164
            // view and 328 content it is 164 * 164 / 328 = 82, and barY moves across the 82 free
            // pixels as scroll goes from 0 to 164.
            int bar = Math.max(10, view * view / contentH);
            int barY = top + (view - bar) * scroll / Math.max(1, contentH - view);
            g.fill(cx() + CW + 3, top, cx() + CW + 5, bottom, 0x40000000);
            g.fill(cx() + CW + 3, barY, cx() + CW + 5, barY + bar, p.light());
        }

        // The number box follows its row while the control stays inside the viewport; once the row
        // scrolls out or disappears the edit is committed.
        if (editing != null && number != null) {
            Placed at = find(editing);
            if (at != null && at.y() + 1 >= top && at.y() + 13 <= bottom) {
                number.setX(controlX() + 4);
                number.setY(at.y() + 3);
            } else {
                commitNumber();
            }
        }

        // Once a status has been set it replaces the keybind hint.
        Component foot = status.getString().isEmpty()
                ? Component.translatable("murimcraft.settings.footer",
                        Component.keybind(IntrospectClient.KEY.getName()))
                : status;
        GuiStyle.footer(g, font, foot, x0 + 8, y0 + H - 12, W - 16,
                status.getString().isEmpty() ? -9147272 : statusColor);
        // Widgets are drawn after the list so the number box sits over its well, and the tooltip
        // comes last so it is on top.
        super.extractRenderState(g, mouseX, mouseY, a);
        if (hover != null) {
            GuiStyle.tooltip(g, font, hover, 180, mouseX, mouseY);
        }
    }

    /** The controls column hugs the right inner edge, the reset button closest to the scrollbar. */
    private int controlX() { return cx() + CW - CTRL_W - RESET_W - 4; }
    /**
     * The reset button ends at the right edge of the content column.
     */
    private int resetX() { return cx() + CW - RESET_W; }

    /** One setting row: name line (with badge), wrapped description, control.
     *  @return the hover tooltip to show, or null. */
    private @Nullable Component row(GuiGraphicsExtractor g, ClientSettings.Setting s,
                                     List<FormattedCharSequence> desc, List<FormattedCharSequence> noteLines,
                                     int y, int mx, int my, GuiStyle.Palette p) {
        // The name is truncated to the space left of the control after reserving room for the
        // badge.
        boolean enabled = s.enabled().getAsBoolean();
        int x = cx() + 2;
        int nameW = controlX() - x - 4;
        // Only NEXT_JOIN and RESTART badges get a label; any other badge draws nothing.
        Component badge = switch (s.badge()) {
            case NEXT_JOIN -> Component.translatable("murimcraft.settings.badge.next_join");
            case RESTART -> Component.translatable("murimcraft.settings.badge.restart");
            default -> null;
        };
        int badgeW = badge == null ? 0 : font.width(badge) + 6;
        String name = GuiStyle.fit(font, s.name().getString(), nameW - badgeW);
        g.text(font, Component.literal(name), x, y + 3,
                enabled ? -1054502 : -9147272, false);
        if (badge != null) {
            // The badge sits just after the truncated name, not at a fixed column.
            int bx = x + font.width(name) + 4;
            g.fill(bx, y + 2, bx + badgeW - 2, y + 12, -9545164);
            g.text(font, badge, bx + 2, y + 3, -861024, false);
        }
        int dy = y + 16;
        for (FormattedCharSequence line : desc) {
            g.text(font, line, x, dy, -5857905, false);
            dy += DESC_LINE;
        }
        for (FormattedCharSequence line : noteLines) {                      // why the option is off
            g.text(font, line, x, dy, GuiConfig.danger(), false);
            dy += DESC_LINE;
        }
        // A one-pixel separator at the row's bottom, using the same line count as the height
        // computed by the caller.
        g.fill(cx(), y + 16 + (desc.size() + noteLines.size()) * DESC_LINE + 3,
                cx() + CW, y + 16 + (desc.size() + noteLines.size()) * DESC_LINE + 4, 812538420);

        int cx = controlX();
        int cy = y + 1;
        boolean over = enabled && GuiStyle.inside(mx, my, cx, cy, CTRL_W, 13);
        // While dragging, the control shows the buffered value instead of the stored one.
        String value = s == dragging ? dragValue : s.value().get();
        SettingSpec spec = s.spec();
        switch (spec.kind()) {
            // An on and enabled toggle draws as a pressed button; off or disabled toggles draw as
            // a plain well.
            case BOOL -> {
                boolean on = Boolean.parseBoolean(value);
                if (on && enabled) {
                    GuiStyle.button(g, font, label(s, value), cx, cy, CTRL_W, 13, true, over, p);
                } else {
                    GuiStyle.well(g, cx, cy, CTRL_W, 13,
                            over ? -3102114 : -16448505, over);
                    centered(g, label(s, value), cx, cy, enabled ? -5857905 : -9147272);
                }
            }
            case ENUM -> {
                GuiStyle.button(g, font, Component.empty(), cx, cy, CTRL_W, 13, enabled, over, p);
                // The label is truncated to CTRL_W - 22 to leave room for the arrows on each side.
                centered(g, Component.literal("\u2039 " + GuiStyle.fit(font,
                        label(s, value).getString(), CTRL_W - 22) + " \u203a"), cx, cy,
                        enabled ? (over ? -861024 : -1054502) : -9147272);
            }
            case INT, DOUBLE -> {
                if (spec.slider()) {
                    GuiStyle.well(g, cx, cy, CTRL_W, 13,
                            over || s == dragging ? -3102114 : -9545164, over);
                    // Fill width scales the track's inner 90 pixels by the spec's fraction; a
                    // fraction of 0.5 gives 45, and the knob is the one-pixel column at the fill's
                    // last pixel.
                    int fill = (int) Math.round((CTRL_W - 2) * spec.fraction(value));
                    if (fill > 0) {
                        g.fill(cx + 1, cy + 1, cx + 1 + fill, cy + 12, UiFx.alpha(p.light(), 0.45F));
                        g.fill(cx + fill, cy + 1, cx + 1 + fill, cy + 12, p.pale());   // the knob
                    }
                    centered(g, label(s, value), cx, cy,
                            enabled ? -1054502 : -9147272);
                } else {
                    GuiStyle.well(g, cx, cy, CTRL_W, 13,
                            s == editing ? -861024 : (over ? -3102114 : -9545164), over);
                    // While editing, the label is hidden so only the number box's text is shown.
                    if (s != editing) {
                        centered(g, label(s, value), cx, cy, enabled ? -1054502 : -9147272);
                    }
                }
            }
            case ACTION ->
                GuiStyle.button(g, font, Component.translatable("murimcraft.settings.open"),
                        cx, cy, CTRL_W, 13, true, over, p);
            default -> {
            }
        }
        // Action rows have no reset button and no tooltip.
        if (spec.kind() == SettingSpec.Kind.ACTION) {
            return null;
        }
        // Reset is offered only on enabled rows whose value differs from the default.
        boolean canReset = enabled && !s.isDefault();
        boolean overReset = canReset && GuiStyle.inside(mx, my, resetX(), cy, RESET_W, 13);
        GuiStyle.button(g, font, Component.empty(), resetX(), cy, RESET_W, 13, canReset, overReset, p);
        resetIcon(g, resetX() + 3, cy + 3, canReset
                ? (overReset ? -861024 : -1054502) : -9147272);
        // Tooltip priority is reset first, then slider, cycling list, then typed number with its
        // range.
        if (overReset) {
            return Component.translatable("murimcraft.settings.reset", label(s, spec.defaultValue()));
        }
        if (over && spec.slider()) {
            return Component.translatable("murimcraft.settings.slider_tip");
        }
        if (over && spec.kind() == SettingSpec.Kind.ENUM) {
            return Component.translatable("murimcraft.settings.cycle_tip");
        }
        if (over && (spec.kind() == SettingSpec.Kind.INT || spec.kind() == SettingSpec.Kind.DOUBLE)) {
            return Component.translatable("murimcraft.settings.number_tip",
                    label(s, spec.canonical(spec.min())), label(s, spec.canonical(spec.max())));
        }
        return null;
    }

    /** A circular-arrow reset icon as packed pixels, drawn rather than taken from a font glyph. */
    private static final String[] RESET_ICON = {
            "..###.#",
            ".#...##",
            "#...###",
            "#......",
            "#.....#",
            ".#...#.",
            "..###..",
    };

    /**
     * Fills one pixel for each '#', so the pattern's rows and columns set the icon size.
     */
    private static void resetIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        for (int r = 0; r < RESET_ICON.length; r++) {
            for (int c = 0; c < RESET_ICON[r].length(); c++) {
                if (RESET_ICON[r].charAt(c) == '#') {
                    g.fill(x + c, y + r, x + c + 1, y + r + 1, color);
                }
            }
        }
    }

    /**
     * Truncates to CTRL_W - 6 and centres the text horizontally over a control starting at x.
     */
    private void centered(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
        String s = GuiStyle.fit(font, text.getString(), CTRL_W - 6);
        g.text(font, Component.literal(s), x + (CTRL_W - font.width(s)) / 2, y + 3, color, false);
    }

    /** A value renders through its own translation key when one exists
     *  ({@code murimcraft.settings.<id>.<value>}) and through its shape otherwise. */
    static Component label(ClientSettings.Setting s, String value) {
        SettingSpec spec = s.spec();
        // The key is the setting id plus the lowercased value, so a value-specific translation
        // overrides the shape-based formatting below.
        String key = "murimcraft.settings." + s.id() + "." + value.toLowerCase(Locale.ROOT);
        if (Language.getInstance().has(key)) {
            return Component.translatable(key);
        }
        return switch (spec.kind()) {
            case BOOL -> Component.translatable(Boolean.parseBoolean(value)
                    ? "murimcraft.settings.on" : "murimcraft.settings.off");
            case ENUM -> Component.literal(titleCase(value));
            case DOUBLE -> {
                // Doubles ranged exactly 0 to 1 read as percentages, so "0.25" shows as "25%";
                // text that does not parse is shown unchanged.
                if (spec.min() == 0.0 && spec.max() == 1.0) {
                    try {
                        yield Component.literal(
                                Math.round(Double.parseDouble(value) * 100.0) + "%");
                    } catch (NumberFormatException e) {
                        yield Component.literal(value);
                    }
                }
                yield Component.literal(value);
            }
            default -> Component.literal(value);
        };
    }

    /**
     * Splits on underscores and capitalises each part, so "VERY_LOW" becomes "Very Low"; empty
     * parts from repeated underscores are skipped.
     */
    static String titleCase(String name) {
        StringBuilder b = new StringBuilder();
        for (String w : name.toLowerCase(Locale.ROOT).split("_")) {
            if (!w.isEmpty()) {
                if (!b.isEmpty()) {
                    b.append(' ');
                }
                b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
        }
        return b.toString();
    }

    /**
     * Identity match against positions from the last render; null when the setting was not laid
     * out.
     */
    private @Nullable Placed find(ClientSettings.Setting s) {
        for (Placed r : placed) {
            if (r.setting() == s) {
                return r;
            }
        }
        return null;
    }

    // ---- interaction ---------------------------------------------------------------------------

    private void change(ClientSettings.Setting s, String raw) {
        // normalize yields empty for invalid input, which sets an error status and plays the
        // cancel effect without applying anything.
        Optional<String> v = s.spec().normalize(raw);
        if (v.isEmpty()) {
            status = Component.translatable("murimcraft.settings.invalid", s.name());
            statusColor = -2084822;
            UiFx.cancel();
            return;
        }
        // A normalized value equal to the current one changes nothing and leaves the status as it
        // was.
        if (v.get().equals(s.value().get())) {
            return;
        }
        s.apply().accept(v.get());
        // Admin changes are reported as sent and player changes as saved, each with its own
        // colour.
        status = Component.translatable(s.category() == ClientSettings.Category.ADMIN
                ? "murimcraft.settings.sent" : "murimcraft.settings.saved", s.name());
        statusColor = s.category() == ClientSettings.Category.ADMIN ? -3102114 : -7350636;
        UiFx.confirm();
    }

    /**
     * Shows the shared box over this row's control and gives it focus at both screen and widget
     * level.
     */
    private void startNumber(ClientSettings.Setting s, int y) {
        if (number == null) {
            return;
        }
        editing = s;
        number.setValue(s.value().get());
        number.setX(controlX() + 4);
        number.setY(y + 3);
        number.visible = true;
        setFocused(number);
        number.setFocused(true);
    }

    private void commitNumber() {
        if (editing == null || number == null) {
            return;
        }
        // State is cleared before change runs, so the box is hidden even when the value is
        // rejected.
        ClientSettings.Setting s = editing;
        editing = null;
        number.visible = false;
        number.setFocused(false);
        change(s, number.getValue());
    }

    /**
     * Discards typed text without applying it.
     */
    private void cancelNumber() {
        editing = null;
        if (number != null) {
            number.visible = false;
            number.setFocused(false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = (int) event.x();
        int my = (int) event.y();
        // A click outside the edited control commits the edit first and then is still handled; an
        // unplaced row uses y -100 so the test misses.
        if (editing != null && !GuiStyle.inside(mx, my, controlX(),
                find(editing) == null ? -100 : find(editing).y() + 1, CTRL_W, 13)) {
            commitNumber();
        }
        int ly = y0 + 24;
        for (ClientSettings.Category c : categories()) {
            if (GuiStyle.inside(mx, my, x0 + 8, ly, LIST_W, CAT_H - 2)) {
                // The tab effect only plays when the view actually changes, that is a different
                // category or an active search.
                if (c != last || !query().isEmpty()) {
                    UiFx.tab();
                }
                last = c;
                scroll = 0;
                // Choosing a tab clears the search, so the tab's own list shows.
                if (search != null) {
                    search.setValue("");
                }
                return true;
            }
            ly += CAT_H;
        }
        // Clicks outside the viewport go to super, which reaches the search box.
        if (my < viewTop() || my >= viewBottom()) {
            return super.mouseClicked(event, doubleClick);
        }
        for (Placed r : placed) {
            ClientSettings.Setting s = r.setting();
            // Headings and disabled settings take no clicks.
            if (s == null || !s.enabled().getAsBoolean()) {
                continue;
            }
            int cy = r.y() + 1;
            if (GuiStyle.inside(mx, my, controlX(), cy, CTRL_W, 13)) {
                SettingSpec spec = s.spec();
                switch (spec.kind()) {
                    // Toggles and lists cycle one step, backwards for button 3 and forwards
                    // otherwise.
                    case BOOL, ENUM -> change(s, spec.cycle(s.value().get(),
                            event.button() == 3 ? -1 : 1));
                    case ACTION -> s.apply().accept("");
                    default -> {
                        if (spec.slider()) {
                            dragging = s;
                            // The fraction is the pointer's offset inside the 90-pixel track; a
                            // press 46 pixels right of controlX() gives 45 / 90 = 0.5.
                            dragValue = spec.atFraction((mx - controlX() - 1) / (double) (CTRL_W - 2));
                        } else if (s == editing) {
                            return super.mouseClicked(event, doubleClick);
                        } else {
                            startNumber(s, r.y());
                        }
                    }
                }
                return true;
            }
            if (s.spec().kind() != SettingSpec.Kind.ACTION && !s.isDefault()
                    && GuiStyle.inside(mx, my, resetX(), cy, RESET_W, 13)) {
                change(s, s.spec().defaultValue());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * While a slider is held, every drag recomputes the pending value with the same track mapping
     * as the press.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging != null) {
            dragValue = dragging.spec().atFraction((event.x() - controlX() - 1.0) / (CTRL_W - 2));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging != null) {
            ClientSettings.Setting s = dragging;
            dragging = null;
            change(s, dragValue);                 // sliders commit on release, never per-frame
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Scrolling commits any edit first, then moves 14 pixels per scroll unit, clamped with last
     * frame's content height.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (editing != null) {
            commitNumber();
        }
        scroll = Math.clamp(scroll - (int) Math.round(scrollY * 14.0), 0,
                Math.max(0, contentH - (viewBottom() - viewTop())));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While editing, keys 40 and 88 commit, 41 cancels and other keys go to the focused box.
        int k = event.key();
        if (editing != null) {
            if (k == 40 || k == 88) {
                commitNumber();
                return true;
            }
            if (k == 41) {
                cancelNumber();
                return true;
            }
            return super.keyPressed(event);
        }
        boolean typing = search != null && search.isFocused();
        // With the search focused and non-empty, key 41 clears the text instead of being passed
        // on.
        if (typing && k == 41 && !search.getValue().isEmpty()) {
            search.setValue("");
            return true;
        }
        // The introspection key closes the screen unless the search box is taking text.
        if (!typing && IntrospectClient.KEY.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // A pending numeric edit is committed before returning to the parent.
        if (editing != null) {
            commitNumber();
        }
        this.minecraft.gui.setScreen(parent);
    }

    /**
     * HEADER_H is the height of heading rows; CW is the width of the search and list column.
     */
    static final int HEADER_H = 16;
    static final int CW = 272;
}
