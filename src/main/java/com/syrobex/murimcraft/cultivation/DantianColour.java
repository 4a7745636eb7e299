package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.fx.DantianTint;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A player's dantian colours: a primary and two accent RGB colours, plus a strength in {@code [0, 1]}.
 * The constructor masks every colour to 24 bits and clamps the strength; a non-finite strength falls
 * back to {@link #DEFAULT_STRENGTH}.
 */
public record DantianColour(int primary, int accent1, int accent2, float strength) {

    /** Strength used when none is given. */
    public static final float DEFAULT_STRENGTH = 0.5f;

    /** Minimum ticks between two accepted colour changes of one player. */
    public static final int COOLDOWN_TICKS = 40;

    public static final MapCodec<DantianColour> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance
        .group(
            Codec.INT.fieldOf("primary").forGetter(DantianColour::primary),
            Codec.INT.fieldOf("accent1").forGetter(DantianColour::accent1),
            Codec.INT.fieldOf("accent2").forGetter(DantianColour::accent2),
            Codec.FLOAT.optionalFieldOf("strength", DEFAULT_STRENGTH).forGetter(DantianColour::strength))
        .apply(instance, DantianColour::new));
    public static final Codec<DantianColour> CODEC = MAP_CODEC.codec();

    public DantianColour {
        // Masking drops any alpha byte, so 0xFF112233 is stored as 0x112233 and two colours
        // differing only in alpha compare equal.
        primary = primary & 0xFFFFFF;
        accent1 = accent1 & 0xFFFFFF;
        accent2 = accent2 & 0xFFFFFF;
        // NaN fails the finite check and gets DEFAULT_STRENGTH, as do both infinities; finite
        // values clamp, so 1.7 becomes 1 and -0.2 becomes 0.
        strength = Float.isFinite(strength) ? Math.clamp(strength, 0f, 1f) : DEFAULT_STRENGTH;
    }

    /** The three colours at {@link #DEFAULT_STRENGTH}. */
    public static DantianColour of(int primary, int accent1, int accent2) {
        return new DantianColour(primary, accent1, accent2, DEFAULT_STRENGTH);
    }

    /** @param index 0 primary, 1 accent1, 2 accent2 */
    public int slot(int index) {
        // Any index other than 1 or 2, including negatives, reads the primary.
        return switch (index) {
            case 1 -> accent1;
            case 2 -> accent2;
            default -> primary;
        };
    }

    /** The same colour with one slot changed. */
    public DantianColour withSlot(int index, int rgb) {
        // As in slot, an index outside 1..2 replaces the primary rather than failing.
        return switch (index) {
            case 1 -> new DantianColour(primary, rgb, accent2, strength);
            case 2 -> new DantianColour(primary, accent1, rgb, strength);
            default -> new DantianColour(rgb, accent1, accent2, strength);
        };
    }

    public DantianColour withStrength(float s) {
        return new DantianColour(primary, accent1, accent2, s);
    }

    /** Starter palettes offered to the player. */
    public static final List<Preset> PRESETS = List.of(
        new Preset("crimson_demon", 0xE0202E, 0x000000, 0xFF8A20),
        new Preset("heavenly_gold", 0xFFC83C, 0xFFFFFF, 0xFFA040),
        new Preset("azure_sword", 0x3FA9FF, 0xF4F8FF, 0x5AE6FF),
        new Preset("jade", 0x3CE08A, 0x000000, 0xFFC83C),
        new Preset("plum_blossom", 0xFF8FB1, 0xFFFFFF, 0xF0508C),
        new Preset("violet_mist", 0xA86BFF, 0x1A0A2A, 0xE0C8FF),
        new Preset("white_lotus", 0xF4F2FF, 0x8FB4FF, 0xFFE08A));

    public record Preset(String id, int primary, int accent1, int accent2) {
        public DantianColour colour(float strength) {
            return new DantianColour(primary, accent1, accent2, strength);
        }
    }

    /** The sect's palette: its default colour, a fixed pale accent, and the default colour lifted
     *  45% towards white. */
    public static DantianColour sectPalette(Optional<Identifier> sect, float strength) {
        int p = sectDefault(sect);
        // The mix is given opaque ARGB and its alpha is masked away afterwards; for 0xE0202E this
        // gives a colour 45% of the way to white in each channel.
        int light = DantianTint.mix(0xFF000000 | p, 0xFFFFFFFF, 0.45f) & 0xFFFFFF;
        return new DantianColour(p, 0xF4F2FF, light, strength);
    }

    /** The sect's default colour, matched on the path of its id. Unknown or absent -> a pale blue. */
    public static int sectDefault(Optional<Identifier> sect) {
        // Only the path is matched, so the same path under any namespace gets the same colour; an
        // absent sect matches the empty string and falls to the default.
        return switch (sect.map(Identifier::getPath).orElse("").toLowerCase(Locale.ROOT)) {
            case "heavenly_demon" -> 0xE0202E;
            case "qingcheng" -> 0x6FE0A0;
            case "kunlun" -> 0x9FE6F4;
            case "wudang" -> 0xAFC2FF;
            case "emei" -> 0xF2E6B0;
            case "shaolin" -> 0xFFC24A;
            case "north_sea_ice_palace" -> 0x7EC8E3;
            case "five_poisons" -> 0x6B3AA8;
            case "beast_palace" -> 0xC8962E;
            case "namgung" -> 0x5AE6FF;
            case "spear_master" -> 0x9DB4E8;
            case "mount_hua" -> 0xFF8FB1;
            case "eastern_sea_palace" -> 0x2E8AA8;
            case "green_forest" -> 0x8FBF4A;
            case "thunderbolt_hall" -> 0xE6C15A;
            default -> 0xBFD8FF;
        };
    }

    /** WCAG relative luminance of an sRGB colour. */
    public static float luminance(int rgb) {
        // Channels are read from bits 23..0, so any alpha byte in rgb is ignored; the result is 0
        // for black and 1 for white.
        return 0.2126f * linear((rgb >> 16) & 0xFF) + 0.7152f * linear((rgb >> 8) & 0xFF)
            + 0.0722f * linear(rgb & 0xFF);
    }

    private static float linear(int channel) {
        float s = channel / 255f;
        // Piecewise sRGB transfer: the linear segment below 0.04045 avoids the power curve's steep
        // slope near zero.
        return s <= 0.04045f ? s / 12.92f : (float) Math.pow((s + 0.055f) / 1.055f, 2.4f);
    }

    /** {@code #RRGGBB}. */
    public static String hex(int rgb) {
        // Masking keeps a negative or alpha-carrying int to exactly six digits.
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /** Parses {@code #RRGGBB} / {@code RRGGBB} (surrounding whitespace ignored). Empty on anything else. */
    public static Optional<Integer> parseHex(String s) {
        // A null string throws here rather than returning empty.
        String t = s.strip();
        if (t.startsWith("#")) t = t.substring(1);
        // Exactly six hex digits are required, so three-digit shorthand, an alpha byte, or "0x"
        // prefixes return empty; six digits fit in 24 bits, so parseInt cannot overflow.
        if (!t.matches("[0-9A-Fa-f]{6}")) return Optional.empty();
        return Optional.of(Integer.parseInt(t, 16));
    }
}
