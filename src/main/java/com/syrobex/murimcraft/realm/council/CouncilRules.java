/*
 * Turns a faction's council settings from JSON into an immutable record, filling each absent key
 * with a default and rejecting integers outside their ranges. The nested Ai record is decoded by
 * its own codec inside the outer one. of() fetches the faction's "council" section through
 * RealmRules, parses it once and caches the result per faction. When there is no such section it
 * yields NONE. Decode errors and an npc_fill larger than npc_names surface as exceptions.
 */
package com.syrobex.murimcraft.realm.council;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.realm.RealmRules;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code council} subsection of a faction's realm_rules as a Codec record. Immutable.
 * Absent = NONE ({@code name} blank).
 *
 * @param ai tuning knobs for council AI decisions: tael reserves, the loyalty floor,
 *     temper and vote thresholds.
 */
public record CouncilRules(String name, String roll, List<String> seats, int npcFill,
                           List<String> npcNames, boolean decrees, boolean wars, int voteMinutes,
                           Ai ai) {

    /** AI decision knobs; every field is optional and falls back to {@link #DEFAULT}. */
    public record Ai(int warReserveTaels, int decreeReserveTaels, int unrestLoyalty, int temper,
                     int loyalYes, int loyalNo, int swayMerit) {
        /**
         * These values are the fallbacks for every optionalFieldOf below, so an "ai" object naming
         * only some keys keeps the rest at these numbers.
         */
        public static final Ai DEFAULT = new Ai(2000, 2000, 40, 10, 75, 30, 7500);
        /**
         * Each range is checked on decode, so temper 51 or unrest_loyalty 101 fails the whole
         * parse.
         */
        static final Codec<Ai> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 10_000_000).optionalFieldOf("war_reserve_taels", DEFAULT.warReserveTaels()).forGetter(Ai::warReserveTaels),
                Codec.intRange(0, 10_000_000).optionalFieldOf("decree_reserve_taels", DEFAULT.decreeReserveTaels()).forGetter(Ai::decreeReserveTaels),
                Codec.intRange(0, 100).optionalFieldOf("unrest_loyalty", DEFAULT.unrestLoyalty()).forGetter(Ai::unrestLoyalty),
                Codec.intRange(0, 50).optionalFieldOf("temper", DEFAULT.temper()).forGetter(Ai::temper),
                Codec.intRange(0, 101).optionalFieldOf("loyal_yes", DEFAULT.loyalYes()).forGetter(Ai::loyalYes),
                Codec.intRange(0, 100).optionalFieldOf("loyal_no", DEFAULT.loyalNo()).forGetter(Ai::loyalNo),
                Codec.intRange(0, 1_000_000).optionalFieldOf("sway_merit", DEFAULT.swayMerit()).forGetter(Ai::swayMerit)
        ).apply(i, Ai::new));
    }

    /**
     * Fields must stay in constructor order, since apply hands them to CouncilRules::new by
     * position. A missing "name" decodes to "Council of Elders", not the blank name NONE carries.
     */
    static final Codec<CouncilRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("name", "Council of Elders").forGetter(CouncilRules::name),
            Codec.STRING.optionalFieldOf("roll", "").forGetter(CouncilRules::roll),
            Codec.STRING.listOf().optionalFieldOf("seats", List.of()).forGetter(CouncilRules::seats),
            Codec.intRange(0, 64).optionalFieldOf("npc_fill", 0).forGetter(CouncilRules::npcFill),
            Codec.STRING.listOf().optionalFieldOf("npc_names", List.of()).forGetter(CouncilRules::npcNames),
            Codec.BOOL.optionalFieldOf("decrees", true).forGetter(CouncilRules::decrees),
            Codec.BOOL.optionalFieldOf("wars", true).forGetter(CouncilRules::wars),
            Codec.intRange(1, 10080).optionalFieldOf("vote_minutes", 10).forGetter(CouncilRules::voteMinutes),
            Ai.CODEC.optionalFieldOf("ai", Ai.DEFAULT).forGetter(CouncilRules::ai)
    ).apply(i, CouncilRules::new));

    /**
     * Runs for codec-built and directly built instances alike.
     */
    public CouncilRules {
        // List.copyOf gives unmodifiable lists and throws on a null list or null element.
        seats = List.copyOf(seats);
        npcNames = List.copyOf(npcNames);
        // Each filled NPC seat needs a name: npc_fill 3 with two names throws.
        if (npcNames.size() < npcFill) {
            throw new IllegalArgumentException(
                    "realm_rules council: npc_fill " + npcFill + " needs as many npc_names");
        }
    }

    /** The NONE stance: decree and war perms off, vote window 10 minutes, AI defaults. */
    public static final CouncilRules NONE = new CouncilRules("", "", List.of(), 0, List.of(),
            false, false, 10, Ai.DEFAULT);

    /** Vote window in ticks, minutes * 1200. */
    public long voteTicks() {
        // 1200 ticks per minute at 20 ticks a second; the default 10 minutes gives 12000.
        return voteMinutes * 1_200L;
    }

    /**
     * A codec error becomes an IllegalStateException whose message starts with the section name.
     */
    public static CouncilRules parse(JsonElement json) {
        return CODEC.parse(JsonOps.INSTANCE, json)
                .getOrThrow(m -> new IllegalStateException("realm_rules council: " + m));
    }

    /**
     * Shared by all callers, so a concurrent map guards it.
     */
    private static final Map<String, CouncilRules> CACHE = new ConcurrentHashMap<>();

    /** Parse-once lookup by faction; results stay cached and are never invalidated. */
    public static CouncilRules of(String faction) {
        // If parse throws, computeIfAbsent stores nothing and rethrows, so a later call for that
        // faction tries again.
        return CACHE.computeIfAbsent(faction,
                f -> RealmRules.section(f, "council").map(CouncilRules::parse).orElse(NONE));
    }
}
