/*
 * Holds one body's cultivation state as an immutable record whose with-methods each return a new
 * copy with one field group replaced, leaving the receiver untouched. MAP_CODEC persists it with
 * defaults for every field, and STREAM reuses that codec for network sync. The days map and the
 * pills counter both use Day, a key plus an accumulated amount, and each read returns zero once
 * the key no longer matches.
 */
package com.syrobex.murimcraft.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * A body's points, pending gains, strain, manuals and the per-day counters.
 * The pill counter reuses {@link Day}, holding the realm in place of the day.
 */
public record BodyState(
        float external,
        float internal,
        float pendingExt,
        float pendingInt,
        float strain,
        List<Identifier> active,
        List<Identifier> learned,
        Optional<Identifier> branch,
        Map<String, Day> days,
        boolean temperFocus,
        boolean proclaimed,
        long switched,
        Optional<Identifier> offer,
        Day pills
) {
    /**
     * A switched value of -1 makes BodyMath.switchWait report no wait, and Day.NONE has a raw
     * count of 0, so pillsIn returns zero for any realm.
     */
    public static final BodyState EMPTY = new BodyState(0f, 0f, 0f, 0f, 0f,
            List.of(), List.of(), Optional.empty(), Map.of(), false, false, -1L, Optional.empty(), Day.NONE);

    public record Day(long day, float raw) {
        public static final Day NONE = new Day(-1, 0f);

        public static final Codec<Day> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("day").forGetter(Day::day),
                Codec.FLOAT.fieldOf("raw").forGetter(Day::raw)
        ).apply(i, Day::new));
    }

    /**
     * Every field's default equals the matching EMPTY value, so absent or partial saved data
     * decodes to the empty state for whatever is missing.
     */
    public static final MapCodec<BodyState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.optionalFieldOf("external", 0f).forGetter(BodyState::external),
            Codec.FLOAT.optionalFieldOf("internal", 0f).forGetter(BodyState::internal),
            Codec.FLOAT.optionalFieldOf("pending_external", 0f).forGetter(BodyState::pendingExt),
            Codec.FLOAT.optionalFieldOf("pending_internal", 0f).forGetter(BodyState::pendingInt),
            Codec.FLOAT.optionalFieldOf("strain", 0f).forGetter(BodyState::strain),
            Identifier.CODEC.listOf().optionalFieldOf("active", List.of()).forGetter(BodyState::active),
            Identifier.CODEC.listOf().optionalFieldOf("learned", List.of()).forGetter(BodyState::learned),
            Identifier.CODEC.optionalFieldOf("branch").forGetter(BodyState::branch),
            Codec.unboundedMap(Codec.STRING, Day.CODEC).optionalFieldOf("days", Map.of()).forGetter(BodyState::days),
            Codec.BOOL.optionalFieldOf("temper_focus", false).forGetter(BodyState::temperFocus),
            Codec.BOOL.optionalFieldOf("proclaimed", false).forGetter(BodyState::proclaimed),
            Codec.LONG.optionalFieldOf("switched", -1L).forGetter(BodyState::switched),
            Identifier.CODEC.optionalFieldOf("offer").forGetter(BodyState::offer),
            Day.CODEC.optionalFieldOf("pills", Day.NONE).forGetter(BodyState::pills)
    ).apply(i, BodyState::new));

    public static final Codec<BodyState> CODEC = MAP_CODEC.codec();
    /**
     * Built from CODEC, so the network form uses the same field names and defaults as the saved
     * form.
     */
    public static final StreamCodec<ByteBuf, BodyState> STREAM = ByteBufCodecs.fromCodec(CODEC);

    /** Sets the points directly. */
    public BodyState withPoints(float external, float internal) {
        return new BodyState(external, internal, pendingExt, pendingInt, strain,
                active, learned, branch, days, temperFocus, proclaimed, switched, offer, pills);
    }

    public BodyState withPending(float ext, float in) {
        // Negative pending values are clamped to zero, so withPending(-0.3f, 2f) stores 0 and 2.
        return new BodyState(external, internal, Math.max(0f, ext), Math.max(0f, in),
                strain, active, learned, branch, days, temperFocus, proclaimed, switched, offer, pills);
    }

    public BodyState withStrain(float next) {
        // Only the lower bound is enforced here; any upper limit on strain has to come from the
        // caller.
        return new BodyState(external, internal, pendingExt, pendingInt, Math.max(0f, next),
                active, learned, branch, days, temperFocus, proclaimed, switched, offer, pills);
    }

    public BodyState withTemperFocus(boolean on) {
        return new BodyState(external, internal, pendingExt, pendingInt, strain,
                active, learned, branch, days, on, proclaimed, switched, offer, pills);
    }

    public BodyState withProclaimed() {
        return new BodyState(external, internal, pendingExt, pendingInt, strain,
                active, learned, branch, days, temperFocus, true, switched, offer, pills);
    }

    /** Today's amount for one kind, zero once the day has changed. */
    public float today(String resource, long day) {
        Day d = days.get(resource);
        // The value counts only for the matching day: with an entry of Day(5, 3), today(resource,
        // 5) returns 3 and today(resource, 6) returns 0.
        return d != null && d.day() == day ? d.raw() : 0f;
    }

    /** Adds to today's amount for one kind, dropping entries from other days. */
    public BodyState withToday(String resource, long day, float raw) {
        // The map is rebuilt with only the given day's entries, so each write prunes stale days.
        // For example, {a: Day(4, 2), b: Day(5, 1)} with withToday("b", 5, 0.5f) becomes {b:
        // Day(5, 1.5)}.
        Map<String, Day> fresh = new HashMap<>();
        days.forEach((k, v) -> {
            if (v.day() == day) fresh.put(k, v);
        });
        // today reads the old map, which still holds this day's entry if it exists, so the new raw
        // amount adds to it rather than replacing it.
        fresh.put(resource, new Day(day, today(resource, day) + raw));
        // Map.copyOf leaves the stored map unmodifiable, like the maps held in EMPTY and by the
        // codec defaults.
        return new BodyState(external, internal, pendingExt, pendingInt, strain,
                active, learned, branch, Map.copyOf(fresh), temperFocus, proclaimed, switched, offer, pills);
    }

    /**
     * What dying costs: pending gains and strain cleared, temper focus off;
     * points and everything else kept.
     */
    public BodyState afterDeath() {
        // Points, manuals, branch, counters and the switch time carry over; only the pending
        // amounts, strain and temper focus are reset.
        return new BodyState(external, internal, 0f, 0f, 0f,
                active, learned, branch, days, false, proclaimed, switched, offer, pills);
    }

    public BodyState withActive(List<Identifier> next) {
        // The list is copied, so later changes to the caller's list do not reach the state.
        return new BodyState(external, internal, pendingExt, pendingInt, strain,
                List.copyOf(next), learned, branch, days, temperFocus, proclaimed, switched, offer, pills);
    }

    public BodyState withLearned(Identifier manual) {
        // A manual that is already learned returns this same instance, so the list never holds
        // duplicates.
        if (learned.contains(manual)) return this;
        List<Identifier> next = new ArrayList<>(learned);
        next.add(manual);
        return new BodyState(external, internal, pendingExt, pendingInt, strain,
                active, List.copyOf(next), branch, days, temperFocus, proclaimed, switched, offer, pills);
    }

    public BodyState withBranch(Optional<Identifier> next, long now) {
        // Changing the branch also stamps switched with now, which BodyMath.switchWait later
        // measures the cooldown from.
        return new BodyState(external, internal, pendingExt, pendingInt, strain,
                active, learned, next, days, temperFocus, proclaimed, now, offer, pills);
    }

    public BodyState withOffer(Optional<Identifier> next) {
        return new BodyState(external, internal, pendingExt, pendingInt, strain,
                active, learned, branch, days, temperFocus, proclaimed, switched, next, pills);
    }

    /** How many pills this body has taken in this realm; zero once the realm changed. */
    public int pillsIn(int realm) {
        // Here the Day key is a realm rather than a day, and the float count is rounded back to an
        // int. Pills of Day(2, 3) give 3 for realm 2 and 0 for realm 3.
        return pills.day() == realm ? Math.round(pills.raw()) : 0;
    }

    public BodyState withPill(int realm) {
        // On a new realm pillsIn returns zero, so the counter restarts at 1. Going from Day(2, 3)
        // with withPill(3) gives Day(3, 1).
        return new BodyState(external, internal, pendingExt, pendingInt, strain,
                active, learned, branch, days, temperFocus, proclaimed, switched, offer,
                new Day(realm, pillsIn(realm) + 1));
    }

    /** Whether nothing is pending and no strain is left. */
    public boolean resting() {
        // Points and the daily counters are ignored; only pending gains and strain decide whether
        // the body is resting.
        return pendingExt <= 0f && pendingInt <= 0f && strain <= 0f;
    }
}
