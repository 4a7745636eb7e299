/*
 * Immutable healer progress: each transition returns a new record. The map codec saves it, and
 * wrapped as CODEC it feeds sync.
 */
package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A healer's state: one mastery level plus cure and failure counters. */
public record HealerMastery(int mastery, int cures, int failures) {
    public static final HealerMastery EMPTY = new HealerMastery(0, 0, 0);

    /**
     * Each counter is optional, defaults to 0, and must decode within 0 to 100000.
     */
    public static final MapCodec<HealerMastery> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.intRange(0, 100_000).optionalFieldOf("mastery", 0).forGetter(HealerMastery::mastery),
                    Codec.intRange(0, 100_000).optionalFieldOf("cures", 0).forGetter(HealerMastery::cures),
                    Codec.intRange(0, 100_000).optionalFieldOf("failures", 0).forGetter(HealerMastery::failures)
            ).apply(i, HealerMastery::new));

    public static final Codec<HealerMastery> CODEC = MAP_CODEC.codec();

    /**
     * A cure lifts mastery and cures by 1 each, e.g. (3, 2, 1) becomes (4, 3, 1), while a failure
     * only counts failures.
     */
    public HealerMastery cured() {
        return new HealerMastery(mastery + 1, cures + 1, failures);
    }

    public HealerMastery failed() {
        return new HealerMastery(mastery, cures, failures + 1);
    }

    /** Raises mastery by exactly 1 without counting a cure or a failure. */
    public HealerMastery studied() {
        return new HealerMastery(mastery + 1, cures, failures);
    }

    public HealerMastery withMastery(int value) {
        // Negative input clamps to 0; there is no upper clamp here.
        return new HealerMastery(Math.max(0, value), cures, failures);
    }
}
