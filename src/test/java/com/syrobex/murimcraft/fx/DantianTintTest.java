/*
 * Tests how effect layers take on a caster's dantian colour. It covers which element or variant
 * locks the tint, which palette slot and weight a layer gets, how strong the tint is, the colour
 * math behind it, and when a palette is returned untouched. Layers share fixed timing, trigger and
 * size, so only the primitive, pipeline, params, slot and palette vary between cases.
 */
package com.syrobex.murimcraft.fx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.FxStyle.DantianSlot;
import com.syrobex.murimcraft.data.FxStyle.Pipeline;
import com.syrobex.murimcraft.data.FxStyle.Primitive;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class DantianTintTest {

    /**
     * The full builder takes params, a slot override and a palette. The short form below passes no
     * params, no slot and one opaque white.
     */
    private static FxStyle.Layer layer(Primitive p, Pipeline pipe, Map<String, Float> params, Optional<DantianSlot> slot,
            List<Integer> palette) {
        return new FxStyle.Layer(p, pipe, 0, FxStyle.Trigger.CAST, 0, false, 0.5f, 0.3f, Optional.empty(), null, null,
                new FxStyle.Lifetime(2, 2, 4), palette, params, slot);
    }

    private static FxStyle.Layer layer(Primitive p, Pipeline pipe) {
        return layer(p, pipe, Map.of(), Optional.empty(), List.of(0xFFFFFFFF));
    }

    @Test
    void lockingSlotsAndWeights() {
        // FIRE with no variant locks and WATER does not. A WIND variant lifts the lock from FIRE,
        // and an ICE variant locks even with no element.
        assertTrue(DantianTint.elementLocked(Optional.of(ElementTable.Element.FIRE), Optional.empty()));
        assertFalse(DantianTint.elementLocked(Optional.of(ElementTable.Element.WATER), Optional.empty()));
        assertFalse(DantianTint.elementLocked(Optional.of(ElementTable.Element.FIRE), Optional.of(ElementTable.Variant.WIND)));
        assertTrue(DantianTint.elementLocked(Optional.empty(), Optional.of(ElementTable.Variant.ICE)));
        // Without a set slot, a RING or an ADDITIVE billboard falls to ACCENT2 and a SOFT
        // billboard to PRIMARY. A slot given on the layer overrides this.
        assertEquals(DantianSlot.ACCENT2, DantianTint.slot(layer(Primitive.RING, Pipeline.SOFT)));
        assertEquals(DantianSlot.ACCENT2, DantianTint.slot(layer(Primitive.BILLBOARD, Pipeline.ADDITIVE)));
        assertEquals(DantianSlot.PRIMARY, DantianTint.slot(layer(Primitive.BILLBOARD, Pipeline.SOFT)));
        assertEquals(DantianSlot.ACCENT1, DantianTint.slot(layer(Primitive.RING, Pipeline.SOFT, Map.of(),
                Optional.of(DantianSlot.ACCENT1), List.of(0))));
        // Entry 2 of 3 moves PRIMARY to ACCENT1, entry 0 of 1 stays PRIMARY, and ACCENT2 stays
        // ACCENT2.
        assertEquals(DantianSlot.ACCENT1, DantianTint.entrySlot(DantianSlot.PRIMARY, 2, 3));
        assertEquals(DantianSlot.PRIMARY, DantianTint.entrySlot(DantianSlot.PRIMARY, 0, 1));
        assertEquals(DantianSlot.ACCENT2, DantianTint.entrySlot(DantianSlot.ACCENT2, 2, 3));
        // SHADE weighs 0. GROUND_WAVE gets the SOFT weight even in an additive pipeline, and
        // RIBBON gets the ADDITIVE weight. A PARAM entry of 3 comes back as weight 1.
        assertEquals(0f, DantianTint.weight(layer(Primitive.SHADE, Pipeline.ADDITIVE)));
        assertEquals(DantianTint.SOFT, DantianTint.weight(layer(Primitive.GROUND_WAVE, Pipeline.ADDITIVE)));
        assertEquals(DantianTint.ADDITIVE, DantianTint.weight(layer(Primitive.RIBBON, Pipeline.ADDITIVE)));
        assertEquals(1f, DantianTint.weight(layer(Primitive.SHADE, Pipeline.SOFT, Map.of(DantianTint.PARAM, 3f),
                Optional.empty(), List.of(0))));
    }

    @Test
    void amountRampsLinearlyToHalfStrengthThenTowardOneOrTheLockedCeiling() {
        assertEquals(0.34f, DantianTint.amount(0.85f, 1, 3, false, 0.25f), 1e-6);
        assertEquals(0.84f, DantianTint.amount(0.85f, 1, 3, false, 0.75f), 1e-6);
        assertEquals(1f, DantianTint.amount(0.85f, 1, 3, false, 1f), 1e-6);
        // With the lock on, entry 0 of 3 stops at 0.5 while entry 2 reaches 1. A first argument of
        // 0 gives exactly 0.
        assertEquals(0.5f, DantianTint.amount(1f, 0, 3, true, 1f), 1e-6);
        assertEquals(1f, DantianTint.amount(1f, 2, 3, true, 1f), 1e-6);
        assertEquals(0f, DantianTint.amount(0f, 1, 3, false, 1f));
    }

    @Test
    void colourMathRoundTripsAndKeepsAlpha() {
        // The hsv values lie in 0 to 1, so pure red is {0, 1, 1]. A hue of 1/3 + 1 wraps back to
        // 1/3 and gives pure green.
        assertArrayEquals(new float[] {0f, 1f, 1f}, DantianTint.hsv(0xFF0000), 1e-6f);
        assertEquals(0x00FF00, DantianTint.rgb(1f / 3f + 1f, 1f, 1f));
        // Mix keeps the first colour's alpha, 0x80, and blends the colour channels halfway from 0
        // to 0xFF, giving 0x80 each.
        assertEquals(0x80808080, DantianTint.mix(0x80000000, 0x00FFFFFF, 0.5f));
        // Recolour keeps the source's 0x40 alpha and takes the target blue's hue.
        int re = DantianTint.recolour(0x40FF0000, 0x0000FF, 1f);
        assertEquals(0x40, re >>> 24);
        assertEquals(DantianTint.hsv(0x0000FF)[0], DantianTint.hsv(re)[0], 1e-3);
    }

    @Test
    void paletteUnchangedWithoutWeightOrColourElseRecoloured() {
        FxStyle.Layer ribbon = layer(Primitive.RIBBON, Pipeline.ADDITIVE, Map.of(), Optional.empty(),
                List.of(0xFFFFFFFF, 0xFFFF0000));
        DantianTint.Caster blue = new DantianTint.Caster(new DantianColour(0x0000FF, 0x00FF00, 0xFF00FF, 1f), false);
        // A caster whose colour values are all zero gets back the very same palette list, and so
        // does a SHADE layer, whose weight is 0.
        assertSame(ribbon.palette(), DantianTint.palette(ribbon, new DantianTint.Caster(new DantianColour(0, 0, 0, 0f), false)));
        FxStyle.Layer shade = layer(Primitive.SHADE, Pipeline.ADDITIVE, Map.of(), Optional.empty(), List.of(0xFFFF0000));
        assertSame(shade.palette(), DantianTint.palette(shade, blue));
        // Otherwise a new list comes back, and its red second entry takes the hue of 0x00FF00, the
        // caster's second colour, within 1e-2.
        List<Integer> out = DantianTint.palette(ribbon, blue);
        assertNotSame(ribbon.palette(), out);
        assertEquals(DantianTint.hsv(0x00FF00)[0], DantianTint.hsv(out.get(1))[0], 1e-2);
    }
}
