/*
 * Describes one tribulation variant read from data: a When clause choosing which cultivators it
 * applies to, the look of its sky and its ambience sounds. Every codec here is wrapped in
 * DataCodecs.strict. The when field may be omitted and then decodes to When.ANY, while sky and
 * ambience must be present. Callers test When.matches with a cultivator's realm, alignment,
 * optional sect and heart demon value.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * priority is any int and defaults to 0 when omitted.
 */
public record Tribulation(int priority, When when, Sky sky, Ambience ambience) {
    /**
     * Unset clauses in {@code when} match everything.
     */
    public static final Codec<Tribulation> CODEC = DataCodecs.strict(RecordCodecBuilder.<Tribulation>mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("priority", 0).forGetter(Tribulation::priority),
            Tribulation.When.CODEC.optionalFieldOf("when", When.ANY).forGetter(Tribulation::when),
            Tribulation.Sky.CODEC.fieldOf("sky").forGetter(Tribulation::sky),
            Tribulation.Ambience.CODEC.fieldOf("ambience").forGetter(Tribulation::ambience)
    ).apply(i, Tribulation::new)));

    public record When(List<Integer> realms, List<CultivationMethod.Alignment> alignments,
                       List<Identifier> sects, float minHeartDemon) {
        /**
         * Empty lists and a zero threshold match every realm, alignment and sect, and any heart
         * demon value of 0 or more.
         */
        public static final When ANY = new When(List.of(), List.of(), List.of(), 0);
        /**
         * realms accepts values from 0 to 8 and min_heart_demon from 0 to 100; each omitted field
         * decodes to its wildcard.
         */
        static final Codec<When> CODEC = DataCodecs.strict(RecordCodecBuilder.<When>mapCodec(i -> i.group(
                Codec.intRange(0, 8).listOf().optionalFieldOf("realms", List.of()).forGetter(When::realms),
                CultivationMethod.Alignment.CODEC.listOf().optionalFieldOf("alignments", List.of())
                        .forGetter(When::alignments),
                Identifier.CODEC.listOf().optionalFieldOf("sects", List.of()).forGetter(When::sects),
                Codec.floatRange(0, 100).optionalFieldOf("min_heart_demon", 0f).forGetter(When::minHeartDemon)
        ).apply(i, When::new)));

        /**
         * All four clauses must hold. An empty list skips its clause, but a non-empty sects list
         * fails when sect is empty. For example, realms [3, 4] rejects realm 5 whatever the other
         * clauses say, and minHeartDemon 20 accepts 20 but not 19.5.
         */
        public boolean matches(int realm, CultivationMethod.Alignment alignment, Optional<Identifier> sect,
                               float heartDemon) {
            return (this.realms.isEmpty() || this.realms.contains(realm))
                    && (this.alignments.isEmpty() || this.alignments.contains(alignment))
                    && (this.sects.isEmpty() || sect.filter(this.sects::contains).isPresent())
                    && heartDemon >= this.minHeartDemon;
        }
    }

    /**
     * The look of the tribulation sky: colours, cloud shape and bolts.
     */
    public record Sky(Style style, int cloud, int lit, int glow, int bolt, int tint, float darken, float radius,
                      float base, float thickness, float swirl, int arms, float eye,
                      float turbulence, float boltWidth, float branches) {
        /**
         * Every Sky field is required. Colours go through DataCodecs.COLOR and darken, turbulence
         * and branches through DataCodecs.UNIT; the rest carry their own ranges, such as arms from
         * 1 to 8 and eye from 0 to 0.6.
         */
        static final Codec<Sky> CODEC = DataCodecs.strict(RecordCodecBuilder.<Sky>mapCodec(i -> i.group(
                Style.CODEC.fieldOf("style").forGetter(Sky::style),
                DataCodecs.COLOR.fieldOf("cloud").forGetter(Sky::cloud),
                DataCodecs.COLOR.fieldOf("lit").forGetter(Sky::lit),
                DataCodecs.COLOR.fieldOf("glow").forGetter(Sky::glow),
                DataCodecs.COLOR.fieldOf("bolt").forGetter(Sky::bolt),
                DataCodecs.COLOR.fieldOf("tint").forGetter(Sky::tint),
                DataCodecs.UNIT.fieldOf("darken").forGetter(Sky::darken),
                Codec.floatRange(24, 256).fieldOf("radius").forGetter(Sky::radius),
                Codec.floatRange(12, 160).fieldOf("base").forGetter(Sky::base),
                Codec.floatRange(6, 120).fieldOf("thickness").forGetter(Sky::thickness),
                Codec.floatRange(0, 2).fieldOf("swirl").forGetter(Sky::swirl),
                Codec.intRange(1, 8).fieldOf("arms").forGetter(Sky::arms),
                Codec.floatRange(0, 0.6f).fieldOf("eye").forGetter(Sky::eye),
                DataCodecs.UNIT.fieldOf("turbulence").forGetter(Sky::turbulence),
                Codec.floatRange(0.05f, 4).fieldOf("bolt_width").forGetter(Sky::boltWidth),
                DataCodecs.UNIT.fieldOf("branches").forGetter(Sky::branches)
        ).apply(i, Sky::new)));
    }

    public record Ambience(List<Identifier> fall, List<Identifier> wind, boolean debris,
                           Optional<Identifier> ambient, Optional<Identifier> strike,
                           Optional<Identifier> clear) {
        /**
         * Only debris has a default other than empty, namely true; fall and wind default to empty
         * lists, and ambient, strike and clear may each be omitted.
         */
        static final Codec<Ambience> CODEC = DataCodecs.strict(RecordCodecBuilder.<Ambience>mapCodec(i -> i.group(
                Identifier.CODEC.listOf().optionalFieldOf("fall", List.of()).forGetter(Ambience::fall),
                Identifier.CODEC.listOf().optionalFieldOf("wind", List.of()).forGetter(Ambience::wind),
                Codec.BOOL.optionalFieldOf("debris", true).forGetter(Ambience::debris),
                Identifier.CODEC.optionalFieldOf("ambient").forGetter(Ambience::ambient),
                Identifier.CODEC.optionalFieldOf("strike").forGetter(Ambience::strike),
                Identifier.CODEC.optionalFieldOf("clear").forGetter(Ambience::clear)
        ).apply(i, Ambience::new)));
    }

    public enum Style {
        LIGHTNING, FLAME, FROST, VOID, BLOOD, HEART_DEMON;

        /**
         * Public, unlike the package-private codecs of When, Sky and Ambience.
         */
        public static final Codec<Style> CODEC = DataCodecs.enumCodec(Style.class);
    }
}
