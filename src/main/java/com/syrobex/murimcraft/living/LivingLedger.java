package com.syrobex.murimcraft.living;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntBiFunction;

/**
 * The living world's books: bought lots and their staff, held thrones, what
 * each player has done in each city, market stalls, agencies, delivery
 * contracts, magistrate passes and the court's remaining hands.
 */
public final class LivingLedger {
    public enum Kind {
        TEA,
        SHOP;

        public String id() { return name().toLowerCase(Locale.ROOT); }

        public static Kind parse(String id) {
            // Any id other than "shop", null included, reads as TEA.
            return "shop".equals(id) ? SHOP : TEA;
        }
    }

    /** How a throne was won. */
    public enum Path {
        LEGAL,
        USURP,
        CONQUERED;

        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }

        public static Path parse(String id) {
            // Unknown ids fall back to LEGAL; a null id throws, because a switch on a null String
            // does.
            return switch (id) { case "usurp" -> USURP; case "conquered" -> CONQUERED; default -> LEGAL; };
        }
    }

    /** A bought lot: its owner, kind, hired staff, last settled day, unpaid purse and days of income. */
    public record Lot(String owner, Kind kind, int staff, long day, int purse, int earned) {

        /**
         * Pays each hand {@code perStaff} for every day since the last settlement;
         * the purse and the day count are capped at {@link Integer#MAX_VALUE}.
         */
        public Lot accrue(long today, int perStaff) {
            // Unsettled lots, lots with no hands and a zero wage are returned unchanged, so their
            // day is not moved forward either.
            if (today <= day || staff <= 0 || perStaff <= 0) {
                return this;
            }
            long span = today - day;
            // Widened to long before multiplying: 10 days x 3 hands x 50 = 1500, but large spans
            // or wages would overflow an int.
            long add = span * (long) staff * perStaff;
            // Headroom left in the purse; clamping the addition to it keeps purse + add from
            // wrapping negative.
            int room = Integer.MAX_VALUE - purse;
            int next = purse + (int) Math.min(room, Math.max(0, add));
            // The day count saturates the same way, so a huge span cannot wrap earned below zero.
            int days = earned + (int) Math.min((long) Integer.MAX_VALUE - earned, span);
            return new Lot(owner, kind, staff, today, next, days);
        }
    }

    /** A player's market stall: what it sells, how many, at what price, its till and last sale tick. */
    public record Stall(String owner, String item, int count, int price, int purse, long tick) {}

    public record Throne(String lord, String name, Path path, long defend) {}

    /** What a player has done in one city: jobs worked, guilds set up, a threat answered, the elders met. */
    public record Breadth(int jobs, java.util.List<String> guilds, boolean threat, boolean elders) {

        public Breadth {
            // Defensive copy, so a Breadth never shares a mutable list with its caller and equals
            // stays stable.
            guilds = java.util.List.copyOf(guilds);
        }

        static Breadth empty() { return new Breadth(0, java.util.List.of(), false, false); }

        Breadth withJob(JobKind kind) {
            // Jobs is a bit set: each kind sets one bit, so working the same kind twice changes
            // nothing.
            int next = jobs | LordSeat.bit(kind);
            // Returns the same instance when nothing changed, which lets note() detect a no-op
            // with equals.
            return next == jobs ? this : new Breadth(next, guilds, threat, elders);
        }

        Breadth withGuild(String id) {
            // Null, empty and already-listed guilds are ignored, so the list holds each guild at
            // most once.
            if (id == null || id.isEmpty() || guilds.contains(id)) { return this; }
            java.util.List<String> next = new java.util.ArrayList<>(guilds);
            next.add(id);
            return new Breadth(jobs, next, threat, elders);
        }

        Breadth withThreat() { return threat ? this : new Breadth(jobs, guilds, true, elders); }

        Breadth withElders() { return elders ? this : new Breadth(jobs, guilds, threat, true); }
    }

    private final Map<String, Lot> lots = new HashMap<>();
    private final Map<String, Throne> thrones = new HashMap<>();
    // Keyed "player|city".
    private final Map<String, Breadth> breadth = new HashMap<>();
    private final Map<String, Stall> stalls = new HashMap<>();
    // Agencies and contracts are keyed by the owner's UUID string.
    private final Map<String, Agency> agencies = new HashMap<>();
    private final Map<String, Contract> contracts = new HashMap<>();

    // The day each player's pass was granted.
    private final Map<String, Long> passes = new HashMap<>();

    // Guards left on duty; -1 until the court is first reckoned.
    private int courtGuards = -1;

    // Collectors left on duty; -1 until the court is first reckoned.
    private int courtCollectors = -1;

    // The day the court's hands were last reckoned.
    private long courtDay = Long.MIN_VALUE;

    /**
     * Each view is an immutable snapshot; changes go through the ledger's methods only.
     */
    public Map<String, Lot> lots() { return Map.copyOf(lots); }

    public Map<String, Throne> thrones() { return Map.copyOf(thrones); }

    public Map<String, Breadth> breadth() { return Map.copyOf(breadth); }

    public Map<String, Stall> stalls() { return Map.copyOf(stalls); }

    public java.util.Map<String, Agency> agencies() { return Map.copyOf(agencies); }

    public java.util.Map<String, Contract> contracts() { return Map.copyOf(contracts); }

    public Breadth breadth(UUID player, String city) {
        return breadth.getOrDefault(key(player, city), Breadth.empty());
    }

    /** The most days of income any of the owner's lots in this city has earned. */
    public int incomeDays(String owner, String city) {
        if (owner == null || city == null || city.isEmpty()) {
            return 0;
        }
        // Lot keys are "city#lot" for city lots, so the "#" keeps city "1,2" from matching
        // "1,20#...".
        String prefix = city + "#";
        int best = 0;
        for (var e : lots.entrySet()) {
            Lot lot = e.getValue();
            if (e.getKey().startsWith(prefix) && owner.equals(lot.owner())) {
                best = Math.max(best, lot.earned());
            }
        }
        return best;
    }

    /**
     * The lot at {@code key}, or {@code null} if unbought.
     */
    public Lot lot(String key) { return lots.get(key); }

    /**
     * Who holds this city right now, or {@code null} if the chair is empty.
     */
    public Throne throne(String city) { return thrones.get(city); }

    /**
     * True for a city no player holds.  The empty id (outside any city) is
     * never one.
     */
    public boolean npc(String city) {
        // A null or empty city counts as nowhere, so it is never reported as NPC-held.
        return city != null && !city.isEmpty() && !thrones.containsKey(city);
    }

    /**
     * Goes through load, which clears and refills, so this ledger ends up holding exactly the
     * other's entries.
     */
    public void copyFrom(LivingLedger other) {
        load(
            other.lots,
            other.thrones,
            other.breadth,
            other.stalls,
            other.agencies,
            other.contracts,
            other.passes,
            other.courtGuards,
            other.courtCollectors,
            other.courtDay
        );
    }

    public void load(
        Map<String, Lot> lots,
        Map<String, Throne> thrones,
        Map<String, Breadth> breadth,
        Map<String, Stall> stalls,
        java.util.Map<String, Agency> agencies,
        java.util.Map<String, Contract> contracts,
        Map<String, Long> passes,
        int courtGuards,
        int courtCollectors,
        long courtDay
    ) {
        // Each map is cleared first so entries missing from the source do not survive the load.
        this.lots.clear();
        this.lots.putAll(lots);
        this.thrones.clear();
        this.thrones.putAll(thrones);
        this.breadth.clear();
        this.breadth.putAll(breadth);
        this.stalls.clear();
        this.stalls.putAll(stalls);
        this.agencies.clear();
        this.agencies.putAll(agencies);
        this.contracts.clear();
        this.contracts.putAll(contracts);
        this.passes.clear();
        this.passes.putAll(passes);
        this.courtGuards = courtGuards;
        this.courtCollectors = courtCollectors;
        this.courtDay = courtDay;
    }

    /**
     * Enters a lot in the player's name; {@code false} if it is already bought.
     */
    public boolean buyLot(String key, UUID owner, Kind kind, long day) {
        // A null or empty key never opens a lot; the empty key would otherwise collide across
        // places.
        if (key == null || key.isEmpty() || lots.containsKey(key)) {
            return false;
        }
        lots.put(key, new Lot(owner.toString(), kind, 0, day, 0, 0));
        return true;
    }

    /** Adds one hand if the shop has room; {@code false} at capacity, for another owner or no lot. */
    public boolean hire(String key, UUID owner, int max) {
        Lot lot = lots.get(key);
        // Owners are stored as UUID strings, so the comparison is against owner.toString().
        if (lot == null || !lot.owner().equals(owner.toString()) || lot.staff() >= max) {
            return false;
        }
        // Only staff changes; day and purse stay, so wages are paid at the new rate from the next
        // settlement.
        lots.put(key, new Lot(lot.owner(), lot.kind(), lot.staff() + 1, lot.day(), lot.purse(), lot.earned()));
        return true;
    }

    /** Empties the lot's purse for its owner and returns what it held. */
    public int collect(String key, UUID owner) {
        Lot lot = lots.get(key);
        if (lot == null || !lot.owner().equals(owner.toString()) || lot.purse() <= 0) {
            return 0;
        }
        int n = lot.purse();
        lots.put(key, new Lot(lot.owner(), lot.kind(), lot.staff(), lot.day(), 0, lot.earned()));
        return n;
    }

    /**
     * Settles every bought lot to {@code today}; returns whether any lot changed.
     */
    public boolean accrue(long today, int perStaff) {
        boolean changed = false;
        // Iterates a snapshot because the loop writes back into lots.
        for (var e : Map.copyOf(lots).entrySet()) {
            Lot next = e.getValue().accrue(today, perStaff);
            // Unchanged lots are skipped so the result is true only when something actually moved.
            if (!next.equals(e.getValue())) {
                lots.put(e.getKey(), next);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Seats a founding lord; {@code false} if the chair is already taken.
     */
    public boolean take(String city, UUID player, String name, Path path, long defend) {
        if (city == null || city.isEmpty() || thrones.containsKey(city)) {
            return false;
        }
        thrones.put(city, new Throne(player.toString(), name, path, defend));
        return true;
    }

    /**
     * Unseats the old lord as {@code player} takes the city; {@code false} if the chair is
     * empty (use {@link #take}) or {@code player} already holds it.
     */
    public boolean conquer(String city, UUID player, String name, long defend) {
        Throne throne = thrones.get(city);
        // The city checks run after the lookup; a null city simply finds no throne and fails.
        if (city == null || city.isEmpty() || throne == null || throne.lord().equals(player.toString())) {
            return false;
        }
        // A conquered throne always records Path.CONQUERED, whatever path the old lord held.
        thrones.put(city, new Throne(player.toString(), name, Path.CONQUERED, defend));
        return true;
    }

    /**
     * Drops a throne so the seat is vacant again.
     */
    public boolean release(String city) { return thrones.remove(city) != null; }

    /**
     * Moves a lord's defend deadline; {@code false} if the city isn't held.
     */
    public boolean postpone(String city, long defend) {
        Throne throne = thrones.get(city);
        if (throne == null) {
            return false;
        }
        thrones.put(city, new Throne(throne.lord(), throne.name(), throne.path(), defend));
        return true;
    }

    /**
     * Records that this player has worked a public job in this city.
     */
    public boolean noteJob(UUID player, String city, JobKind kind) {
        return note(player, city, breadth(player, city).withJob(kind));
    }

    /** Records a guild the player has dealt with in this city. */
    public boolean noteGuild(UUID player, String city, String guild) {
        return note(player, city, breadth(player, city).withGuild(guild));
    }

    /**
     * Records that the player answered a threat in this city.
     */
    public boolean noteThreat(UUID player, String city) {
        return note(player, city, breadth(player, city).withThreat());
    }

    /**
     * Records that the player has met the city's elders.
     */
    public boolean noteElders(UUID player, String city) {
        return note(player, city, breadth(player, city).withElders());
    }

    private boolean note(UUID player, String city, Breadth next) {
        if (player == null || city == null || city.isEmpty()) {
            return false;
        }
        String key = key(player, city);
        // Only a real change is written, so the return value tells whether anything new was
        // recorded.
        if (next.equals(breadth.get(key))) {
            return false;
        }
        breadth.put(key, next);
        return true;
    }

    private static String key(UUID player, String city) {
        // The "|" separator keeps the player part and the city part apart in one string key.
        return player + "|" + city;
    }

    /**
     * The stall at {@code key}, or {@code null}.
     */
    public Stall stall(String key) { return stalls.get(key); }

    /**
     * Opens an empty stall in the player's name; {@code false} if taken.
     */
    public boolean placeStall(String key, UUID owner, long tick) {
        if (key == null || key.isEmpty() || stalls.containsKey(key)) {
            return false;
        }
        // A new stall starts with no item, no stock, no price and an empty till.
        stalls.put(key, new Stall(owner.toString(), "", 0, 0, 0, tick));
        return true;
    }

    /**
     * Stocks up to {@code count} of {@code item}, capped at 999 pieces; only the owner
     * stocks it, and only the same item already on display.  Returns how many were added.
     */
    public int stock(String key, UUID owner, String item, int count) {
        Stall stall = stalls.get(key);
        if (stall == null || !stall.owner().equals(owner.toString()) || item == null || item.isEmpty() || count <= 0) {
            return 0;
        }
        // Stock of a different item is refused until the shelf is empty; an empty shelf takes any
        // item.
        if (stall.count() > 0 && !stall.item().equals(item)) {
            return 0;
        }
        // 999 pieces is the shelf limit; e.g. 990 on hand and 20 offered adds 9.
        int room = 999 - stall.count();
        if (room <= 0) {
            return 0;
        }
        int add = Math.min(room, count);
        stalls.put(key, new Stall(stall.owner(), item, stall.count() + add, stall.price(), stall.purse(), stall.tick()));
        return add;
    }

    /**
     * Sets the asking price of the wares on display; owner only.
     */
    public boolean price(String key, UUID owner, int price) {
        Stall stall = stalls.get(key);
        if (stall == null || !stall.owner().equals(owner.toString()) || price <= 0) {
            return false;
        }
        stalls.put(key, new Stall(stall.owner(), stall.item(), stall.count(), price, stall.purse(), stall.tick()));
        return true;
    }

    /**
     * Takes the till; the owner only, and only when there is silver to take.
     */
    public int collectStall(String key, UUID owner) {
        Stall stall = stalls.get(key);
        if (stall == null || !stall.owner().equals(owner.toString()) || stall.purse() <= 0) {
            return 0;
        }
        int n = stall.purse();
        stalls.put(key, new Stall(stall.owner(), stall.item(), stall.count(), stall.price(), 0, stall.tick()));
        return n;
    }

    /**
     * A player's purchase of one of the stall's pieces: silver to the till, one piece
     * off the shelf.  Returns its price, or {@code -1} if nothing sold, including when
     * the buyer is the owner.
     */
    public int buy(String key, UUID buyer) {
        Stall stall = stalls.get(key);
        // An unpriced stall never sells, and the owner cannot buy from their own stall.
        if (stall == null || stall.count() <= 0 || stall.price() <= 0 || stall.owner().equals(buyer.toString())) {
            return -1;
        }
        stalls.put(
            key,
            new Stall(
                stall.owner(),
                stall.item(),
                stall.count() - 1,
                stall.price(),
                stall.purse() + stall.price(),
                stall.tick()
            )
        );
        // The price is read from the old record, which equals the new one's.
        return stall.price();
    }

    /**
     * Removes the stall and returns it, or {@code null} if there was none.
     */
    public Stall breakStall(String key) { return stalls.remove(key); }

    /**
     * Every {@code period} ticks each due stall offers one piece, which sells when its
     * price is no more than {@code quote} allows; the stall's tick is reset either way.
     * Returns whether any stall was updated.
     */
    public boolean sell(long now, int period, java.util.function.ToIntBiFunction<String, Integer> quote) {
        // A non-positive period would make every stall due on every call, so it sells nothing
        // instead.
        if (period <= 0 || stalls.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (var e : Map.copyOf(stalls).entrySet()) {
            Stall stall = e.getValue();
            // Not yet due: fewer than period ticks since the stall's last offer.
            if (now - stall.tick() < period) {
                continue;
            }
            // The quote is asked only for a stocked, priced stall; e.g. a price of 12 sells when
            // the quote returns 12 or more.
            boolean sale = stall.count() > 0
                && stall.price() > 0
                && stall.price() <= quote.applyAsInt(e.getKey(), stall.price());
            Stall next = sale
                ? new Stall(
                      stall.owner(),
                      stall.item(),
                      stall.count() - 1,
                      stall.price(),
                      stall.purse() + stall.price(),
                      now
                  )
                : new Stall(stall.owner(), stall.item(), stall.count(), stall.price(), stall.purse(), now);
            stalls.put(e.getKey(), next);
            changed = true;
        }
        return changed;
    }

    /**
     * A player's agency: its name, flag and reputation.
     */
    public record Agency(String name, int flag, int reputation) {}

    /**
     * A delivery contract from one city to another along a road.
     */
    public record Contract(String from, String to, String road) {}

    /**
     * The player's agency, or {@code null} if none is founded.
     */
    public Agency agency(UUID owner) { return owner == null ? null : agencies.get(owner.toString()); }

    /**
     * Founds a named agency flying {@code flag}; {@code false} if one stands already.
     */
    public boolean foundAgency(UUID owner, String name, int flag) {
        if (owner == null || name == null || name.isEmpty() || agencies.containsKey(owner.toString())) {
            return false;
        }
        agencies.put(owner.toString(), new Agency(name, flag, 0));
        return true;
    }

    /**
     * Raises the agency's reputation by one; {@code false} if there is no agency.
     */
    public boolean praise(UUID owner) {
        Agency agency = agency(owner);
        if (agency == null) {
            return false;
        }
        // Reputation grows by one per call with no upper bound.
        agencies.put(owner.toString(), new Agency(agency.name(), agency.flag(), agency.reputation() + 1));
        return true;
    }

    /**
     * The contract in force, or {@code null} if none is signed.
     */
    public Contract contract(UUID owner) { return owner == null ? null : contracts.get(owner.toString()); }

    /**
     * Signs a contract from {@code from} to {@code to} along {@code road};
     * {@code false} if one is signed, the cities match, or an argument is missing.
     */
    public boolean takeContract(UUID owner, String from, String to, String road) {
        if (
            owner == null || from == null || from.isEmpty() || to == null || to.isEmpty() || road == null
                || road.isEmpty()
        ) {
            return false;
        }
        // A player holds at most one contract at a time, and a contract cannot start and end in
        // one city.
        if (contracts.containsKey(owner.toString()) || from.equals(to)) {
            return false;
        }
        contracts.put(owner.toString(), new Contract(from, to, road));
        return true;
    }

    /**
     * Tears up the standing contract; {@code null} if none was signed.
     */
    public Contract clearContract(UUID owner) {
        return owner == null ? null : contracts.remove(owner.toString());
    }

    /**
     * The day each player's pass was granted, keyed by UUID string.
     */
    public Map<String, Long> passes() { return Map.copyOf(passes); }

    /**
     * Guards left on duty (-1: not yet reckoned).
     */
    public int courtGuards() { return courtGuards; }

    /**
     * Collectors left on duty (-1: not yet reckoned).
     */
    public int courtCollectors() { return courtCollectors; }

    /**
     * The day the court's hands were last reckoned.
     */
    public long courtDay() { return courtDay; }

    /**
     * Resets both hands' counts once per day; returns whether a new day was stamped.
     */
    public boolean ensureCourt(long day, int guards, int collectors) {
        // Repeat calls on the same day keep the counts already reduced by courtFell.
        if (courtDay == day) {
            return false;
        }
        courtDay = day;
        courtGuards = guards;
        courtCollectors = collectors;
        return true;
    }

    /**
     * Whether the player holds a pass dated {@code day}.
     */
    public boolean hasPass(UUID player, long day) {
        // A pass counts only for the exact day it was dated; an older pass is not valid today.
        return player != null && passes.getOrDefault(player.toString(), Long.MIN_VALUE) == day;
    }

    /**
     * Hands the player a pass dated {@code day}; {@code false} if they
     * already hold one for it.
     */
    public boolean grantPass(UUID player, long day) {
        if (player == null || hasPass(player, day)) {
            return false;
        }
        // A new grant replaces any earlier pass, since each player keeps only one date.
        passes.put(player.toString(), day);
        return true;
    }

    /**
     * Removes one guard ({@code guard}) or one collector; {@code false} if none are left.
     */
    public boolean courtFell(boolean guard) {
        if (guard) {
            // Counts of zero or the unreckoned -1 both refuse, so they never go below zero.
            if (courtGuards <= 0) {
                return false;
            }
            courtGuards--;
            return true;
        }
        if (courtCollectors <= 0) {
            return false;
        }
        courtCollectors--;
        return true;
    }
}
