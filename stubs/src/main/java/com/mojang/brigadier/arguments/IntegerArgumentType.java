// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Integer argument within [minimum, maximum]. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            throw reader.error("Integer must not be less than " + minimum + ", found " + result);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw reader.error("Integer must not be more than " + maximum + ", found " + result);
        }
        return result;
    }

    @Override
    public String toString() {
        // Always prints both bounds, so integer(5) shows as integer(5, 2147483647), unlike
        // Brigadier, which prints integer(5) and also compares instances by their bounds in equals
        // and hashCode.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
