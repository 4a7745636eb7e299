/*
 * Unit checks of DantianColour's value rules, with no server involved. They cover masking colours
 * to 24 bits, clamping strength, falling back to slot 0 for an out-of-range slot, building a sect
 * palette from a sect id, and parsing and printing hex. The expected palette values are fixed
 * constants, so any change to the palette maths shows up here.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class DantianColourTest {

    @Test
    void coloursMaskTo24BitsStrengthClampsAndSlotsSwap() {
        // The alpha bytes 0xFF and 0x01 are dropped, leaving 0x123456 and 0xABCDEF.
        DantianColour c = new DantianColour(0xFF123456, 0x01ABCDEF, 0, Float.NaN);
        assertEquals(0x123456, c.primary());
        assertEquals(0xABCDEF, c.accent1());
        assertEquals(DantianColour.DEFAULT_STRENGTH, c.strength());
        // A strength of 7 is clamped down to 1.
        assertEquals(1f, c.withStrength(7f).strength());
        assertEquals(0x00FF00, c.withSlot(2, 0x00FF00).slot(2));
        // Slot 9 is out of range, so the write lands in slot 0.
        assertEquals(0x00FF00, c.withSlot(9, 0x00FF00).slot(0));
    }

    @Test
    void sectPaletteLiftsTheSectColourTowardWhite() {
        DantianColour hua = DantianColour.sectPalette(Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua")), 1f);
        assertEquals(0xFF8FB1, hua.primary());
        assertEquals(0xF4F2FF, hua.accent1());
        assertEquals(0xFFC1D4, hua.accent2());
        assertEquals(0xBFD8FF, DantianColour.sectDefault(Optional.empty()));
    }

    @Test
    void hexParsingAndLuminance() {
        // parseHex trims spaces, takes one optional leading # and ignores case; five digits or a
        // doubled # give empty.
        assertEquals(Optional.of(0xA0B1C2), DantianColour.parseHex("  #a0b1C2 "));
        assertEquals(Optional.of(0xA0B1C2), DantianColour.parseHex("A0B1C2"));
        assertEquals(Optional.empty(), DantianColour.parseHex("#A0B1C"));
        assertEquals(Optional.empty(), DantianColour.parseHex("##A0B1C2"));
        // hex drops the alpha byte and prints six uppercase digits after #.
        assertEquals("#00FF0A", DantianColour.hex(0xFF00FF0A));
        assertEquals(1f, DantianColour.luminance(0xFFFFFF), 1e-5);
        assertEquals(0f, DantianColour.luminance(0));
    }
}
