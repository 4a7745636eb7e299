/*
 * Describes one herb species read from data and checks it as it is decoded. CODEC assembles the
 * entry from one codec per nested record; each field codec enforces its own numeric range or enum,
 * and REF keeps biome and soil references as strings. After the fields decode, the whole record
 * goes through problem, which enforces the rules that span sections: bracket weights, farmability
 * and guardian limits. regrowDays falls back to HerbRegrowth's tier-based value unless the harvest
 * section gives its own.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * One herb species, as declared in data. Rules that span several fields, such
 * as "not farmable at tier 4", are checked by {@link #problem(Herb)} when the
 * entry is decoded.
 */
public record Herb(
        Identifier item, Optional<Identifier> seed, Form form, int tier,
        ElementTable.Element element, Identifier nature, int maxBracket,
        Habitat habitat, WorldGen worldgen, Optional<Guardian> guardian,
        Optional<Farm> farm, Harvest harvest
) {

    /** The plant's physical form. */
    public enum Form {
        /**
         * problem treats MUSHROOM and CAVE_DRIP specially when deciding whether a farm section is
         * allowed and whether it needs a seed.
         */
        CROP, FLOWER, ROOT, MUSHROOM, CLIFF, AQUATIC, CAVE_DRIP;
        public static final Codec<Form> CODEC = DataCodecs.enumCodec(Form.class);
    }

    /** Where, within a biome, the plant sits. */
    public enum Spot {
        OPEN, UNDER_CANOPY, CLIFF_EDGE, CAVE, UNDERWATER, NEAR_LAVA, NEAR_WATER;
        public static final Codec<Spot> CODEC = DataCodecs.enumCodec(Spot.class);
    }

    /** What happens to a farmed plant outside its native biome. */
    public enum Foreign {
        /**
         * When a farm section leaves out "foreign", its codec uses SLOW.
         */
        SLOW, NEVER_MATURES;
        public static final Codec<Foreign> CODEC = DataCodecs.enumCodec(Foreign.class);
    }

    /** An inclusive integer range written as {@code [min, max]}. */
    public record Range(int min, int max) {
        /**
         * The data must hold exactly two integers, and each must lie within [lo, hi]. Equal ends
         * are accepted, so [3, 3] is a one-value range. [5, 2] fails because min is above max, and
         * [1, 2, 3] fails on its size. Encoding writes the pair back as a two-element list.
         */
        static Codec<Range> codec(int lo, int hi) {
            return Codec.intRange(lo, hi).listOf().comapFlatMap(l -> {
                if (l.size() != 2) return DataResult.error(() -> "a range is [min, max], got " + l);
                if (l.get(0) > l.get(1)) return DataResult.error(() -> "range min above max: " + l);
                return DataResult.success(new Range(l.get(0), l.get(1)));
            }, r -> List.of(r.min, r.max));
        }
    }

    /** An id or a {@code #tag}, kept as written and resolved when read. */
    private static final Codec<String> REF = Codec.STRING.validate(s -> {
        // One leading # is stripped only for the parse check. The stored string keeps it, and
        // HerbCropBlock.nativeBiome uses it to choose between a tag lookup and a single-biome
        // lookup.
        String id = s.startsWith("#") ? s.substring(1) : s;
        return Identifier.tryParse(id) != null
                ? DataResult.success(s)
                : DataResult.error(() -> "not an id or #tag: " + s);
    });

    /**
     * light is limited to 0..15 and y to -64..320, with both ends inclusive.
     */
    public record Habitat(String biomes, String soil, Range light, Range y, Spot spot) {
        static final Codec<Habitat> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                REF.fieldOf("biomes").forGetter(Habitat::biomes),
                REF.fieldOf("soil").forGetter(Habitat::soil),
                Range.codec(0, 15).fieldOf("light").forGetter(Habitat::light),
                Range.codec(-64, 320).fieldOf("y").forGetter(Habitat::y),
                Spot.CODEC.fieldOf("spot").forGetter(Habitat::spot)
        ).apply(i, Habitat::new)));
    }

    /**
     * The length of bracketWeights is not checked here; problem requires six entries. Each weight
     * must be 0..1000, so the sum can never be negative.
     */
    public record WorldGen(float chunkChance, Range patch, List<Integer> bracketWeights) {
        static final Codec<WorldGen> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 1f).fieldOf("chunk_chance").forGetter(WorldGen::chunkChance),
                Range.codec(1, 16).fieldOf("patch").forGetter(WorldGen::patch),
                Codec.intRange(0, 1000).listOf().fieldOf("bracket_weights").forGetter(WorldGen::bracketWeights)
        ).apply(i, WorldGen::new)));
    }

    /**
     * fromBracket is 1..5 here, and problem also keeps it at or below the herb's max_bracket.
     */
    public record Guardian(int fromBracket, Identifier pool) {
        static final Codec<Guardian> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 5).fieldOf("from_bracket").forGetter(Guardian::fromBracket),
                Identifier.CODEC.fieldOf("pool").forGetter(Guardian::pool)
        ).apply(i, Guardian::new)));
    }

    /**
     * When left out, extra_seed_chance is 0, native_bonus is 1.5 and foreign is SLOW.
     */
    public record Farm(float growthMult, Range seedReturn, float extraSeedChance,
                       float nativeBonus, Foreign foreign) {
        static final Codec<Farm> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.05f, 16f).fieldOf("growth_mult").forGetter(Farm::growthMult),
                Range.codec(0, 4).fieldOf("seed_return").forGetter(Farm::seedReturn),
                Codec.floatRange(0f, 1f).optionalFieldOf("extra_seed_chance", 0f).forGetter(Farm::extraSeedChance),
                Codec.floatRange(1f, 4f).optionalFieldOf("native_bonus", 1.5f).forGetter(Farm::nativeBonus),
                Foreign.CODEC.optionalFieldOf("foreign", Foreign.SLOW).forGetter(Farm::foreign)
        ).apply(i, Farm::new)));
    }

    /**
     * An empty regrowDays means the herb uses its tier's default; see regrowDays below.
     */
    public record Harvest(float carefulSeconds, int roughPenalty, int harvesterTier, Optional<Integer> regrowDays) {
        static final Codec<Harvest> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 30f).fieldOf("careful_seconds").forGetter(Harvest::carefulSeconds),
                Codec.intRange(0, 5).fieldOf("rough_penalty").forGetter(Harvest::roughPenalty),
                Codec.intRange(1, 3).fieldOf("harvester_tier").forGetter(Harvest::harvesterTier),
                Codec.intRange(1, 365).optionalFieldOf("regrow_days").forGetter(Harvest::regrowDays)
        ).apply(i, Harvest::new)));
    }

    /**
     * seed, guardian and farm are optional; every other field must be present. Herb::problem is
     * handed to DataCodecs.strict together with the field codec.
     */
    public static final Codec<Herb> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("item").forGetter(Herb::item),
            Identifier.CODEC.optionalFieldOf("seed").forGetter(Herb::seed),
            Form.CODEC.fieldOf("form").forGetter(Herb::form),
            Codec.intRange(1, 4).fieldOf("tier").forGetter(Herb::tier),
            ElementTable.Element.CODEC.fieldOf("element").forGetter(Herb::element),
            Identifier.CODEC.fieldOf("nature").forGetter(Herb::nature),
            Codec.intRange(1, 5).fieldOf("max_bracket").forGetter(Herb::maxBracket),
            Habitat.CODEC.fieldOf("habitat").forGetter(Herb::habitat),
            WorldGen.CODEC.fieldOf("worldgen").forGetter(Herb::worldgen),
            Guardian.CODEC.optionalFieldOf("guardian").forGetter(Herb::guardian),
            Farm.CODEC.optionalFieldOf("farm").forGetter(Herb::farm),
            Harvest.CODEC.fieldOf("harvest").forGetter(Herb::harvest)
    ).apply(i, Herb::new)), Herb::problem);

    /** The herb's tier-keyed regrow time, unless the entry overrides it. */
    public int regrowDays() {
        // orElseGet calls HerbRegrowth only when the harvest section has no regrow_days.
        return harvest.regrowDays().orElseGet(() -> HerbRegrowth.regrowDays(tier));
    }

    /** The rules that cannot live in the field types because they span fields. */
    private static String problem(Herb h) {
        // The first rule that fails gives the message. The size check runs first because the
        // checks after it index w up to position 5.
        List<Integer> w = h.worldgen.bracketWeights;
        if (w.size() != 6) return "bracket_weights needs 6 entries (brackets 0..5)";
        // Weights can't be negative, so a sum of zero means every weight is zero.
        if (w.stream().mapToInt(Integer::intValue).sum() <= 0)
            return "bracket_weights are all zero: nothing could generate";
        // The loop checks only brackets above maxBracket. With max_bracket 3 it checks indices 4
        // and 5; with 5 it checks nothing.
        for (int b = h.maxBracket + 1; b <= 5; b++)
            if (w.get(b) > 0) return "bracket_weights[" + b + "] > 0 above max_bracket " + h.maxBracket;
        if (w.get(0) > 0) return "bracket 0 (Cultivated) is farm-only: its worldgen weight must be 0";
        // A herb with a farm section must be tier 3 or below and must not be CAVE_DRIP.
        if (h.farm.isPresent() && h.tier >= 4) return "a tier 4 herb is not farmable";
        if (h.farm.isPresent() && h.form == Form.CAVE_DRIP) return "a cave-drip herb is not farmable";
        // A farmed mushroom must have no seed, while any other farmed form needs one. A herb with
        // no farm section may not declare a seed at all.
        if (h.farm.isPresent() && h.form != Form.MUSHROOM && h.seed.isEmpty())
            return "a farmable herb needs a seed item (only mushrooms plant themselves)";
        if (h.farm.isPresent() && h.form == Form.MUSHROOM && h.seed.isPresent())
            return "a mushroom herb plants its own bracket-0 item: no seed item";
        if (h.farm.isEmpty() && h.seed.isPresent())
            return "a seed item without a farm section";
        if (h.guardian.isPresent() && h.guardian.get().fromBracket > h.maxBracket)
            return "guardian from_bracket above max_bracket";
        // null means the entry broke none of these rules.
        return null;
    }
}
