package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.ComprehensionRules;
import com.syrobex.murimcraft.data.PathRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

/**
 * The player's standing with cultivating — points that gate realm bottleneck breakthroughs.
 */
public record Comprehension(
        float points, List<String> stages, List<String> seen,
        Map<String, Fatigue> fatigue, float scale, PathLedger paths) {

    public static final Comprehension EMPTY =
            new Comprehension(0F, List.of(), List.of(), Map.of(), 1F, PathLedger.EMPTY);

    /** What one study added, and how much of it was novelty. */
    public record Gain(Comprehension next, float added, float novelty) {}

    /** Per-source fatigue: a value and the tick it was recorded at. */
    public record Fatigue(float value, long at) {
        static final Codec<Fatigue> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("v").forGetter(Fatigue::value),
                Codec.LONG.fieldOf("t").forGetter(Fatigue::at))
                .apply(i, Fatigue::new));

        /** The fatigue value decayed up to {@code now}. */
        public float at(long now, float halfLifeTicks) {
            return decayed(value, now - at, halfLifeTicks);
        }
    }

    /**
     * scale is never read from saved data and always loads as 1, so a stored comprehension has to
     * have its scale set again after loading.
     */
    public static final MapCodec<Comprehension> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.optionalFieldOf("points", 0F).forGetter(Comprehension::points),
            Codec.STRING.listOf().optionalFieldOf("stages", List.of()).forGetter(Comprehension::stages),
            Codec.STRING.listOf().optionalFieldOf("seen", List.of()).forGetter(Comprehension::seen),
            Codec.unboundedMap(Codec.STRING, Fatigue.CODEC)
                    .optionalFieldOf("fatigue", Map.of()).forGetter(Comprehension::fatigue),
            PathLedger.CODEC.optionalFieldOf("paths", PathLedger.EMPTY)
                    .forGetter(Comprehension::paths))
            .apply(i, (p, s, seen, fatigue, paths) ->
                    new Comprehension(p, s, seen, fatigue, 1F, paths)));

    public static final Codec<Comprehension> CODEC = MAP_CODEC.codec();

    /**
     * The sync form sends scale but not seen, so a client copy keeps the server's threshold
     * scaling while its seen list is always empty.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Comprehension> SYNC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, Comprehension::points,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Comprehension::stages,
                    ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8,
                            StreamCodec.composite(
                                    ByteBufCodecs.FLOAT, Fatigue::value,
                                    ByteBufCodecs.VAR_LONG, Fatigue::at,
                                    Fatigue::new)),
                    c -> new HashMap<>(c.fatigue()),
                    ByteBufCodecs.FLOAT, Comprehension::scale,
                    PathLedger.SYNC, Comprehension::paths,
                    // seen is not sent to the client
                    (p, s, f, sc, paths) -> new Comprehension(p, s, List.of(), f, sc, paths));

    /**
     * Duplicates are dropped from stages and seen with their first-seen order kept, which the seen
     * cap depends on to drop the oldest keys first.
     */
    public Comprehension {
        // NaN and infinite points read as 0, and negative points are raised to 0.
        points = Float.isFinite(points) ? Math.max(0F, points) : 0F;
        stages = List.copyOf(new LinkedHashSet<>(stages));
        seen = List.copyOf(new LinkedHashSet<>(seen));
        fatigue = Map.copyOf(fatigue);
        // A scale that is zero, negative or not finite becomes 1, so thresholds can never collapse
        // to zero or flip sign.
        scale = Float.isFinite(scale) && scale > 0F ? scale : 1F;
        if (paths == null) paths = PathLedger.EMPTY;
    }

    /**
     * Halves {@code value} every {@code halfLifeTicks}. Non-positive values or elapsed times are
     * returned as is, clamped at zero.
     */
    public static float decayed(float value, long elapsedTicks, float halfLifeTicks) {
        // A zero or negative half-life is not checked here; with positive value and elapsed time
        // it gives a zero or infinite exponent instead of a decay.
        if (value <= 0F || elapsedTicks <= 0L) return Math.max(0F, value);
        // Example: value 4, 200 ticks elapsed, half-life 100 gives 4 * 0.5^2 = 1.
        return (float) (value * Math.pow(0.5, elapsedTicks / (double) halfLifeTicks));
    }

    public boolean reached(String stageId) {
        return stages.contains(stageId);
    }

    /** Whether the novelty key {@code key} has already paid out. */
    public boolean seen(String key) {
        return seen.contains(key);
    }

    /** Where a source stands with you right now - its repeats are already dulled this far. */
    public float fatigue(String id, long now, float halfLifeTicks) {
        Fatigue f = fatigue.get(id);
        return f == null ? 0F : f.at(now, halfLifeTicks);
    }

    public float threshold(ComprehensionRules.Stage stage) {
        return stage.points() * scale;
    }

    public Comprehension withPoints(float p) {
        return new Comprehension(p, stages, seen, fatigue, scale, paths);
    }

    public Comprehension withScale(float s) {
        return new Comprehension(points, stages, seen, fatigue, s, paths);
    }

    public Comprehension withStage(String stageId) {
        if (stages.contains(stageId)) return this;
        List<String> next = new ArrayList<>(stages);
        next.add(stageId);
        return new Comprehension(points, next, seen, fatigue, scale, paths);
    }

    /**
     * Adds {@code raw} from the source {@code fatigueKey}, dulled by that source's fatigue, plus the
     * source's novelty the first time {@code noveltyKey} is seen. Unknown sources add nothing.
     */
    public Gain gain(ComprehensionRules rules, String fatigueKey, float raw, @Nullable String noveltyKey, long now) {
        ComprehensionRules.Source s = rules.sources().get(fatigueKey);
        // A source missing from the rules leaves this instance untouched and reports zero gain.
        if (s == null) return new Gain(this, 0, 0);
        Dulled d = dull(rules, s, fatigueKey, raw, noveltyKey, now);
        if (d == null) return new Gain(this, 0, 0);
        return new Gain(new Comprehension(points + d.dulled + d.novelty, stages, d.seen, d.fatigue, scale, paths),
                d.dulled + d.novelty, d.novelty);
    }

    /**
     * Like {@link #gain}, but credits the path's ledger, scaled by the path's focus factor.
     * Fatigue and novelty are tracked per path and source.
     */
    public Gain pathGain(ComprehensionRules rules, String pathId, String source, float raw,
                         @Nullable String noveltyKey, long now) {
        PathRules pr = rules.paths();
        ComprehensionRules.Source s = pr.sources().get(source);
        if (s == null) return new Gain(this, 0, 0);
        PathLedger l = paths.focusedOr(pathId);
        // The focus factor is taken from the ledger after focusedOr, so a path it adds counts
        // toward cultivated().size().
        float factor = pr.focusFactor(l.isMain(pathId), l.cultivates(pathId), l.cultivated().size());
        if (factor <= 0F) return new Gain(this, 0, 0);
        // The fatigue and novelty keys carry the path id, so the same source tires or pays novelty
        // separately on each path and never collides with plain gain keys.
        Dulled d = dull(rules, s, "path_" + source + "@" + pathId, raw,
                noveltyKey == null ? null : "path@" + pathId + ":" + noveltyKey, now);
        // Even with nothing gained, a ledger changed by focusedOr is still kept.
        if (d == null) return new Gain(l == paths ? this : withPaths(l), 0, 0);
        float added = (d.dulled + d.novelty) * factor;
        // Path gains go only to the ledger; overall points stay unchanged.
        return new Gain(new Comprehension(points, stages, d.seen, d.fatigue, scale,
                l.withPoints(pathId, l.points(pathId) + added)), added, d.novelty * factor);
    }

    public Comprehension withPaths(PathLedger p) {
        return new Comprehension(points, stages, seen, fatigue, scale, p);
    }

    /**
     * The shared fatigue and novelty arithmetic. Null means the study yielded nothing.
     */
    @Nullable
    private Dulled dull(ComprehensionRules rules, ComprehensionRules.Source s, String fatigueKey,
                        float raw, @Nullable String noveltyKey, long now) {
        float half = rules.halfLifeTicks();
        float tired = fatigue(fatigueKey, now, half);
        // Example: raw 6 with fatigue 2 gives 6 / (1 + 2) = 2; with no fatigue the full raw is
        // credited.
        float dulled = raw > 0 ? raw / (1F + tired) : 0F;
        // Novelty pays once per key, and only while that key is still in the capped seen list; a
        // key dropped by the cap can pay again.
        boolean fresh = noveltyKey != null && s.novelty() > 0F && !seen.contains(noveltyKey);
        float novelty = fresh ? s.novelty() : 0F;
        // Nothing credited and no fresh novelty returns null, so the caller keeps the old state
        // with no fatigue or seen change.
        if (dulled <= 0F && !fresh) return null;
        Map<String, Fatigue> nextFatigue = fatigue;
        // Fatigue grows only on a positive raw study; a novelty-only payout leaves fatigue as it
        // was.
        if (raw > 0F && s.fatigue() > 0F) {
            nextFatigue = new HashMap<>(fatigue);
            // The new entry stacks on the decayed value, not the stored one, and restarts its
            // decay clock at now.
            nextFatigue.put(fatigueKey, new Fatigue(tired + s.fatigue(), now));
            // Drop fatigue that has decayed to almost nothing
            nextFatigue.entrySet().removeIf(e -> e.getValue().at(now, half) < 0.01F);
        }
        List<String> nextSeen = seen;
        if (fresh) {
            List<String> grown = new ArrayList<>(seen);
            grown.add(noveltyKey);
            while (grown.size() > rules.seenCap()) grown.removeFirst(); // oldest keys drop first
            nextSeen = grown;
        }
        return new Dulled(dulled, novelty, nextSeen, nextFatigue);
    }

    private record Dulled(float dulled, float novelty, List<String> seen, Map<String, Fatigue> fatigue) {}

    /**
     * Marks every stage gating a realm below {@code realm} as reached, raising points to at least
     * each such stage's threshold.
     */
    public Comprehension grandfathered(ComprehensionRules rules, int realm) {
        Comprehension c = this;
        for (ComprehensionRules.Stage s : rules.stages()) {
            // Only stages gating a realm strictly below realm are granted; stages already reached
            // keep the current points.
            if (realm <= s.realm() || c.reached(s.id())) continue;
            c = c.withStage(s.id()).withPoints(Math.max(c.points, c.threshold(s)));
        }
        return c;
    }

    /** The stage this character may resolve right now, if any. */
    public ComprehensionRules.@Nullable Stage ready(ComprehensionRules rules, int cultRealm, int mainStage) {
        ComprehensionRules.Stage s = rules.gate(cultRealm);
        // A stage is ready only when it is unreached, points meet the scaled threshold and the
        // main path stage meets the stage's requirement.
        return s != null && !reached(s.id()) && points >= threshold(s) && mainStage >= s.pathStage()
                ? s : null;
    }

    /**
     * What this character is still short of for the gate at {@code cultRealm}. Null when there is
     * no open gate or nothing is missing.
     */
    @Nullable
    public Missing missing(ComprehensionRules rules, int cultRealm, int mainStage) {
        ComprehensionRules.Stage s = rules.gate(cultRealm);
        if (s == null || reached(s.id())) return null;
        boolean points = this.points < threshold(s);
        boolean path = mainStage < s.pathStage();
        // Each flag reports one unmet requirement; both can be true at once.
        return points || path ? new Missing(s, points, path) : null;
    }

    /** True when the realm has no gate or its stage is already reached. */
    public boolean opens(ComprehensionRules rules, int cultRealm) {
        ComprehensionRules.Stage s = rules.gate(cultRealm);
        return s == null || reached(s.id());
    }

    /** Sum of reached stages' effects for {@code key}. */
    public float effect(ComprehensionRules rules, String key) {
        float sum = 0F;
        for (ComprehensionRules.Stage s : rules.stages()) {
            if (reached(s.id())) sum += s.effect(key);
        }
        return sum;
    }

    /**
     * Lowers points to the highest threshold among reached stages, dropping anything above it.
     */
    public Comprehension withoutUnspent(ComprehensionRules rules) {
        float floor = 0F;
        for (ComprehensionRules.Stage s : rules.stages()) {
            if (reached(s.id())) floor = Math.max(floor, threshold(s));
        }
        // Points at or below the floor are left as they are; with no reached stage the floor is 0
        // and every point is dropped.
        return points <= floor ? this : withPoints(floor);
    }

    /** The first stage in rules order that is not yet reached, or null. */
    public ComprehensionRules.@Nullable Stage next(ComprehensionRules rules) {
        for (ComprehensionRules.Stage s : rules.stages()) {
            if (!reached(s.id())) return s;
        }
        return null;
    }

    /** What {@link #missing} reports: the gate and which of its requirements are unmet. */
    public record Missing(ComprehensionRules.Stage stage, boolean points, boolean path) {}
}
