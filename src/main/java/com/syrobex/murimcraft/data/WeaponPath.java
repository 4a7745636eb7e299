package com.syrobex.murimcraft.data;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * The weapon ladder: a path's family, its five named stages, the signature
 * stats by stage (five numbers per stat), the stage each treatise grade
 * opens, and the path's combat tuning.
 */
public record WeaponPath(TagKey<Item> tag, Family family, String render, List<String> stages,
                         Map<String, List<Float>> signature, Map<Grade, Integer> treatises, Combat combat) {

    public enum Family {
        EDGE, POINT, BLUNT, HAND, RANGED;

        public static final Codec<Family> CODEC = DataCodecs.enumCodec(Family.class);
    }

    /** Treatise grades, ascending. */
    public enum Grade {
        /**
         * Declaration order is the ranking cap() compares by; reordering changes which treatises
         * count as lower.
         */
        COMMON, SECT, PEERLESS;

        public static final Codec<Grade> CODEC = DataCodecs.enumCodec(Grade.class);
    }

    public enum HeavyMotion {
        STEP_CUT, CHOP, LUNGE, SWEEP, SNAP, PALM, JAB;

        public static final Codec<HeavyMotion> CODEC = DataCodecs.enumCodec(HeavyMotion.class);
    }

    /**
     * The resting grip the swing starts from.
     */
    public enum SwingPose {
        VANILLA, ILLAGER_CHOP;

        public static final Codec<SwingPose> CODEC = DataCodecs.enumCodec(SwingPose.class);
    }

    /**
     * Per-path combat tuning: momentum, hit capsule, heavy attack motion,
     * guard break and swing pose.
     */
    public record Combat(float momentum, float capsule, HeavyMotion heavyMotion,
                         float guardBreak, SwingPose swingPose) {
        /**
         * These values double as the codec's per-field defaults, so a partial combat block fills
         * in from here.
         */
        public static final Combat DEFAULT = new Combat(0.5f, 0.25f, HeavyMotion.STEP_CUT, 1f, SwingPose.VANILLA);

        public static final Codec<Combat> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0, 2).optionalFieldOf("momentum", DEFAULT.momentum).forGetter(Combat::momentum),
                Codec.floatRange(0.05f, 1.5f).optionalFieldOf("capsule", DEFAULT.capsule).forGetter(Combat::capsule),
                HeavyMotion.CODEC.optionalFieldOf("heavy_motion", DEFAULT.heavyMotion).forGetter(Combat::heavyMotion),
                Codec.floatRange(0, 4).optionalFieldOf("guard_break", DEFAULT.guardBreak).forGetter(Combat::guardBreak),
                SwingPose.CODEC.optionalFieldOf("swing_pose", DEFAULT.swingPose).forGetter(Combat::swingPose)
        ).apply(i, Combat::new));

        /**
         * Copy with only the heavy motion replaced; the record itself is never modified.
         */
        public Combat withHeavyMotion(HeavyMotion m) {
            return new Combat(this.momentum, this.capsule, m, this.guardBreak, this.swingPose);
        }
    }

    /** The stage each grade opens by default. */
    public static final Map<Grade, Integer> DEFAULT_TREATISES = Map.of(
            Grade.COMMON, 2, Grade.SECT, 4, Grade.PEERLESS, 5);

    public static final int MAX_STAGE = 5;
    /** The stage cap with no treatise read. */
    public static final int UNTREATED_CAP = 1;

    /** A single number expands to a linear ramp over the five stages; a list is taken as is. */
    static final Codec<List<Float>> STAT = Codec.either(Codec.FLOAT, Codec.FLOAT.listOf(MAX_STAGE, MAX_STAGE))
            .xmap(e -> e.map(v -> List.of(v * 0.2f, v * 0.4f, v * 0.6f, v * 0.8f, v), l -> l), Either::right);

    public static final Codec<WeaponPath> CODEC = DataCodecs.strict(RecordCodecBuilder.<WeaponPath>mapCodec(i -> i.group(
            TagKey.codec(Registries.ITEM).fieldOf("tag").forGetter(WeaponPath::tag),
            Family.CODEC.fieldOf("family").forGetter(WeaponPath::family),
            Codec.string(1, 32).optionalFieldOf("render", "").forGetter(WeaponPath::render),
            Codec.STRING.listOf(0, MAX_STAGE).optionalFieldOf("stages", List.of()).forGetter(WeaponPath::stages),
            Codec.unboundedMap(Codec.string(1, 32), STAT)
                    .optionalFieldOf("signature", Map.of()).forGetter(WeaponPath::signature),
            Codec.unboundedMap(Grade.CODEC, Codec.intRange(1, MAX_STAGE))
                    .optionalFieldOf("treatises", DEFAULT_TREATISES).forGetter(WeaponPath::treatises),
            Combat.CODEC.optionalFieldOf("combat", Combat.DEFAULT).forGetter(WeaponPath::combat)
    ).apply(i, WeaponPath::new)), WeaponPath::problem);

    private @Nullable String problem() {
        // Stage names are all or nothing, so stage n can always be looked up by index once any are
        // given.
        if (!this.stages.isEmpty() && this.stages.size() != MAX_STAGE) {
            return "stages needs all five names or none";
        }
        // Starting at the untreated cap means no grade may open fewer than one stage; absent
        // grades are skipped, so gaps do not break the ordering.
        int last = UNTREATED_CAP;
        for (var g : Grade.values()) {
            var cap = this.treatises.get(g);
            if (cap == null) {
                continue;
            }
            if (cap < last) { // a higher grade never opens fewer stages than a lower one
                return "treatise grade " + DataCodecs.name(g) + " must not open less than the grade below it";
            }
            last = cap;
        }
        return null;
    }

    /**
     * The stage permitted by the best treatise read; with none read, the
     * untreated cap.
     */
    public int cap(@Nullable Grade best) {
        if (best == null) {
            return UNTREATED_CAP;
        }
        int cap = UNTREATED_CAP;
        // Copied into an EnumMap for grade order; every grade at or below best contributes, so the
        // result is the highest cap among them, never below 1.
        for (var e : new EnumMap<>(this.treatises).entrySet()) {
            if (e.getKey().compareTo(best) <= 0) {
                cap = Math.max(cap, e.getValue());
            }
        }
        return cap;
    }

    /**
     * The treatise grade a stage demands - the inverse of {@link #cap}: the
     * lowest grade whose cap admits the stage. {@code null} for stages open
     * without a treatise, or that no grade opens.
     */
    public @Nullable Grade gradeFor(int stage) {
        if (stage <= UNTREATED_CAP) {
            return null;
        }
        for (var g : Grade.values()) {
            // Grades are tried lowest first, so the first whose cap reaches the stage is the
            // cheapest to open it; stages above every cap get null.
            if (cap(g) >= stage) {
                return g;
            }
        }
        return null;
    }

    /** The signature value at a stage; 0 when unset or below stage 1. */
    public float signature(String name, int stage) {
        var v = this.signature.get(name);
        // Stages above five read the last entry; stage 3 reads index 2.
        return v == null || stage < 1 ? 0f : v.get(Math.min(stage, MAX_STAGE) - 1);
    }
}
