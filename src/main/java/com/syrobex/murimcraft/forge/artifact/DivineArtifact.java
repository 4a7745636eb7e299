/*
 * Defines the datapack shape of one artifact and decodes it through a strict codec. Item, path,
 * alignment, property and home are required, while judgement, lines, spirit start, hidden, twin
 * and pair fall back to defaults or empty. Rules pair a string engine id with named float
 * parameters, which are read through get() with a caller-supplied fallback.
 */
package com.syrobex.murimcraft.forge.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * One legendary artifact's complete, data-driven definition.
 */
public record DivineArtifact(
        Identifier item,
        String path,
        Alignment alignment,
        /** The twin artifact, if any. */
        Optional<Identifier> twin,
        Rule property,
        /** The judgement rule; {@link Rule#NONE} when absent. */
        Rule judgement,
        String home,
        /** Number of lines, 0–8. */
        int lines,
        /** The weapon spirit's starting stage, 0–3. */
        int spiritStart,
        Hidden hidden,
        /** The paired artifact, if any. */
        Optional<Identifier> pair
) {

    public enum Alignment {
        RIGHTEOUS, DEMONIC, NEUTRAL;

        public static final Codec<Alignment> CODEC = DataCodecs.enumCodec(Alignment.class);
    }

    public enum Hidden {
        NONE,
        MASTER,
        CULT;

        public static final Codec<Hidden> CODEC = DataCodecs.enumCodec(Hidden.class);
    }

    /**
     * A rule is an engine id plus its numeric parameters.
     */
    public record Rule(String id, Map<String, Float> params) {
        /**
         * A rule's id must be 1 to 48 characters. Params may be omitted and then decode as an
         * empty map, so every get() returns its fallback.
         */
        public static final Codec<Rule> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.string(1, 48).fieldOf("id").forGetter(Rule::id),
                Codec.unboundedMap(Codec.STRING, Codec.FLOAT)
                        .optionalFieldOf("params", Map.of()).forGetter(Rule::params)
        ).apply(i, Rule::new)));

        /** The empty rule. */
        public static final Rule NONE = new Rule("none", Map.of());

        /**
         * Example: with params {radius: 4}, get("radius", 2) gives 4, while get("power", 1) gives
         * the fallback 1.
         */
        public float get(String key, float fallback) {
            Float v = params.get(key);
            return v == null ? fallback : v;
        }
    }

    public static final Codec<DivineArtifact> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("item").forGetter(DivineArtifact::item),
            Codec.string(1, 32).fieldOf("path").forGetter(DivineArtifact::path),
            Alignment.CODEC.fieldOf("alignment").forGetter(DivineArtifact::alignment),
            Identifier.CODEC.optionalFieldOf("twin").forGetter(DivineArtifact::twin),
            Rule.CODEC.fieldOf("property").forGetter(DivineArtifact::property),
            Rule.CODEC.optionalFieldOf("judgement", Rule.NONE).forGetter(DivineArtifact::judgement),
            Codec.string(1, 48).fieldOf("home").forGetter(DivineArtifact::home),
            Codec.intRange(0, 8).optionalFieldOf("lines", 0).forGetter(DivineArtifact::lines),
            Codec.intRange(0, 3).optionalFieldOf("spirit_start", 1).forGetter(DivineArtifact::spiritStart),
            Hidden.CODEC.optionalFieldOf("hidden", Hidden.NONE).forGetter(DivineArtifact::hidden),
            Identifier.CODEC.optionalFieldOf("pair").forGetter(DivineArtifact::pair)
    ).apply(i, DivineArtifact::new)));

    /** The lower-cased path of an artifact id. */
    public static String name(Identifier id) {
        // Locale.ROOT keeps the lower-casing independent of the JVM's default locale.
        return id.getPath().toLowerCase(Locale.ROOT);
    }
}
