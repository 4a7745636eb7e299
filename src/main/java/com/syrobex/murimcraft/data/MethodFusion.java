/*
 * Decodes a fusion recipe: two to four input groups, each written as a bare method id or a list of
 * 1-16 ids, plus a result id and requirement fields with ranges and defaults. The compact
 * constructor stores the groups as unmodifiable copies, which uses() and allInputs() then query.
 */
package com.syrobex.murimcraft.data;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A fusion of two to four inputs into a result method. Each input is
 * either a single method id or a list of 1-16 method ids.
 */
public record MethodFusion(
        List<List<Identifier>> inputs,
        Identifier result,
        int realm,
        float innerQi,
        int ponder,
        boolean sea,
        Optional<Identifier> cutscene
) {

    /**
     * Codec.either tries a single id first and falls back to a list, so decoding always yields a
     * list. Encoding writes a one-element group back as a bare id, so ["a:b"] comes out as "a:b".
     */
    static final Codec<List<Identifier>> INPUT = Codec.either(
                    Identifier.CODEC, Identifier.CODEC.listOf(1, 16))
            .xmap(
                    e -> e.map(List::of, List::copyOf),
                    l -> l.size() == 1 ? Either.left(l.getFirst()) : Either.right(l)
            );

    public static final Codec<MethodFusion> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            INPUT.listOf(2, 4).fieldOf("inputs").forGetter(MethodFusion::inputs),
            Identifier.CODEC.fieldOf("result").forGetter(MethodFusion::result),
            Codec.intRange(0, 8).optionalFieldOf("realm", 0).forGetter(MethodFusion::realm),
            Codec.floatRange(0.0f, 100_000.0f).optionalFieldOf("inner_qi", 0.0f).forGetter(MethodFusion::innerQi),
            Codec.intRange(1, 3600).optionalFieldOf("ponder_seconds", 60).forGetter(MethodFusion::ponder),
            Codec.BOOL.optionalFieldOf("sea", false).forGetter(MethodFusion::sea),
            Identifier.CODEC.optionalFieldOf("cutscene").forGetter(MethodFusion::cutscene)
    ).apply(i, MethodFusion::new)), f -> {
        // Returns a message when any group contains the result id, for example inputs [[a, b],
        // [c]] with result b.
        for (List<Identifier> in : f.inputs)
            if (in.contains(f.result))
                return "a fusion cannot use its own result " + f.result + " as an input";
        return null;
    });

    public MethodFusion {
        // List.copyOf on each group plus Stream.toList make both levels unmodifiable; List.copyOf
        // throws NullPointerException on a null id.
        inputs = inputs.stream().map(List::copyOf).toList();
    }

    public boolean uses(Identifier method) {
        for (List<Identifier> in : inputs) if (in.contains(method)) return true;
        return false;
    }

    /** Flattened input ids. */
    public List<Identifier> allInputs() {
        // Flattened in group order; an id listed in two groups appears twice.
        return inputs.stream().flatMap(Collection::stream).toList();
    }
}
