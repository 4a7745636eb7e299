package com.syrobex.murimcraft.village.city.fronts;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The rules for city fronts, read from {@value #RESOURCE}: how likely a city of each kind gets a
 * branch or a hideout, the branch's weighted sects, {@code people} and {@code realm} ranges, and
 * the hideout's wares, merit wares, buy table, daily merit cap and supply pack.
 */
public record FrontRules(Branch branch, Hideout hideout) {

    /**
     * The path starts with a slash, so Class.getResourceAsStream resolves it from the classpath
     * root rather than beside this class.
     */
    public static final String RESOURCE = "/data/murimcraft/city/fronts.json";

    /** A sect and its weight when one is picked. */
    public record Weighted(Identifier sect, int weight) {
        /**
         * Both fields are required; a missing sect or weight fails the whole parse instead of
         * defaulting.
         */
        static final Codec<Weighted> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("sect").forGetter(Weighted::sect),
                Codec.INT.fieldOf("weight").forGetter(Weighted::weight))
                .apply(i, Weighted::new));
    }

    /**
     * The branch: {@code chance} per city kind, the weighted {@code sects} per kind, the
     * two-entry {@code people} and {@code realm} ranges, the {@code small_max} size and the
     * {@code small_only} list.
     */
    public record Branch(Map<String, Double> chance, Map<String, List<Weighted>> sects,
                         List<Integer> people, List<Integer> realm, int smallMax,
                         List<String> smallOnly) {
        /**
         * people and realm must hold exactly two integers each; any other length makes the parse
         * fail with the resource name in the message.
         */
        static final Codec<Branch> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
                        .fieldOf("chance").forGetter(Branch::chance),
                Codec.unboundedMap(Codec.STRING, Weighted.CODEC.listOf())
                        .fieldOf("sects").forGetter(Branch::sects),
                Codec.INT.listOf(2, 2).fieldOf("people").forGetter(Branch::people),
                Codec.INT.listOf(2, 2).fieldOf("realm").forGetter(Branch::realm),
                Codec.INT.fieldOf("small_max").forGetter(Branch::smallMax),
                Codec.STRING.listOf().fieldOf("small_only").forGetter(Branch::smallOnly))
                .apply(i, Branch::new));
    }

    /** One barter price: an item and how many of it. */
    public record Cost(Identifier item, int count) {
        /**
         * An omitted count reads as 1, so a barter entry naming only an item costs one of it.
         */
        static final Codec<Cost> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("item").forGetter(Cost::item),
                Codec.INT.optionalFieldOf("count", 1).forGetter(Cost::count))
                .apply(i, Cost::new));
    }

    /**
     * One ware. {@code rank} is the lowest cult rank that sees it, {@code taels} a tael price,
     * {@code barter} a goods-for-goods trade, {@code merit} the cult-merit price (0 cannot be
     * bought with merit) and {@code uses} how often each trade can be made. A ware offers
     * whichever of tael/barter are set.
     */
    public record Ware(Identifier item, int count, int taels, Optional<Cost> barter,
                       int merit, int rank, int uses) {
        /**
         * Defaults: count 1, taels 0, merit 0, rank 0, uses 8. A ware with taels 0 and no barter
         * yields no offer at all in the wares screen.
         */
        static final Codec<Ware> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("item").forGetter(Ware::item),
                Codec.INT.optionalFieldOf("count", 1).forGetter(Ware::count),
                Codec.INT.optionalFieldOf("taels", 0).forGetter(Ware::taels),
                Cost.CODEC.optionalFieldOf("barter").forGetter(Ware::barter),
                Codec.INT.optionalFieldOf("merit", 0).forGetter(Ware::merit),
                Codec.INT.optionalFieldOf("rank", 0).forGetter(Ware::rank),
                Codec.INT.optionalFieldOf("uses", 8).forGetter(Ware::uses))
                .apply(i, Ware::new));
    }

    /** One buy: an item or an item tag, and the merit the table pays. */
    public record Buy(Optional<Identifier> item, Optional<Identifier> tag, int merit) {
        /**
         * Neither item nor tag is required here; an entry with both absent parses but never
         * matches any stack when prices are looked up.
         */
        static final Codec<Buy> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.optionalFieldOf("item").forGetter(Buy::item),
                Identifier.CODEC.optionalFieldOf("tag").forGetter(Buy::tag),
                Codec.INT.fieldOf("merit").forGetter(Buy::merit))
                .apply(i, Buy::new));
    }

    /** One supply weight: item, stack count, and how likely the pack draw picks it. */
    public record Supply(Identifier item, int count, int weight) {
        /**
         * Weight defaults to 1, so items listed without a weight are drawn equally often; a weight
         * of 0 or below is treated as 0 when drawing.
         */
        static final Codec<Supply> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("item").forGetter(Supply::item),
                Codec.INT.optionalFieldOf("count", 1).forGetter(Supply::count),
                Codec.INT.optionalFieldOf("weight", 1).forGetter(Supply::weight))
                .apply(i, Supply::new));
    }

    /** The daily supply pack: at most {@code per_day} draws, each rolling {@code rolls} weighted items. */
    public record Supplies(int perDay, int rolls, List<Supply> items) {
        /**
         * per_day and rolls are required; rolls of 0 still counts as a draw for the day but hands
         * out nothing.
         */
        static final Codec<Supplies> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("per_day").forGetter(Supplies::perDay),
                Codec.INT.fieldOf("rolls").forGetter(Supplies::rolls),
                Supply.CODEC.listOf().fieldOf("items").forGetter(Supplies::items))
                .apply(i, Supplies::new));
    }

    /** The hideout: per-kind {@code chance}, the {@code wares} for taels or barter, the
     *  {@code merit_wares} for merit, the buy table, the daily merit sell cap, and the supply pack. */
    public record Hideout(Map<String, Double> chance, List<Ware> wares, List<Ware> meritWares,
                          List<Buy> buys, int meritPerDay, Supplies supplies) {
        /**
         * merit_wares accepts at most seven entries, more fails the parse; each becomes one
         * numbered option in the merit menu.
         */
        static final Codec<Hideout> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
                        .fieldOf("chance").forGetter(Hideout::chance),
                Ware.CODEC.listOf().fieldOf("wares").forGetter(Hideout::wares),
                Ware.CODEC.listOf(0, 7).fieldOf("merit_wares").forGetter(Hideout::meritWares),
                Buy.CODEC.listOf().fieldOf("buys").forGetter(Hideout::buys),
                Codec.INT.fieldOf("merit_per_day").forGetter(Hideout::meritPerDay),
                Supplies.CODEC.fieldOf("supplies").forGetter(Hideout::supplies))
                .apply(i, Hideout::new));
    }

    /**
     * Every field of both sections is required at the top level; only fields declared optional
     * inside them may be left out.
     */
    public static final Codec<FrontRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Branch.CODEC.fieldOf("branch").forGetter(FrontRules::branch),
            Hideout.CODEC.fieldOf("hideout").forGetter(FrontRules::hideout))
            .apply(i, FrontRules::new));

    /**
     * Filled lazily by get(); volatile so other threads see the parsed rules once published.
     */
    private static volatile FrontRules loaded;
    /** Rules set directly; when present they are used instead of reading the resource. */
    public static volatile FrontRules test;

    /**
     * The test rules win over the resource whenever set. Two threads racing on first use may each
     * parse the file; the last write is kept, and both results come from the same resource.
     */
    public static FrontRules get() {
        FrontRules t = test;
        if (t != null) return t;
        FrontRules r = loaded;
        if (r == null) loaded = r = read();
        return r;
    }

    /**
     * Any failure, whether resource absent, bad JSON or codec error, is raised as
     * IllegalStateException naming the resource, so the first get() throws rather than yielding
     * partial rules.
     */
    private static FrontRules read() {
        try (InputStream in = FrontRules.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IllegalStateException("missing " + RESOURCE);
            JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return CODEC.parse(JsonOps.INSTANCE, json)
                    .getOrThrow(error -> new IllegalStateException(RESOURCE + ": " + error));
        } catch (IOException e) {
            throw new IllegalStateException(RESOURCE, e);
        }
    }

    /** Chance a city of this kind has a branch front. */
    public double branchChance(String city) {
        // A city kind absent from the map has chance 0, so it never gets a branch.
        return branch.chance.getOrDefault(city, 0.0);
    }

    /** Chance a city of this kind has a hideout front. */
    public double hideoutChance(String city) {
        // A city kind absent from the map has chance 0, so it never gets a hideout.
        return hideout.chance.getOrDefault(city, 0.0);
    }

    static {
        Murimcraft.LOGGER.debug("front rules from {}", RESOURCE);
    }
}
