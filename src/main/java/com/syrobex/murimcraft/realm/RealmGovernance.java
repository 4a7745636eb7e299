package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.realm.ai.RealmAi;
import com.syrobex.murimcraft.war.WarSides;
import com.syrobex.murimcraft.war.WarSurface;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who may take the lead of a holding or sit on a realm's seat, and who governs a holding
 * or a realm: a player seen on record inside the absent-window, otherwise the realm AI.
 *
 * Realm identity is the player's own sect attachment. Every rank test reads the ladder of
 * AllianceRanks or CultMerit rather than a constant.
 */
public final class RealmGovernance {
    /**
     * The translation key used when no holding could be found.
     */
    public static final String NO_HOLDING_KEY = "murimcraft.realm.claim.no_holding";
    /** How far from a holding a player may stand and still have it found without a name. */
    public static final int NEAR_BLOCKS = 160;

    private RealmGovernance() {}

    // --- outcomes -----------------------------------------------------------

    /** Why a governance act was refused, or OK. */
    public enum Result {
        OK,
        /** The player's realm is not the holding's faction. */
        NO_REALM,
        /** No such holding. */
        NO_HOLDING,
        /** Insufficient rank for the tier being governed. */
        RANK,
        /** A shared town is kept for its home sect unless the claimant ranks above the requirement. */
        HOME_SECT,
        /** The stake grants outsiders request-only authority. */
        REQUEST_ONLY,
        /** Another player is already in the seat and still present. */
        TAKEN,
        /** A release is refused by whoever is not actually at the seat. */
        NOT_RULER,
        /** Already the ruler. */
        ALREADY
    }

    // --- realm identity -----------------------------------------------------

    /** The realm a player belongs to, or empty if they answer to none. */
    public static Optional<String> realmOf(ServerPlayer player) {
        // A player with no sect, or whose sect maps to no realm, answers empty.
        return WarSides.realmOf(MurimAttachments.get(player).sect().orElse(null)).map(Identifier::toString);
    }

    private static Optional<Hierarchy> ladder(ServerPlayer player, String faction) {
        // The cult's id reads the CultMerit ladder; every other faction reads AllianceRanks. This
        // test must match the one in rank, or the index and the rank come from different ladders.
        return faction.equals(RealmFactions.CULT_ID)
                ? CultMerit.hierarchy(player)
                : AllianceRanks.hierarchy(player);
    }

    private static int rank(ServerPlayer player, String faction) {
        return faction.equals(RealmFactions.CULT_ID)
                ? CultMerit.rank(player)
                : AllianceRanks.rank(player);
    }

    /** The rung with this id on this ladder, or -1 if the ladder does not carry it. */
    private static int index(Hierarchy ladder, String rankId) {
        int k = ladder.indexOf(rankId);
        // indexOf may answer a rung other than the one asked for, so the id is checked again; any
        // mismatch counts as the ladder not carrying this rank and gives -1.
        return ladder.rank(k).id().equals(rankId) ? k : -1;
    }

    /**
     * Holds at least as high as the rung with this id; lower indices rank higher. A rank
     * id the ladder lacks answers false.
     */
    public static boolean atLeast(ServerPlayer player, String faction, String rankId) {
        Optional<Hierarchy> ladder = ladder(player, faction);
        if (ladder.isEmpty()) {
            return false;
        }
        int need = index(ladder.get(), rankId);
        int have = rank(player, faction);
        // A lower index ranks higher, so reaching the rung means have <= need. With need 2,
        // indices 0, 1 and 2 pass and 3 fails; a negative on either side always fails.
        return need >= 0 && have >= 0 && have <= need;
    }

    private static boolean above(ServerPlayer player, String faction, String rankId) {
        Optional<Hierarchy> ladder = ladder(player, faction);
        if (ladder.isEmpty()) {
            return false;
        }
        int need = index(ladder.get(), rankId);
        int have = rank(player, faction);
        // Strictly above the rung: with need 2 only indices 0 and 1 pass. This is the margin a
        // claimant needs to get past the home-sect gate.
        return need >= 0 && have >= 0 && have < need;
    }

    /** True when they hold the rank their realm considers fitting to sit it. */
    public static boolean holdsRealmRank(ServerPlayer player) {
        // A player with no realm answers false. The fitting rank is read from their own realm's
        // rules.
        return realmOf(player).map(f -> atLeast(player, f, RealmFactions.rules(f).realmRank())).orElse(false);
    }

    // --- taking the seat ----------------------------------------------------

    /**
     * May this player take the lead of this holding right now? It checks the realm, the
     * rank the tier asks for, the home-sect gate where the rules require it, a
     * request-only stake, and a seat another player still holds inside the absent-window.
     */
    public static Result mayClaim(ServerPlayer player, Holding h, RealmLedger ledger, long day) {
        Optional<String> realm = realmOf(player);
        // Checked first, so a player of another realm gets NO_REALM whatever their rank.
        if (realm.isEmpty() || !realm.get().equals(h.faction())) {
            return Result.NO_REALM;
        }
        RealmRules rules = RealmFactions.rules(h.faction());

        String need = rules.governanceRank(h.tier);
        if (!atLeast(player, h.faction(), need)) {
            return Result.RANK;
        }
        // Comes after the rank test, so a sitting ruler who has since lost rank gets RANK, not
        // ALREADY.
        if (player.getUUID().equals(h.ruler)) {
            return Result.ALREADY;
        }
        // A recorded ruler who is absent counts as the AI governing, so a present claimant may
        // displace them.
        if (h.ruler != null && !governor(ledger, h, day).isAi()) {
            return Result.TAKEN;
        }

        AllianceShare.Stake stake = h.stake();
        // The stake gates apply only to a shared holding with a named sect. An outright stake, or
        // one with an empty sect, skips both.
        if (!stake.outright() && !stake.sect().isEmpty()) {
            boolean home = MurimAttachments.get(player).sect()
                    .map(s -> s.toString().equals(stake.sect())).orElse(false);
            // Only towns fall under the home-sect gate, and only when the rules turn it on. An
            // outsider who ranks strictly above the tier's need still passes.
            if (rules.governance().homeSectHalls() && h.tier == HoldingTier.TOWN
                    && !home && !above(player, h.faction(), need)) {
                return Result.HOME_SECT;
            }
            // Even after passing the home-sect gate, an outsider still gets REQUEST_ONLY when the
            // stake grants request-only authority.
            if (AllianceShare.authority(h, rules) == AllianceShare.Authority.REQUEST && !home) {
                return Result.REQUEST_ONLY;
            }
        }
        return Result.OK;
    }

    /** Take the lead of the holding and record it, writing the ledger. */
    public static Result claim(ServerPlayer player, Holding h, RealmLedger ledger, long day) {
        Result r = mayClaim(player, h, ledger, day);
        if (r != Result.OK) {
            return r;
        }
        h.lead(player.getUUID());
        // The claimant is marked seen on the claim day, so the new seat counts as present straight
        // away.
        ledger.markSeen(player.getUUID(), day);
        ledger.note(player.getGameProfile().name() + " took the lead of " + h.name + ".");
        ledger.setDirty();
        return Result.OK;
    }

    /** Give up the lead: the holding at once falls to the realm AI. Only the ruler may. */
    public static Result release(ServerPlayer player, Holding h, RealmLedger ledger) {
        // The seat is compared directly, not through governor, so a ruler who has gone absent may
        // still give up the lead.
        if (h.ruler == null || !h.ruler.equals(player.getUUID())) {
            return Result.NOT_RULER;
        }
        h.unlead();
        ledger.note(player.getGameProfile().name() + " gave up the lead of " + h.name + ".");
        ledger.setDirty();
        return Result.OK;
    }

    /** Claim or release in one call. */
    public static Result govern(ServerPlayer player, Holding h, boolean claim, RealmLedger ledger, long day) {
        return claim ? claim(player, h, ledger, day) : release(player, h, ledger);
    }

    // --- the well-being test ------------------------------------------------

    /** Seen on record within the absent-window. A player never seen is absent. */
    public static boolean present(RealmLedger ledger, UUID player, long day, int absentDays) {
        long seen = ledger.lastSeen(player);
        // A player never seen always counts as absent. With absentDays 3 and seen on day 10, they
        // are present on days 10 to 12 and absent from day 13.
        return seen != RealmLedger.UNSET && day - seen < absentDays;
    }

    /** The player at the seat, or the realm AI when the seat is empty or its holder absent. */
    public static Governor governor(RealmLedger ledger, Holding h, long day) {
        // The absent-window comes from the holding's faction's AI rules.
        return governor(ledger, h, day, RealmAi.rules(ledger, h.faction()).absentDays());
    }

    public static Governor governor(RealmLedger ledger, Holding h, long day, int absentDays) {
        return h.ruler != null && present(ledger, h.ruler, day, absentDays)
                ? new Governor(h.ruler)
                : Governor.AI;
    }

    /** Who rules a faction outright: a PRESENT player seated on the realm, or the realm AI. */
    public static Governor governor(RealmLedger ledger, String faction, long day) {
        int absent = RealmAi.rules(ledger, faction).absentDays();
        // Seats are walked in stored order, so the first present seat wins. Stale seats left by
        // absent players are skipped, not removed.
        for (UUID seat : ledger.realmSeats(faction)) {
            if (present(ledger, seat, day, absent)) {
                return new Governor(seat);
            }
        }
        return Governor.AI;
    }

    /** The governor of a holding or realm: a player, or the realm AI when the player is null. */
    public record Governor(UUID player) {
        public static final Governor AI = new Governor(null);

        public boolean isAi() {
            return player == null;
        }
    }

    /** True when a present player rules this holding. */
    public static boolean playerGoverned(RealmLedger ledger, Holding h, long day, int absentDays) {
        return !governor(ledger, h, day, absentDays).isAi();
    }

    /**
     * Records the player as seen on this day and stamps or clears their seat on every
     * faction's realm, depending on whether they hold that realm's rank.
     */
    public static void touch(ServerPlayer player, RealmLedger ledger, long day) {
        ledger.markSeen(player.getUUID(), day);
        Optional<String> realm = realmOf(player);
        // Every faction is walked, so a player who has changed realm or lost rank has their old
        // seats cleared as well.
        for (RealmFaction f : RealmFactions.ALL) {
            ledger.setRealmSeat(f.id(),
                    player.getUUID(),
                    realm.isPresent() && realm.get().equals(f.id()) && holdsRealmRank(player));
        }
    }

    public static void touchOnline(MinecraftServer server, RealmLedger ledger, long day) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            touch(p, ledger, day);
        }
    }

    // --- lookups the CLI shares ---------------------------------------------

    /**
     * The holding a command means: by name, ignoring case, when given; otherwise the
     * nearest one within NEAR_BLOCKS of the player.
     */
    public static Optional<Holding> find(RealmLedger ledger, ServerPlayer player, String name) {
        // A blank name falls through to the nearest lookup. A name that matches nothing answers
        // empty and does not fall back to distance.
        if (name != null && !name.isBlank()) {
            for (Holding h : ledger.holdings()) {
                if (h.name.equalsIgnoreCase(name.trim())) {
                    return Optional.of(h);
                }
            }
            return Optional.empty();
        }
        Holding best = null;
        // Only x and z are measured and the comparison includes the edge, so on a tie the later
        // holding wins.
        double bestD = NEAR_BLOCKS * NEAR_BLOCKS;
        for (Holding h : ledger.holdings()) {
            double dx = h.x - player.getX();
            double dz = h.z - player.getZ();
            double d = dx * dx + dz * dz;
            if (d <= bestD) {
                bestD = d;
                best = h;
            }
        }
        return Optional.ofNullable(best);
    }

    /** The holding anchored in this table cell, or none. */
    public static Optional<Holding> atCell(RealmLedger ledger, int cx, int cz) {
        for (Holding h : ledger.holdings()) {
            if (WarSurface.cellOf(h.x) == cx && WarSurface.cellOf(h.z) == cz) {
                return Optional.of(h);
            }
        }
        return Optional.empty();
    }

    /** The translatable line for a governance result. */
    public static Component message(String verb, Result r, Holding h) {
        // The key is built as murimcraft.realm.<verb>.<result in lower case>. For example, claim
        // with RANK gives murimcraft.realm.claim.rank. A null holding passes an empty name.
        return Component.translatable("murimcraft.realm." + verb + "." + r.name().toLowerCase(Locale.ROOT),
                h == null ? "" : h.name);
    }

    // --- test surface -------------------------------------------------------

    public static Holding addForTest(RealmLedger ledger, String faction, HoldingTier tier,
                                     AllianceShare.Stake stake, String site, int x, int z) {
        return addForTest(ledger, faction, tier, stake, site, x, z,
                "Test " + tier.getSerializedName() + " " + ledger.holdings().size());
    }

    public static Holding addForTest(RealmLedger ledger, String faction, HoldingTier tier,
                                     AllianceShare.Stake stake, String site, int x, int z, String name) {
        Holding h = new Holding(HoldingId.overworld(x, z), name, tier, x, z, faction);
        h.stake = stake;
        h.site = site;
        // The new holding starts with its tier's population and loyalty taken from its faction's
        // rules.
        h.population = RealmFactions.rules(faction).tier(tier).population();
        h.loyalty = RealmFactions.rules(faction).tier(tier).loyalty();
        ledger.holdings.put(h.id.key(), h);
        ledger.setDirty();
        return h;
    }

    public static void leadForTest(RealmLedger ledger, Holding h, UUID player) {
        h.lead(player);
        ledger.setDirty();
    }

    public static void unleadForTest(RealmLedger ledger, Holding h) {
        h.unlead();
        ledger.setDirty();
    }

}
