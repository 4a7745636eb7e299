/*
 * Keeps the settlement ledger across restarts by storing a LivingLedger as world saved data in the
 * overworld, encoded as string-keyed maps of lots, thrones, breadth records, stalls, agencies,
 * contracts and passes, plus three court values. Decoding builds a fresh ledger from the maps and
 * copies it into the book's own ledger; encoding reads the same maps back from that ledger. Most
 * mutating methods hand the call to the ledger and call setDirty only when the ledger reports a
 * change, so an unchanged book is not rewritten. get fetches or creates the single shared
 * instance, and onShift routes worked shifts into it.
 */
package com.syrobex.murimcraft.living;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Restart-safe settlement ledger. Values live in the rule-owned {@link LivingLedger}; this
 * class only owns Minecraft persistence.
 */
public final class LivingBook extends SavedData {
    /**
     * Kind is stored as its id string and rebuilt with Kind.parse; staff must be 0 to 64 and purse
     * non-negative, while a record with no earned field decodes with earned 0.
     */
    private static final Codec<LivingLedger.Lot> LOT = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("owner").forGetter(LivingLedger.Lot::owner),
            Codec.STRING.fieldOf("kind").forGetter(l -> l.kind().id()),
            Codec.intRange(0, 64).fieldOf("staff").forGetter(LivingLedger.Lot::staff),
            Codec.LONG.fieldOf("day").forGetter(LivingLedger.Lot::day),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("purse").forGetter(LivingLedger.Lot::purse),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("earned", 0)
                    .forGetter(LivingLedger.Lot::earned)
    ).apply(i, (owner, kind, staff, day, purse, earned) ->
            new LivingLedger.Lot(owner, LivingLedger.Kind.parse(kind), staff, day, purse, earned))));
    /**
     * Path is stored as its id string; a missing name decodes as an empty string and a missing
     * defend as 0.
     */
    private static final Codec<LivingLedger.Throne> THRONE = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("lord").forGetter(LivingLedger.Throne::lord),
            Codec.STRING.optionalFieldOf("name", "").forGetter(LivingLedger.Throne::name),
            Codec.STRING.fieldOf("path").forGetter(t -> t.path().id()),
            Codec.LONG.optionalFieldOf("defend", 0L).forGetter(LivingLedger.Throne::defend)
    ).apply(i, (lord, name, path, defend) ->
            new LivingLedger.Throne(lord, name, LivingLedger.Path.parse(path), defend))));
    /**
     * Every field is optional, so an empty record decodes to 0 jobs, no guilds and both flags
     * false; the group order must match the Breadth constructor because apply passes values by
     * position.
     */
    private static final Codec<LivingLedger.Breadth> BREADTH = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("jobs", 0).forGetter(LivingLedger.Breadth::jobs),
            Codec.STRING.listOf().optionalFieldOf("guilds", List.of())
                    .forGetter(LivingLedger.Breadth::guilds),
            Codec.BOOL.optionalFieldOf("threat", false).forGetter(LivingLedger.Breadth::threat),
            Codec.BOOL.optionalFieldOf("elders", false).forGetter(LivingLedger.Breadth::elders)
    ).apply(i, LivingLedger.Breadth::new)));
    /**
     * Only owner is required; count is limited to 0 to 999 and price to 0 to 1,000,000, and
     * intRange makes values outside those bounds fail to decode.
     */
    private static final Codec<LivingLedger.Stall> STALL = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("owner").forGetter(LivingLedger.Stall::owner),
            Codec.STRING.optionalFieldOf("item", "").forGetter(LivingLedger.Stall::item),
            Codec.intRange(0, 999).optionalFieldOf("count", 0).forGetter(LivingLedger.Stall::count),
            Codec.intRange(0, 1_000_000).optionalFieldOf("price", 0).forGetter(LivingLedger.Stall::price),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("purse", 0)
                    .forGetter(LivingLedger.Stall::purse),
            Codec.LONG.optionalFieldOf("tick", 0L).forGetter(LivingLedger.Stall::tick)
    ).apply(i, LivingLedger.Stall::new)));
    /**
     * Name and flag are required, with flag limited to 1 to 8; reputation defaults to 0 and is
     * capped at 100,000.
     */
    private static final Codec<LivingLedger.Agency> AGENCY = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(LivingLedger.Agency::name),
            Codec.intRange(1, 8).fieldOf("flag")
                    .forGetter(LivingLedger.Agency::flag),
            Codec.intRange(0, 100_000).optionalFieldOf("reputation", 0)
                    .forGetter(LivingLedger.Agency::reputation)
    ).apply(i, LivingLedger.Agency::new)));
    /**
     * All three route strings are required, so a contract missing any of them fails to decode.
     */
    private static final Codec<LivingLedger.Contract> CONTRACT = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("from").forGetter(LivingLedger.Contract::from),
            Codec.STRING.fieldOf("to").forGetter(LivingLedger.Contract::to),
            Codec.STRING.fieldOf("road").forGetter(LivingLedger.Contract::road)
    ).apply(i, LivingLedger.Contract::new)));

    /**
     * Each missing section decodes as an empty map, the court counts default to -1 and court_day
     * defaults to Long.MIN_VALUE. The order of the eleven fields must match the parameters of
     * from, which receives them by position.
     */
    public static final Codec<LivingBook> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, LOT).optionalFieldOf("lots", Map.of())
                    .forGetter(b -> b.ledger.lots()),
            Codec.unboundedMap(Codec.STRING, THRONE).optionalFieldOf("thrones", Map.of())
                    .forGetter(b -> b.ledger.thrones()),
            Codec.unboundedMap(Codec.STRING, BREADTH).optionalFieldOf("breadth", Map.of())
                    .forGetter(b -> b.ledger.breadth()),
            Codec.unboundedMap(Codec.STRING, STALL).optionalFieldOf("stalls", Map.of())
                    .forGetter(b -> b.ledger.stalls()),
            Codec.unboundedMap(Codec.STRING, AGENCY).optionalFieldOf("agencies", Map.of())
                    .forGetter(b -> b.ledger.agencies()),
            Codec.unboundedMap(Codec.STRING, CONTRACT).optionalFieldOf("contracts", Map.of())
                    .forGetter(b -> b.ledger.contracts()),
            // "quest" is still read so old saves load, but is always written empty
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("quest", Map.of()).forGetter(b -> Map.of()),
            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                    .optionalFieldOf("passes", Map.of()).forGetter(b -> b.ledger.passes()),
            Codec.INT.optionalFieldOf("court_guards", -1)
                    .forGetter(b -> b.ledger.courtGuards()),
            Codec.INT.optionalFieldOf("court_collectors", -1)
                    .forGetter(b -> b.ledger.courtCollectors()),
            Codec.LONG.optionalFieldOf("court_day", Long.MIN_VALUE)
                    .forGetter(b -> b.ledger.courtDay())
    ).apply(i, LivingBook::from)));

    /**
     * Registered as murimcraft:living_book; when no save exists, the no-argument constructor
     * supplies an empty ledger.
     */
    public static final SavedDataType<LivingBook> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "living_book"),
            LivingBook::new, CODEC);

    /**
     * Final, so loading and replaceWith copy state into this ledger instead of swapping it, and
     * references returned by ledger() stay attached to this book.
     */
    private final LivingLedger ledger = new LivingLedger();

    public LivingBook() {
    }

    private LivingBook(LivingLedger loaded) {
        ledger.copyFrom(loaded);
    }

    /**
     * The decoded quest map is accepted only to keep parameter positions aligned and is not passed
     * to the ledger.
     */
    private static LivingBook from(Map<String, LivingLedger.Lot> lots,
                                   Map<String, LivingLedger.Throne> thrones,
                                   Map<String, LivingLedger.Breadth> breadth,
                                   Map<String, LivingLedger.Stall> stalls,
                                   Map<String, LivingLedger.Agency> agencies,
                                   Map<String, LivingLedger.Contract> contracts,
                                   Map<String, Integer> ignoredQuest, Map<String, Long> passes,
                                   int courtGuards, int courtCollectors, long courtDay) {
        LivingLedger loaded = new LivingLedger();
        loaded.load(lots, thrones, breadth, stalls, agencies, contracts, passes,
                courtGuards, courtCollectors, courtDay);
        return new LivingBook(loaded);
    }

    /**
     * Always reads from the overworld's data storage, so every dimension shares one book;
     * computeIfAbsent creates it on first use.
     */
    public static LivingBook get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public LivingLedger ledger() {
        return ledger;
    }

    /**
     * A day is 24,000 ticks, so clock time 47,999 is day 1 and 48,000 is day 2; floorDiv puts
     * negative times on a lower day, so -1 is day -1 rather than 0.
     */
    public static long day(ServerLevel level) {
        return Math.floorDiv(level.getOverworldClockTime(), 24_000L);
    }

    public void accrue(long today, int perStaff) {
        if (ledger.accrue(today, perStaff)) {
            setDirty();
        }
    }

    /**
     * Runs the ledger's sale pass, pricing each key with the seeded {@link Market} quote.
     */
    public boolean sell(long seed, long now, int period, int robbed, float shock,
                        float cap, float band) {
        // The ledger supplies each key and its base price; Market.column turns the key into two
        // numbers, which together with the seed select a band from Market.band, and Market.quote
        // then applies robbery, shock, cap and band to that price.
        if (!ledger.sell(now, period, (key, price) -> {
            int[] at = Market.column(key);
            return Market.quote(price, robbed, shock, cap, Market.band(seed, at[0], at[1]), band);
        })) {
            // The book stays clean when the ledger reports no sale.
            return false;
        }
        setDirty();
        return true;
    }

    public boolean placeStall(String key, UUID owner, long tick) {
        if (!ledger.placeStall(key, owner, tick)) return false;
        setDirty();
        return true;
    }

    public int stockStall(String key, UUID owner, String item, int count) {
        // The result is the number stocked, and only a positive count marks the book dirty.
        int n = ledger.stock(key, owner, item, count);
        if (n > 0) setDirty();
        return n;
    }

    public boolean priceStall(String key, UUID owner, int price) {
        if (!ledger.price(key, owner, price)) return false;
        setDirty();
        return true;
    }

    public int collectStall(String key, UUID owner) {
        // A zero amount collected leaves the book clean.
        int n = ledger.collectStall(key, owner);
        if (n > 0) setDirty();
        return n;
    }

    public int buyStall(String key, UUID buyer) {
        int n = ledger.buy(key, buyer);
        // Unlike the other counters, a zero result still marks the book dirty; only a negative
        // result leaves it clean.
        if (n >= 0) setDirty();
        return n;
    }

    public LivingLedger.Stall breakStall(String key) {
        // The ledger returns the removed stall, or null when there was none, and only a removal
        // marks the book dirty.
        LivingLedger.Stall stall = ledger.breakStall(key);
        if (stall != null) setDirty();
        return stall;
    }

    public boolean takeContract(UUID owner, String from, String to, String road) {
        if (!ledger.takeContract(owner, from, to, road)) return false;
        setDirty();
        return true;
    }

    public LivingLedger.Contract clearContract(UUID owner) {
        // Returns the cleared contract so the caller can act on it; null means the owner had none
        // and nothing is saved.
        LivingLedger.Contract contract = ledger.clearContract(owner);
        if (contract != null) setDirty();
        return contract;
    }

    public boolean foundAgency(UUID owner, String name, int flag) {
        if (!ledger.foundAgency(owner, name, flag)) return false;
        setDirty();
        return true;
    }

    public boolean praiseAgency(UUID owner) {
        if (!ledger.praise(owner)) return false;
        setDirty();
        return true;
    }

    public boolean buyLot(String key, UUID owner, LivingLedger.Kind kind, long day) {
        if (!ledger.buyLot(key, owner, kind, day)) return false;
        setDirty();
        return true;
    }

    public boolean hire(String key, UUID owner, int max) {
        if (!ledger.hire(key, owner, max)) return false;
        setDirty();
        return true;
    }

    public int collect(String key, UUID owner) {
        // The payout is whatever the ledger releases for the lot; a zero payout marks nothing.
        int payout = ledger.collect(key, owner);
        if (payout > 0) setDirty();
        return payout;
    }

    public boolean take(String city, UUID player, String name, LivingLedger.Path path,
                        long defend) {
        // Claims a city with the given lord name, path and defend value; a refusal from the ledger
        // leaves the book untouched.
        if (!ledger.take(city, player, name, path, defend)) return false;
        setDirty();
        return true;
    }

    public boolean conquer(String city, UUID player, String name, long defend) {
        // Unlike take, no path is given here, so choosing it is left to the ledger.
        if (!ledger.conquer(city, player, name, defend)) return false;
        setDirty();
        return true;
    }

    public boolean release(String city) {
        // Reports false when the ledger does not release the city, so callers can tell whether
        // anything changed.
        if (!ledger.release(city)) return false;
        setDirty();
        return true;
    }

    public boolean postpone(String city, long defend) {
        if (!ledger.postpone(city, defend)) return false;
        setDirty();
        return true;
    }

    public boolean noteJob(UUID player, String city, JobKind kind) {
        // The ledger decides whether this shift counts, and onShift relies on that result to
        // choose whether to message the player.
        if (!ledger.noteJob(player, city, kind)) return false;
        setDirty();
        return true;
    }

    public boolean noteGuild(UUID player, String city, String guild) {
        if (!ledger.noteGuild(player, city, guild)) return false;
        setDirty();
        return true;
    }

    public boolean noteThreat(UUID player, String city) {
        if (!ledger.noteThreat(player, city)) return false;
        setDirty();
        return true;
    }

    public boolean noteElders(UUID player, String city) {
        if (!ledger.noteElders(player, city)) return false;
        setDirty();
        return true;
    }

    public boolean ensureCourt(long day, int guards, int collectors) {
        // Passes day, guard count and collector count to the ledger, and marks dirty only when it
        // reports the court changed.
        if (!ledger.ensureCourt(day, guards, collectors)) return false;
        setDirty();
        return true;
    }

    public boolean grantPass(UUID player, long day) {
        // The day is passed with the player's id, and the ledger's result decides whether anything
        // is saved.
        if (!ledger.grantPass(player, day)) return false;
        setDirty();
        return true;
    }

    public boolean courtFell(boolean guard) {
        // The flag selects the guard count or the collector count; the book is marked dirty only
        // when the ledger reports a change.
        if (!ledger.courtFell(guard)) return false;
        setDirty();
        return true;
    }

    /** Notes a worked shift for the city around the post and tells the player when it counts. */
    public static void onShift(ServerPlayer player, JobKind kind, BlockPos post) {
        // Shifts reported from a level that is not a ServerLevel are ignored and nothing is
        // recorded.
        if (!(player.level() instanceof ServerLevel level)) return;
        // The city is worked out from the post's position, not from where the player stands.
        String city = LivingPlaces.city(level, post);
        if (get(level.getServer()).noteJob(player.getUUID(), city, kind)) {
            player.sendSystemMessage(Component.translatable("murimcraft.living.lord.work"));
        }
    }

    /** Copies another book's ledger into this one, keeping this SavedData instance. */
    public void replaceWith(LivingBook loaded) {
        // Marks dirty unconditionally, so the copied state is written even if it matches what was
        // already there.
        ledger.copyFrom(loaded.ledger);
        setDirty();
    }
}
