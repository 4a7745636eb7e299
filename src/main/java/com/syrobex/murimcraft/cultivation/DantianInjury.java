package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

/**
 * A cultivator's dantian injury: whether it is crippled, until when the arts stay locked, and which of
 * the three dantian have been marked on the current cure day.
 *
 * @param artsLockedUntil the game tick the arts unlock; 0 = not locked.
 * @param cureDay         the in-game day the recorded pills date from — -1 if none.
 * @param pills           a mask of {@link #HEART}, {@link #GATHERING} and {@link #MERIDIAN}; 0 = none.
 */
public record DantianInjury(boolean crippled, long artsLockedUntil, int cureDay, int pills) {

    /** No injury. */
    public static final DantianInjury NONE = new DantianInjury(false, 0L, -1, 0);

    /** The three dantian, as bits of {@link #pills}. */
    public static final int HEART = 1;
    /**
     * Bit values are powers of two so a day's pills combine with OR and count with bitCount.
     */
    public static final int GATHERING = 2;
    public static final int MERIDIAN = 4;
    public static final int ALL = HEART | GATHERING | MERIDIAN;

    public DantianInjury {
        // Negative lock times normalise to 0, which locked() treats as unlocked for any
        // non-negative now.
        if (artsLockedUntil < 0) artsLockedUntil = 0;
        // Bits outside the three dantian are dropped here, while the codec rejects them outright
        // on load.
        pills &= ALL;
        // Only a crippled dantian carries a cure day or pills.
        if (!crippled) {
            cureDay = -1;
            pills = 0;
        }
    }

    /** Whether the arts are still locked at {@code now}. */
    public boolean locked(long now) {
        // Strictly greater, so the arts unlock on the tick equal to artsLockedUntil.
        return artsLockedUntil > now;
    }

    public static final MapCodec<DantianInjury> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.BOOL.optionalFieldOf("crippled", false).forGetter(DantianInjury::crippled),
        Codec.LONG.optionalFieldOf("arts_locked_until", 0L).forGetter(DantianInjury::artsLockedUntil),
        Codec.INT.optionalFieldOf("cure_day", -1).forGetter(DantianInjury::cureDay),
        Codec.intRange(0, ALL).optionalFieldOf("pills", 0).forGetter(DantianInjury::pills)
    ).apply(i, DantianInjury::new));

    public static final Codec<DantianInjury> CODEC = DataCodecs.strict(MAP_CODEC);

    /**
     * Marks {@code bit} for {@code day}. Pills from an earlier day are dropped. Returns this unchanged when
     * the dantian is not crippled or {@code bit} is 0.
     */
    public DantianInjury note(int day, int bit) {
        if (!crippled || bit == 0) return this;
        // A different day, earlier or later, discards the old mask; e.g. cureDay 3 with pills 3,
        // then note(4, 4) gives pills 4, while note(3, 4) gives 7.
        int kept = cureDay == day ? pills : 0;
        return new DantianInjury(true, artsLockedUntil, day, kept | bit);
    }

    /** How many dantian are marked. */
    public int counted() {
        return Integer.bitCount(pills);
    }

    /** The injury after a death: {@code wipe} clears it entirely, otherwise only the arts lock lifts. */
    public DantianInjury afterDeath(boolean wipe) {
        // Without a wipe, crippling and the day's pills survive death; only the lock resets.
        return wipe ? NONE : new DantianInjury(crippled, 0L, cureDay, pills);
    }
}
