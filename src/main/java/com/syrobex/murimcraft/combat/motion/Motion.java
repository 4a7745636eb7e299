package com.syrobex.murimcraft.combat.motion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/**
 * The movement grammar of a technique, loaded from the {@code murimcraft:motion} registry.
 *
 * <p>It carries how the body moves (kind, direction, impulse, timeline, air/water handling)
 * and what the strike does (sweep geometry, arc, power, guard-break, strain, reach).</p>
 *
 * <p>A style names a motion by its kind or by a {@code base} id and overrides any field it
 * likes; the overrides are merged over the library entry and parsed again.</p>
 */
public record Motion(Motion.Move move, Motion.Blow blow) {

    /** The shapes the engine runs ({@link com.syrobex.murimcraft.combat.motion.MotionRunner}). */
    public enum Kind {
        LUNGE, STEP, STEP_CUT, STEP_STRIKE, LEAP, PLUNGE, LEAP_PLUNGE, WHIRL, FLURRY, COMMITTED_CUT,
        CIRCLE_CUT, CIRCLE_PUSH, ROOTED_PALM, STOMP, ROOTED_SHOUT, THRUST, FLICK_THROW, GUARD,
        BREATH_STANCE, POINT_STRIKE;

        public static final Codec<Kind> CODEC = DataCodecs.enumCodec(Kind.class);

        /** The forward-driving kinds. */
        public boolean forward() {
            return this == LUNGE || this == COMMITTED_CUT || this == POINT_STRIKE;
        }

        /** A leap: the body commits to the air. */
        public boolean airborne() {
            return this == LEAP || this == LEAP_PLUNGE;
        }

        public Identifier library() {
            return Identifier.fromNamespaceAndPath("murimcraft", DataCodecs.name(this));
        }
    }

    /** Where a move's direction comes from. */
    public enum Dir {
        /** The looked direction, horizontalised. */
        LOOK_FLAT,
        /** The looked direction as it is. */
        LOOK,
        /** The held movement keys. */
        INPUT,
        /** Behind the look. */
        BACK,
        /** Sideways to the look. */
        SIDE,
        /** Straight up. */
        UP,
        /** No travel direction. */
        NONE;

        public static final Codec<Dir> CODEC = DataCodecs.enumCodec(Dir.class);
    }

    /** The contact geometry of a blow. */
    public enum Sweep {
        THRUST, ARC, SPIN, PALM, PLUNGE, NONE;

        public static final Codec<Sweep> CODEC = DataCodecs.enumCodec(Sweep.class);
    }

    /**
     * The BODY: where the engine sends the caster and how.
     *
     * @param kind which shape the engine runs
     * @param dir where the travel goes
     * @param impulse horizontal impulse (0 to 1.5)
     * @param sustainTicks how many ticks the impulse is applied
     * @param windup ticks before the strike is released
     * @param active ticks the strike is live
     * @param recoveryHit recovery ticks after a hit
     * @param recoveryMiss recovery ticks after a miss
     * @param count flurry strike passes
     * @param rise vertical impulse
     * @param air horizontal scale while airborne
     * @param water horizontal scale while in water
     * @param stepUp the ledge height the move steps up
     * @param spin the body spins during the active window; only a lunge may spin
     */
    public record Move(
            Kind kind, Dir dir, float impulse, int sustainTicks,
            int windup, int active, int recoveryHit, int recoveryMiss, int count,
            float rise, float air, float water, float stepUp, boolean spin
    ) {
        /**
         * Absent optional fields take these defaults, and each range is enforced on decode. A spec
         * merged over a library entry is checked by the same ranges again.
         */
        public static final MapCodec<Move> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Kind.CODEC.fieldOf("kind").forGetter(Move::kind),
                Dir.CODEC.optionalFieldOf("dir", Dir.LOOK_FLAT).forGetter(Move::dir),
                Codec.floatRange(0f, 1.5f).optionalFieldOf("impulse", 0f)
                        .forGetter(Move::impulse),
                Codec.intRange(1, 10).optionalFieldOf("sustain_ticks", 1)
                        .forGetter(Move::sustainTicks),
                Codec.intRange(0, 40).optionalFieldOf("windup", 4).forGetter(Move::windup),
                Codec.intRange(1, 60).optionalFieldOf("active", 3).forGetter(Move::active),
                Codec.intRange(0, 40).optionalFieldOf("recovery_hit", 4)
                        .forGetter(Move::recoveryHit),
                Codec.intRange(0, 40).optionalFieldOf("recovery_miss", 6)
                        .forGetter(Move::recoveryMiss),
                Codec.intRange(0, 12).optionalFieldOf("count", 0).forGetter(Move::count),
                Codec.floatRange(-1.5f, 1f).optionalFieldOf("rise", 0f).forGetter(Move::rise),
                Codec.floatRange(0f, 2f).optionalFieldOf("air", 1f).forGetter(Move::air),
                Codec.floatRange(0f, 2f).optionalFieldOf("water", 1f).forGetter(Move::water),
                Codec.floatRange(0f, 1f).optionalFieldOf("step_up", 0.5f).forGetter(Move::stepUp),
                Codec.BOOL.optionalFieldOf("spin", false).forGetter(Move::spin)
        ).apply(i, Move::new));
    }

    /**
     * The STRIKE: what the blow does to whoever it finds.
     *
     * @param sweep the contact geometry
     * @param arc {@code [from, to]} degrees, left-to-right across the facing
     * @param power damage multiplier
     * @param guardBreak guard damage on a blocked blow
     * @param exhaustion exhaustion of the blow
     * @param strain qi strain on the caster
     * @param reach added onto the held path's reach
     */
    public record Blow(Sweep sweep, List<Float> arc, float power, float guardBreak,
            float exhaustion, float strain, float reach) {
        /**
         * The arc must be exactly two angles, each in [-180, 180]. Their order is checked
         * separately in problem().
         */
        public static final MapCodec<Blow> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Sweep.CODEC.optionalFieldOf("sweep", Sweep.ARC).forGetter(Blow::sweep),
                Codec.floatRange(-180f, 180f).listOf(2, 2)
                        .optionalFieldOf("arc", List.of(-50f, 50f)).forGetter(Blow::arc),
                Codec.floatRange(0f, 4f).optionalFieldOf("power", 1f).forGetter(Blow::power),
                Codec.floatRange(0f, 4f).optionalFieldOf("guard_break", 1f)
                        .forGetter(Blow::guardBreak),
                Codec.floatRange(0f, 10f).optionalFieldOf("exhaustion", 1f)
                        .forGetter(Blow::exhaustion),
                Codec.floatRange(0f, 2f).optionalFieldOf("strain", 0.2f)
                        .forGetter(Blow::strain),
                Codec.floatRange(0f, 4f).optionalFieldOf("reach", 0f).forGetter(Blow::reach)
        ).apply(i, Blow::new));

        /**
         * The two indices are safe here only because the codec requires the list to have exactly
         * two elements.
         */
        public float arcFrom() {
            return arc.get(0);
        }

        public float arcTo() {
            return arc.get(1);
        }
    }

    /**
     * Motion::problem runs on each decoded motion, so a bad arc order or a non-lunge spin fails
     * the parse instead of loading.
     */
    public static final Codec<Motion> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Move.MAP_CODEC.forGetter(Motion::move),
            Blow.MAP_CODEC.forGetter(Motion::blow)
    ).apply(i, Motion::new)), Motion::problem);

    private @Nullable String problem() {
        // An arc where from equals to passes this check; only from > to is refused.
        if (blow.arcFrom() > blow.arcTo()) return "arc must run from left to right (from <= to)";
        if (move.spin() && move.kind() != Kind.LUNGE) return "only a lunge spins";
        return null;
    }

    public Kind kind() {
        return move.kind();
    }

    /** The library base a spec names: {@code base} if present, else the kind's stock entry. */
    public static @Nullable Identifier baseOf(JsonObject spec) {
        // An explicit base wins over kind, even when both are present. An id that fails to parse
        // gives null here, not an error.
        if (spec.has("base")) return Identifier.tryParse(spec.get("base").getAsString());
        if (!spec.has("kind")) return null;
        // An unknown kind name also yields null rather than throwing, so callers report "needs a
        // kind".
        Kind kind = Kind.CODEC.parse(JsonOps.INSTANCE, spec.get("kind")).result().orElse(null);
        return kind == null ? null : kind.library();
    }

    // --- the per-weapon layer -------------------------------------------------------------
    //
    // A `by_weapon` entry is a partial merge over the move for one held path; it may not
    // name a kind or a base.

    public static final String BY_WEAPON = "by_weapon";

    /**
     * Both maps are keyed by object identity, not JSON equality. Two equal specs held in separate
     * objects are resolved and cached separately.
     */
    private static final Map<JsonObject, Motion> CACHE = new IdentityHashMap<>();
    private static final Map<JsonObject, Map<Identifier, JsonObject>> VARIANTS = new IdentityHashMap<>();
    /**
     * Holds the registry the caches were filled for, so a different registry instance clears them.
     */
    private static @Nullable Object cachedFor;

    /**
     * The library's motion for a move spec: {@code base} aside, every field the spec
     * names is merged over it and the result parsed. Cached per spec until the registry
     * changes. Null when the base is unknown or the merge does not parse.
     */
    public static @Nullable Motion resolve(RegistryAccess access, JsonObject spec) {
        Registry<Motion> registry = access.lookup(REGISTRY).orElse(null);
        if (registry == null) return null;
        synchronized (CACHE) {
            if (cachedFor != registry) { // a reload swaps the registry: drop stale merges
                CACHE.clear();
                VARIANTS.clear();
                cachedFor = registry;
            }
            Motion hit = CACHE.get(spec);
            // containsKey tells a cached null (base unknown or parse failed) from a miss, so a
            // failing spec is not merged again on every call.
            if (hit != null || CACHE.containsKey(spec)) return hit;
            Motion m = merge(registry, spec);
            CACHE.put(spec, m); // a null result is cached too
            return m;
        }
    }

    /** {@link #resolve(RegistryAccess, JsonObject)} for the held path: applies the spec's
     *  {@code by_weapon[held]} variant first, cached per (spec, held). */
    public static @Nullable Motion resolve(RegistryAccess access, JsonObject spec, @Nullable Identifier held) {
        // With no held path or no table this skips the variant cache and resolves the spec itself.
        if (held == null || !spec.has(BY_WEAPON)) return resolve(access, spec);
        JsonObject v;
        synchronized (CACHE) {
            // The variant is built once per (spec, held) and reused. Because it is the same object
            // each time, the identity-keyed CACHE in resolve hits on later calls.
            v = VARIANTS.computeIfAbsent(spec, key -> new HashMap<>())
                    .computeIfAbsent(held, weapon -> variant(spec, weapon));
        }
        // This resolves outside the lock. resolve takes the same lock itself, so the lock is not
        // held twice.
        return resolve(access, v);
    }

    /**
     * The move spec with its {@code by_weapon} variant for this path applied; the spec
     * itself when there is no table or no entry for the path. The entry's keys
     * override; {@code by_weapon} is dropped from the result.
     */
    public static JsonObject variant(JsonObject spec, @Nullable Identifier held) {
        // A by_weapon value that is not an object is ignored here; problem() is what reports it.
        if (held == null || !spec.has(BY_WEAPON) || !spec.get(BY_WEAPON).isJsonObject()) return spec;
        JsonObject table = spec.getAsJsonObject(BY_WEAPON);
        JsonElement entry = table.get(held.toString());
        if (entry == null || !entry.isJsonObject()) return spec;
        // The copy keeps the caller's spec untouched, since it is also a cache key.
        JsonObject out = spec.deepCopy();
        out.remove(BY_WEAPON);
        // Entry keys replace spec keys wholesale. A nested value is replaced, not merged.
        for (var e : entry.getAsJsonObject().entrySet()) out.add(e.getKey(), e.getValue().deepCopy());
        return out;
    }

    /**
     * Why a move spec is broken, or null. Checks the spec itself ({@link #problemOne}) and
     * then every {@code by_weapon} entry: entries that change the kind or base or name an
     * unknown path are refused, and each merged entry is checked against the grammar.
     */
    public static String problem(RegistryAccess access, JsonObject spec) {
        // A broken own spec is reported first, and its by_weapon entries are not checked.
        String own = problemOne(access, spec);
        if (own != null || !spec.has(BY_WEAPON)) return own;
        if (!spec.get(BY_WEAPON).isJsonObject()) return "motion: by_weapon must be an object of path id -> keys";
        for (var e : spec.getAsJsonObject(BY_WEAPON).entrySet()) {
            Identifier path = Identifier.tryParse(e.getKey());
            if (path == null || !e.getValue().isJsonObject())
                return "motion: by_weapon entry " + e.getKey() + " is not a path id -> object";
            // Only the first failing entry is reported; the loop returns on it.
            if (e.getValue().getAsJsonObject().has("kind") || e.getValue().getAsJsonObject().has("base"))
                return "motion: by_weapon " + e.getKey() + " may not change the kind";
            // lookupOrThrow throws, rather than returning a message, if the weapon path registry
            // is absent.
            if (!access.lookupOrThrow(MurimRegistries.WEAPON_PATH).containsKey(path))
                return "motion: by_weapon names unknown path " + path;
            String why = problemOne(access, variant(spec, path));
            if (why != null) return "by_weapon " + path + ": " + why;
        }
        return null;
    }

    /** One motion spec (base ref, field merges) against the grammar: the error string, or null. */
    private static @Nullable String problemOne(RegistryAccess access, JsonObject spec) {
        Registry<Motion> registry = access.lookup(REGISTRY).orElse(null);
        if (registry == null) return "no motion registry";
        Identifier base = baseOf(spec);
        if (base == null) return "motion block needs a kind (or a base)";
        Motion lib = registry.getValue(base);
        if (lib == null) return "unknown motion " + base;
        JsonObject merged = mergedJson(lib, spec);
        // Parsing the merged JSON applies the full grammar, ranges included, plus the arc and spin
        // rules in problem().
        return CODEC.parse(JsonOps.INSTANCE, merged).error().map(e -> "motion: " + e.message()).orElse(null);
    }

    /** The library motion with every field the spec names merged over it, or null. */
    private static @Nullable Motion merge(Registry<Motion> registry, JsonObject spec) {
        Identifier base = baseOf(spec);
        Motion lib = base == null ? null : registry.getValue(base);
        if (lib == null) return null;
        // Any parse error becomes null here; problemOne is the path that keeps the message.
        return CODEC.parse(JsonOps.INSTANCE, mergedJson(lib, spec)).result().orElse(null);
    }

    /** The library motion's JSON with the spec's other fields laid over it. */
    static JsonObject mergedJson(Motion lib, JsonObject spec) {
        // The library entry is encoded back to JSON so the spec's keys can be laid over it field
        // by field. Defaults come along, so the merged result always names every field.
        JsonElement enc = CODEC.encodeStart(JsonOps.INSTANCE, lib).getOrThrow();
        JsonObject out = enc.getAsJsonObject().deepCopy();
        for (var e : spec.entrySet()) {
            // base and by_weapon are directives, not motion fields, so they are not copied into
            // the merged JSON.
            if (!e.getKey().equals("base") && !e.getKey().equals(BY_WEAPON))
                out.add(e.getKey(), e.getValue().deepCopy());
        }
        return out;
    }

    public static final ResourceKey<Registry<Motion>> REGISTRY = ResourceKey.createRegistryKey(
            Identifier.fromNamespaceAndPath("murimcraft", "motion"));

    public static ResourceKey<Motion> key(Identifier id) {
        return ResourceKey.create(REGISTRY, id);
    }
}
