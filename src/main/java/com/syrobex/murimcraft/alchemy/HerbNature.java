package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A cultivated herb's nature: a short list of effects.
 *
 * A nature works one way or the other - on the pill, or in the brew - never both.
 * Brew-only natures carry only purity or forgive_line effects.
 */
public record HerbNature(List<Effect> effects, boolean scalesByBracket, boolean brewOnly) {
    public enum Type {
        IMPURE_MULT,
        QI_MULT,
        HEAL,
        SATURATION_MULT,
        DURATION_MULT,
        HEART_DEMON,
        IMPURE_ADD,
        /** One mob effect, named by id, for a number of seconds. */
        MOB_EFFECT,
        /** Names the illnesses it cures in ids. */
        CURE_ILLNESS,
        ANTIDOTE,
        /** value is a share in (0, 1]. */
        RESTORE_QI,
        /** Brew only. */
        PURITY,
        /** Brew only. */
        FORGIVE_LINE;

        /**
         * Natures name their types through this codec, so renaming a constant breaks every data
         * file that uses the old name.
         */
        public static final Codec<Type> CODEC = DataCodecs.enumCodec(Type.class);

        /** Whether this type works in the brew rather than on the pill. */
        boolean brew() {
            return this == PURITY || this == FORGIVE_LINE;
        }
    }

    /**
     * One effect of a nature. Multiplier types use value, additive types use amount;
     * fields a type does not use keep their defaults.
     */
    public record Effect(Type type, float value, float amount, int seconds, int amplifier,
                         Optional<Identifier> id, List<Identifier> ids) {
        /**
         * strict runs problem after decoding, so an effect that decodes but cannot work as written
         * is rejected with that message.
         */
        static final Codec<Effect> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Type.CODEC.fieldOf("type").forGetter(Effect::type),
                Codec.floatRange(0.0F, 4.0F).optionalFieldOf("value", 1.0F).forGetter(Effect::value),
                Codec.floatRange(-100.0F, 100.0F).optionalFieldOf("amount", 0.0F).forGetter(Effect::amount),
                Codec.intRange(0, 3600).optionalFieldOf("seconds", 0).forGetter(Effect::seconds),
                Codec.intRange(0, 4).optionalFieldOf("amplifier", 0).forGetter(Effect::amplifier),
                Identifier.CODEC.optionalFieldOf("id").forGetter(Effect::id),
                Identifier.CODEC.listOf().optionalFieldOf("ids", List.of()).forGetter(Effect::ids)
        ).apply(i, Effect::new)), Effect::problem);

        /** Why an effect cannot work as written, or null if it is fine. */
        private static String problem(Effect e) {
            return switch (e.type) {
                // A value of exactly 1 is the default and would multiply by one, so these types
                // must set value to something else.
                case IMPURE_MULT, QI_MULT, SATURATION_MULT, DURATION_MULT ->
                        e.value == 1.0F ? e.type + " needs a value other than 1" : null;
                case HEAL -> e.value < 1.0F ? "heal value is a multiplier of at least 1" : null;
                case HEART_DEMON, IMPURE_ADD, PURITY, FORGIVE_LINE ->
                        e.amount == 0.0F ? e.type + " needs an amount" : null;
                case MOB_EFFECT -> e.id.isEmpty() || e.seconds <= 0
                        ? "mob_effect needs an id and seconds" : null;
                case CURE_ILLNESS -> e.ids.isEmpty() ? "cure_illness needs ids" : null;
                case ANTIDOTE -> null;
                // Zero would restore nothing; value already decodes in [0, 4], so this narrows it
                // to (0, 1].
                case RESTORE_QI -> e.value <= 0.0F || e.value > 1.0F
                        ? "restore_qi value is a share in (0, 1]" : null;
            };
        }

        /** The multiplier with its distance from 1 scaled by s, never below 0. */
        public float mult(float s) {
            // Example: value 1.5 at s = 2 gives 1 + 0.5 * 2 = 2.0; value 0.5 at s = 3 gives -0.5,
            // clamped to 0.
            return Math.max(0.0F, 1.0F + (value - 1.0F) * s);
        }

        public float amount(float s) {
            return amount * s;
        }
    }

    public static final Codec<HerbNature> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Effect.CODEC.listOf(1, 4).fieldOf("effects").forGetter(HerbNature::effects),
            Codec.BOOL.optionalFieldOf("scales_by_bracket", true).forGetter(HerbNature::scalesByBracket),
            Codec.BOOL.optionalFieldOf("brew_only", false).forGetter(HerbNature::brewOnly)
    ).apply(i, HerbNature::new)), HerbNature::problem);

    public HerbNature {
        // List.copyOf makes the list unmodifiable and rejects null entries.
        effects = List.copyOf(effects);
    }

    private static String problem(HerbNature n) {
        boolean brew = n.effects.stream().anyMatch(e -> e.type.brew());
        boolean pill = n.effects.stream().anyMatch(e -> !e.type.brew());
        // A mixed list is rejected first, so the brew_only check below only sees all-brew or
        // all-pill lists.
        if (brew && pill)
            return "a nature works on the brew or on the pill, not both";
        // brew_only must match the effects exactly: true needs brew types, false forbids them.
        if (brew != n.brewOnly)
            return n.brewOnly
                ? "a brew_only nature needs purity or forgive_line effects"
                : "purity and forgive_line need brew_only";
        return null;
    }

    /** Sum of the scaled amounts of all effects of one type. */
    public float brewAmount(Type type, float s) {
        float sum = 0;
        for (Effect e : effects)
            if (e.type == type)
                sum += e.amount(s);
        return sum;
    }

    /** murimcraft.nature.<path>: the key depends only on the id's path. */
    public static String nameKey(Identifier id) {
        // Natures in different namespaces with the same path share one translation key.
        return "murimcraft.nature." + id.getPath();
    }

    public static String flavorKey(Identifier id) {
        return "murimcraft.nature." + id.getPath() + ".flavor";
    }

    public static final ResourceKey<Registry<HerbNature>> REGISTRY = ResourceKey.createRegistryKey(
            Identifier.fromNamespaceAndPath("murimcraft", "herb_nature"));

    /** The nature registered under id; empty without registries or for an unknown id. */
    public static Optional<HerbNature> lookup(HolderLookup.Provider registries, Identifier id) {
        // With no registries available the lookup is treated as an unknown id, not an error.
        if (registries == null)
            return Optional.empty();
        return registries.lookup(REGISTRY)
            .flatMap(l -> l.get(ResourceKey.create(REGISTRY, id)))
            .map(Holder::value);
    }
}
