package com.syrobex.murimcraft.hierarchy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * A member's merit state, immutable.
 *
 * @param earned lifetime standing, capped at {@link #CAP}
 * @param merit spendable standing, never above {@code earned}
 * @param realms the realms recorded, as a mask
 * @param kills when each victim was last killed
 * @param shown the rank last shown to the member
 */
public record MeritState(
        int earned,
        int merit,
        int realms,
        Map<UUID, Long> kills,
        String shown) {
    /** Standing is capped to keep the `int` math honest. */
    public static final int CAP = 1_000_000;

    /** The state of a member with nothing recorded. */
    public static final MeritState EMPTY = new MeritState(0, 0, 0, Map.of(), "");

    /** Convenience for constructing the default state from existing fields. */
    public MeritState(int earned, int merit, int realms, Map<UUID, Long> kills) {
        this(earned, merit, realms, kills, "");
    }

    /** Clamps inputs into range. */
    public MeritState {
        // Earned is clamped first so merit can then be bounded by it; swapping these two lines
        // would let merit exceed earned.
        earned = Math.clamp(earned, 0, CAP);
        merit = Math.clamp(merit, 0, earned);
        // Copying keeps the record immutable even if the caller later changes its map.
        kills = Map.copyOf(kills);
        shown = shown == null ? "" : shown;
    }

    /** Structural codec. */
    public static final MapCodec<MeritState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("earned", 0).forGetter(MeritState::earned),
            Codec.INT.optionalFieldOf("merit", 0).forGetter(MeritState::merit),
            Codec.INT.optionalFieldOf("realms", 0).forGetter(MeritState::realms),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.LONG)
                    .optionalFieldOf("kills", Map.of()).forGetter(MeritState::kills),
            Codec.STRING.optionalFieldOf("shown", "").forGetter(MeritState::shown))
            .apply(i, (earnedValue, meritValue, realmsValue, killsValue, shownValue) ->
                    new MeritState(earnedValue, meritValue, realmsValue, killsValue, shownValue)));

    /** Storage codec for the attachment. */
    public static final Codec<MeritState> CODEC = MAP_CODEC.codec();

    /**
     * Adds standing to both the lifetime and the spendable total, up to {@link #CAP}.
     * Non-positive amounts change nothing.
     *
     * @param amount the standing
     * @return updated merit state
     */
    public MeritState add(int amount) {
        if (amount <= 0) {
            return this;
        }
        // Only the part that fits under CAP is added to merit: with earned 999,990 and amount 50,
        // both grow by 10.
        int next = Math.min(CAP, earned + amount);
        int gained = next - earned;
        return new MeritState(next, merit + gained, realms, kills, shown);
    }

    /**
     * Returns a merit state that spends standing while preserving lifetime records.
     *
     * @param amount the standing the member asks for
     * @return merit state
     */
    public MeritState spend(int amount) {
        // A spend larger than merit clamps to 0 in the constructor rather than going negative, so
        // callers must check the balance first.
        return new MeritState(earned, merit - amount, realms, kills, shown);
    }

    /**
     * Sets both the lifetime and the spendable standing to the same value.
     *
     * @param amount the standing
     * @return updated merit state
     */
    public MeritState withStanding(int amount) {
        int v = Math.clamp(amount, 0, CAP);
        return new MeritState(v, v, realms, kills, shown);
    }

    /**
     * Raises both values to at least the given floor; neither is ever lowered.
     *
     * @param floor the standing the granted rank represents
     * @return updated merit state
     */
    public MeritState atLeast(int floor) {
        // Floor 500 on earned 300 and merit 100 gives earned 500 and merit 500; floor 200 leaves
        // earned at 300 and raises merit to 200.
        int earnedNext = Math.max(earned, Math.clamp(floor, 0, CAP));
        int meritNext = Math.max(merit, Math.min(earnedNext, Math.clamp(floor, 0, CAP)));
        return new MeritState(earnedNext, meritNext, realms, kills, shown);
    }

    /**
     * Records a realm in the realms mask.
     *
     * @param realm the realm
     * @return updated merit state
     */
    public MeritState withRealm(int realm) {
        return new MeritState(earned, merit, MeritMath.maskWith(realms, realm), kills, shown);
    }

    /**
     * Records a kill. Once more than 64 victims are kept, entries older than 1,728,000 ticks
     * are dropped.
     *
     * @param victim the dead
     * @param time now
     * @return updated merit state
     */
    public MeritState withKill(UUID victim, long time) {
        Map<UUID, Long> next = new HashMap<>(kills);
        next.put(victim, time);
        // Pruning runs only above 64 entries, and only drops entries older than 1,728,000 ticks,
        // so the map can still exceed 64.
        if (next.size() > 64) {
            next.entrySet().removeIf(e -> time - e.getValue() > 1_728_000L);
        }
        return new MeritState(earned, merit, realms, next, shown);
    }

    /**
     * Records the rank last shown to the member.
     *
     * @param rank rank identity.
     * @return merit state
     */
    public MeritState withShown(String rank) {
        return new MeritState(earned, merit, realms, kills, rank);
    }
}
