/*
 * Holds a saved player-made art as one flat immutable record, while its stored form nests the
 * lineage fields in a separate Line block. CODEC splits the record into top-level fields plus a
 * Line when encoding and flattens them back when decoding, and lost returns an updated copy
 * instead of changing state. The Effect enum gives each on-hit effect a cost factor, and Draft
 * holds a submitted design's fields without any lineage data.
 */
package com.syrobex.murimcraft.create;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.Technique;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * A creator's art as the server remembers it: the shape they built (pieces by id), the headline
 * numbers, the visual payload (FX ids + colour) and the lineage bookkeeping.
 */
public record CreatedArt(Identifier id, String name,
                         UUID creator, String creatorName,
                         Technique.Archetype form, List<Identifier> pieces,
                         Effect effect, float damageScale, float size,
                         int qiColour, List<Identifier> fx, boolean secret, int generation,
                         float accuracy, float qiCost, float insightSpent,
                         boolean lost, boolean refunded, int realm, float power) {
    /**
     * The record has twenty components, more than one builder group takes, so the last eight
     * travel through Line: the getter packs them from the art and the apply lambda unpacks them in
     * the same order. damageScale is stored under the key damage, and a missing colour decodes as
     * 0xFFFFFF.
     */
    public static final Codec<CreatedArt> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(CreatedArt::id),
            Codec.STRING.fieldOf("name").forGetter(CreatedArt::name),
            UUIDUtil.CODEC.fieldOf("creator").forGetter(CreatedArt::creator),
            Codec.STRING.optionalFieldOf("creator_name", "").forGetter(CreatedArt::creatorName),
            DataCodecs.enumCodec(Technique.Archetype.class).fieldOf("form").forGetter(CreatedArt::form),
            Identifier.CODEC.listOf().fieldOf("pieces").forGetter(CreatedArt::pieces),
            Effect.CODEC.optionalFieldOf("effect", Effect.NONE).forGetter(CreatedArt::effect),
            Codec.FLOAT.fieldOf("damage").forGetter(CreatedArt::damageScale),
            Codec.FLOAT.fieldOf("size").forGetter(CreatedArt::size),
            Codec.INT.optionalFieldOf("colour", 0xFFFFFF).forGetter(CreatedArt::qiColour),
            Identifier.CODEC.listOf().optionalFieldOf("fx", List.of()).forGetter(CreatedArt::fx),
            Codec.BOOL.optionalFieldOf("secret", false).forGetter(CreatedArt::secret),
            Line.CODEC.fieldOf("line").forGetter(a -> new Line(a.generation(), a.accuracy(),
                    a.qiCost(), a.insightSpent(), a.lost(), a.refunded(), a.realm(), a.power()))
    ).apply(i, (id, name, creator, creatorName, form, pieces, effect, damage, size,
                colour, fx, secret, line) -> new CreatedArt(id, name, creator, creatorName,
            form, pieces, effect, damage, size, colour, fx, secret, line.generation(),
            line.accuracy(), line.qiCost(), line.insightSpent(), line.lost(), line.refunded(),
            line.realm(), line.power())));

    /** This art marked lost, with the given refund verdict. */
    public CreatedArt lost(boolean refunded) {
        // Copies every field unchanged except lost, which is forced true, and refunded, which
        // comes from the argument; calling it on an already lost art only replaces the refund
        // verdict.
        return new CreatedArt(id, name, creator, creatorName, form, pieces, effect,
                damageScale, size, qiColour, fx, secret, generation, accuracy, qiCost,
                insightSpent, true, refunded, realm, power);
    }

    /** One effect optionally applied on hit. */
    public enum Effect {
        NONE, POISON, FREEZE, PULL, STUN, SILENCE, PIERCE, HEAL, CHAIN;
        public static final Codec<Effect> CODEC = DataCodecs.enumCodec(Effect.class);

        /** Cost multiplier of this effect. */
        public float factor() {
            // The switch names each constant, so adding one without a case stops compiling. HEAL
            // is the only factor below 1, cheaper than NONE; a cost of 10 becomes 8 with HEAL, 11
            // with POISON and 12 with PIERCE or CHAIN.
            return switch (this) {
                case NONE -> 1f;
                case HEAL -> 0.8f;
                case POISON, FREEZE, PULL -> 1.1f;
                case STUN, SILENCE -> 1.15f;
                case PIERCE, CHAIN -> 1.2f;
            };
        }
    }

    /** A submitted design: name, form, picked pieces and options. */
    public record Draft(String name, Technique.Archetype form, List<Identifier> pieces,
                        Effect effect, float damageScale, float size, int qiColour,
                        List<Identifier> fx, boolean secret) {}

    /** The lineage bookkeeping block, stored under "line". */
    private record Line(int generation, float accuracy, float qiCost, float insightSpent,
                        boolean lost, boolean refunded, int realm, float power) {
        /**
         * generation is limited to 0..2, so a stored 3 fails decoding. accuracy defaults to 1, and
         * insight, lost and refunded default to 0 or false, while qi, realm and power must be
         * present. The keys qi and insight hold qiCost and insightSpent.
         */
        static final Codec<Line> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 2)
                        .optionalFieldOf("generation", 0).forGetter(Line::generation),
                Codec.FLOAT.optionalFieldOf("accuracy", 1f).forGetter(Line::accuracy),
                Codec.FLOAT.fieldOf("qi").forGetter(Line::qiCost),
                Codec.FLOAT.optionalFieldOf("insight", 0f).forGetter(Line::insightSpent),
                Codec.BOOL.optionalFieldOf("lost", false).forGetter(Line::lost),
                Codec.BOOL.optionalFieldOf("refunded", false).forGetter(Line::refunded),
                Codec.INT.fieldOf("realm").forGetter(Line::realm),
                Codec.FLOAT.fieldOf("power").forGetter(Line::power)
        ).apply(i, Line::new));
    }
}
