package com.syrobex.murimcraft.alchemy.divine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/**
 * A datapacked divine pill: the base recipe it is brewed from, the item it
 * yields, and the effect it has when eaten. {@code alignment}, {@code element}
 * and {@code twin} are optional extras; {@code tint} colors its burst and
 * {@code order} sorts it among the others.
 */
public record DivinePill(
        Identifier base,
        Identifier result,
        DivineArtifact.Alignment alignment,
        Optional<ElementTable.Element> element,
        Optional<Identifier> twin,
        Effect effect,
        int tint,
        int order) {

    /** Datapack registry: {@code data/<ns>/murimcraft/divine_pill/*.json}. */
    public static final ResourceKey<Registry<DivinePill>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("murimcraft", "divine_pill"));

    /**
     * The parameters of a pill's effect; which keys matter depends on the type, and unknown keys
     * are carried but never read.
     */
    public record Effect(Type type, Map<String, Float> params) {
        static final Codec<Effect> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Type.CODEC.fieldOf("type").forGetter(Effect::type),
                Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("params", Map.of())
                        .forGetter(Effect::params))
                .apply(i, Effect::new)));

        /** A parameter from the pill's data, or the fallback when it is absent. */
        public float get(String key, float fallback) {
            // A key absent from the map falls back, so a pill with no params object behaves as if
            // every key held its default.
            Float v = params.get(key);
            return v == null ? fallback : v;
        }
    }

    /**
     * Only base, result and effect are required; alignment falls back to NEUTRAL, tint to an
     * opaque gold and order to the middle of its 0..99 range, and an order outside that range
     * fails the decode.
     */
    public static final Codec<DivinePill> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("base").forGetter(DivinePill::base),
            Identifier.CODEC.fieldOf("result").forGetter(DivinePill::result),
            DivineArtifact.Alignment.CODEC.optionalFieldOf("alignment", DivineArtifact.Alignment.NEUTRAL)
                    .forGetter(DivinePill::alignment),
            ElementTable.Element.CODEC.optionalFieldOf("element").forGetter(DivinePill::element),
            Identifier.CODEC.optionalFieldOf("twin").forGetter(DivinePill::twin),
            Effect.CODEC.fieldOf("effect").forGetter(DivinePill::effect),
            Codec.INT.optionalFieldOf("tint", 0xFFF2C94C).forGetter(DivinePill::tint),
            Codec.intRange(0, 99).optionalFieldOf("order", 50).forGetter(DivinePill::order))
            .apply(i, DivinePill::new)));

    /** What a pill does when eaten. */
    public enum Type {
        HEART_REBIRTH,
        HEAVENS_WARD,
        BLOOD_SEA,
        BONE_CHANGING,
        SECOND_LIFE,
        CORPSE_PUPPET,
        HEAVEN_EARTH,
        DANTIAN_REBIRTH;

        public static final Codec<Type> CODEC = DataCodecs.enumCodec(Type.class);
    }

    /** A pill with its registry id. */
    public record Known(Identifier id, DivinePill pill) {}

    /** Every datapacked pill, sorted by order and then by id. */
    public static List<Known> all(HolderLookup.@Nullable Provider registries) {
        // Without registries there is nothing to look up, so callers get an empty list rather than
        // null.
        List<Known> out = new ArrayList<>();
        if (registries == null) return out;
        registries.lookup(REGISTRY).ifPresent(l -> l.listElements()
                .forEach(h -> out.add(new Known(h.key().identifier(), h.value()))));
        // The id tiebreak keeps pills with equal order in a stable, repeatable sequence across
        // reloads.
        out.sort(Comparator
                .comparingInt((Known k) -> k.pill().order())
                .thenComparing(k -> k.id().toString()));
        return out;
    }

    /**
     * Looks a pill up by registry id; a null id or missing registries give null.
     */
    public static @Nullable Known get(
            HolderLookup.@Nullable Provider registries, @Nullable Identifier id) {
        if (id == null) return null;
        // A linear scan over the sorted list, so lookups cost one full listing each.
        for (Known k : all(registries)) if (k.id().equals(id)) return k;
        return null;
    }

    /** The pill whose result is this item. */
    public static @Nullable Known byResult(
            HolderLookup.@Nullable Provider registries, Identifier item) {
        // The first pill in sorted order wins when several share a result item.
        for (Known k : all(registries)) if (k.pill().result().equals(item)) return k;
        return null;
    }

    /** The pills brewed from this base recipe. */
    public static List<Known> fromBase(
            HolderLookup.@Nullable Provider registries, Identifier recipe) {
        // Empty when no pill names this recipe as its base.
        return all(registries).stream()
                .filter(k -> k.pill().base().equals(recipe))
                .toList();
    }

    /** Effect strength: +25% per pattern beyond the first, patterns clamped to 1..9. */
    public static float scale(int patterns) {
        // One pattern gives 1.0 and nine give 3.0; zero or negative counts are treated as one and
        // anything above nine as nine.
        return 1.0F + (Math.clamp(patterns, 1, 9) - 1) * 0.25F;
    }

    /** Lang key — {@code murimcraft:divine_pill} → {@code divine_pill.murimcraft.divine_pill}. */
    public String nameKey(Identifier id) {
        // The namespace comes before the path, so pills from different namespaces with the same
        // path get distinct keys.
        return "divine_pill." + id.getNamespace() + "." + id.getPath();
    }
}
