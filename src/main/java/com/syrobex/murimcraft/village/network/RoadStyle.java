/*
 * Decodes a road style from data and picks block palettes from it. The top codec reads the
 * province and realm lists, a priority, a fallback flag and a map from tier key to Palette, then
 * hands each result to problem for checking. Palette gathers the nested Mix, Bridge, Tunnel and
 * Lamp records, each with its own codec. At build time palette() turns a RoadTier into one of the
 * declared palettes, falling back across tiers by position in TIER_KEYS.
 */
package com.syrobex.murimcraft.village.network;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A road's dress: the provinces and realms it covers, its priority, whether it is
 * the fallback style, and a palette per tier.
 */
public record RoadStyle(
        List<String> provinces,
        List<String> realms,
        int priority,
        boolean fallback,
        Map<String, Palette> tiers) {

    /** The tier keys, lowest first, in {@link RoadTier} order. */
    public static final List<String> TIER_KEYS = List.of("trail", "road", "stone", "grand");

    /** The blocks a road of one tier is built from. */
    public record Palette(
            Mix deck,
            Mix slab,
            Optional<Mix> edging,
            Optional<Identifier> edgingSlab,
            Optional<Mix> shoulder,
            Identifier footing,
            Bridge bridge,
            Optional<Tunnel> tunnel,
            Optional<Lamp> lamp,
            Optional<Identifier> parapet,
            Optional<Identifier> banner) {
        /**
         * Only deck, slab, footing and bridge are required; an absent optional key decodes to an
         * empty Optional, and data keys are snake_case, so edging_slab fills edgingSlab.
         */
        public static final Codec<Palette> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        Mix.CODEC.fieldOf("deck").forGetter(Palette::deck),
                        Mix.CODEC.fieldOf("slab").forGetter(Palette::slab),
                        Mix.CODEC.optionalFieldOf("edging").forGetter(Palette::edging),
                        Identifier.CODEC.optionalFieldOf("edging_slab").forGetter(Palette::edgingSlab),
                        Mix.CODEC.optionalFieldOf("shoulder").forGetter(Palette::shoulder),
                        Identifier.CODEC.fieldOf("footing").forGetter(Palette::footing),
                        Bridge.CODEC.fieldOf("bridge").forGetter(Palette::bridge),
                        Tunnel.CODEC.optionalFieldOf("tunnel").forGetter(Palette::tunnel),
                        Lamp.CODEC.optionalFieldOf("lamp").forGetter(Palette::lamp),
                        Identifier.CODEC.optionalFieldOf("parapet").forGetter(Palette::parapet),
                        Identifier.CODEC.optionalFieldOf("banner").forGetter(Palette::banner))
                .apply(i, Palette::new)));
    }

    /** Tunnel dressing: lining, arch and light blocks. */
    public record Tunnel(Identifier lining, Identifier arch, Identifier light) {
        /**
         * All three blocks are required, so a tunnel entry that gives only some of them fails to
         * decode.
         */
        public static final Codec<Tunnel> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        Identifier.CODEC.fieldOf("lining").forGetter(Tunnel::lining),
                        Identifier.CODEC.fieldOf("arch").forGetter(Tunnel::arch),
                        Identifier.CODEC.fieldOf("light").forGetter(Tunnel::light))
                .apply(i, Tunnel::new)));
    }

    /**
     * Street lamps: a {@code post} and a {@code light} block, a {@code height} of 1 to
     * 6 and a {@code spacing} of 4 to 256.
     */
    public record Lamp(Identifier post, Identifier light, int height, int spacing) {
        /**
         * Values outside the intRange bounds fail decoding rather than being clamped; for example,
         * a spacing of 2 is rejected.
         */
        public static final Codec<Lamp> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        Identifier.CODEC.fieldOf("post").forGetter(Lamp::post),
                        Identifier.CODEC.fieldOf("light").forGetter(Lamp::light),
                        Codec.intRange(1, 6).fieldOf("height").forGetter(Lamp::height),
                        Codec.intRange(4, 256).fieldOf("spacing").forGetter(Lamp::spacing))
                .apply(i, Lamp::new)));
    }

    /** A span's dress: deck, slab, pier and railing blocks. */
    public record Bridge(Identifier deck, Identifier slab, Identifier pier, Identifier railing) {
        /**
         * Every bridge field is required, so a tier cannot omit its bridge blocks.
         */
        public static final Codec<Bridge> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        Identifier.CODEC.fieldOf("deck").forGetter(Bridge::deck),
                        Identifier.CODEC.fieldOf("slab").forGetter(Bridge::slab),
                        Identifier.CODEC.fieldOf("pier").forGetter(Bridge::pier),
                        Identifier.CODEC.fieldOf("railing").forGetter(Bridge::railing))
                .apply(i, Bridge::new)));
    }

    /** A weighted pool of blocks. */
    public record Mix(List<Identifier> ids, List<Integer> weights) {
        /** Either a lone id (weight one) or a weighted pool, declared as a map. */
        public static final Codec<Mix> CODEC = Codec.either(
                        Identifier.CODEC, Codec.unboundedMap(Identifier.CODEC, Codec.intRange(1, 64)))
                .xmap(Mix::of, m -> m.ids.size() == 1
                        ? Either.<Identifier, Map<Identifier, Integer>>left(m.ids.getFirst())
                        : Either.<Identifier, Map<Identifier, Integer>>right(m.asMap()));

        /**
         * Turns the decoded Either into two parallel lists: a lone id gets weight 1, and a map's
         * ids are sorted by their string form so the result does not depend on map iteration
         * order; for example, {b: 3, a: 1} gives ids [a, b] and weights [1, 3].
         */
        static Mix of(Either<Identifier, Map<Identifier, Integer>> e) {
            return e.map(id -> new Mix(List.of(id), List.of(1)), weights -> {
                // Sorted by id for a stable order.
                var ids = new ArrayList<>(weights.keySet());
                ids.sort(Comparator.comparing(Identifier::toString));
                // Weights are looked up in the sorted id order, which keeps index i of both lists
                // paired.
                return new Mix(List.copyOf(ids), ids.stream()
                        .map(weights::get)
                        .toList());
            });
        }

        /**
         * Rebuilds the weighted map for encoding; the LinkedHashMap keeps the ids in list order.
         */
        Map<Identifier, Integer> asMap() {
            var m = new LinkedHashMap<Identifier, Integer>();
            for (int i = 0; i < ids.size(); i++) m.put(ids.get(i), weights.get(i));
            return m;
        }
    }

    /** Decodes a style, rejecting it with the message from {@link #problem}. */
    public static final Codec<RoadStyle> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                            Codec.STRING.listOf().optionalFieldOf("provinces", List.of()).forGetter(RoadStyle::provinces),
                            Codec.STRING.listOf().optionalFieldOf("realms", List.of()).forGetter(RoadStyle::realms),
                            Codec.INT.optionalFieldOf("priority", 0).forGetter(RoadStyle::priority),
                            Codec.BOOL.optionalFieldOf("fallback", false).forGetter(RoadStyle::fallback),
                            Codec.unboundedMap(Codec.STRING, Palette.CODEC)
                                    .fieldOf("tiers")
                                    .forGetter(RoadStyle::tiers))
                    .apply(i, RoadStyle::new)),
            RoadStyle::problem);

    /** The palette for this tier, or the nearest lower one, else the nearest higher one. */
    public Palette palette(RoadTier tier) {
        // Searches from the requested tier downward, relying on TIER_KEYS position t matching
        // RoadTier ordinal t; for example, a stone request against a style with only trail and
        // grand checks stone, road, then trail, and returns trail.
        for (int t = tier.ordinal(); t >= 0; t--) {
            Palette p = tiers.get(TIER_KEYS.get(t));
            if (p != null) return p;
        }
        // Or up.
        for (int t = tier.ordinal() + 1; t < TIER_KEYS.size(); t++) {
            // Reached only when no tier at or below the request is defined; for example, a trail
            // request against a style with only grand returns grand.
            Palette p = tiers.get(TIER_KEYS.get(t));
            if (p != null) return p;
        }
        // problem reports an empty tier map and any unknown tier key, so this fires only for a
        // style whose tiers skipped that check.
        throw new IllegalStateException("road style without tiers");
    }

    /** Whether this style lists {@code key} as a province or a realm. */
    public boolean covers(String key) {
        // A fallback style passes problem only with both lists empty, so this returns false for
        // every key on such a style.
        return provinces.contains(key) || realms.contains(key);
    }

    /**
     * Returns the first fault found, checking tiers, then provinces, then realms, then the
     * fallback rule, or null when the style is acceptable.
     */
    private static String problem(RoadStyle s) {
        if (s.tiers.isEmpty()) return "a road style needs at least one tier";
        // Every tier key must be one of TIER_KEYS; a key such as "path" is reported along with the
        // allowed list.
        for (var k : s.tiers.keySet())
            if (!TIER_KEYS.contains(k)) return "unknown road tier '" + k + "' (one of " + TIER_KEYS + ")";
        // Province and realm names must come from the key lists in RoadStyles.
        for (var p : s.provinces)
            if (!RoadStyles.PROVINCE_KEYS.contains(p)) return "unknown province '" + p + "'";
        for (var r : s.realms)
            if (!RoadStyles.REALM_KEYS.contains(r)) return "unknown realm '" + r + "' (one of " + RoadStyles.REALM_KEYS
                    + ")";
        // The fallback style may not also claim specific provinces or realms.
        if (s.fallback && (!s.provinces.isEmpty() || !s.realms.isEmpty()))
            return "the fallback style covers every other column; it lists no provinces or realms";
        return null;
    }
}
