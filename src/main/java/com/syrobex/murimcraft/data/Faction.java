/*
 * Decodes a faction: its member sect ids, a colour, a standing toward other factions from -1 to 1,
 * and deeds keyed by id, each a non-zero delta with a cap. Deltas and caps are bounded by MAX. The
 * outer check rejects a sect id listed twice.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public record Faction(List<Identifier> sects, int color,
                      Map<Identifier, Float> relations, Map<String, Deed> deeds) {

    public static final int MAX = 1000;

    public static final int SPILL_CAP = 250;

    /** Deed ids are lowercase letters, digits and underscores. */
    private static final Codec<String> DEED_ID = Codec.STRING.validate(s -> s.matches("[a-z0-9_]+")
            ? DataResult.success(s) : DataResult.error(() -> "deed ids are [a-z0-9_]+: " + s));

    /** One thing a faction can do: a non-zero {@code delta} and a {@code cap} that defaults to {@value #MAX}. */
    public record Deed(int delta, int cap) {
        /**
         * delta lies between -1000 and 1000 and may not be 0; cap lies between 0 and 1000 and
         * defaults to 1000.
         */
        static final Codec<Deed> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(-MAX, MAX).fieldOf("delta").forGetter(Deed::delta),
                Codec.intRange(0, MAX).optionalFieldOf("cap", MAX).forGetter(Deed::cap)
        ).apply(i, Deed::new)), d -> d.delta == 0 ? "delta must not be 0" : null);
    }

    /**
     * Counting distinct sect ids against the list size finds any repeat, such as the same id given
     * twice.
     */
    public static final Codec<Faction> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.listOf().optionalFieldOf("sects", List.of()).forGetter(Faction::sects),
            DataCodecs.COLOR.fieldOf("color").forGetter(Faction::color),
            Codec.unboundedMap(Identifier.CODEC, Codec.floatRange(-1F, 1F))
                    .optionalFieldOf("relations", Map.of()).forGetter(Faction::relations),
            Codec.unboundedMap(DEED_ID, Deed.CODEC).optionalFieldOf("deeds", Map.of())
                    .forGetter(Faction::deeds)
    ).apply(i, Faction::new)), f -> f.sects.size() != f.sects.stream().distinct().count()
            ? "sects listed twice" : null);
}
