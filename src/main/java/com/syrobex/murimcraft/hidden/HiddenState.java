/*
 * Immutable record of hidden sect progress: the sect ids heard of, those passed, and a rest
 * deadline per sect. Each update returns a new instance, or this one when nothing would change.
 * Ids added through hear or pass come back sorted and free of duplicates. All three fields are
 * optional in the codec, so missing data decodes as empty lists and an empty map.
 */
package com.syrobex.murimcraft.hidden;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;

/** Which hidden sects have been heard of and passed, and until when each one rests. */
public record HiddenState(List<Identifier> heard, List<Identifier> passed,
                          Map<Identifier, Long> restUntil) {
    public static final HiddenState EMPTY = new HiddenState(List.of(), List.of(), Map.of());
    public static final MapCodec<HiddenState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.listOf().optionalFieldOf("heard", List.of()).forGetter(HiddenState::heard),
            Identifier.CODEC.listOf().optionalFieldOf("passed", List.of()).forGetter(HiddenState::passed),
            Codec.unboundedMap(Identifier.CODEC, Codec.LONG).optionalFieldOf("rest_until", Map.of())
                    .forGetter(HiddenState::restUntil)).apply(i, HiddenState::new));
    public static final Codec<HiddenState> CODEC = MAP_CODEC.codec();

    public boolean heard(Identifier sect) {
        return this.heard.contains(sect);
    }

    public boolean passed(Identifier sect) {
        return this.passed.contains(sect);
    }

    public long restUntil(Identifier sect) {
        // Sects with no entry read as 0.
        return this.restUntil.getOrDefault(sect, 0L);
    }

    public HiddenState hear(Identifier sect) {
        // An id already heard returns this same instance, so repeated calls build nothing new.
        return heard(sect) ? this : new HiddenState(add(this.heard, sect), this.passed, this.restUntil);
    }

    public HiddenState pass(Identifier sect) {
        return passed(sect) ? this : new HiddenState(this.heard, add(this.passed, sect), this.restUntil);
    }

    /** Removes the sect from the passed list; whether it was heard of stays as it is. */
    public HiddenState forget(Identifier sect) {
        // Filtering drops every copy of the id, so an input list holding duplicates loses them
        // all.
        if (!passed(sect)) return this;
        return new HiddenState(this.heard, this.passed.stream()
                .filter(s -> !s.equals(sect)).toList(), this.restUntil);
    }

    /**
     * Always builds a new state; any earlier deadline for the sect is replaced, whether the new
     * one is later or earlier.
     */
    public HiddenState rest(Identifier sect, long until) {
        Map<Identifier, Long> m = new HashMap<>(this.restUntil);
        m.put(sect, until);
        return new HiddenState(this.heard, this.passed, Map.copyOf(m));
    }

    /**
     * Rebuilds the list through a TreeSet, so the result is sorted by Identifier's natural order
     * and has no duplicates, even if the input list had some.
     */
    private static List<Identifier> add(List<Identifier> list, Identifier id) {
        TreeSet<Identifier> s = new TreeSet<>(list);
        s.add(id);
        return List.copyOf(s);
    }
}
