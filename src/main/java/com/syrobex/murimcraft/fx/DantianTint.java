package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.FxStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Recolours an effect layer's authored palette toward a caster's dantian colours. Each palette entry is re-hued
 * toward the caster's colour for its slot and mixed back over the authored entry by an amount derived from the
 * layer's weight, the entry's position, whether the caster is element-locked, and the colour's strength.
 */
public final class DantianTint {

    /** The layer parameter that overrides the tint weight. */
    public static final String PARAM = "dantian_tint";

    /** Default weight for non-soft layers. */
    public static final float ADDITIVE = 0.85F;

    /** Default weight for soft layers, line decals and ground waves. */
    public static final float SOFT = 0.3F;

    // Per-entry amounts: core (first), mid, rim (last).
    static final float CORE = 0.45F, MID = 0.8F, RIM = 1.0F;

    // Per-entry amounts when locked, and the ceiling a locked non-rim entry may reach.
    static final float LOCKED_CORE = 0.10F, LOCKED_MID = 0.30F, LOCKED_CEILING = 0.50F;

    // How far a recolour follows the target's value, by entry slot and pipeline.
    public static final float FOLLOW_SOFT = 0.6F;
    /**
     * Primary entries on additive layers follow only 30% of the target's value, keeping bright
     * cores bright.
     */
    public static final float FOLLOW_ADDITIVE = 0.3F;
    public static final float FOLLOW_ACCENT = 1.0F;

    private DantianTint() {
    }

    /** Who is casting: his colours, and whether his element locks the tint. */
    public record Caster(DantianColour colour, boolean locked) {}

    /**
     * Whether an element locks the tint: any variant other than wind does; without a variant, only fire does.
     */
    public static boolean elementLocked(Optional<ElementTable.Element> element,
                                        Optional<ElementTable.Variant> variant) {
        // A present variant decides on its own, whatever the element is.
        if (variant.isPresent())
            return variant.get() != ElementTable.Variant.WIND;
        return element.filter(e -> e == ElementTable.Element.FIRE).isPresent();
    }

    /**
     * The colour slot a layer leans on: its explicit slot if set, otherwise accent-2 for rings, flash planes,
     * trails and fan streaks and for additive billboards, and primary for everything else.
     */
    public static FxStyle.DantianSlot slot(FxStyle.Layer layer) {
        if (layer.dantianSlot().isPresent())
            return layer.dantianSlot().get();
        return switch (layer.primitive()) {
            case RING, FLASH_PLANE, TRAIL_RIBBON, PROJECTILE_TRAIL, FAN_STREAKS ->
                    FxStyle.DantianSlot.ACCENT2;
            case BILLBOARD ->
                    layer.pipeline() == FxStyle.Pipeline.ADDITIVE ? FxStyle.DantianSlot.ACCENT2 : FxStyle.DantianSlot.PRIMARY;
            default -> FxStyle.DantianSlot.PRIMARY;
        };
    }

    /**
     * The slot one palette entry leans on: the last entry of a multi-entry primary layer takes accent-1.
     */
    public static FxStyle.DantianSlot entrySlot(FxStyle.DantianSlot slot, int index, int count) {
        // For a 3-entry primary palette, only index 2 takes ACCENT1, and a single entry stays
        // PRIMARY.
        return slot == FxStyle.DantianSlot.PRIMARY && count > 1 && index == count - 1
                ? FxStyle.DantianSlot.ACCENT1 : slot;
    }

    /** The caster's colour for a slot. */
    public static int colour(DantianColour c, FxStyle.DantianSlot slot) {
        return switch (slot) {
            case PRIMARY -> c.primary();
            case ACCENT1 -> c.accent1();
            case ACCENT2 -> c.accent2();
        };
    }

    /**
     * The layer's tint weight: its {@link #PARAM} parameter clamped to [0, 1] if set, otherwise zero for shades,
     * {@link #SOFT} for line decals, ground waves and soft layers, and {@link #ADDITIVE} for the rest.
     */
    public static float weight(FxStyle.Layer layer) {
        Float set = layer.params().get(PARAM);
        if (set != null)
            return Math.clamp(set, 0.0F, 1.0F);
        return switch (layer.primitive()) {
            case SHADE -> 0.0F;
            case LINE_DECAL, GROUND_WAVE -> SOFT;
            default -> layer.pipeline() == FxStyle.Pipeline.SOFT ? SOFT : ADDITIVE;
        };
    }

    static float slotAmount(int index, int count, boolean locked) {
        // A single-entry palette is neither core nor rim and takes the mid amount.
        boolean rim = count > 1 && index == count - 1;
        boolean core = count > 1 && index == 0;
        if (rim)
            return RIM;
        if (core)
            return locked ? LOCKED_CORE : CORE;
        return locked ? LOCKED_MID : MID;
    }

    /**
     * The mix amount of one entry. Up to half strength the slot amount scales in linearly; above it the amount
     * rises toward 1, or toward {@link #LOCKED_CEILING} for locked non-rim entries.
     */
    public static float amount(float w, int index, int count, boolean locked, float strength) {
        // For w = 0.85 and a mid entry that is not locked, base = 0.68.
        float base = Math.clamp(w * slotAmount(index, count, locked), 0.0F, 1.0F);
        float s = Math.clamp(strength, 0.0F, 1.0F);
        if (s <= 0.5F)
            return base * (s / 0.5F);
        // Above half strength a zero weight must still yield zero, or the ramp would lift it
        // toward the ceiling.
        if (w <= 0.0F)
            return 0.0F;
        boolean capped = locked && (count <= 1 || index != count - 1);
        // Max with base means the locked ceiling never lowers an amount that is already higher.
        float ceiling = capped ? Math.max(base, LOCKED_CEILING) : 1.0F;
        // With base 0.68 and strength 0.75 not locked, the result is 0.68 + 0.32 × 0.5 = 0.84.
        return base + (ceiling - base) * ((s - 0.5F) / 0.5F);
    }

    static float follow(FxStyle.DantianSlot entry, FxStyle.Pipeline pipeline) {
        if (entry != FxStyle.DantianSlot.PRIMARY)
            return FOLLOW_ACCENT;
        return pipeline == FxStyle.Pipeline.SOFT ? FOLLOW_SOFT : FOLLOW_ADDITIVE;
    }

    /** The layer's palette recoloured for a caster; the authored list itself when nothing changes. */
    public static List<Integer> palette(FxStyle.Layer layer, Caster caster) {
        List<Integer> authored = layer.palette();
        float w = weight(layer);
        // A zero weight or colourless caster returns the very same list, so callers can compare by
        // identity.
        if (w <= 0.0F || caster.colour().strength() <= 0.0F)
            return authored;
        FxStyle.DantianSlot slot = slot(layer);
        List<Integer> out = new ArrayList<>(authored.size());
        boolean changed = false;
        for (int i = 0; i < authored.size(); i++) {
            int n = authored.size();
            FxStyle.DantianSlot entry = entrySlot(slot, i, n);
            float a = amount(w, i, n, caster.locked(), caster.colour().strength());
            int c = authored.get(i);
            int t = a <= 0.0F ? c
                    : mix(c, recolour(c, colour(caster.colour(), entry), follow(entry, layer.pipeline())), a);
            changed |= t != c;
            out.add(t);
        }
        // The copy is immutable; when every entry was unchanged the authored list is returned.
        return changed ? List.copyOf(out) : authored;
    }

    /** An outline colour recoloured toward the caster's accent-1, at the mid-entry amount. */
    public static int outline(FxStyle.Layer layer, int authored, Caster caster) {
        float w = weight(layer);
        // Index 1 of 2 is the rim slot, so an outline gets the full RIM amount scaled by weight,
        // not the mid amount.
        float a = amount(w, 1, 2, false, caster.colour().strength());
        return a <= 0.0F ? authored : mix(authored, recolour(authored, caster.colour().accent1(), FOLLOW_ACCENT), a);
    }

    /**
     * Re-hues an ARGB colour to a target RGB's hue, keeping alpha; saturation and value blend between the
     * original and the target according to {@code follow}.
     */
    public static int recolour(int argb, int rgb, float follow) {
        float[] a = hsv(argb);
        float[] p = hsv(rgb);
        // Accent-following keeps more of the target's saturation; a grey source still gets 75%
        // rather than 55%.
        float sat = p[1] * (follow >= 1.0F ? 0.75F + 0.25F * a[1] : 0.55F + 0.45F * a[1]);
        float value = a[2] * (1.0F + (p[2] - 1.0F) * follow);
        // For full follow the value is rescaled from the target instead, so a black source still
        // gets a quarter of it.
        if (follow >= 1.0F)
            value = p[2] * (0.25F + 0.75F * a[2]);
        // Clears the low 24 bits and keeps alpha from the source colour.
        return argb & ~0xFFFFFF | rgb(p[0], sat, value);
    }

    /** Linear RGB mix of two colours by {@code t}, keeping the first colour's alpha. */
    public static int mix(int a, int b, float t) {
        t = Math.clamp(t, 0.0F, 1.0F);
        // Each channel is rounded, so t = 0.5 between 0 and 255 gives 128.
        int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int g = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return a & ~0xFFFFFF | r << 16 | g << 8 | bl;
    }

    /** RGB to {hue, saturation, value}, each in [0, 1]. */
    public static float[] hsv(int rgb) {
        float r = (rgb >> 16 & 0xFF) / 255.0F;
        float g = (rgb >> 8 & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h;
        if (d <= 0.0F)
            h = 0.0F;
        else if (max == r)
            h = (g - b) / d / 6.0F;
        else if (max == g)
            h = ((b - r) / d + 2.0F) / 6.0F;
        else
            h = ((r - g) / d + 4.0F) / 6.0F;
        if (h < 0.0F)
            h += 1.0F;
        // Black has value 0, and its saturation is set to 0 to avoid dividing by zero.
        return new float[]{h, max <= 0.0F ? 0.0F : d / max, max};
    }

    /** HSV to RGB; hue wraps, saturation and value are clamped to [0, 1]. */
    public static int rgb(float h, float s, float v) {
        // The wrap sends a hue of 1.25 to 0.25 and a hue of -0.1 to 0.9.
        h -= (float) Math.floor(h);
        s = Math.clamp(s, 0.0F, 1.0F);
        v = Math.clamp(v, 0.0F, 1.0F);
        float f = h * 6.0F;
        // The min guards against f reaching 6 from rounding, which would fall outside the six
        // sectors.
        int sector = Math.min(5, (int) f);
        float frac = f - sector;
        float p = v * (1.0F - s);
        float q = v * (1.0F - s * frac);
        float t = v * (1.0F - s * (1.0F - frac));
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> {
                r = v;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = v;
                b = p;
            }
            case 2 -> {
                r = p;
                g = v;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = v;
            }
            case 4 -> {
                r = t;
                g = p;
                b = v;
            }
            default -> {
                r = v;
                g = p;
                b = q;
            }
        }
        return Math.round(r * 255.0F) << 16 | Math.round(g * 255.0F) << 8 | Math.round(b * 255.0F);
    }
}
