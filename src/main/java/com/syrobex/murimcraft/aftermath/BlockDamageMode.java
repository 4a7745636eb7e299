package com.syrobex.murimcraft.aftermath;

import com.mojang.serialization.Codec;

/**
 * How much of a cast's terrain edit survives. ORDERED: a lower ordinal is stricter, so clamping two levels is
 * "take the lower ordinal". NONE — terrain untouched; TEMPORARY — edits regrow later; PERMANENT — edits stay.
 */
public enum BlockDamageMode {
    /**
     * Order matters: min and clamp compare ordinals, and saved picks and rules store them.
     */
    NONE, TEMPORARY, PERMANENT;

    /** Admin rules store this as an int; booleans are also accepted (true → PERMANENT, false → NONE). */
    public static final Codec<Integer> RULE_CODEC = Codec.withAlternative(
            Codec.intRange(0, BlockDamageMode.values().length - 1),
            Codec.BOOL,
            b -> b ? PERMANENT.ordinal() : NONE.ordinal());

    public static BlockDamageMode of(int ordinal) {
        // Out-of-range ordinals are clamped rather than thrown on: -3 gives NONE, 7 gives
        // PERMANENT.
        return values()[Math.clamp(ordinal, 0, values().length - 1)];
    }

    public BlockDamageMode min(BlockDamageMode other) {
        // On a tie this mode is returned.
        return ordinal() <= other.ordinal() ? this : other;
    }

    /** server config ∩ admin ceiling ∩ player choice, i.e. the strictest. */
    public static BlockDamageMode clamp(BlockDamageMode server, BlockDamageMode admin, BlockDamageMode player) {
        return server.min(admin).min(player);
    }
}
