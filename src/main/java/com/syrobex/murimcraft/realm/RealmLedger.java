package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.realm.ai.AiState;
import com.syrobex.murimcraft.realm.decree.ActiveDecree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The single saved-data root of the realm table: holdings, treasuries, armies, decrees,
 * the AI's state, war goals, peace offers, the recent-history digest and the players'
 * seen-on-record and seat bookkeeping.
 */
public final class RealmLedger extends SavedData {
    /** How many recent-history lines are kept. */
    public static final int DIGEST = 32;

    /** Sentinel: never set. */
    static final long UNSET = Long.MIN_VALUE;

    /** The emeralds a player has withdrawn on a given day. */
    record Withdrawn(long day, int emeralds) {
        static final Codec<Withdrawn> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("day").forGetter(Withdrawn::day),
                Codec.INT.fieldOf("emeralds").forGetter(Withdrawn::emeralds)
        ).apply(i, Withdrawn::new));
    }

    boolean founded;
    final Set<String> foundedFactions = new LinkedHashSet<>();
    long lastDay = UNSET;
    final Map<String, AiState> ai = new LinkedHashMap<>();
    final Map<String, String> warGoals = new LinkedHashMap<>();
    final List<PeaceOffers.Offer> peaceOffers = new java.util.ArrayList<>();
    // Per player, the game day they were last seen on record by the server.
    final Map<String, Long> seen = new HashMap<>();
    // Per faction, the players recorded as sitting on that realm's seat, online or not.
    final Map<String, List<String>> realmSeats = new LinkedHashMap<>();
    // Keyed by the holding id's key string.
    final Map<String, Holding> holdings = new LinkedHashMap<>();

    // Keyed by army id.
    final Map<String, RealmArmy> armies = new LinkedHashMap<>();
    int nextArmy = 1;
    // The decree each realm's ruler has proclaimed, keyed by faction id.
    final Map<String, ActiveDecree> decrees = new LinkedHashMap<>();
    // One treasury per realm, keyed by faction id.
    final Map<String, Treasury> treasuries = new LinkedHashMap<>();
    final List<String> digest = new ArrayList<>();
    /**
     * Keyed by player UUID string. Only the latest day is kept, so a withdrawal on a new day
     * replaces the old day's count.
     */
    final Map<String, Withdrawn> withdrawn = new HashMap<>();
    final Set<String> struck = new HashSet<>();
    final Map<String, Set<Long>> scanned = new HashMap<>();
    /**
     * Not part of the codec, so it never survives a save. clear() resets it to null.
     */
    Set<String> pendingStamps;

    /**
     * Every field is optional with a default, so an older or partial save still loads. The getters
     * copy the collections so encoding never exposes the live ones.
     */
    public static final Codec<RealmLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("founded", false).forGetter(l -> l.founded),
            Codec.LONG.optionalFieldOf("last_day", UNSET).forGetter(l -> l.lastDay),
            Holding.CODEC.listOf().optionalFieldOf("holdings", List.of())
                .forGetter(l -> List.copyOf(l.holdings.values())),
            Codec.unboundedMap(Codec.STRING, Treasury.CODEC).optionalFieldOf("treasuries", Map.of())
                .forGetter(l -> Map.copyOf(l.treasuries)),
            Codec.STRING.listOf().optionalFieldOf("digest", List.of())
                .forGetter(l -> List.copyOf(l.digest)),
            Codec.unboundedMap(Codec.STRING, Withdrawn.CODEC).optionalFieldOf("withdrawn", Map.of())
                .forGetter(l -> Map.copyOf(l.withdrawn)),
            Codec.STRING.listOf().optionalFieldOf("struck", List.of())
                .forGetter(l -> List.copyOf(l.struck)),
            Codec.STRING.listOf().optionalFieldOf("founded_factions", List.of())
                .forGetter(l -> List.copyOf(l.foundedFactions)),
            Codec.unboundedMap(Codec.STRING, AiState.CODEC).optionalFieldOf("ai", Map.of())
                .forGetter(l -> Map.copyOf(l.ai)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("war_goals", Map.of())
                .forGetter(l -> Map.copyOf(l.warGoals)),
            PeaceOffers.Offer.CODEC.listOf().optionalFieldOf("peace_offers", List.of())
                .forGetter(l -> List.copyOf(l.peaceOffers)),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("seen", Map.of())
                .forGetter(l -> Map.copyOf(l.seen)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf()).optionalFieldOf("realm_seats", Map.of())
                .forGetter(l -> Map.copyOf(l.realmSeats)),
            RealmArmy.CODEC.listOf().optionalFieldOf("armies", List.of())
                .forGetter(l -> List.copyOf(l.armies.values())),
            Codec.INT.optionalFieldOf("next_army", 1).forGetter(l -> l.nextArmy),
            Codec.unboundedMap(Codec.STRING, ActiveDecree.CODEC).optionalFieldOf("decrees", Map.of())
                .forGetter(l -> Map.copyOf(l.decrees))
    ).apply(i, (fo, ld, hs, tr, ev, wd, st, ff, ai, wg, po, sn, rs, ar, na, dr) -> new RealmLedger(
            fo, ld, hs, tr, ev, wd, st, ff, ai, wg, po, sn, rs, ar, na, dr)));

    public static final SavedDataType<RealmLedger> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "realm_ledger"),
                    RealmLedger::new, CODEC);

    public RealmLedger() {}

    RealmLedger(boolean fo, long ld, List<Holding> loaded,
                Map<String, Treasury> treasuries, List<String> events, Map<String, Withdrawn> withdrawn,
                List<String> struck, List<String> foundedFactions,
                Map<String, AiState> ai, Map<String, String> warGoals,
                List<PeaceOffers.Offer> peaceOffers, Map<String, Long> seen, Map<String, List<String>> realmSeats,
                List<RealmArmy> armies, int nextArmy, Map<String, ActiveDecree> decrees) {
        founded = fo;
        lastDay = ld;
        for (Holding hd : loaded) {
            holdings.put(hd.id.key(), hd);
        }
        this.treasuries.putAll(treasuries);
        digest.addAll(events);
        this.withdrawn.putAll(withdrawn);
        this.struck.addAll(struck);
        this.foundedFactions.addAll(foundedFactions);
        this.ai.putAll(ai);
        this.warGoals.putAll(warGoals);
        this.peaceOffers.addAll(peaceOffers);
        this.seen.putAll(seen);
        // Each seat list is copied into a mutable ArrayList, because setRealmSeat adds to and
        // removes from it in place.
        realmSeats.forEach((f, l) -> this.realmSeats.put(f, new java.util.ArrayList<>(l)));
        for (RealmArmy a : armies) {
            this.armies.put(a.id, a);
        }
        // Holds nextArmy at 1 or more even when a save stores 0 or a negative number.
        this.nextArmy = Math.max(1, nextArmy);
        this.decrees.putAll(decrees);
        // A save that was founded before factions were recorded counts as the cult's.
        if (fo && foundedFactions.isEmpty()) {
            this.foundedFactions.add(RealmFactions.CULT_ID);
        }
    }

    public static RealmLedger get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean founded() {
        return founded;
    }

    public boolean isFounded(String faction) {
        return foundedFactions.contains(faction);
    }

    public long lastDay() {
        return lastDay;
    }

    public List<Holding> holdings() {
        // Returns a copy, so callers may loop over it while holdings are added or removed.
        return List.copyOf(holdings.values());
    }

    public Optional<Holding> holding(HoldingId id) {
        return Optional.ofNullable(holdings.get(id.key()));
    }

    public Optional<Holding> holdingByKey(String key) {
        return Optional.ofNullable(holdings.get(key));
    }

    public Optional<Holding> first(String faction, HoldingTier tier) {
        for (Holding h : holdings.values()) {
            if (h.faction.equals(faction) && h.tier == tier) {
                return Optional.of(h);
            }
        }
        return Optional.empty();
    }

    public Set<String> names() {
        // Two holdings may share a name, and the set then holds it once.
        java.util.Set<String> out = new java.util.HashSet<>();
        for (Holding h : holdings.values()) {
            out.add(h.name);
        }
        return out;
    }

    /** A realm's treasury, if it has one yet. */
    public java.util.Optional<Treasury> treasury(String faction) {
        return java.util.Optional.ofNullable(treasuries.get(faction));
    }

    /** A realm's treasury, created with the rules' starting taels and food when missing. */
    public Treasury treasury(String faction, RealmRules rules) {
        Treasury t = treasuries.computeIfAbsent(faction,
                f -> Treasury.of(rules.treasury().startTaels(), rules.treasury().startFood()));
        setDirty();
        return t;
    }

    /** Every army of all realms, as a copy. */
    public List<RealmArmy> armies() {
        return List.copyOf(armies.values());
    }

    public Optional<RealmArmy> army(String id) {
        return Optional.ofNullable(armies.get(id));
    }

    /** The company number the next muster takes. */
    String nextArmyId() {
        // Skips any number already taken, for example by an army loaded under that id, so two
        // armies never share an id.
        while (armies.containsKey(Integer.toString(nextArmy))) {
            nextArmy++;
        }
        setDirty();
        // Answers the current number and then moves past it, so the next call starts one higher.
        return Integer.toString(nextArmy++);
    }

    void addArmy(RealmArmy a) {
        armies.put(a.id, a);
        setDirty();
    }

    void removeArmy(String id) {
        if (armies.remove(id) != null) {
            setDirty();
        }
    }

    /** The decree a realm's ruler has proclaimed, if any. */
    public Optional<ActiveDecree> decree(String faction) {
        return Optional.ofNullable(decrees.get(faction));
    }

    /** Sets a realm's decree, or clears it when given null. */
    public void setDecree(String faction, ActiveDecree decree) {
        // Null removes the decree and marks dirty only if one existed. Otherwise the ledger is
        // marked dirty only when the new decree differs from the one it replaces.
        if (decree == null ? decrees.remove(faction) != null : !decree.equals(decrees.put(faction, decree))) {
            setDirty();
        }
    }

    public List<String> digest() {
        return List.copyOf(digest);
    }

    /** Hands a holding to another faction; answers the faction it was taken from, if it changed hands. */
    public Optional<String> capture(HoldingId id, String faction) {
        Holding h = holdings.get(id.key());
        // A holding that is missing, or already held by this faction, changes nothing and answers
        // empty.
        if (h == null || h.faction.equals(faction)) {
            return Optional.empty();
        }
        String old = h.faction;
        h.faction = faction;
        // The old ruler is dropped and loyalty resets to the new faction's tier value.
        h.unlead();
        h.loyalty = RealmFactions.rules(faction).tier(h.tier).loyalty();
        note(h.name + " now answers to the " + Realm.factionName(faction) + ".");
        setDirty();
        return Optional.of(old);
    }

    public void markSeen(UUID player, long day) {
        Long old = seen.put(player.toString(), day);
        // Marks dirty only when the stored day actually changes, so a repeat on the same day does
        // not trigger a save.
        if (old == null || old != day) {
            setDirty();
        }
    }

    public long lastSeen(UUID player) {
        return seen.getOrDefault(player.toString(), UNSET);
    }

    /** The players recorded on a realm's seats, whether they are playing this minute or not. */
    public List<UUID> realmSeats(String faction) {
        List<UUID> out = new java.util.ArrayList<>();
        for (String s : realmSeats.getOrDefault(faction, List.of())) {
            // Stored as strings. A malformed string would make UUID.fromString throw here.
            out.add(UUID.fromString(s));
        }
        return out;
    }

    /** Stamps or clears a seat. Changes nothing when the ledger already knows. */
    void setRealmSeat(String faction, UUID player, boolean holds) {
        List<String> list = realmSeats.computeIfAbsent(faction, f -> new ArrayList<>());
        // Never adds the same player twice. Remove answers false when the player is absent, so
        // nothing is marked dirty.
        boolean changed = holds ? !list.contains(player.toString()) && list.add(player.toString())
                : list.remove(player.toString());
        if (changed) {
            setDirty();
        }
    }

    /** A faction's AI state, created when missing. */
    public AiState aiState(String faction) {
        // Always marks dirty, because the returned state is mutable and callers may change it.
        setDirty();
        return ai.computeIfAbsent(faction, f -> new AiState());
    }

    /** The holding key a war is aimed at, or "" when none is set. */
    public String warGoal(String warId) {
        return warGoals.getOrDefault(warId, "");
    }

    public void clearWarGoal(String warId) {
        if (warGoals.remove(warId) != null) {
            setDirty();
        }
    }

    public void setWarGoal(String warId, String holdingKey) {
        warGoals.put(warId, holdingKey);
        setDirty();
    }

    /** Pending peace offers; the live list. */
    public List<PeaceOffers.Offer> peaceOffers() {
        // This is the live list, not a copy. A caller who changes it must call setDirty
        // themselves.
        return peaceOffers;
    }

    /** Told of every line noted in the digest. */
    public static volatile BiConsumer<RealmLedger, String> heard = (ledger, line) -> {};

    public void note(String line) {
        heard.accept(this, line);
        digest.add(line);
        // Drops the oldest lines first, keeping only the newest DIGEST lines, which is 32.
        while (digest.size() > DIGEST) {
            digest.remove(0);
        }
        setDirty();
    }

    /** Strikes a holding off the table. */
    void remove(HoldingId id) {
        holdings.remove(id.key());
        setDirty();
    }

    void add(Holding h) {
        holdings.put(h.id.key(), h);
        setDirty();
    }

    /** The emeralds a player has withdrawn on this day. */
    int withdrawnOn(UUID player, long day) {
        Withdrawn w = withdrawn.get(player.toString());
        return w != null && w.day() == day ? w.emeralds() : 0;
    }

    void withdraw(UUID player, long day, int emeralds) {
        // A withdrawal on the same day adds to the running total. A new day restarts the count
        // from this amount.
        withdrawn.put(player.toString(), new Withdrawn(day, withdrawnOn(player, day) + emeralds));
        setDirty();
    }

    /** Removes a faction's holdings, armies, decree, treasury and founded flag. */
    public void dropFaction(String faction) {
        // Peace offers, war goals, seats and AI state for the faction are left in place.
        holdings.values().removeIf(h -> h.faction.equals(faction));
        armies.values().removeIf(a -> a.faction.equals(faction));
        decrees.remove(faction);
        treasuries.remove(faction);
        foundedFactions.remove(faction);
        scanned.remove(faction);
        setDirty();
    }

    public void clearArmiesForTest() {
        if (armies.isEmpty()) {
            return;
        }
        armies.clear();
        setDirty();
    }

    public void addArmyForTest(RealmArmy a) {
        addArmy(a);
    }

    public void removeArmyForTest(String id) {
        removeArmy(id);
    }

    public void dropHolding(HoldingId id) {
        remove(id);
    }

    /**
     * Wipes everything back to the state of a new ledger, including nextArmy at 1 and lastDay
     * unset.
     */
    void clear() {
        founded = false;
        foundedFactions.clear();
        lastDay = UNSET;
        holdings.clear();
        pendingStamps = null;
        armies.clear();
        nextArmy = 1;
        decrees.clear();
        treasuries.clear();
        digest.clear();
        ai.clear();
        warGoals.clear();
        seen.clear();
        realmSeats.clear();
        peaceOffers.clear();
        withdrawn.clear();
        struck.clear();
        scanned.clear();
        setDirty();
    }

}
