package com.syrobex.murimcraft.hierarchy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The roll of who holds which seat in each sect's ranks. It answers "who holds seat S" and
 * "how many seats are free" in one lookup.
 *
 * <p>It also carries the per-player challenge cooldown, and which seats have had their starting
 * roll seeded.
 *
 * <p>The snapshot fields ({@code name} / {@code realm} / {@code earned}) let an offline holder
 * show up in a roll with its real name.
 */
public final class SeatRoll extends SavedData {

    /** One sitting holder. */
    public record Holder(UUID id, String name, int realm, int earned, long since, boolean npc) {

        /** A player holder. */
        public Holder(UUID id, String name, int realm, int earned, long since) {
            this(id, name, realm, earned, since, false);
        }

        static final Codec<Holder> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(Holder::id),
            Codec.STRING.optionalFieldOf("name", "").forGetter(Holder::name),
            Codec.INT.optionalFieldOf("realm", 0).forGetter(Holder::realm),
            Codec.INT.optionalFieldOf("earned", 0).forGetter(Holder::earned),
            Codec.LONG.optionalFieldOf("since", 0L).forGetter(Holder::since),
            // An absent flag reads as a player.
            Codec.BOOL.optionalFieldOf("npc", false).forGetter(Holder::npc)
        ).apply(i, Holder::new));
    }

    /** The serialized form of the roll. */
    private record Saved(Map<Identifier, Map<String, List<Holder>>> seats,
                         Map<UUID, Long> cooldowns,
                         Map<Identifier, List<String>> seeded) {}

    private static final Codec<Saved> SAVED = RecordCodecBuilder.create(i -> i.group(
        Codec.unboundedMap(Identifier.CODEC,
            Codec.unboundedMap(Codec.STRING, Holder.CODEC.listOf())).optionalFieldOf("seats", Map.of()).forGetter(Saved::seats),
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.LONG).optionalFieldOf("cooldowns", Map.of()).forGetter(Saved::cooldowns),
        Codec.unboundedMap(Identifier.CODEC, Codec.STRING.listOf()).optionalFieldOf("seeded", Map.of()).forGetter(Saved::seeded)
    ).apply(i, Saved::new));

    public static final Codec<SeatRoll> CODEC = SAVED.xmap(SeatRoll::new, SeatRoll::saved);

    public static final SavedDataType<SeatRoll> TYPE =
        new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "sect_seats"), SeatRoll::new, CODEC);

    private final Map<Identifier, Map<String, List<Holder>>> seats = new HashMap<>();
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /** Seats whose starting roll has been struck. A seeded seat is never seeded again. */
    private final Map<Identifier, Set<String>> seeded = new HashMap<>();

    public SeatRoll() {}

    /**
     * Copies every saved list and set into mutable ones, so later seat, release and seed calls can
     * change them in place.
     */
    private SeatRoll(Saved saved) {
        saved.seats().forEach((sect, ranks) -> {
            Map<String, List<Holder>> copy = new HashMap<>();
            ranks.forEach((rank, list) -> copy.put(rank, new ArrayList<>(list)));
            seats.put(sect, copy);
        });
        cooldowns.putAll(saved.cooldowns());
        saved.seeded().forEach((sect, titles) -> seeded.put(sect, new HashSet<>(titles)));
    }

    /**
     * Builds an immutable copy for the codec. A sect with no occupied ranks is left out, so it
     * reads back as absent rather than empty.
     */
    private Saved saved() {
        Map<Identifier, Map<String, List<Holder>>> out = new HashMap<>();
        seats.forEach((sect, ranks) -> {
            Map<String, List<Holder>> copy = new HashMap<>();
            // Empty buckets carry nothing and are not written out.
            ranks.forEach((rank, list) -> { if (!list.isEmpty()) copy.put(rank, List.copyOf(list)); });
            if (!copy.isEmpty()) out.put(sect, copy);
        });
        Map<Identifier, List<String>> seededOut = new HashMap<>();
        seeded.forEach((sect, titles) -> {
            // Sorted, so the saved output is deterministic.
            if (!titles.isEmpty()) seededOut.put(sect, titles.stream().sorted().toList());
        });
        // Map.copyOf throws on null keys or values, so a cooldown is never stored as null.
        return new Saved(out, Map.copyOf(cooldowns), seededOut);
    }

    public static SeatRoll get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Holders of one rank — a snapshot, copied out so a caller cannot mutate the roll. */
    public List<Holder> holders(Identifier sect, String rank) {
        return List.copyOf(seats.getOrDefault(sect, Map.of()).getOrDefault(rank, List.of()));
    }

    public boolean holds(Identifier sect, String rank, UUID id) {
        return holders(sect, rank).stream().anyMatch(h -> h.id().equals(id));
    }

    /** The first rank in the sect where the player holds a seat, if any. */
    public Optional<String> seatOf(Identifier sect, UUID id) {
        // Returns the first matching rank in HashMap order. The order only matters if a holder
        // sits in two ranks, which seat and replace prevent by releasing first.
        for (Map.Entry<String, List<Holder>> e : seats.getOrDefault(sect, Map.of()).entrySet())
            for (Holder h : e.getValue()) if (h.id().equals(id)) return Optional.of(e.getKey());
        return Optional.empty();
    }

    /** Every sect a player holds a seat in. */
    public List<Identifier> sectsHeldBy(UUID id) {
        List<Identifier> out = new ArrayList<>();
        for (Identifier sect : seats.keySet()) if (seatOf(sect, id).isPresent()) out.add(sect);
        return out;
    }

    /** Open seats for players; unseated ranks and NPC-seat ranks have none. */
    public int free(Identifier sect, Hierarchy.Rank rank) {
        // A rank's seats may all be filled, or the roll may hold more than rank.seats() after the
        // config shrinks. Either way the count clamps at 0 instead of going negative.
        if (!rank.seated() || rank.npcSeat()) return 0;
        return Math.max(0, rank.seats() - holders(sect, rank.id()).size());
    }

    /** How many seats of this rank are (nominally) held by NPCs. */
    public int npcHeld(Identifier sect, Hierarchy.Rank rank) {
        // NPC seats are those not filled by a listed holder. Example: 5 seats with 2 holders gives
        // 3 NPC-held seats.
        if (!rank.npcSeat()) return 0;
        return Math.max(0, rank.seats() - holders(sect, rank.id()).size());
    }

    /**
     * Seat into {@code rank}: the holder leaves every other rank of the same sect first.
     */
    public void seat(Identifier sect, String rank, Holder holder) {
        // Release runs first, so a holder never sits in two ranks of one sect. Re-seating into the
        // same rank also moves the holder to the end of its list.
        release(sect, holder.id());
        seats.computeIfAbsent(sect, s -> new HashMap<>())
            .computeIfAbsent(rank, r -> new ArrayList<>())
            .add(holder);
        setDirty();
    }

    /**
     * Swap one holder for another in the same seat. The winner goes in at the loser's position,
     * so the seat count does not move, and leaves any other seat in the sect first.
     */
    public boolean replace(Identifier sect, String rank, UUID loser, Holder winner) {
        // Does nothing if the loser no longer holds the seat, for example if someone else already
        // took it.
        if (!holds(sect, rank, loser)) return false;
        // If the winner already sat in this same rank, release can shrink the list. The loser's
        // index is therefore looked up afterwards rather than taken before.
        release(sect, winner.id());
        // Cannot be null, because the holds check above found the loser in this very list.
        List<Holder> list = seats.get(sect).get(rank);
        for (int k = 0; k < list.size(); k++) if (list.get(k).id().equals(loser)) { list.set(k, winner); break; }
        setDirty();
        return true;
    }

    /** Whether a seat's starting roll has been struck — even if the roll came up empty. */
    public boolean seeded(Identifier sect, String rank) {
        return seeded.getOrDefault(sect, Set.of()).contains(rank);
    }

    /**
     * Strike a seat's starting roll exactly once — an emptied seat stays empty.
     * The rank is marked seeded even when no holder is given.
     */
    public void seed(Identifier sect, String rank, List<Holder> start) {
        // add returns false if the rank is already marked. Seeding therefore happens only once,
        // and the mark stays even when start is empty.
        if (!seeded.computeIfAbsent(sect, s -> new HashSet<>()).add(rank)) return;
        List<Holder> list = seats.computeIfAbsent(sect, s -> new HashMap<>())
            .computeIfAbsent(rank, r -> new ArrayList<>());
        for (Holder h : start)
            if (list.stream().noneMatch(x -> x.id().equals(h.id()))) list.add(h);
        setDirty();
    }

    /** Removes the holder from every rank they sit in within that sect. */
    public boolean release(Identifier sect, UUID id) {
        Map<String, List<Holder>> ranks = seats.get(sect);
        if (ranks == null) return false;
        boolean any = false;
        // Uses |= instead of ||, so every rank is scanned even after an earlier rank matched.
        for (List<Holder> list : ranks.values()) any |= list.removeIf(h -> h.id().equals(id));
        if (any) setDirty();
        return any;
    }

    /** Refresh a holder's snapshot, keeping the time they were seated. */
    public void touch(Identifier sect, UUID id, String name, int realm, int earned) {
        Map<String, List<Holder>> ranks = seats.get(sect);
        if (ranks == null) return;
        for (List<Holder> list : ranks.values())
            for (int k = 0; k < list.size(); k++) {
                Holder h = list.get(k);
                if (h.id().equals(id)) {
                    // The rebuilt holder uses the player constructor, so npc is set to false. The
                    // since value is kept from the old holder.
                    Holder next = new Holder(id, name, realm, earned, h.since());
                    // Only writes and marks dirty on a real change, so an unchanged snapshot does
                    // not trigger a save.
                    if (!next.equals(h)) { list.set(k, next); setDirty(); }
                }
            }
    }

    /** The weakest holder of a rank. */
    public Optional<Holder> weakest(Identifier sect, String rank) {
        // Realm before merit before age; on a tie the most recently seated holder is weakest.
        return holders(sect, rank).stream()
            .min(Comparator.comparingInt(Holder::realm)
                .thenComparingInt(Holder::earned)
                .thenComparing(Comparator.comparingLong(Holder::since).reversed()));
    }

    /**
     * The tick a player's challenge cooldown runs until, or 0. One value per player, shared
     * between sects.
     */
    public long cooldown(UUID id) { return cooldowns.getOrDefault(id, 0L); }

    public void cooldown(UUID id, long until) {
        cooldowns.put(id, until);
        // Once the map grows large, entries that expired long before this one are dropped.
        if (cooldowns.size() > 256) {
            // Drops entries more than 1,728,000 ticks older than the new one; at 20 ticks a second
            // that is 24 hours. Example: until = 2,000,000 removes anything below 272,000. The
            // prune only runs once the map holds more than 256 entries.
            cooldowns.entrySet().removeIf(e -> e.getValue() < until - 1_728_000L);
        }
        setDirty();
    }

    /** Drop a sect's seats and seeding. */
    public void clear(Identifier sect) {
        // The two removals are not chained with ||, so both always run.
        boolean any = seats.remove(sect) != null;
        any |= seeded.remove(sect) != null;
        if (any) setDirty();
    }
}
