package com.syrobex.murimcraft.settings;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Everything the panel needs to render a control and everything the server
 * needs to validate a value. It is derived from the setting's own
 * declaration, never re-typed, so the panel cannot disagree with the bound
 * the server enforces: they are the same ModConfigSpec range or argument.
 */
public record SettingSpec(Kind kind, double min, double max, List<String> options,
                          String defaultValue, boolean restart) {
    public enum Kind {
        BOOL, INT, DOUBLE, ENUM, ACTION
    }

    public static SettingSpec of(ModConfigSpec.ConfigValue<?> value) {
        // Any restart type other than NONE marks the setting as needing a restart to take effect.
        boolean restart = value.getSpec().restartType() != ModConfigSpec.RestartType.NONE;
        var def = value.getDefault();
        if (value instanceof ModConfigSpec.BooleanValue) {
            return new SettingSpec(Kind.BOOL, 0, 1, List.of(), def.toString(), restart);
        }
        if (value instanceof ModConfigSpec.IntValue) {
            var range = value.getSpec().<Integer>getRange();
            return new SettingSpec(Kind.INT, range.getMin(), range.getMax(),
                    List.of(), def.toString(), restart);
        }
        if (value instanceof ModConfigSpec.DoubleValue) {
            var range = value.getSpec().<Double>getRange();
            return new SettingSpec(Kind.DOUBLE, range.getMin(), range.getMax(),
                    List.of(), decimal((Double) def), restart);
        }
        // Checked last because enum config values are matched by their default's type, not by a
        // value class.
        if (def instanceof Enum<?> constant) {
            var names = Arrays.stream(constant.getDeclaringClass().getEnumConstants())
                    .map(Enum::name).toList();
            // For an enum, min and max are indexes into the option list, e.g. three options give a
            // range of 0 to 2.
            return new SettingSpec(Kind.ENUM, 0, names.size() - 1, names,
                    constant.name(), restart);
        }
        // Types other than boolean, int, double and enum are refused here, so a new entry of
        // another type fails when its spec is first read.
        throw new IllegalArgumentException("unsupported config value " + value.getPath());
    }

    public static SettingSpec of(GameRule<?> rule) {
        if (rule.argument() instanceof BoolArgumentType) {
            return bool((Boolean) rule.defaultValue());
        }
        if (rule.argument() instanceof IntegerArgumentType integers) {
            return integer((Integer) rule.defaultValue(),
                    integers.getMinimum(), integers.getMaximum());
        }
        throw new IllegalArgumentException("unsupported game rule " + rule.id());
    }

    public static SettingSpec bool(boolean def) {
        return new SettingSpec(Kind.BOOL, 0, 1, List.of(), Boolean.toString(def), false);
    }

    public static SettingSpec integer(int def, int min, int max) {
        return new SettingSpec(Kind.INT, min, max, List.of(), Integer.toString(def), false);
    }

    /** A setting without a value. */
    public static final SettingSpec ACTION =
            new SettingSpec(Kind.ACTION, 0, 0, List.of(), "", false);

    /** The canonical value string stored and sent, or empty if it is invalid. */
    public Optional<String> normalize(String raw) {
        // Null comes out as invalid, the same as text that does not parse.
        if (raw == null) {
            return Optional.empty();
        }
        var s = raw.trim();
        return switch (kind) {
            case BOOL -> s.equalsIgnoreCase("true") ? Optional.of("true")
                    : s.equalsIgnoreCase("false") ? Optional.of("false") : Optional.empty();
            case INT -> {
                try {
                    int v = Integer.parseInt(s);
                    // The value is rebuilt from the parsed int, so "007" is stored as "7".
                    yield v >= min && v <= max ? Optional.of(Integer.toString(v)) : Optional.empty();
                } catch (NumberFormatException e) {
                    yield Optional.empty();
                }
            }
            case DOUBLE -> {
                try {
                    double v = Double.parseDouble(s);
                    // Double.parseDouble accepts "NaN" and "Infinity", so isFinite is needed to
                    // refuse them.
                    yield Double.isFinite(v) && v >= min && v <= max
                            ? Optional.of(decimal(v)) : Optional.empty();
                } catch (NumberFormatException e) {
                    yield Optional.empty();
                }
            }
            case ENUM -> {
                // Enum input is matched case-insensitively and stored in upper case, as the
                // constant names are.
                var up = s.toUpperCase(Locale.ROOT);
                yield options.contains(up) ? Optional.of(up) : Optional.empty();
            }
            case ACTION -> Optional.empty(); // no value to take
        };
    }

    /** A server value in the wire format, whatever type it is behind. */
    public String canonical(Object value) {
        return value instanceof Double d ? decimal(d)
                : value instanceof Enum<?> e ? e.name() : String.valueOf(value);
    }

    /** A double as plain text without trailing zeros. */
    static String decimal(double v) {
        // BigDecimal.valueOf uses the shortest text for the double, so 0.10 becomes "0.1" and 5.0
        // becomes "5".
        var s = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
        // Negative zero is shown as "0".
        return s.equals("-0") ? "0" : s;
    }

    /** Small ranges are dragged on a slider; large ones are typed. */
    public boolean slider() {
        if (kind == Kind.INT) {
            return max - min <= 20;
        }
        return kind == Kind.DOUBLE && min == 0 && max == 1;
    }

    public double fraction(String value) {
        try {
            // A range with max not above min would divide by zero, so it gives 0.
            return max > min
                    ? Math.clamp((Double.parseDouble(value) - min) / (max - min), 0, 1) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The value a slider position represents, rounded to a whole number or to hundredths. */
    public String atFraction(double f) {
        double v = min + Math.clamp(f, 0, 1) * (max - min);
        if (kind == Kind.INT) {
            return Integer.toString((int) Math.round(v));
        }
        // Doubles are rounded to hundredths, e.g. a fraction of 0.333 over 0 to 1 gives "0.33".
        return decimal(Math.round(v * 100) / 100.0);
    }

    /** The next option, wrapping, for BOOL and ENUM. */
    public String cycle(String value, int dir) {
        if (kind == Kind.BOOL) {
            return Boolean.toString(!Boolean.parseBoolean(value));
        }
        // An unknown value counts as the first option, so one step forward from it gives the
        // second.
        int i = options.indexOf(value);
        return options.get(Math.floorMod((i < 0 ? 0 : i) + dir, options.size()));
    }

    /** A value as the config field it writes back to expects it typed. */
    public static Object typed(ModConfigSpec.ConfigValue<?> value, String canonical) {
        if (value instanceof ModConfigSpec.BooleanValue) {
            return Boolean.parseBoolean(canonical);
        }
        if (value instanceof ModConfigSpec.IntValue) {
            return Integer.parseInt(canonical);
        }
        if (value instanceof ModConfigSpec.DoubleValue) {
            return Double.parseDouble(canonical);
        }
        // Anything that is not boolean, int or double is taken to be an enum, just as in of;
        // Enum.valueOf throws on a name that is not a constant.
        var def = (Enum<?>) value.getDefault();
        return Enum.valueOf(def.getDeclaringClass(), canonical);
    }
}
