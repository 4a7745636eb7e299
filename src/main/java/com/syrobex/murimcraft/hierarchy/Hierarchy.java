/*
 * Describes one sect's rank ladder as decoded from data. The record codec builds each nested part
 * from its own codec, fills omitted optional fields with defaults, and hands the whole value to
 * problem for the cross-field rules that per-field ranges cannot express. Ranks are indexed from 0
 * at the top down to lowest() at the bottom. The lookup methods (indexOf, rankIndex, qualifies,
 * artRank) all work in those indices, and indexOf and rankIndex fall back to the bottom rank
 * instead of failing.
 */
package com.syrobex.murimcraft.hierarchy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * A sect's command ladder: ranks ordered from the top down, kill rules, the merit exchange,
 * the arts it governs, its enemies and its titles.
 */
public record Hierarchy(
        Identifier sect,
        String faction,
        List<Rank> ranks,
        /**
         * Merit granted the first time a member crosses into each realm, indexed by realm (one entry
         * per realm, 0..8, realm 0 grants none).
         */
        List<Integer> realmMerit,
        KillRules kills,
        Exchange exchange,
        /**
         * Techniques mapped to the rank id they ask; an art that is not listed asks no rank.
         */
        Map<Identifier, String> arts,
        /**
         * Sects this one counts as enemies; defaults to the righteous alliance.
         */
        List<Identifier> enemies,
        int service,
        /**
         * Seated positions held outside the rank ladder. Empty by default.
         */
        List<Rank> titles) {

    /**
     * A named holder at realm 0..8; a blank name is rejected, and titleProblem allows holders only
     * on titles.
     */
    public record NpcHolder(String name, int realm) {
        static final Codec<NpcHolder> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.validate(s -> s.isBlank()
                        ? com.mojang.serialization.DataResult.error(() -> "blank holder name")
                        : com.mojang.serialization.DataResult.success(s)).fieldOf("name").forGetter(NpcHolder::name),
                Codec.intRange(0, 8).fieldOf("realm").forGetter(NpcHolder::realm)
        ).apply(i, NpcHolder::new)));
    }

    /**
     * A rank counts as seated when seats is above 0; npcSeat and holders are only accepted
     * together with the rules in problem and titleProblem.
     */
    public record Rank(String id, int merit, float qiRegen, int realm, int seats, boolean npcSeat,
                       List<NpcHolder> holders, List<String> perks) {
        /**
         * Builds an unseated rank with realm 0, no holders and no perks.
         */
        public Rank(String id, int merit, float qiRegen) {
            this(id, merit, qiRegen, 0, 0, false, List.of(), List.of());
        }
        public boolean seated() { return seats > 0; }

        /**
         * Ids must be one or more lowercase letters or underscores, so "outer_disciple" passes and
         * "Elder1" fails; only id and merit are required.
         */
        static final Codec<Rank> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.validate(s -> s.matches("[a-z_]+") ? DataResult.success(s) : DataResult.error(() -> "bad rank id " + s)).fieldOf("id").forGetter(Rank::id),
                Codec.intRange(0, 1_000_000).fieldOf("merit").forGetter(Rank::merit),
                Codec.floatRange(0f, 0.5f).optionalFieldOf("qi_regen", 0f).forGetter(Rank::qiRegen),
                Codec.intRange(0, 9).optionalFieldOf("realm", 0).forGetter(Rank::realm),
                Codec.intRange(0, 64).optionalFieldOf("seats", 0).forGetter(Rank::seats),
                Codec.BOOL.optionalFieldOf("npc_seat", false).forGetter(Rank::npcSeat),
                NpcHolder.CODEC.listOf().optionalFieldOf("holders", List.of()).forGetter(Rank::holders),
                Codec.STRING.listOf().optionalFieldOf("perks", List.of()).forGetter(Rank::perks)
        ).apply(i, Rank::new)));
    }

    /**
     * Inputs to MeritMath.killMerit and flatKillMerit.
     */
    public record KillRules(int base, int perVictimRealm, int strongerPerRealm, int weakerPerRealm,
                            int minimum, int cooldownTicks, int commoner, int monster) {
        /**
         * Used when kills is omitted; each field also falls back to its DEFAULT value, so a
         * partial kills object mixes given and default numbers.
         */
        public static final KillRules DEFAULT = new KillRules(10, 8, 12, 4, 1, 24000, 0, 0);

        static final Codec<KillRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 10_000).optionalFieldOf("base", DEFAULT.base).forGetter(KillRules::base),
                Codec.intRange(0, 10_000).optionalFieldOf("per_victim_realm", DEFAULT.perVictimRealm).forGetter(KillRules::perVictimRealm),
                Codec.intRange(0, 10_000).optionalFieldOf("stronger_per_realm", DEFAULT.strongerPerRealm).forGetter(KillRules::strongerPerRealm),
                Codec.intRange(0, 10_000).optionalFieldOf("weaker_per_realm", DEFAULT.weakerPerRealm).forGetter(KillRules::weakerPerRealm),
                Codec.intRange(0, 10_000).optionalFieldOf("minimum", DEFAULT.minimum).forGetter(KillRules::minimum),
                Codec.intRange(0, 1_728_000).optionalFieldOf("cooldown_ticks", DEFAULT.cooldownTicks).forGetter(KillRules::cooldownTicks),
                Codec.intRange(0, 10_000).optionalFieldOf("commoner", DEFAULT.commoner).forGetter(KillRules::commoner),
                Codec.intRange(0, 10_000).optionalFieldOf("monster", DEFAULT.monster).forGetter(KillRules::monster)
        ).apply(i, KillRules::new)));
    }

    /**
     * The codec lets item and tag both be optional; problem rejects an offer with both or neither,
     * and merit is at least 1.
     */
    public record Offer(Optional<Identifier> item, Optional<Identifier> tag, int merit) {
        static final Codec<Offer> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.optionalFieldOf("item").forGetter(Offer::item),
                Identifier.CODEC.optionalFieldOf("tag").forGetter(Offer::tag),
                Codec.intRange(1, 10_000).fieldOf("merit").forGetter(Offer::merit)
        ).apply(i, Offer::new)));
    }

    /** A manual sold for a merit price, tied to a rank id of this hierarchy. */
    public record ManualSale(Identifier item, String rank, int price) {
        /**
         * The rank string is not checked here; problem requires it to name a rank of this ladder.
         */
        static final Codec<ManualSale> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("item").forGetter(ManualSale::item),
                Codec.STRING.fieldOf("rank").forGetter(ManualSale::rank),
                Codec.intRange(1, 1_000_000).fieldOf("price").forGetter(ManualSale::price)
        ).apply(i, ManualSale::new)));

    }

    public record Exchange(List<Offer> offers, List<ManualSale> manuals) {
        /**
         * Used when exchange is omitted.
         */
        public static final Exchange NONE = new Exchange(List.of(), List.of());

        static final Codec<Exchange> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Offer.CODEC.listOf().optionalFieldOf("offers", List.of()).forGetter(Exchange::offers),
                ManualSale.CODEC.listOf().optionalFieldOf("manuals", List.of()).forGetter(Exchange::manuals)
        ).apply(i, Exchange::new)));

        /**
         * Returns the first manual with this item; problem forbids listing an item twice, so at
         * most one can match.
         */
        public Optional<ManualSale> sale(Identifier item) {
            for (var m : manuals) if (m.item().equals(item)) return Optional.of(m);
            return Optional.empty();
        }
    }

    /** Default enemy: the righteous alliance. */
    static final Identifier ALLIANCE = Identifier.fromNamespaceAndPath("murimcraft", "righteous");

    /**
     * Ranks must hold 2 to 64 entries and titles at most 16; enemies falls back to ALLIANCE only
     * when the field is absent, so an explicit empty list means no enemies.
     */
    public static final Codec<Hierarchy> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("sect").forGetter(Hierarchy::sect),
            Codec.STRING.fieldOf("faction").forGetter(Hierarchy::faction),
            Rank.CODEC.listOf(2, 64).fieldOf("ranks").forGetter(Hierarchy::ranks),
            Codec.intRange(0, 100_000).listOf().optionalFieldOf("realm_merit", List.of()).forGetter(Hierarchy::realmMerit),
            KillRules.CODEC.optionalFieldOf("kills", KillRules.DEFAULT).forGetter(Hierarchy::kills),
            Exchange.CODEC.optionalFieldOf("exchange", Exchange.NONE).forGetter(Hierarchy::exchange),
            Codec.unboundedMap(Identifier.CODEC, Codec.STRING).optionalFieldOf("arts", Map.of()).forGetter(Hierarchy::arts),
            Identifier.CODEC.listOf().optionalFieldOf("enemies", List.of(ALLIANCE)).forGetter(Hierarchy::enemies),
            Codec.intRange(0, 10_000).optionalFieldOf("service", 0).forGetter(Hierarchy::service),
            Rank.CODEC.listOf(0, 16).optionalFieldOf("titles", List.of()).forGetter(Hierarchy::titles)
    ).apply(i, Hierarchy::new)), Hierarchy::problem);

    /**
     * Returns the first broken rule as a message, or null when all pass. Merit must fall strictly
     * going down and reach exactly 0 on the last rank: 500, 100, 0 passes, while 500, 500, 0 or
     * 500, 100, 10 fail. Realm may stay equal but never rise going down.
     */
    static String problem(Hierarchy h) {
        // Filled with every rank id here, then reused below to check manual and art ranks, so
        // those checks must run after this loop.
        Set<String> ids = new HashSet<>();
        for (int k = 0; k < h.ranks.size(); k++) {
            var r = h.ranks.get(k);
            if (!ids.add(r.id())) return "duplicate rank " + r.id();
            boolean last = k == h.ranks.size() - 1;
            if (last && r.merit() != 0) return "the last rank is free (merit 0): " + r.id();
            if (!last && r.merit() <= 0) return "only the last rank is free (merit 0): " + r.id();
            if (k > 0 && r.merit() >= h.ranks.get(k - 1).merit())
                return "rank " + r.id() + " does not ask less merit than the rank above it";
            if (k > 0 && r.realm() > h.ranks.get(k - 1).realm())
                return "rank " + r.id() + " asks a higher realm than the rank above it";
            // The last rank, which indexOf and rankIndex fall back to, may not be seated.
            if (last && r.seated()) return "the entry rank cannot be a limited seat: " + r.id();
            if (r.npcSeat() && !r.seated()) return "npc_seat needs seats: " + r.id();
            // Holders are accepted only on titles.
            if (!r.holders().isEmpty()) return "holders belong on titles, not ranks: " + r.id();
        }
        // titleProblem reads hasSeats over the ranks, so title rules come after the ladder checks.
        String titleProblem = titleProblem(h);
        if (titleProblem != null) return titleProblem;
        // An empty table is allowed; otherwise it needs exactly nine entries, realms 0 to 8.
        if (!h.realmMerit.isEmpty() && h.realmMerit.size() != 9)
            return "realm_merit has one entry per realm 0..8";
        if (!h.realmMerit.isEmpty() && h.realmMerit.getFirst() != 0)
            return "realm 0 grants no merit";
        // Equal presence catches both cases at once: both set, or neither set.
        for (var o : h.exchange.offers()) {
            if (o.item().isPresent() == o.tag().isPresent())
                return "an offer needs exactly one of item or tag";
        }
        // Manual items must be unique, and each manual rank must be a ladder id, not a title id.
        Set<Identifier> sold = new HashSet<>();
        for (var m : h.exchange.manuals()) {
            if (!sold.add(m.item())) return "manual " + m.item() + " is listed twice";
            if (!ids.contains(m.rank())) return "manual rank " + m.rank() + " is not in this hierarchy";
        }
        // Every art must name a ladder rank, so artRank never reaches the fallback of indexOf for
        // decoded data.
        for (var a : h.arts.entrySet()) {
            if (!ids.contains(a.getValue()))
                return "art " + a.getKey() + " needs unknown rank " + a.getValue();
        }
        return null;
    }

    /** Titles: unique ids, seats above 0, at least one holder and no more holders than seats,
     *  merit and realm not rising down the list, holder names unique across all titles. */
    private static String titleProblem(Hierarchy h) {
        // No titles means nothing to check.
        if (h.titles.isEmpty()) return null;
        // Titles and seated ranks are mutually exclusive.
        if (h.hasSeats()) return "a ladder with titles cannot also seat its ranks "
                + "(both would use the same seat roll)";
        var ids = new java.util.HashSet<String>();
        // Shared across all titles, so a holder name may appear only once in the whole hierarchy.
        var names = new java.util.HashSet<String>();
        for (int k = 0; k < h.titles.size(); k++) {
            var t = h.titles.get(k);
            if (!ids.add(t.id())) return "duplicate title " + t.id();
            if (!t.seated()) return "title " + t.id() + " needs seats";
            if (t.npcSeat()) return "title " + t.id() + ": npc_seat is not used on titles, "
                    + "list holders instead";
            if (t.holders().size() > t.seats())
                return "title " + t.id() + " has more holders than seats";
            // Unlike ranks, titles may ask equal merit; only a rise is rejected.
            if (k > 0 && t.merit() > h.titles.get(k - 1).merit())
                return "title " + t.id() + " asks more merit than the title above it";
            if (k > 0 && t.realm() > h.titles.get(k - 1).realm())
                return "title " + t.id() + " asks a higher realm than the title above it";
            // Runs after the holder-count check, so an over-full title reports that problem first.
            if (t.holders().isEmpty()) return "title " + t.id() + " needs a holder "
                    + "(its examiner for a vacant seat)";
            for (var holder : t.holders()) {
                if (!names.add(holder.name()))
                    return "title " + t.id() + ": holder " + holder.name() + " is named twice";
            }
        }
        return null;
    }

    /** Index of a title, -1 for none. */
    public int titleIndex(String id) {
        // Linear scan by id; -1 when no title matches.
        for (int k = 0; k < titles.size(); k++) if (titles.get(k).id().equals(id)) return k;
        return -1;
    }

    /**
     * Index of the rank an art asks; empty when the sect does not list the art.
     */
    public Optional<Integer> artRank(Identifier technique) {
        // Empty when the technique is absent from arts; otherwise its rank id is turned into an
        // index through indexOf.
        return Optional.ofNullable(arts.get(technique)).map(this::indexOf);
    }

    /**
     * Index of the bottom rank; the codec guarantees at least two ranks.
     */
    public int lowest() {
        return ranks.size() - 1;
    }

    /** Index of a rank id, the lowest rank when the id is unknown. */
    public int indexOf(String id) {
        for (int k = 0; k < ranks.size(); k++) {
            if (ranks.get(k).id().equals(id)) return k;
        }
        // An unknown id yields the bottom rank rather than an error.
        return lowest();
    }

    public Rank rank(int index) {
        return ranks.get(index);
    }

    /** Index of the rank this much merit reaches: the first rank from the top whose merit it meets. */
    public int rankIndex(int earned) {
        // Scans from the top, so the first rank whose merit is met is the highest reached. With
        // merits 500, 100, 0, an earned 250 fails 500, meets 100 and gives 1. Any earned of 0 or
        // more stops inside the loop, because the last rank asks 0.
        for (int k = 0; k < ranks.size(); k++) {
            if (earned >= ranks.get(k).merit()) return k;
        }
        return lowest();
    }

    /** Index of the rank this much merit reaches, subject to the realm rule. */
    public int rankIndex(int earned, int realm) {
        // Same top-down scan, but realm must also qualify. With ranks at (500, realm 3), (100,
        // realm 1), (0, realm 0), earned 600 at realm 2 skips index 0 and gives 1.
        for (int k = 0; k < ranks.size(); k++) {
            if (qualifies(k, earned, realm)) return k;
        }
        return lowest();
    }

    /** A rank asks merit and a realm; both are needed. */
    public boolean qualifies(int rank, int earned, int realm) {
        // The rank index must be within the ladder, or ranks.get throws.
        var r = ranks.get(rank);
        return earned >= r.merit() && realm >= r.realm();
    }

    public boolean hasSeats() {
        // True as soon as any rank has seats.
        for (var r : ranks) if (r.seated()) return true;
        return false;
    }

    /** Whether this hierarchy belongs to the demonic faction. */
    public boolean demonic() {
        // Exact, case-sensitive match on the faction string.
        return "demonic".equals(faction);
    }
}
