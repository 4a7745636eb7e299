/*
 * Lets the player edit a three-slot colour set plus a strength value and send it to the server.
 * The wheel, value bar and hex box edit only the slot indexed by `edit`. The hue, sat and val
 * fields mirror that slot; `load` and `set` derive them from `work`, and `fromWheel` writes them
 * back into `work`. Each frame the wheel texture is built lazily, and the preview texture is
 * redrawn only when `work`'s hash changes. Clicks are tested first against the wheel, bar and
 * strength track, then against the slot tabs, presets and buttons. The hit tests repeat the
 * drawing code's coordinates, so layout changes must be made in both places.
 */
package com.syrobex.murimcraft.client.introspect;

import com.mojang.blaze3d.platform.NativeImage;
import com.syrobex.murimcraft.client.gui.FilteredEditBox;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.fx.DantianTint;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Editor for the player's dantian colours: a hue/saturation wheel with a value bar, three
 * colour slots (primary, accent 1, accent 2), a hex box kept in step with the wheel, a live
 * preview tinted through {@link DantianTint}, presets plus the sect palette, a strength
 * slider, and Apply / Reset / Back.
 *
 * <p>The wheel and the preview are drawn on the CPU into {@link DynamicTexture}s; the
 * preview is redrawn only when the edited colour changes.
 */
public final class DantianColourScreen extends Screen {

    // -- layout --------------------------------------------------------------
    static final int W = 320;
    /**
     * The panel is W×H GUI units; `init` centres it at x0/y0, and every drawn or hit-tested
     * position is an offset from that corner.
     */
    static final int H = 200;
    /**
     * The on-screen wheel size; the wheel texture is 128 pixels square and the blit scales it down
     * to 96.
     */
    static final int WHEEL = 96;
    static final int BAR_W = 8;
    /**
     * Same size as the preview DynamicTexture and its blit region, so the preview is shown one
     * texel per GUI unit.
     */
    static final int PREVIEW_W = 176;
    static final int PREVIEW_H = 64;
    static final int SWATCH = 20;
    static final int SLOT_W = 36;

    /**
     * Keys under which the generated textures are registered with the texture manager; the blits
     * look them up by these.
     */
    private static final Identifier WHEEL_TEX = Identifier.fromNamespaceAndPath("murimcraft", "dynamic/dantian_wheel");
    private static final Identifier PREVIEW_TEX = Identifier.fromNamespaceAndPath("murimcraft", "dynamic/dantian_preview");

    /**
     * These are static, so they are shared across screen instances: the wheel is built once, and
     * the preview texture is reused and redrawn.
     */
    private static @Nullable DynamicTexture wheelTexture;
    private static @Nullable DynamicTexture previewTexture;

    /** The preview's base ramps, tinted per slot by {@link DantianTint}. */
    private static final int[] ORB = {0xFFFFFFFF, 0xFFCFE6FF, 0xFF8EB8FF};
    /**
     * Each ramp runs from index 0, sampled at t=0 (orb centre or ribbon spine), to its last entry
     * at t=1 (edge).
     */
    private static final int[] BLADE = {0xFFFFF4F7, 0xFFFF8FB1, 0xFFFF8FB1};
    private static final int[] PETALS = {0xFFFFF4F7, 0xFFFFC4D8, 0xFFFF8FB1};
    private static final int[] FIRE = {0xFFFFF6D0, 0xFFFF9A2E, 0xFFFF4A10};
    private static final int[] SPARK = {0xFFFFFFFF, 0xFFC9F6FF, 0xFF5AE6FF};

    // -- state ---------------------------------------------------------------
    private final @Nullable Screen parent;
    /** HSV of the slot being edited, kept apart so the hue survives when saturation drops to zero. */
    private float hue;
    /**
     * sat and val lie in [0,1]; hue is a fraction of a turn in [0,1) when set from the wheel.
     */
    private float sat;
    private float val;
    /**
     * Replaced on first init by the player's colour or the sect palette, unless the two-argument
     * constructor has already set it.
     */
    private DantianColour work = DantianColour.of(0xBFD8FF, 0xF4F2FF, 0xDDEBFF);
    /**
     * Index 0..2 of the slot being edited; it is passed to work.slot/withSlot and to SLOT_KEYS.
     */
    private int edit;
    /**
     * Once true, init stops overwriting `work`, so a colour given to the constructor survives.
     */
    private boolean chosen;
    /**
     * -1 means no drag; 0 is the wheel, 1 the value bar and 2 the strength track. pickAt sets it
     * on press and mouseReleased clears it.
     */
    private int dragging = -1;
    private @Nullable FilteredEditBox hex;
    /**
     * True only while syncHex writes the box, so the responder ignores that change instead of
     * parsing it back and calling set.
     */
    private boolean syncingHex;
    /**
     * Hash of `work` when the preview was last drawn. It starts at -1 so that a new screen
     * normally redraws the shared preview.
     */
    private int previewKey = -1;
    private Component status = Component.empty();
    private int statusColor = 0xFF746C78;
    private int x0;
    private int y0;
    /**
     * Zero until the first init. init runs again on resize, and this flag keeps the open sound and
     * the colour load from repeating.
     */
    private long opened;

    public DantianColourScreen(@Nullable Screen parent) {
        super(Component.translatable("murimcraft.dantian.title"));
        this.parent = parent;
    }

    /** Opens on the given colour instead of the player's current one. */
    public DantianColourScreen(@Nullable Screen parent, DantianColour colour) {
        this(parent);
        this.work = colour;
        // The hex box is still null here, so syncHex returns early; the box gets its text at the
        // end of init.
        load();
        this.chosen = true;
    }

    @Override
    protected void init() {
        // Integer division centres the panel, flooring when the spare space is odd.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // Runs once per screen; later inits only rebuild the hex box and recompute the origin.
        if (opened == 0L) {
            opened = System.nanoTime();
            UiFx.open();
            if (!chosen && minecraft.player != null) {
                // The sect palette is built only when the player has no stored colour, at the
                // default colour's strength.
                work = DantianColours.of(minecraft.player).orElseGet(this::sectPalette);
                load();
                chosen = true;
            }
        }

        // Rebuilt on every init; syncHex below fills it from the current colour.
        hex = new FilteredEditBox(font, x0 + 34, y0 + HEX_Y, 58, 14, Component.translatable("murimcraft.dantian.hex"));
        // Seven characters allow '#' plus six hex digits; the filter also accepts partial input
        // such as "#3F" while typing.
        hex.setMaxLength(7);
        hex.setFilter(s -> s.matches("#?[0-9A-Fa-f]{0,6}"));
        hex.setResponder(s -> {
            if (syncingHex) {
                return;
            }
            // Only text that parseHex accepts changes the colour; other partial input leaves the
            // edited slot as it is.
            DantianColour.parseHex(s).ifPresent(this::set);
        });
        addRenderableWidget(hex);
        syncHex();
    }

    /**
     * Uses the player's sect, or an empty Optional when there is no player, at the current
     * strength.
     */
    private DantianColour sectPalette() {
        return DantianColour.sectPalette(
                minecraft.player == null ? Optional.empty() : MurimAttachments.get(minecraft.player).sect(),
                work.strength());
    }

    private void load() {
        // Reloads the wheel state from the active slot, for example after switching slots or
        // applying a preset.
        float[] h = DantianTint.hsv(work.slot(edit));
        // A grey colour has no meaningful hue, so the old hue is kept. The handle then stays at
        // its angle and raising saturation brings back the previous hue.
        if (h[1] > 0f) {
            hue = h[0];
        }
        sat = h[1];
        val = h[2];
        syncHex();
    }

    private void set(int rgb) {
        // Used by the hex box: RGB is the source here, and HSV is derived from it.
        work = work.withSlot(edit, rgb);
        float[] h = DantianTint.hsv(rgb);
        if (h[1] > 0f) {
            hue = h[0];
        }
        sat = h[1];
        val = h[2];
        syncHex();
    }

    private void fromWheel() {
        // Goes the other way from set: HSV is authoritative, so hue is never lost when sat is
        // dragged to zero.
        work = work.withSlot(edit, DantianTint.rgb(hue, sat, val));
        syncHex();
    }

    int rgb() {
        return work.slot(edit);
    }

    private void syncHex() {
        if (hex == null) {
            return;
        }
        // want is the canonical form; for example, 0xFF8800 formats as "#FF8800".
        String want = String.format("#%06X", rgb());
        // If the text already parses to the current colour (for example "ff8800" typed in lower
        // case without '#'), it is left alone, so typing is not reformatted under the cursor.
        if (DantianColour.parseHex(hex.getValue()).filter(v -> v == rgb()).isPresent()) {
            return;
        }
        // setValue can fire the responder, so the guard stops the write from looping back into
        // set.
        syncingHex = true;
        hex.setValue(want);
        syncingHex = false;
    }

    // -- the pixels ------------------------------------------------------------

    private static void ensureWheel() {
        // Built once and then reused by every later screen.
        if (wheelTexture != null) {
            return;
        }
        // 128×128 pixels with radius r = 64.
        int n = 128;
        NativeImage img = new NativeImage(n, n, true);
        float r = n / 2f;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                float dx = x + 0.5f - r;
                float dy = y + 0.5f - r;
                // d is the distance from the centre normalised to the radius, and doubles as
                // saturation.
                float d = (float) Math.sqrt(dx * dx + dy * dy) / r;
                // A one-pixel anti-aliased rim: at d=0.99 edge = 0.01×64 = 0.64, giving alpha 163.
                // Pixels at or beyond the radius get edge 0 and stay transparent.
                float edge = Math.clamp((1f - d) * r, 0f, 1f);
                if (edge <= 0f) {
                    continue;
                }
                // The angle is a fraction of a turn measured from +x towards +y (screen down), the
                // same convention the handle drawing and pickAt use.
                float h = (float) (Math.atan2(dy, dx) / (2 * Math.PI));
                // Value is fixed at 1 here; darkening for val is applied at blit time through the
                // tint colour.
                img.setPixel(x, y, (Math.round(edge * 255f) << 24) | DantianTint.rgb(h, Math.min(1f, d), 1f));
            }
        }
        wheelTexture = new DynamicTexture(() -> "murimcraft dantian wheel", img);
        // Registering makes WHEEL_TEX resolvable by the blit in extractRenderState.
        Minecraft.getInstance().getTextureManager().register(WHEEL_TEX, wheelTexture);
    }

    private void ensurePreview() {
        int key = work.hashCode();
        // The preview is redrawn only when the colour set's hash differs from the one last drawn.
        if (previewTexture != null && key == previewKey) {
            return;
        }
        if (previewTexture == null) {
            // Created once at PREVIEW_W×PREVIEW_H and registered under PREVIEW_TEX.
            previewTexture = new DynamicTexture(() -> "murimcraft dantian preview", PREVIEW_W, PREVIEW_H, true);
            minecraft.getTextureManager().register(PREVIEW_TEX, previewTexture);
        }
        previewKey = key;
        DantianColour c = work;
        // The ramps are passed in Preview.draw's parameter order: orb, orb sparks, blade, petals,
        // fire, sparks. Petals get weight 0.30 with soft, and fire gets locked.
        Preview.draw(previewTexture.getPixels(),
                tint(ORB, c, 0.85f, false, false, FxStyle.DantianSlot.PRIMARY),
                tint(SPARK, c, 0.85f, false, false, FxStyle.DantianSlot.ACCENT2),
                tint(BLADE, c, 0.85f, false, false, FxStyle.DantianSlot.PRIMARY),
                tint(PETALS, c, 0.30f, false, true, FxStyle.DantianSlot.PRIMARY),
                tint(FIRE, c, 0.85f, true, false, FxStyle.DantianSlot.PRIMARY),
                tint(SPARK, c, 0.85f, false, false, FxStyle.DantianSlot.ACCENT2));
        // Pushes the CPU pixels to the GPU; without it the redraw would not show.
        previewTexture.upload();
    }

    /** Recolours a preview ramp through {@link DantianTint} with the edited colours. */
    static int[] tint(int[] palette, DantianColour c, float w, boolean locked, boolean soft, FxStyle.DantianSlot slot) {
        int[] out = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            // entrySlot picks which colour slot this ramp entry follows, and amount gives how far
            // the entry moves towards its tinted version.
            FxStyle.DantianSlot entry = DantianTint.entrySlot(slot, i, palette.length);
            float a = DantianTint.amount(w, i, palette.length, locked, c.strength());
            // The follow factor given to recolour is 1 for entries mapped away from PRIMARY,
            // otherwise 0.60 with soft and 0.30 without.
            float follow = entry != FxStyle.DantianSlot.PRIMARY ? 1f : soft ? 0.60f : 0.30f;
            out[i] = DantianTint.mix(palette[i], DantianTint.recolour(palette[i], DantianTint.colour(c, entry), follow), a);
        }
        return out;
    }

    /**
     * The order must match the slot indices 0..2 used by work.slot and `edit`.
     */
    private static final String[] SLOT_KEYS = {"primary", "accent1", "accent2"};
    /**
     * Labels for the ribbons i=0..3 in Preview.draw: blade, petals, fire, sparks.
     */
    private static final String[] SAMPLE_KEYS = {"energy", "petals", "fire", "sparks"};

    /** Row offsets from the top of the panel. */
    static final int SLOT_Y = 127;
    /**
     * Used both when drawing and in the hit tests of mouseClicked and pickAt.
     */
    static final int HEX_Y = 145;
    static final int STRENGTH_Y = 163;
    /**
     * Buttons sit in the right-hand column at this row, clear of the strength track on the left.
     */
    private static final int BUTTON_Y = 168;
    private static final int BUTTON_H = 14;

    /** CPU drawing of the preview: an orb with sparks around it and four sample ribbons. */
    static final class Preview {
        /**
         * Width of the orb column; the orb is centred at (32, 32).
         */
        static final int ORB = 64;
        /**
         * Ribbons start at RIBBON_X + LABEL_W = 114 and end at 172, inside the 176-wide texture.
         * The labels are drawn over the gap from RIBBON_X.
         */
        static final int RIBBON_X = 70;
        static final int LABEL_W = 44;
        static final int RIBBON_W = 58;
        static final int RIBBON_H = 13;

        /**
         * Gives y = 3, 18, 33 and 48; with height 13 the last ribbon ends at 61, inside 64.
         */
        static int ribbonY(int i) {
            return 3 + i * 15;
        }

        static void draw(NativeImage img, int[] orb, int[] orbSparks, int[] blade, int[] petals, int[] fire, int[] sparks) {
            // Clears every pixel because the texture is reused between redraws.
            for (int y = 0; y < PREVIEW_H; y++) {
                for (int x = 0; x < PREVIEW_W; x++) {
                    img.setPixel(x, y, 0xFF0D0A10); // dark background
                }
            }

            /* Orb: the ramp fills the disc, then a solid rim, then a fading glow. */
            float r = 26f;
            // Disc radius 26. The ramp is sampled at d², so the centre colour holds longer. Beyond
            // the rim the glow alpha is 0.7·exp(-6(d−1.1)); at d=1.5 that is about 0.064.
            for (int y = 0; y < PREVIEW_H; y++) {
                for (int x = 0; x < ORB; x++) {
                    float dx = x + 0.5f - 32f;
                    float dy = y + 0.5f - 32f;
                    float d = (float) Math.sqrt(dx * dx + dy * dy) / r;
                    if (d < 1f) {
                        over(img, x, y, ramp(orb, d * d), 1f);
                    } else if (d < 1.10f) {
                        over(img, x, y, orb[orb.length - 1], 1f);
                    } else {
                        // min(1, length−1) keeps single-entry palettes in range.
                        over(img, x, y, orb[Math.min(1, orb.length - 1)], (float) Math.exp(-(d - 1.10f) * 6f) * 0.7f);
                    }
                }
            }
            /* Nine sparks at golden-angle steps, spread over three radii. */
            for (int k = 0; k < 9; k++) {
                // Example k=1: t=2.4 and rr=26×1.37=35.62, so the spark lands at (6, 56). The
                // bounds check below clips cells that fall outside the orb column.
                double t = k * 2.399963;
                double rr = r * (1.25 + 0.12 * (k % 3));
                int sx = (int) Math.round(32 + Math.cos(t) * rr);
                int sy = (int) Math.round(32 + Math.sin(t) * rr);
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int x = sx + ox;
                        int y = sy + oy;
                        if (x >= 0 && y >= 0 && x < ORB && y < PREVIEW_H) {
                            // Each spark is a 3×3 cell: first entry at the centre, last entry
                            // opaque on the cross arms and at 0.4 in the corners.
                            over(img, x, y, ox == 0 && oy == 0 ? orbSparks[0] : orbSparks[orbSparks.length - 1], ox == 0 || oy == 0 ? 1f : 0.4f);
                        }
                    }
                }
            }

            /* Ribbons: blade and fire are tapered bands, petals and sparks are rows of soft cells. */
            for (int i = 0; i < 4; i++) {
                // The order matches SAMPLE_KEYS and the ribbon labels.
                int[] pal = i == 0 ? blade : i == 1 ? petals : i == 2 ? fire : sparks;
                int y0 = ribbonY(i);
                for (int y = 0; y < RIBBON_H; y++) {
                    // y=6 gives 0 on the spine; y=0 gives |1/13−1| ≈ 0.92.
                    float t = Math.abs((y + 0.5f) / RIBBON_H * 2f - 1f); // 0 spine .. 1 edge
                    for (int x = 0; x < RIBBON_W; x++) {
                        float u = x / (float) RIBBON_W; // along the ribbon, tip at 1
                        // Rises over the first sixth and falls over the last third: u=0.5 gives 1,
                        // u=0.9 gives 0.3.
                        float taper = Math.min(1f, u * 6f) * Math.min(1f, (1f - u) * 3f);
                        if (i == 1 || i == 3) {
                            /* Round cells of light, fading towards their edges. */
                            int cellW = i == 1 ? 12 : 9;
                            float cell = x % cellW - cellW / 2f;
                            float cy = y - RIBBON_H / 2f + (float) Math.sin(x / cellW) * 2f;
                            // Cell radius is 5 for petals and 2.5 for sparks; pd is 1 at the
                            // cell's edge.
                            float pd = (float) Math.sqrt(cell * cell + cy * cy) / (i == 1 ? 5f : 2.5f);
                            if (pd < 1f) {
                                // Alpha falls off as 1 − pd², capped at 0.95 at the centre.
                                over(img, RIBBON_X + LABEL_W + x, y0 + y, ramp(pal, pd), (1f - pd * pd) * 0.95f);
                            }
                        } else {
                            /* Band with a wavy width: the ramp runs from the spine out to the edge. */
                            float width = taper * (0.55f + 0.45f * (float) Math.sin(u * 9f + i));
                            if (t > width) {
                                continue;
                            }
                            // Maps t into the band's own width. The 0.05 floor keeps the division
                            // stable where the taper is tiny.
                            float k = t / Math.max(0.05f, width);
                            over(img, RIBBON_X + LABEL_W + x, y0 + y, ramp(pal, k), 1f);
                        }
                    }
                }
            }
        }

        /** Samples a palette at {@code t} in [0, 1], mixing between neighbouring entries. */
        static int ramp(int[] pal, float t) {
            // Needs at least two entries. Example with three: t=0.75 scales to 1.5, giving i=1 and
            // a half mix of entries 1 and 2.
            t = Math.clamp(t, 0f, 1f) * (pal.length - 1);
            // At t=1 the scaled value is 2; i is capped at 1 and the fraction 1 returns the last
            // entry.
            int i = Math.min(pal.length - 2, (int) t);
            return DantianTint.mix(pal[i], pal[i + 1], t - i);
        }

        private static void over(NativeImage img, int x, int y, int argb, float a) {
            // The effective alpha is the requested alpha times the colour's own alpha byte.
            a = Math.clamp(a * ((argb >>> 24) / 255f), 0f, 1f);
            int dst = img.getPixel(x, y);
            // The result is forced opaque, so the preview texture stays fully opaque.
            img.setPixel(x, y, 0xFF000000 | DantianTint.mix(dst, argb, a) & 0xFFFFFF);
        }
    }

    // -- drawing -----------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Nothing is drawn without a player, since the sect lookups below need one.
        if (minecraft.player == null) {
            return;
        }
        // Both textures are built here so they exist before their blits; ensurePreview skips the
        // work when the colour is unchanged.
        ensureWheel();
        ensurePreview();
        Cultivation cult = MurimAttachments.get(minecraft.player);
        GuiStyle.Palette p = GuiStyle.palette(cult.sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);
        Component hover = null;

        /* Wheel well, the image darkened by the value, and the handle at the current
           hue and saturation. */
        int wx = x0 + 12;
        int wy = y0 + 26;
        GuiStyle.well(g, wx - 2, wy - 2, WHEEL + 4, WHEEL + 4, 0xFF6E5A34, false);
        // The grey tint multiplies the wheel by val; for example, val 0.5 gives 0xFF808080.
        int v = Math.round(val * 255f);
        g.blit(RenderPipelines.GUI_TEXTURED, WHEEL_TEX, wx, wy, 0, 0, WHEEL, WHEEL, 128, 128, 128, 128,
                0xFF000000 | v << 16 | v << 8 | v);
        double ang = hue * Math.PI * 2;
        // Same angle convention as ensureWheel, with radius sat×48. Hue 0.25 at sat 1 puts the
        // handle 48 units straight below the centre.
        int mx = wx + WHEEL / 2 + (int) Math.round(Math.cos(ang) * sat * WHEEL / 2.0);
        int my = wy + WHEEL / 2 + (int) Math.round(Math.sin(ang) * sat * WHEEL / 2.0);
        // Three nested squares: a 7-unit dark border, a 5-unit white ring and a 3-unit centre in
        // the current colour.
        g.fill(mx - 3, my - 3, mx + 4, my + 4, 0xFF050407);
        g.fill(mx - 2, my - 2, mx + 3, my + 3, 0xFFFFFFFF);
        g.fill(mx - 1, my - 1, mx + 2, my + 2, 0xFF000000 | rgb());

        /* Value bar: same colour swept from full value to black, cursor line across it. */
        int bx = wx + WHEEL + 6;
        GuiStyle.well(g, bx, wy, BAR_W, WHEEL, 0xFF6E5A34, false);
        // Runs from the current hue and saturation at full value at the top down to black.
        g.fillGradient(bx, wy, bx + BAR_W, wy + WHEEL,
                0xFF000000 | DantianTint.rgb(hue, sat, 1f), 0xFF000000);
        // val 1 maps to the top row and val 0 to wy+95; pickAt case 1 inverts this with the same
        // WHEEL−1.
        int by = wy + Math.round((1f - val) * (WHEEL - 1));
        g.fill(bx - 2, by - 1, bx + BAR_W + 2, by + 2, 0xFFF2DCA0);

        /* Slot tabs, each a live swatch; the active one is lit. */
        for (int i = 0; i < 3; i++) {
            // Tabs sit at x0+12, x0+50 and x0+88; mouseClicked tests the same rectangles.
            int sx = x0 + 12 + i * (SLOT_W + 2);
            int sy = y0 + SLOT_Y;
            boolean over = GuiStyle.inside(mouseX, mouseY, sx, sy, SLOT_W, 14);
            // The active tab gets the pale border; otherwise hover gives gold and idle gives dark.
            g.fill(sx - 1, sy - 1, sx + SLOT_W + 1, sy + 15,
                    i == edit ? 0xFFF2DCA0 : over ? 0xFFD0AA5E : 0xFF050407);
            g.fill(sx, sy, sx + SLOT_W, sy + 14, 0xFF000000 | work.slot(i));
            // The label is trimmed to fit the tab and then centred.
            String label = GuiStyle.fit(font, Component.translatable("murimcraft.dantian.slot." + SLOT_KEYS[i]).getString(), SLOT_W - 2);
            g.text(font, Component.literal(label), sx + (SLOT_W - font.width(label)) / 2, sy + 3, 0xFFFFFFFF, true);
            if (over) {
                hover = Component.translatable("murimcraft.dantian.slot." + SLOT_KEYS[i] + ".hint");
            }
        }

        g.text(font, Component.translatable("murimcraft.dantian.hex"), x0 + 12, y0 + HEX_Y + 3, 0xFFA69D8F, false);
        // Names the slot being edited, placed just right of the hex box, which ends at x0+92.
        g.text(font, Component.translatable("murimcraft.dantian.slot." + SLOT_KEYS[edit]), x0 + WHEEL, y0 + HEX_Y + 3, 0xFFF2DCA0, false);

        g.text(font, Component.translatable("murimcraft.dantian.strength",
                Math.round(work.strength() * 100)), x0 + 12, y0 + STRENGTH_Y, 0xFFA69D8F, false);
        int sx = x0 + 12;
        int sy = y0 + STRENGTH_Y + 11;
        // The track is 112 wide. The knob sits at strength×111, matching pickAt's division by 111.
        int sw = 112;
        GuiStyle.bar(g, sx, sy, sw, 5, work.strength(), p.light(), p.pale(), 0);
        int knob = sx + Math.round(work.strength() * (sw - 1));
        g.fill(knob - 2, sy - 2, knob + 3, sy + 7, 0xFFF2DCA0);
        // The tick marks the middle of the track, which is 0.5, the strength Reset uses.
        g.fill(sx + sw / 2, sy + 6, sx + sw / 2 + 1, sy + 8, 0xFF6E5A34);

        /* Preview well with the ribbon labels. */
        int px = x0 + 136;
        int py = y0 + 26;
        GuiStyle.well(g, px, py, PREVIEW_W, PREVIEW_H, 0xFF6E5A34, false);
        g.blit(RenderPipelines.GUI_TEXTURED, PREVIEW_TEX, px, py, 0, 0, PREVIEW_W, PREVIEW_H, PREVIEW_W, PREVIEW_H);
        for (int i = 0; i < SAMPLE_KEYS.length; i++) {
            g.text(font, Component.translatable("murimcraft.dantian.sample." + SAMPLE_KEYS[i]),
                    px + Preview.RIBBON_X + 3, py + Preview.ribbonY(i) + 3, 0xE0FFFFFF, true);
        }

        /* Presets, then the sect palette. */
        GuiStyle.header(g, font, Component.translatable("murimcraft.dantian.presets"), px, y0 + 96, PREVIEW_W, p);
        // One extra swatch after the presets shows the sect palette. Swatches are spaced 22 units
        // apart and shown at the current strength.
        int presets = DantianColour.PRESETS.size() + 1;
        for (int i = 0; i < presets; i++) {
            int qx = px + i * (SWATCH + 2);
            int qy = y0 + 110;
            DantianColour c = i < DantianColour.PRESETS.size()
                    ? DantianColour.PRESETS.get(i).colour(work.strength())
                    : sectPalette();
            boolean over = GuiStyle.inside(mouseX, mouseY, qx, qy, SWATCH, 14);
            g.fill(qx - 1, qy - 1, qx + SWATCH + 1, qy + 15, over ? 0xFFF2DCA0 : 0xFF050407);
            // The top 9 rows show the primary colour; the bottom 5 are split between accent 1 and
            // accent 2.
            g.fill(qx, qy, qx + SWATCH, qy + 9, 0xFF000000 | c.primary());
            g.fill(qx, qy + 9, qx + SWATCH / 2, qy + 14, 0xFF000000 | c.accent1());
            g.fill(qx + SWATCH / 2, qy + 9, qx + SWATCH, qy + 14, 0xFF000000 | c.accent2());
            if (over) {
                hover = Component.translatable("murimcraft.dantian.preset."
                        + (i < DantianColour.PRESETS.size() ? DantianColour.PRESETS.get(i).id() : "sect"));
            }
        }

        /* Rules text, cut off above the buttons. */
        int ny = y0 + 128;
        // Lines go at y0+128, 137, 146 and 155; the next would be 164, which exceeds y0+157 and
        // stops the loop, so at most four lines fit above the buttons.
        for (FormattedCharSequence line : font.split(Component.translatable("murimcraft.dantian.rules"), PREVIEW_W)) {
            if (ny > y0 + 113 + 44) {
                break;
            }
            g.text(font, line, px, ny, 0xFF746C78, false);
            ny += 9;
        }

        // The offsets and widths (0/60, 64/52, 120/56) must match the hit tests in mouseClicked.
        button(g, "apply", px, 60, true, mouseX, mouseY, p);
        button(g, "reset", px + 64, 52, true, mouseX, mouseY, p);
        button(g, "back", px + 120, 56, true, mouseX, mouseY, p);

        GuiStyle.footer(g, font, status, x0 + 8, y0 + H - 12, W - 16, statusColor);
        // Widgets such as the hex box are drawn after the panel so they sit on top; the tooltip is
        // set last.
        super.extractRenderState(g, mouseX, mouseY, a);
        if (hover != null) {
            g.setTooltipForNextFrame(font, hover, mouseX, mouseY);
        }
    }

    /**
     * Highlights the button only when it is enabled and under the mouse.
     */
    private void button(GuiGraphicsExtractor g, String key, int x, int w, boolean enabled, int mx, int my, GuiStyle.Palette p) {
        int y = y0 + BUTTON_Y;
        GuiStyle.button(g, font, Component.translatable("murimcraft.dantian." + key), x, y, w, BUTTON_H, enabled,
                enabled && GuiStyle.inside(mx, my, x, y, w, BUTTON_H), p);
    }

    // -- input -------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Truncated to ints for the tab, preset and button tests; pickAt gets the exact doubles.
        int mx = (int) event.x();
        int my = (int) event.y();
        int px = x0 + 136;

        // Wheel, bar and strength presses take precedence and also start a drag.
        if (pickAt(event.x(), event.y(), true)) {
            return true;
        }
        for (int i = 0; i < 3; i++) {
            if (GuiStyle.inside(mx, my, x0 + 12 + i * (SLOT_W + 2), y0 + SLOT_Y, SLOT_W, 14)) {
                edit = i;
                // Reloads HSV from the newly active slot; the hue is kept if that slot is grey.
                load();
                UiFx.tab();
                return true;
            }
        }
        int presets = DantianColour.PRESETS.size() + 1;
        for (int i = 0; i < presets; i++) {
            if (GuiStyle.inside(mx, my, px + i * (SWATCH + 2), y0 + 110, SWATCH, 14)) {
                // Replaces all three slots but keeps the current strength; load then refreshes the
                // wheel for the active slot.
                work = i < DantianColour.PRESETS.size()
                        ? DantianColour.PRESETS.get(i).colour(work.strength())
                        : sectPalette();
                load();
                UiFx.tick(i);
                return true;
            }
        }
        int by = y0 + BUTTON_Y;
        if (GuiStyle.inside(mx, my, px, by, 60, BUTTON_H)) {
            // Sends the whole working colour set, and the status line lists the three hex values.
            ClientPacketDistributor.sendToServer(new DantianColours.Request(Optional.of(work)));
            UiFx.confirm();
            status = Component.translatable("murimcraft.dantian.applied",
                    DantianColour.hex(work.primary()), DantianColour.hex(work.accent1()), DantianColour.hex(work.accent2()));
            statusColor = 0xFF8FD694;
            return true;
        }
        if (GuiStyle.inside(mx, my, px + 64, by, 52, BUTTON_H)) {
            // Sends an empty request; locally the editor then shows the sect palette at half
            // strength.
            ClientPacketDistributor.sendToServer(new DantianColours.Request(Optional.empty()));
            UiFx.cancel();
            work = sectPalette().withStrength(0.5f);
            load();
            status = Component.translatable("murimcraft.dantian.cleared");
            statusColor = 0xFFA69D8F;
            return true;
        }
        if (GuiStyle.inside(mx, my, px + 120, by, 56, BUTTON_H)) {
            onClose();
            return true;
        }
        // Clicks on nothing above fall through, reaching widgets such as the hex box.
        return super.mouseClicked(event, doubleClick);
    }

    /** Picks against wheel, bar and strength track alike: a click that starts on one
     *  drags it for as long as the button is held, updating live. */
    private boolean pickAt(double x, double y, boolean start) {
        // These positions repeat the layout in extractRenderState.
        int wx = x0 + 12;
        int wy = y0 + 26;
        int bx = wx + WHEEL + 6;
        int sy = y0 + STRENGTH_Y + 11;
        int target;
        double cx = wx + WHEEL / 2.0;
        double cy = wy + WHEEL / 2.0;
        double dx = x - cx;
        double dy = y - cy;
        // The distance from the wheel centre, normalised to its 48-unit radius.
        double d = Math.sqrt(dx * dx + dy * dy) / (WHEEL / 2.0);
        if (start) {
            // Tested in order: the wheel with 4% slack (about 2 units), the value bar with 2 units
            // of horizontal slack, then the strength track. A miss returns false so the click
            // passes on.
            target = d <= 1.04 ? 0
                    : x >= bx - 2 && x <= bx + BAR_W + 2 && y >= wy && y <= wy + WHEEL ? 1
                    : x >= wx - 2 && x <= wx + 116 && y >= sy - 4 && y <= sy + 9 ? 2 : -1;
        } else {
            // During a drag the original target stays fixed even if the pointer leaves its area.
            target = dragging;
        }
        if (target < 0) {
            return false;
        }
        dragging = target;
        switch (target) {
            case 0 -> {
                // atan2 gives a value in [−0.5, 0.5]; adding 1 and taking the remainder maps it to
                // [0,1). Straight up gives −0.25, which becomes 0.75.
                hue = (float) ((Math.atan2(dy, dx) / (2 * Math.PI) + 1) % 1);
                // Past the rim, saturation is pinned at 1, so dragging outside the wheel slides
                // along its edge.
                sat = (float) Math.min(1, d);
                fromWheel();
            }
            case 1 -> {
                // y=wy gives 1 and y=wy+95 gives 0; the result is clamped between them.
                val = (float) Math.clamp(1 - (y - wy) / (double) (WHEEL - 1), 0, 1);
                fromWheel();
            }
            // Snaps to steps of 0.05. For x−wx = 40: 40/111 ≈ 0.36, times 20 is 7.2, which rounds
            // to 7 and gives 0.35. The HSV and hex are left untouched.
            default -> work = work.withStrength(Math.round((float) Math.clamp((x - wx) / 111.0, 0, 1) * 20) / 20f);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Only continues a drag that pickAt started.
        if (dragging >= 0 && pickAt(event.x(), event.y(), false)) {
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends the drag, whichever button.
        dragging = -1;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The introspect key closes the screen, unless the hex box is taking typing.
        if (IntrospectClient.KEY.matches(event) && (hex == null || !hex.isFocused())) {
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
        // Returns to the parent screen, or closes to the game when parent is null.
        minecraft.gui.setScreen(parent);
    }
}
