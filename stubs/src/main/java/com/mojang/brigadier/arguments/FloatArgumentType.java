// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Float argument within [minimum, maximum]. */
public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    public float getMinimum() {
        return minimum;
    }

    public float getMaximum() {
        return maximum;
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum) {
            reader.setCursor(start);
            throw reader.error("Float must not be less than " + minimum + ", found " + result);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw reader.error("Float must not be more than " + maximum + ", found " + result);
        }
        return result;
    }

    @Override
    public String toString() {
        // Always prints both bounds, even those left at their defaults, unlike Brigadier, which
        // prints floatArg() or floatArg(min) for those and also compares instances by their bounds
        // in equals and hashCode.
        return "floatArg(" + minimum + ", " + maximum + ")";
    }
}
