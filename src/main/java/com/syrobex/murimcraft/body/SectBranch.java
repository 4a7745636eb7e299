/*
 * Describes one branch of a sect as data in a dynamic registry: its side, an optional method, the
 * manuals it sells, its training entries and whether it is the sect's default. Both codecs pass a
 * check to DataCodecs.strict that yields an error message for a bad entry and null otherwise. The
 * static lookups read the registry through a HolderLookup.Provider. ofSect gathers and orders a
 * sect's branches, and core builds on it. teaching turns the branch's side into a pair of teaching
 * values.
 */
package com.syrobex.murimcraft.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The core component is read from the JSON field "default", not "core".
 */
public record SectBranch(Identifier sect, Side side, Optional<Identifier> method,
                         List<Sale> manuals, List<String> training, boolean core) {

    public static final ResourceKey<Registry<SectBranch>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("murimcraft", "sect_branch"));

    public enum Side {
        EXTERNAL, INTERNAL, CORE;

        public static final Codec<Side> CODEC = DataCodecs.enumCodec(Side.class);
    }

    /** One manual for sale: the rank and realm it asks, and its merit or emerald price. */
    public record Sale(Identifier item, Optional<String> rank, int realm, int merit, int emeralds) {

        /**
         * Absent realm, merit and emeralds all decode as 0, so the check fires exactly when
         * neither price is set. Emeralds are capped at 64 * 36 = 2304.
         */
        public static final Codec<Sale> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("item").forGetter(Sale::item),
                Codec.STRING.optionalFieldOf("rank").forGetter(Sale::rank),
                Codec.intRange(0, 9).optionalFieldOf("realm", 0).forGetter(Sale::realm),
                Codec.intRange(0, 1_000_000).optionalFieldOf("merit", 0).forGetter(Sale::merit),
                Codec.intRange(0, 64 * 36).optionalFieldOf("emeralds", 0).forGetter(Sale::emeralds)
        ).apply(i, Sale::new)), s -> s.merit <= 0 && s.emeralds <= 0
                ? "a sale names a merit or emerald price" : null);
    }

    /**
     * The check fails a branch marked default whose side is EXTERNAL or INTERNAL.
     */
    public static final Codec<SectBranch> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("sect").forGetter(SectBranch::sect),
            Side.CODEC.fieldOf("side").forGetter(SectBranch::side),
            Identifier.CODEC.optionalFieldOf("method").forGetter(SectBranch::method),
            Sale.CODEC.listOf().optionalFieldOf("manuals", List.of()).forGetter(SectBranch::manuals),
            Codec.STRING.listOf().optionalFieldOf("training", List.of()).forGetter(SectBranch::training),
            Codec.BOOL.optionalFieldOf("default", false).forGetter(SectBranch::core)
    ).apply(i, SectBranch::new)), b -> b.core && b.side != Side.CORE
            ? "a default branch is a core branch" : null);

    /**
     * Empty when the registry is not in the lookup or has no entry under id.
     */
    public static Optional<SectBranch> of(HolderLookup.Provider access, Identifier id) {
        return access.lookup(REGISTRY).flatMap(r -> r.get(ResourceKey.create(REGISTRY, id)))
                .map(Holder::value);
    }

    /** Every branch of one sect, core branch first, then the rest by id. */
    public static List<Map.Entry<Identifier, SectBranch>> ofSect(HolderLookup.Provider access, Identifier sect) {
        List<Map.Entry<Identifier, SectBranch>> out = new ArrayList<>();
        access.lookup(REGISTRY).ifPresent(r -> r.listElements().forEach(h -> {
            if (h.value().sect().equals(sect)) out.add(Map.entry(h.key().identifier(), h.value()));
        }));
        // Core entries sort before non-core ones, and ties fall back to identifier order. For
        // example, a non-core branch a:b and a core branch a:z come out as a:z, then a:b.
        out.sort((a, b) -> a.getValue().core() != b.getValue().core()
                ? (a.getValue().core() ? -1 : 1)
                : a.getKey().compareTo(b.getKey()));
        return out;
    }

    /** The default branch of a sect, if it has one. */
    public static Optional<Identifier> core(HolderLookup.Provider access, Identifier sect) {
        // Because of that order, when several branches are marked default, the one with the lowest
        // id wins.
        return ofSect(access, sect).stream().filter(e -> e.getValue().core())
                .map(Map.Entry::getKey).findFirst();
    }

    /** Translation key: {@code branch.<ns>.<path>}. */
    public static String nameKey(Identifier id) {
        return "branch." + id.getNamespace() + "." + id.getPath();
    }

    /** Teaching values for external and for internal manuals read at this branch. */
    public float[] teaching(BodyRules.Manuals m) {
        // Index 0 is the external value and index 1 the internal one; a core branch teaches both
        // at the core rate.
        return switch (side) {
            case EXTERNAL -> new float[]{m.branchSide(), 0f};
            case INTERNAL -> new float[]{0f, m.branchSide()};
            case CORE -> new float[]{m.branchCore(), m.branchCore()};
        };
    }
}
