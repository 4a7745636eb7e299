package com.syrobex.murimcraft.combat.guard;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The guard rules as data: what each path's guard contributes, each sect's
 * bias on it, and the timings and costs of parrying and breaking.
 *
 * <p>Two layers:
 * <ul>
 *   <li><b>Path</b> carries the baseline: blocked fraction, frontal arc,
 *       parry window, stability and guarding speed;</li>
 *   <li><b>Sect</b> only <i>biases</i> it: reduction, parry ticks, stability,
 *       speed and the NPC guard chance. A sect with no entry guards neutrally.</li>
 * </ul>
 *
 * <p>Reduction is a <b>fraction blocked</b> (0.5 → half). The built-in rules
 * have no axe entry.
 */
public record GuardRules(
        /** Per-path guard. */
        Map<Identifier, PathGuard> paths,
        /** Used for any path without an entry. */
        PathGuard fallback,
        /** Per-sect bias; a sect not listed gets {@link SectGuard#NONE}. */
        Map<Identifier, SectGuard> sects,

        // ---- timing window ------------------------------------------------

        /** Fresh-guard window, in ticks. */
        int freshGuardTicks,
        /** Attacker stagger when a parry connects, in ticks. */
        int parryStagger,

        // ---- breaking -----------------------------------------------------

        /** How long a broken guard stays disabled, in ticks. */
        int breakDisable,
        /** Attacker stagger on a guard break, in ticks. */
        int breakStagger,
        /** Shares applied to technique damage. */
        TechniqueShare technique,
        // ---- passive guard ------------------------------------------------

        /** Cap on the total reduction. */
        float maxReduction,

        // ---- latency ------------------------------------------------------

        /** Cap on latency compensation, in ticks. */
        int latencyTicksMax,

        // ---- projectiles --------------------------------------------------

        /** Trident guard window, in ticks. */
        int tridentTicks,
        /** Share of explosion damage the guard applies to, 0..1. */
        float explosionShare,

        GuardRules.Breaks breaks,
        GuardRules.Body body,
        GuardRules.Npc npc) {

    /** A path's guard: the contribution the item itself makes. */
    public record PathGuard(
            /** Baseline blocked fraction, 0..1. */
            float reduction,
            /** Frontal arc, in degrees. */
            float angle,

            /** Parry window, in ticks. */
            int parryTicks,
            /** Guard stability. */
            float stability,
            /** Movement speed while guarding. */
            float speed) {

        /**
         * Reduction and speed are fractions in 0..1, and the parry window is capped at 10 ticks.
         * Speed alone is optional and defaults to 0.45, the value every built-in path uses.
         */
        public static final Codec<PathGuard> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 1f).fieldOf("reduction").forGetter(PathGuard::reduction),
                Codec.floatRange(1f, 180f).fieldOf("angle").forGetter(PathGuard::angle),
                Codec.intRange(0, 10).fieldOf("parry_ticks").forGetter(PathGuard::parryTicks),
                Codec.floatRange(0f, 10f).fieldOf("stability").forGetter(PathGuard::stability),
                Codec.floatRange(0f, 1f).optionalFieldOf("speed", 0.45f).forGetter(PathGuard::speed))
                .apply(i, PathGuard::new)));
    }

    /**
     * A sect's guard bias on top of the {@link PathGuard}. A sect with no entry
     * guards neutrally on its path baseline.
     */
    public record SectGuard(
            /** Bias on the path's blocked fraction. */
            float reduction,
            /** Bias on the path's parry window. */
            int parryTicks,
            /** Bias on the path's stability. */
            float stability,
            /** Bias on the path's guarding speed. */
            float speed,
            /** Chance that a struck NPC raises its guard. */
            float guardBias) {

        /** Neutral bias, used for sects with no entry. */
        public static final SectGuard NONE = new SectGuard(0f, 0, 0f, 0f, 0.25f);

        /**
         * Every field is optional, so an empty object decodes to a neutral bias with the same
         * guard chance as NONE. Reduction, parry and stability biases may be negative, but the
         * speed bias cannot be.
         */
        public static final Codec<SectGuard> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(-1f, 1f).optionalFieldOf("reduction", 0f).forGetter(SectGuard::reduction),
                Codec.intRange(-10, 10).optionalFieldOf("parry_ticks", 0).forGetter(SectGuard::parryTicks),
                Codec.floatRange(-5f, 5f).optionalFieldOf("stability", 0f).forGetter(SectGuard::stability),
                Codec.floatRange(0f, 1f).optionalFieldOf("speed", 0f).forGetter(SectGuard::speed),
                Codec.floatRange(0f, 1f).optionalFieldOf("guard_bias", NONE.guardBias).forGetter(SectGuard::guardBias))
                .apply(i, SectGuard::new)));
    }

    /** Shares applied to technique damage when guarding. */
    public record TechniqueShare(
            float infused,
            float gang) {

        /**
         * Both shares are fractions in 0..1 and have no default, so each must be present.
         */
        static final Codec<TechniqueShare> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 1f).fieldOf("infused").forGetter(TechniqueShare::infused),
                Codec.floatRange(0f, 1f).fieldOf("gang").forGetter(TechniqueShare::gang))
                .apply(i, TechniqueShare::new)));
    }

    /** Guard-breaking thresholds. */
    public record Breaks(
            float hpShare,
            int realmGap,
            float meleePower) {

        /**
         * The HP share has a floor of 0.01, so a zero threshold is rejected at decode time.
         */
        static final Codec<Breaks> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.01f, 10f).fieldOf("hp_share").forGetter(Breaks::hpShare),
                Codec.intRange(0, 10).fieldOf("realm_gap").forGetter(Breaks::realmGap),
                Codec.floatRange(0f, 10f).fieldOf("melee_power").forGetter(Breaks::meleePower))
                .apply(i, Breaks::new)));
    }

    /** Body-cultivation contributions to the guard. */
    public record Body(
            /** Stability added per rung. */
            float stabilityPerRung,
            /** Reduction added per rung. */
            float reductionPerRung) {

        /**
         * The per-rung reduction is capped at 0.2, well below the other ranges; for example, five
         * rungs at the built-in 0.02 add 0.10.
         */
        static final Codec<Body> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 1f).fieldOf("stability_per_rung").forGetter(Body::stabilityPerRung),
                Codec.floatRange(0f, 0.2f).fieldOf("reduction_per_rung").forGetter(Body::reductionPerRung))
                .apply(i, Body::new)));
    }

    /** NPC guard tuning. */
    public record Npc(
            /** How long a raised guard is held, in ticks. */
            int holdTicks,
            /** Max distance to the foe for a guard to be considered. */
            float reach) {

        /**
         * Hold is at least one tick, so a raised guard always survives into the next level tick,
         * and reach is at least one block.
         */
        static final Codec<Npc> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 200).fieldOf("hold_ticks").forGetter(Npc::holdTicks),
                Codec.floatRange(1f, 16f).fieldOf("reach").forGetter(Npc::reach))
                .apply(i, Npc::new)));
    }

    /**
     * Only "sects" may be left out, and it then decodes as an empty map so every sect gets NONE.
     * Every other field is required, and a value outside its range fails the whole decode.
     */
    public static final Codec<GuardRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Identifier.CODEC, PathGuard.CODEC).fieldOf("paths").forGetter(GuardRules::paths),
            PathGuard.CODEC.fieldOf("fallback").forGetter(GuardRules::fallback),
            Codec.unboundedMap(Identifier.CODEC, SectGuard.CODEC).optionalFieldOf("sects", Map.of()).forGetter(GuardRules::sects),
            Codec.intRange(0, 200).fieldOf("fresh_guard_ticks").forGetter(GuardRules::freshGuardTicks),
            Codec.intRange(0, 200).fieldOf("parry_stagger").forGetter(GuardRules::parryStagger),
            Codec.intRange(0, 400).fieldOf("break_disable").forGetter(GuardRules::breakDisable),
            Codec.intRange(0, 200).fieldOf("break_stagger").forGetter(GuardRules::breakStagger),
            TechniqueShare.CODEC.fieldOf("technique_share").forGetter(GuardRules::technique),
            Codec.floatRange(0f, 1f).fieldOf("max_reduction").forGetter(GuardRules::maxReduction),
            Codec.intRange(0, 10).fieldOf("latency_ticks_max").forGetter(GuardRules::latencyTicksMax),
            Codec.intRange(0, 100).fieldOf("trident_guard_ticks").forGetter(GuardRules::tridentTicks),
            Codec.floatRange(0f, 1f).fieldOf("explosion_share").forGetter(GuardRules::explosionShare),
            Breaks.CODEC.fieldOf("breaks").forGetter(GuardRules::breaks),
            Body.CODEC.fieldOf("body").forGetter(GuardRules::body),
            Npc.CODEC.fieldOf("npc").forGetter(GuardRules::npc))
            .apply(i, GuardRules::new)));

    /**
     * Every built-in key lives in the mod's own namespace.
     */
    private static Identifier path(String name) {
        return Identifier.fromNamespaceAndPath("murimcraft", name);
    }

    /**
     * The built-in rules, used when no registry value is present. There is no
     * axe entry.
     */
    public static final GuardRules DEFAULT = new GuardRules(
            Map.of(
                    path("sword"), new PathGuard(0.55f, 60f, 3, 1.0f, 0.45f),
                    path("saber"), new PathGuard(0.60f, 75f, 2, 1.2f, 0.45f),
                    path("staff"), new PathGuard(0.60f, 90f, 3, 1.2f, 0.45f),
                    path("fan"), new PathGuard(0.40f, 50f, 5, 0.8f, 0.45f),
                    path("hand"), new PathGuard(0.35f, 50f, 3, 0.9f, 0.45f),
                    path("mace"), new PathGuard(0.40f, 60f, 1, 1.0f, 0.45f),
                    path("spear"), new PathGuard(0.40f, 70f, 4, 1.1f, 0.45f),
                    path("trident"), new PathGuard(0.50f, 60f, 3, 1.0f, 0.45f)),
            new PathGuard(0.55f, 60f, 3, 1.0f, 0.45f),
            Map.of(),
            10, 6, 20, 8,
            new TechniqueShare(0.5f, 1.0f),
            0.75f,
            3,
            10,
            0.5f,
            new Breaks(0.35f, 2, 0.4f),
            new Body(0.05f, 0.02f),
            new Npc(30, 5.0f));

    /** The path's guard, or the fallback. */
    public PathGuard path(@Nullable Identifier path) {
        // A null path skips the map lookup, and both null and an unlisted path fall through to the
        // fallback.
        PathGuard g = path == null ? null : paths.get(path);
        return g != null ? g : fallback;
    }

    /** A sect's bias, or {@link SectGuard#NONE} for a sect with no entry. */
    public SectGuard sect(@Nullable Identifier sect) {
        // As with paths, a null or unlisted sect yields the neutral bias rather than null.
        SectGuard g = sect == null ? null : sects.get(sect);
        return g != null ? g : SectGuard.NONE;
    }

    /** Rules from the registry, or the built-ins when absent. */
    public static GuardRules of(RegistryAccess access) {
        // A missing registry and a missing default entry both end in null here, so the built-ins
        // cover either case.
        GuardRules rules = access.lookup(MurimRegistries.GUARD_RULES)
                .map(r -> r.getValue(MurimRegistries.DEFAULT_GUARD_RULES))
                .orElse(null);
        return rules != null ? rules : DEFAULT;
    }
}
