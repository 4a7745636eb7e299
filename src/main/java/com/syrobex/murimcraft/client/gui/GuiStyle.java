package com.syrobex.murimcraft.client.gui;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The murim screens paint their chrome here: ink panels in a lacquer frame, tinted per sect
 * by a {@link Palette}.
 */
public final class GuiStyle {

    private GuiStyle() {}

    // ARGB colours shared by the screens.
    public static final int INK = 0xF2120E15;
    public static final int INK_SOFT = 0xB0141018;
    public static final int OUTLINE = 0xFF050407;
    public static final int TEXT = 0xFFEFE8DA;
    public static final int TEXT_DIM = 0xFFA69D8F;
    public static final int TEXT_MUTED = 0xFF746C78;
    public static final int GOLD = 0xFFD0AA5E;       // headers, corners, rivets
    public static final int GOLD_LIGHT = 0xFFF2DCA0;
    public static final int GOLD_DIM = 0xFF6E5A34;   // lines and separators
    public static final int WELL = 0xFF1A151D;
    public static final int WELL_HOVER = 0xFF2A2230;
    /** Bars and values for qi. */
    public static final int QI = 0xFF8E6BD8;
    public static final int QI_LIGHT = 0xFFC9B6FF;
    public static final int GOOD = 0xFF8FD694;
    /** Warning red; {@link GuiConfig#danger} gives the colourblind-aware form. */
    public static final int DANGER = 0xFFE0302A;

    /** A sect's colours, darkest to palest. */
    public record Palette(int dark, int mid, int light, int pale) {}

    /** Tooltip style used by {@link #tooltip}. */
    public static final Identifier TOOLTIP = Identifier.fromNamespaceAndPath("murimcraft", "ink");

    /** The sectless look. */
    public static final Palette NONE = new Palette(0xFF26222C, 0xFF5A5468, 0xFF8E6BD8, 0xFFC9B6FF);

    /** One palette per sect, keyed by the sect id's path. */
    private static final Map<String, Palette> SECTS = Map.of(
        "mount_hua", new Palette(0xFF5A0F2E, 0xFFB0144A, 0xFFF0508C, 0xFFFF8FB1),     // plum-blossom crimson
        "namgung", new Palette(0xFF1A2040, 0xFF2E3F7A, 0xFF5AD8FF, 0xFFC9F6FF),       // deep blue, sky
        "shaolin", new Palette(0xFF5E2C05, 0xFFC46A12, 0xFFF2A93B, 0xFFFFE08A),       // temple brown, saffron gold
        "wudang", new Palette(0xFF141A2E, 0xFF2F3E6B, 0xFF7C8FC4, 0xFFD9E0F2),        // misty slate blue
        "heavenly_demon", new Palette(0xFF0B0A0E, 0xFF5A0A12, 0xFFC0182A, 0xFFFF5A4E),// near-black and blood red
        "heavenly_dragon", new Palette(0xFF0B0A0E, 0xFF5A420A, 0xFFC09A2A, 0xFFFFD76A),// black robe, dragon gold
        "emei", new Palette(0xFF3A3150, 0xFF7C6CB0, 0xFFE3C77A, 0xFFF3EEFA),         // dusky violet, gold, snow
        "qingcheng", new Palette(0xFF14301F, 0xFF2F5A3F, 0xFF4FA486, 0xFFC4D4CC),    // bamboo forest, soft mist
        "kunlun", new Palette(0xFF0F3A46, 0xFF1F7A8C, 0xFF8FC4E6, 0xFFEAF6FB),       // glacier green, ice
        "tang", new Palette(0xFF0E332C, 0xFF1F6F5C, 0xFF3FA88A, 0xFFD5F2E6)          // poison green
    );

    /** Height of a title plaque and how far it rises above the frame's top edge. */
    public static final int PLAQUE_H = 13;
    public static final int PLAQUE_RISE = 6;

    /** The lacquer that actually paints: the sect's dark, averaged with its mid when the dark
     *  is so dark it would sink into the ink panel. */
    public static int lacquer(Palette p) {
        // Only the dark colour's RGB is tested; its alpha is replaced by full opacity when
        // blended.
        int d = p.dark();
        int r = (d >> 16) & 0xFF, g = (d >> 8) & 0xFF, b = d & 0xFF;
        // Threshold 48 on the brightest channel: a dark of 0x0B0A0E (max 14) blended with mid
        // 0x5A0A12 gives 0x320A10.
        if (Math.max(r, Math.max(g, b)) >= 48) return d;
        int m = p.mid();
        return 0xFF000000
            | (((r + ((m >> 16) & 0xFF)) / 2) << 16)
            | (((g + ((m >> 8) & 0xFF)) / 2) << 8)
            | ((b + (m & 0xFF)) / 2);
    }

    public static Palette palette(Optional<Identifier> sect) {
        // An unknown sect path falls back to NONE rather than failing, as does an empty Optional.
        return sect.map(s -> SECTS.getOrDefault(s.getPath(), NONE)).orElse(NONE);
    }

    /** Lacquer frame over ink - see {@link #frame}. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, Palette p) {
        frame(g, x, y, w, h, p);
    }

    /**
     * The frame every panel wears: the ink body, the dark outline, a lacquer band with its
     * light catch on top and left, the dim gold cord, and gold mitres at the corners.
     */
    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, Palette p) {
        // the ink body
        g.fillGradient(x + 4, y + 4, x + w - 4, y + h - 4, 0xF6181319, 0xF60D0A10);
        g.outline(x, y, w, h, OUTLINE);
        // lacquer band: two rings, 1px in from the edge
        ring(g, x + 1, y + 1, w - 2, h - 2, lacquer(p));
        // Both rings are the lacquer band, 2px thick; the light catch below overwrites their top
        // and left sides, so it must come after.
        ring(g, x + 2, y + 2, w - 4, h - 4, lacquer(p));
        // the light catch: top + left as solid lines
        g.fill(x + 1, y + 1, x + w - 1, y + 2, p.mid());
        g.fill(x + 1, y + 1, x + 2, y + h - 1, p.mid());
        // the dim cord
        ring(g, x + 3, y + 3, w - 6, h - 6, GOLD_DIM);
        // gold mitres
        corner(g, x, y, 1, 1);
        corner(g, x + w - 1, y, -1, 1);
        corner(g, x, y + h - 1, 1, -1);
        corner(g, x + w - 1, y + h - 1, -1, -1);
    }

    /** A mitre: cx/cy the outer corner, dx/dy which way the panel extends. Two gold arms run
     *  from (+3,+3) along both edges; a small cross with a light centre sits at (+2,+2). */
    private static void corner(GuiGraphicsExtractor g, int cx, int cy, int dx, int dy) {
        // Arms start at the third pixel in and run 8 pixels, ending 10 pixels from the corner
        // along each edge.
        int ix = cx + 3 * dx, iy = cy + 3 * dy;
        for (int i = 0; i < 8; i++) {
            px(g, ix + i * dx, iy, GOLD);
            px(g, ix, iy + i * dy, GOLD);
        }
        int sx = cx + 2 * dx, sy = cy + 2 * dy;
        px(g, sx, sy, GOLD_LIGHT);
        px(g, sx - dx, sy, GOLD);
        px(g, sx + dx, sy, GOLD);
        px(g, sx, sy - dy, GOLD);
        px(g, sx, sy + dy, GOLD);
    }

    private static void px(GuiGraphicsExtractor g, int x, int y, int c) {
        g.fill(x, y, x + 1, y + 1, c);
    }

    /** 1px ring. */
    private static void ring(GuiGraphicsExtractor g, int x, int y, int w, int h, int c) {
        g.outline(x, y, w, h, c);
    }

    /**
     * A title plaque astride a frame's top edge: a lacquer rect with its light catch on top,
     * a dim gold cord, two gold rivets, and the title in gold light, elided to fit.
     */
    public static void plaque(GuiGraphicsExtractor g, Font font, Component title, int frameX, int frameW, int frameY, Palette p) {
        int tw = font.width(title);
        // The plaque hugs the title plus 28px for the rivets and margins, but never exceeds the
        // frame width less 24px.
        int w = Math.min(frameW - 24, tw + 28);
        int x = frameX + (frameW - w) / 2;
        // Rises 6px above the frame's top, matching PLAQUE_RISE; the 13px height matches PLAQUE_H.
        int y = frameY - PLAQUE_RISE;
        g.fill(x, y, x + w, y + PLAQUE_H, OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + 12, lacquer(p));
        g.fill(x + 1, y + 1, x + w - 1, y + 2, p.mid());    // light catch
        g.outline(x + 2, y + 2, w - 4, 9, GOLD_DIM);        // cord
        diamond(g, x + 7, y + 6, GOLD);
        diamond(g, x + w - 8, y + 6, GOLD);
        // The title gets the width less 24px, leaving room for the rivets at 7px from each end.
        Component t = Component.literal(fit(font, title.getString(), w - 24));
        g.text(font, t, x + (w - font.width(t)) / 2, y + 3, GOLD_LIGHT, false);
    }

    /** A small plus-shaped rivet centred on (x, y). */
    public static void diamond(GuiGraphicsExtractor g, int x, int y, int c) {
        g.fill(x, y - 1, x + 1, y + 2, c);
        g.fill(x - 1, y, x + 2, y + 1, c);
    }

    /**
     * A section header: gold text, then a rule under it. Returns the y where the next block
     * starts.
     */
    public static int header(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int w, Palette p) {
        g.text(font, Component.literal(fit(font, text.getString(), w)), x, y, GOLD, false);
        rule(g, x, y + 9, w, p);
        // 9px of text, the 1px rule at +9, then 3px of gap: the next block starts 13px down.
        return y + 13;
    }

    /**
     * The accented rule: a dim gold line with a short lead in the sect's light colour.
     */
    public static void rule(GuiGraphicsExtractor g, int x, int y, int w, Palette p) {
        g.fill(x, y, x + w, y + 1, GOLD_DIM);
        // The lead is capped by w, so a narrow rule never draws past its own end.
        g.fill(x, y, x + Math.min(4, w), y + 1, p.light());
    }

    /**
     * A page tab: the active tab sits on lacquer with the light accent underneath, inactive
     * ones on the well, lifted when hovered.
     */
    public static void tab(GuiGraphicsExtractor g, Font font, Component label, int x, int y, int w, int h, boolean on, boolean hover, Palette p) {
        g.fill(x, y, x + w, y + h, OUTLINE);
        // An active tab's body runs to the bottom edge, covering the outline's bottom row so the
        // accent can sit there.
        g.fill(x + 1, y + 1, x + w - 1, y + h - (on ? 0 : 1), on ? lacquer(p) : hover ? WELL_HOVER : WELL);
        if (on) {
            g.fill(x + 1, y + 1, x + w - 1, y + 2, p.mid());  // light catch
            g.fill(x + 1, y + h - 1, x + w - 1, y + h, p.light());  // accent underneath
        }
        Component t = Component.literal(fit(font, label.getString(), w - 6));
        g.text(font, t, x + (w - font.width(t)) / 2, y + (h - 8) / 2, on ? GOLD_LIGHT : hover ? TEXT : TEXT_DIM, false);
    }

    /**
     * The small button in the ink frame. Disabled buttons sit on the well with muted text;
     * enabled buttons are lacquer, raised to the sect's mid colour on hover.
     */
    public static void button(GuiGraphicsExtractor g, Font font, Component label, int x, int y, int w, int h,
                              boolean enabled, boolean hover, Palette p) {
        g.fill(x, y, x + w, y + h, OUTLINE);
        if (!enabled) {
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, WELL);
        } else {
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hover ? p.mid() : lacquer(p));
            g.fill(x + 1, y + 1, x + w - 1, y + 2, hover ? p.light() : p.mid());  // catch: continuous
            g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, hover ? GOLD : GOLD_DIM);  // floor: continuous
        }
        Component t = Component.literal(fit(font, label.getString(), w - 6));
        // The label is offset by 7 rather than 8, centring it between the catch row and the floor
        // row.
        g.text(font, t, x + (w - font.width(t)) / 2, y + (h - 7) / 2,
            enabled ? (hover ? GOLD_LIGHT : TEXT) : TEXT_MUTED, false);
    }

    /** An inset well: the edge colour as border, the well dark as body, a darker hairline on
     *  top - or the lifted body when hovered. */
    public static void well(GuiGraphicsExtractor g, int x, int y, int w, int h, int edge, boolean hover) {
        // The border sits 1px outside the given rectangle, so the well itself keeps its full w by
        // h.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, edge);
        g.fill(x, y, x + w, y + h, hover ? WELL_HOVER : WELL);
        g.fill(x, y, x + w, y + 1, 0xFF0E0B10);
    }

    /** The footer: a hairline rule, then the text under it; color carries the state. */
    public static void footer(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int w, int color) {
        g.fill(x, y - 3, x + w, y - 2, 0x806E5A34);
        g.text(font, Component.literal(fit(font, text.getString(), w)), x + 2, y - 1, color, false);
    }

    /**
     * The HUD chip: a small ink slab for in-world text that must stay legible over anything.
     * The accent stripe on the left marks what the text is about.
     */
    public static void hudChip(GuiGraphicsExtractor g, int x, int y, int w, int h, int accent) {
        g.fill(x, y, x + w, y + h, 0xB8120E15);
        g.fill(x, y, x + 1, y + h, accent);
        g.fill(x + 1, y + h - 1, x + w, y + h, 0x806E5A34);
    }

    public static void tooltip(GuiGraphicsExtractor g, Font font, Component text, int width, int mx, int my) {
        List<FormattedCharSequence> lines = font.split(text, width);
        g.setTooltipForNextFrame(font, lines, mx, my, TOOLTIP);
    }

    /**
     * A meter: a dark outline, a well inside it, the fill with a light band on top, and tick
     * cuts dividing it evenly into {@code ticks} segments.
     */
    public static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h,
                           float fraction, int color, int light, int ticks) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, OUTLINE);
        g.fill(x, y, x + w, y + h, 0xFF221C28);
        // fraction is clamped, so out-of-range values draw an empty or full bar, never an
        // overdraw.
        int f = Math.round(w * Math.clamp(fraction, 0f, 1f));
        if (f > 0) {
            g.fill(x, y, x + f, y + h, color);
            g.fill(x, y, x + f, y + 1, light);
        }
        // With ticks of 0 or 1 no cuts are drawn; 4 ticks on a 50px bar cut at 13, 25 and 38.
        for (int i = 1; ticks > 0 && i < ticks; i++) {
            int tx = x + Math.round((float) (w * i) / ticks);
            g.fill(tx, y, tx + 1, y + h, 0x90050407);
        }
    }

    /** Elide with an ellipsis to fit the width. */
    public static String fit(Font font, String s, int w) {
        // The cut leaves room for the ellipsis; with w smaller than the ellipsis it cuts to
        // nothing and shows just "…".
        return font.width(s) <= w ? s : font.plainSubstrByWidth(s, Math.max(0, w - font.width("…"))) + "…";
    }

    public static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // Right and bottom edges are exclusive, matching fill's pixel span.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
