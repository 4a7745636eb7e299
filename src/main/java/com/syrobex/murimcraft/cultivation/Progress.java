/*
 * Holds one player's cultivation progress as an immutable record that is persisted through its
 * codecs. The compact constructor runs for every instance, whether built by the shorter
 * constructors, decoded from saved data or copied by a with method. So clamping and deduplication
 * hold everywhere. Each with method returns a changed copy. The active method, the learned list
 * and the devoured tag are kept consistent by the method-related copies, and nextRealm decides
 * which fields survive a realm advance.
 */
package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Per-player cultivation progress, kept apart from [Cultivation] (realm + inner qi).
 *
 *  - [method] is the active discipline; only one at a time.
 *  - [learnedMethods] are all disciplines the player knows, without duplicates.
 *  - [environment] holds years gained from the surroundings.
 *  - [impurity] is a share in [0,1]. */
public record Progress(
        float meditated,
        float elixir,
        float prep,
        int failures,
        long dyingUntil,
        long sectLeft,
        Optional<Identifier> method,
        List<Identifier> learnedMethods,
        float environment,
        Optional<String> devoured,
        float impurity
) {
    /** The empty state: nothing accumulated, no discipline. */
    public static final Progress EMPTY = new Progress(0, 0, 0, 0, 0, 0, Optional.empty(), List.of(), 0);

    /**
     * Every instance ends up with finite, non-negative floats, prep in [0, 0.3], failures in [0,
     * 100] and impurity in [0, 1]. For example, prep 0.5 becomes 0.3 and a NaN meditated becomes
     * 0.
     */
    public Progress {
        meditated = Math.max(0, finite(meditated));
        elixir = Math.max(0, finite(elixir));
        prep = Math.clamp(finite(prep), 0f, 0.3f);
        failures = Math.clamp(failures, 0, 100);
        // Keeps the first occurrence of each id in its original order, so [a, b, a] becomes [a,
        // b]. List.copyOf then makes the list unmodifiable and throws if any entry is null.
        learnedMethods = List.copyOf(new java.util.LinkedHashSet<>(learnedMethods)); // dedupe, keep order
        environment = Math.max(0, finite(environment));
        impurity = Math.clamp(finite(impurity), 0f, 1f);
    }

    /**
     * The shorter constructors chain down one step at a time, each filling the last missing field
     * with its empty default. Here impurity is set to 0.
     */
    public Progress(float meditated, float elixir, float prep, int failures, long dyingUntil, long sectLeft,
            Optional<Identifier> method, List<Identifier> learnedMethods, float environment, Optional<String> devoured) {
        this(meditated, elixir, prep, failures, dyingUntil, sectLeft, method, learnedMethods, environment, devoured,
                0f);
    }

    public Progress(float meditated, float elixir, float prep, int failures, long dyingUntil, long sectLeft,
            Optional<Identifier> method, List<Identifier> learnedMethods, float environment) {
        // A missing devoured tag is set to empty.
        this(meditated, elixir, prep, failures, dyingUntil, sectLeft, method, learnedMethods, environment,
                Optional.empty());
    }

    public Progress(float meditated, float elixir, float prep, int failures, long dyingUntil, long sectLeft,
            Optional<Identifier> method, List<Identifier> learnedMethods) {
        // A missing environment is set to 0.
        this(meditated, elixir, prep, failures, dyingUntil, sectLeft, method, learnedMethods, 0f);
    }

    /** Normalizes NaN/inf to 0. */
    private static float finite(float f) {
        // Covers both NaN and the infinities, so a single bad float cannot pass through the max
        // and clamp calls that follow.
        return Float.isFinite(f) ? f : 0f;
    }

    /**
     * Every key is optional, and an absent key decodes to the same default the shorter
     * constructors use. Decoded values then pass through the compact constructor, so stored values
     * that are out of range or duplicated are normalized on load.
     */
    public static final MapCodec<Progress> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.optionalFieldOf("meditated", 0f).forGetter(Progress::meditated),
            Codec.FLOAT.optionalFieldOf("elixir", 0f).forGetter(Progress::elixir),
            Codec.FLOAT.optionalFieldOf("prep", 0f).forGetter(Progress::prep),
            Codec.INT.optionalFieldOf("failures", 0).forGetter(Progress::failures),
            Codec.LONG.optionalFieldOf("dying_until", 0L).forGetter(Progress::dyingUntil),
            Codec.LONG.optionalFieldOf("sect_left", 0L).forGetter(Progress::sectLeft),
            Identifier.CODEC.optionalFieldOf("method").forGetter(Progress::method),
            Identifier.CODEC.listOf().optionalFieldOf("learned_methods", List.of()).forGetter(Progress::learnedMethods),
            Codec.FLOAT.optionalFieldOf("environment", 0f).forGetter(Progress::environment),
            Codec.STRING.optionalFieldOf("devoured").forGetter(Progress::devoured),
            Codec.FLOAT.optionalFieldOf("impurity", 0f).forGetter(Progress::impurity)
    ).apply(i, Progress::new));
    /**
     * Wraps the same field mapping for places that need a plain codec rather than a map codec.
     */
    public static final Codec<Progress> CODEC = MAP_CODEC.codec();

    /** Whether the given discipline has been learned. */
    public boolean knowsMethod(Identifier id) {
        // This is a linear search of a list that holds no duplicates.
        return learnedMethods.contains(id);
    }

    /**
     * Like every with method, this copies all the other fields unchanged. The new value is still
     * normalized, so withMeditated(-5) stores 0.
     */
    public Progress withMeditated(float v) {
        return new Progress(v, elixir, prep, failures, dyingUntil, sectLeft, method,
                learnedMethods, environment, devoured, impurity);
    }

    public Progress withElixir(float v) {
        return new Progress(meditated, v, prep, failures, dyingUntil, sectLeft, method,
                learnedMethods, environment, devoured, impurity);
    }

    public Progress withPrep(float v) {
        // The value is clamped by the constructor, so withPrep(1) yields prep 0.3.
        return new Progress(meditated, elixir, v, failures, dyingUntil, sectLeft, method,
                learnedMethods, environment, devoured, impurity);
    }

    public Progress withFailures(int v) {
        return new Progress(meditated, elixir, prep, v, dyingUntil, sectLeft, method,
                learnedMethods, environment, devoured, impurity);
    }

    public Progress withDyingUntil(long v) {
        return new Progress(meditated, elixir, prep, failures, v, sectLeft, method,
                learnedMethods, environment, devoured, impurity);
    }

    public Progress withSectLeft(long v) {
        return new Progress(meditated, elixir, prep, failures, dyingUntil, v, method,
                learnedMethods, environment, devoured, impurity);
    }

    /** Sets the active discipline. Switching to a different method clears the
     *  devoured tag; setting the same one keeps it. */
    public Progress withMethod(Optional<Identifier> v) {
        // Optional.equals compares the contained ids, so moving from empty to empty counts as the
        // same method and keeps the tag.
        boolean sameMethod = v.equals(method);
        return new Progress(meditated, elixir, prep, failures, dyingUntil, sectLeft, v,
                learnedMethods, environment, sameMethod ? devoured : Optional.empty(), impurity);
    }

    public Progress withDevoured(Optional<String> v) {
        return new Progress(meditated, elixir, prep, failures, dyingUntil, sectLeft, method,
                learnedMethods, environment, v, impurity);
    }

    public Progress withEnvironment(float v) {
        return new Progress(meditated, elixir, prep, failures, dyingUntil, sectLeft, method,
                learnedMethods, v, devoured, impurity);
    }

    /** Learns a discipline (already known: unchanged). Does not change [method]. */
    public Progress withLearnedMethod(Identifier id) {
        // Returning this skips building a copy when the id is already learned.
        if (learnedMethods.contains(id)) return this;
        List<Identifier> next = new ArrayList<>(learnedMethods);
        next.add(id);
        return new Progress(meditated, elixir, prep, failures, dyingUntil, sectLeft, method,
                next, environment, devoured, impurity);
    }

    /** Forgets a discipline. If it was the active one, it also stops and the
     *  devoured tag is cleared. */
    public Progress withoutMethod(Identifier id) {
        List<Identifier> next = new ArrayList<>(learnedMethods);
        // remove(Object) drops the matching id, and an id that is not in the list leaves the list
        // as it was.
        next.remove(id);
        // Keeps the active method unless it equals the forgotten id. For example, active a with
        // withoutMethod(a) gives empty, while active a with withoutMethod(b) keeps a.
        Optional<Identifier> newMethod = method.filter(m -> !m.equals(id));
        // The devoured tag survives only if an active method remains. If there was no active
        // method before the call, the tag is cleared as well.
        return new Progress(meditated, elixir, prep, failures, dyingUntil, sectLeft, newMethod,
                next, environment, newMethod.isPresent() ? devoured : Optional.empty(), impurity);
    }

    public Progress withImpurity(float share) {
        // The share is clamped to [0, 1] by the constructor, so withImpurity(1.5) stores 1.
        return new Progress(meditated, elixir, prep, failures, dyingUntil, sectLeft, method,
                learnedMethods, environment, devoured, share);
    }

    /** Clean slate for the next realm: meditation, elixir, prep, failures, the
     *  dying timer and environment reset; sect timer, disciplines, devoured tag
     *  and impurity carry over. */
    public Progress nextRealm() {
        // Uses the full constructor so that devoured and impurity are passed explicitly rather
        // than reset by the chained defaults.
        return new Progress(0f, 0f, 0f, 0, 0L, sectLeft, method, learnedMethods, 0f, devoured, impurity);
    }
}
