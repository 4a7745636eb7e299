package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.combat.motion.Layers;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Rules shared by techniques: per-axis reach growth by realm, the palm
 * consumables, the realm from which environment damage applies, the layer
 * share and the motion clamp.
 */
public record TechniqueRules(
        Map<Growth, Curve> reach,
        List<Identifier> palms,
        int environmentRealm,
        List<Float> layerShare,
        float motionClamp) {

    public TechniqueRules(Map<Growth, Curve> reach, List<Identifier> palms, int environmentRealm) {
        // Layer share and motion clamp take the same defaults the codec uses when those fields are
        // absent.
        this(reach, palms, environmentRealm, Layers.DEFAULT_SHARE, 3f);
    }

    /** A scale per realm (ten entries); from {@code unboundedFrom} on the
     *  technique counts as unbounded. */
    public record Curve(List<Float> scale, int unboundedFrom) {
        /**
         * Exactly ten scales, each in 0.1 to 100; unbounded_from defaults to 10, which no realm
         * index of the scale list reaches.
         */
        public static final Codec<Curve> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0.1f, 100f).listOf(10, 10).fieldOf("scale").forGetter(Curve::scale),
                Codec.intRange(0, 10).optionalFieldOf("unbounded_from", 10)
                        .forGetter(Curve::unboundedFrom)
        ).apply(i, Curve::new));

        public float at(int realm) {
            // Realms outside the list clamp to its ends, so realm -1 reads entry 0 and realm 15
            // reads entry 9.
            return this.scale.get(Math.clamp(realm, 0, this.scale.size() - 1));
        }

        public boolean unbounded(int realm) {
            return realm >= this.unboundedFrom;
        }
    }

    /** What a technique grows with the realm. */
    public enum Growth {
        // NONE never has a curve
        NONE,
        MELEE,
        CONE,
        RANGED,
        PALM;

        static final Codec<Growth> CODEC = DataCodecs.enumCodec(Growth.class);
    }

    public static final TechniqueRules DEFAULT = new TechniqueRules(Map.of(), List.of(), 6);

    public static final Codec<TechniqueRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Growth.CODEC, Curve.CODEC).optionalFieldOf("reach", Map.of())
                    .forGetter(TechniqueRules::reach),
            Identifier.CODEC.listOf().optionalFieldOf("palms", List.of())
                    .forGetter(TechniqueRules::palms),
            Codec.intRange(0, 8).optionalFieldOf("environment_damage_realm", 6)
                    .forGetter(TechniqueRules::environmentRealm),
            Codec.floatRange(0f, 4f).listOf(10, 10).optionalFieldOf("layer_share", Layers.DEFAULT_SHARE)
                    .forGetter(TechniqueRules::layerShare),
            Codec.floatRange(0f, 10f).optionalFieldOf("motion_clamp", 3f)
                    .forGetter(TechniqueRules::motionClamp)
    ).apply(i, TechniqueRules::new));

    public TechniqueRules {
        // EnumMap keeps curves in Growth order, which fixes the order problem() reports in; an
        // empty map stays the shared immutable one.
        reach = reach.isEmpty() ? Map.of() : new EnumMap<>(reach);
        palms = List.copyOf(palms);
        layerShare = List.copyOf(layerShare);
    }

    public Optional<Curve> curve(Growth growth) {
        // NONE is answered empty even if a map somehow holds it, so it always scales by 1 and is
        // never unbounded.
        return growth == Growth.NONE ? Optional.empty() : Optional.ofNullable(this.reach.get(growth));
    }

    /** The scale an axis delivers at this realm - an unset axis scales by 1. */
    public float scale(Growth growth, int realm) {
        return this.curve(growth).map(c -> c.at(realm)).orElse(1f);
    }

    public boolean unbounded(Growth growth, int realm) {
        return this.curve(growth).map(c -> c.unbounded(realm)).orElse(false);
    }

    public Set<Identifier> palmSet() {
        return Set.copyOf(this.palms);
    }

    /** A curve that shrinks from one realm to the next is an authoring mistake. */
    String problem() {
        for (var e : this.reach.entrySet()) {
            var s = e.getValue().scale();
            for (int l = 1; l < s.size(); l++) {
                if (s.get(l) < s.get(l - 1)) {
                    return "technique_rules.reach." + DataCodecs.name(e.getKey()) + " must not shrink at L" + l;
                }
            }
        }
        // Null means the rules passed.
        return null;
    }
}
