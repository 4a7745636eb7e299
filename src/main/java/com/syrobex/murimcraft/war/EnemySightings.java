package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Where each side has seen its enemies. Sightings are fed three ways: a spy standing in an enemy's
 * cell ({@link #SPY}), a war body or player of the side near an enemy ({@link #BATTLE}), and, for
 * players of high enough rank, the side's network of places and spies ({@link #NETWORK}).
 */
public final class EnemySightings {
    /** How a sighting was won. */
    public static final int SPY = 0;
    /**
     * Source codes are stored as plain ints in saved sightings and on the wire, so their values
     * must not change.
     */
    public static final int BATTLE = 1;
    public static final int NETWORK = 2;

    /** Default sighting expiry, in minutes. */
    public static final int DEFAULT_MINUTES = 20;
    /** One game minute = 60s × 20tps ticks; the rule's unit for minutes→ticks conversions. */
    public static final int TICKS_PER_MINUTE = 20 * 60;
    /** Floor on the per-enemy refresh rate: at most one write per 5s (100 ticks). */
    public static final int RATE_TICKS = 5 * 20;
    /** Bodies and players of a side sight enemies within this (blocks). */
    public static final int BATTLE_RADIUS = 48;
    /** Places of the war cover actors within this (blocks). */
    public static final int TOWN_RADIUS = 128;
    /**
     * Cap on rows in a view and on the list sent to a client.
     */
    public static final int MAX = 24;

    public record Sighting(
            UUID id, String name, String sect, int x, int z, long tick, int source) {
        static final Codec<Sighting> CODEC = RecordCodecBuilder.create(i -> i.group(
                        UUIDUtil.CODEC.fieldOf("id").forGetter(Sighting::id),
                        Codec.STRING.fieldOf("name").forGetter(Sighting::name),
                        Codec.STRING.fieldOf("sect").forGetter(Sighting::sect),
                        Codec.INT.fieldOf("x").forGetter(Sighting::x),
                        Codec.INT.fieldOf("z").forGetter(Sighting::z),
                        Codec.LONG.fieldOf("tick").forGetter(Sighting::tick),
                        Codec.INT.fieldOf("source").forGetter(Sighting::source))
                .apply(i, Sighting::new));
    }

    /** A persisted sighting, side id first. */
    public record Saved(String side, Sighting sighting) {
        public static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Codec.STRING.fieldOf("side").forGetter(Saved::side),
                        Sighting.CODEC.fieldOf("sighting").forGetter(Saved::sighting))
                .apply(i, Saved::new));
    }

    /** A sighting as a viewer receives it, with its age in seconds. */
    public record Seen(String name, String sect, int x, int z, int agoSeconds, int source) {
        /**
         * Names and sects are capped at 64 UTF-8 characters on the wire; longer strings fail to
         * encode.
         */
        private static final StreamCodec<ByteBuf, String> NAME = ByteBufCodecs.stringUtf8(64);

        public static final StreamCodec<ByteBuf, Seen> CODEC = StreamCodec.of((buf, s) -> {
            NAME.encode(buf, s.name);
            NAME.encode(buf, s.sect);
            ByteBufCodecs.VAR_INT.encode(buf, s.x);
            ByteBufCodecs.VAR_INT.encode(buf, s.z);
            ByteBufCodecs.VAR_INT.encode(buf, s.agoSeconds);
            ByteBufCodecs.VAR_INT.encode(buf, s.source);
        }, buf -> new Seen(
                NAME.decode(buf),
                NAME.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf)));

        public static final StreamCodec<ByteBuf, List<Seen>> LIST = Seen.CODEC.apply(
                ByteBufCodecs.list(MAX));
    }

    /** TEST SEAM: rows appended to every viewer's sightings; empty unless a test fills it. */
    public static volatile List<Seen> captureMock = List.of();

    /** Each side's notebook, keyed by enemy id (network reports kept apart). */
    private final Map<String, Map<String, Sighting>> bySide = new TreeMap<>();

    public void clear() {
        bySide.clear();
    }

    public int size() {
        int n = 0;
        for (var m : bySide.values()) n += m.size();
        return n;
    }

    public List<Saved> snapshot() {
        List<Saved> out = new ArrayList<>();
        bySide.forEach((side, m) -> m.values().forEach(s -> out.add(new Saved(side, s))));
        return out;
    }

    public void load(List<Saved> saved) {
        clear();
        for (Saved s : saved) bySide.computeIfAbsent(s.side(), k -> new TreeMap<>())
                .put(key(s.sighting()), s.sighting());
    }

    /** Enter a report into {@code side}'s notebook, refreshed at most once per {@link #RATE_TICKS}
     *  per enemy. Returns whether the notebook changed. */
    public boolean report(String side, Sighting s) {
        Map<String, Sighting> mine = bySide.computeIfAbsent(side, k -> new TreeMap<>());
        Sighting old = mine.get(key(s));
        // A report with an earlier tick than the stored one is let through, so the notebook is not
        // stuck after the game clock is reset.
        if (old != null && s.tick - old.tick < RATE_TICKS && s.tick >= old.tick) return false;
        mine.put(key(s), s);
        return true;
    }

    /** Network reports are kept apart from direct sightings of the same enemy. */
    private static String key(Sighting s) {
        // An enemy id can hold two entries, one direct and one from the network, and view merges
        // them.
        return s.id() + (s.source() == NETWORK ? "#n" : "");
    }

    /** Drops sightings older than {@code expiryTicks}; returns whether any were removed. */
    public boolean prune(long now, long expiryTicks) {
        boolean[] changed = {false};
        // The array lets the lambda set the flag. Sides whose notebooks end up empty are then
        // removed.
        bySide.values().forEach(m -> changed[0] |= m.values().removeIf(s -> now - s.tick > expiryTicks));
        bySide.values().removeIf(Map::isEmpty);
        return changed[0];
    }

    /**
     * {@code side}'s view at {@code now}: one row per identity at most (the newest report),
     * NETWORK rows only when {@code withNetwork}, most recent first, at most {@link #MAX}.
     */
    public List<Seen> view(String side, long now, long expiryTicks, boolean withNetwork) {
        Map<String, Sighting> mine = bySide.get(side);
        if (mine == null) return List.of();
        Map<UUID, Sighting> newest = new HashMap<>();
        for (Sighting s : mine.values()) {
            if (now - s.tick > expiryTicks) continue;
            if (s.source == NETWORK && !withNetwork) continue;
            // On equal ticks the entry met first is kept, and TreeMap order puts the direct entry
            // before the network one.
            newest.merge(s.id, s, (a, b) -> a.tick >= b.tick ? a : b);
        }
        List<Sighting> list = new ArrayList<>(newest.values());
        list.sort(Comparator.comparingLong(Sighting::tick).reversed());
        List<Seen> out = new ArrayList<>();
        for (Sighting s : list.subList(0, Math.min(MAX, list.size())))
            out.add(new Seen(
                    s.name,
                    s.sect,
                    s.x,
                    s.z,
                    (int) Math.max(0, (now - s.tick) / 20),
                    s.source));
        return List.copyOf(out);
    }

    /** A player as a scan sees it. */
    public record Actor(UUID id, String name, String sect, int x, int z, int rank) {}

    /** The 64-block cell a block coordinate falls in. */
    public static int cell(int block) {
        // floorDiv rounds negative coordinates down, so block -1 falls in cell -1, not cell 0.
        return Math.floorDiv(block, 64);
    }

    /**
     * One field pass over the players: enemy spies in a player's cell, and enemy bodies or players
     * within {@link #BATTLE_RADIUS}, report that player; a player of rank at least
     * {@code needRank} reports every player of another sect their side's network covers.
     */
    public void observe(
            long now,
            WarState state,
            List<Actor> players,
            List<Body> bodies,
            List<WarSpies.Spy> spies,
            List<PlaceText.Place> places,
            ToIntFunction<String> needRank) {
        for (Actor p : players) {
            // The sides hostile to THIS actor — unaffiliated (empty sect) faces none.
            Predicate<String> foe = s -> !p.sect().isEmpty() && WarSim.hostile(state, s, p.sect());
            for (WarSpies.Spy sp : spies)
                if (foe.test(sp.sect()) && sp.x() == cell(p.x()) && sp.z() == cell(p.z()))
                    report(sp.sect(), of(p, now, SPY));
            for (Body b : bodies)
                if (foe.test(b.sect()) && near(p, b.x(), b.z())) report(b.sect(), of(p, now, BATTLE));
            // Only affiliated players can report, and each hostile player within range reports p.
            for (Actor q : players)
                if (q != p && !q.sect().isEmpty() && foe.test(q.sect()) && near(p, q.x(), q.z()))
                    report(q.sect(), of(p, now, BATTLE));
        }
        for (Actor v : players) {
            // A network reader reports every player of another sect, whether hostile or not.
            if (v.sect().isEmpty() || v.rank() < needRank.applyAsInt(v.sect())) continue;
            for (Actor p : players)
                if (p != v && !p.sect().equals(v.sect()) && covered(v.sect(), p, spies, places))
                    report(v.sect(), of(p, now, NETWORK));
        }
    }

    /** Whether the actor stands within {@link #TOWN_RADIUS} of any place, or in the cell of one of
     *  the watcher's spies. */
    public static boolean covered(
            String watcherSect, Actor p, List<WarSpies.Spy> spies, List<PlaceText.Place> places) {
        for (PlaceText.Place pl : places) {
            // Any place counts, whichever side it belongs to.
            if (Math.hypot(pl.x() - p.x(), pl.z() - p.z()) <= TOWN_RADIUS) return true;
        }
        for (WarSpies.Spy sp : spies) {
            if (sp.sect().equals(watcherSect) && sp.x() == cell(p.x()) && sp.z() == cell(p.z())) return true;
        }
        return false;
    }

    private static boolean near(Actor p, int x, int z) {
        return Math.hypot(p.x() - x, p.z() - z) <= BATTLE_RADIUS;
    }

    private static Sighting of(Actor p, long now, int source) {
        return new Sighting(p.id(), p.name(), p.sect(), p.x(), p.z(), now, source);
    }

    /** The sighting-minutes game rule in ticks. */
    public static long expiryTicks(MinecraftServer server) {
        return server.getGameRules().get(MurimGameRules.SIGHTING_MINUTES.get()) * (long) TICKS_PER_MINUTE;
    }

    /** The rank at which {@code sect}'s players read the network: the game rule when set (clamped
     *  to the {@code HierarchyCommanderGate.Ladder}), else the war rules' per-sect rank. */
    public static int needRank(MinecraftServer server, String sect) {
        // A rule >= 0 overrides the per-sect policy.
        int rule = server.getGameRules().get(MurimGameRules.SPY_NETWORK_MIN_RANK.get());
        // The rule is clamped to the top rung of the ladder, so a large value still lets that rank
        // read the network.
        if (rule >= 0) return Math.min(rule, HierarchyCommanderGate.Ladder.values().length - 1);
        return WarTicker.rules(server).spyNetwork().rankFor(sect).ordinal();
    }

    static Actor actor(ServerPlayer p) {
        String sect = MurimAttachments.get(p).sect().map(Object::toString).orElse("");
        return new Actor(p.getUUID(), p.getGameProfile().name(), sect, p.getBlockX(), p.getBlockZ(),
                HierarchyCommanderGate.ladder(WarAuthority.rankId(p)).ordinal());
    }

    /** Does this player currently read the network (has a sect and rank ≥ the gate)? */
    public static boolean hasNetwork(ServerPlayer viewer) {
        Actor a = actor(viewer);
        return !a.sect().isEmpty() && a.rank() >= needRank(viewer.level().getServer(), a.sect());
    }

    /**
     * The field pass: prunes expired sightings, collects the overworld players and the war bodies
     * around them, feeds them to {@link #observe}, and marks the ledger dirty.
     */
    static void scan(MinecraftServer server, WarLedger ledger) {
        long now = server.overworld().getGameTime();
        EnemySightings store = ledger.campaign().sightings;
        boolean changed = store.prune(now, expiryTicks(server));
        List<Actor> players = new ArrayList<>();
        List<Body> bodies = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only players in the overworld are scanned, matching the overworld game time used as
            // now.
            if (p.isSpectator() || p.hasDisconnected() || p.level() != server.overworld()) continue;
            players.add(actor(p));
            for (Entity e : p.level().getEntities(
                    (Entity) null,
                    p.getBoundingBox().inflate(BATTLE_RADIUS),
                    x -> x.getPersistentData().getBooleanOr("MurimWarUnit", false))) {
                bodies.add(new Body(e.getPersistentData().getStringOr("MurimWarSect", ""),
                        e.getBlockX(),
                        e.getBlockZ()));
            }
        }
        int before = store.size();
        if (!players.isEmpty())
            store.observe(now,
                    ledger.state(),
                    players,
                    bodies,
                    ledger.campaign().spies,
                    WarPlaces.all(server),
                    s -> needRank(server, s));
        // The ledger is marked dirty on any scan with players, since observe may change sightings
        // without changing their count.
        if (changed || store.size() != before || !players.isEmpty()) ledger.setDirty();
    }

    /**
     * What {@code viewer}'s side has in its notebook right now, NETWORK rows included only if
     * {@code viewer} reads the network, followed by any {@link #captureMock} rows, at most {@link #MAX}.
     */
    public static List<Seen> seenBy(ServerPlayer viewer) {
        MinecraftServer server = viewer.level().getServer();
        Actor a = actor(viewer);
        // An unaffiliated viewer sees only mock rows.
        List<Seen> out = a.sect().isEmpty()
                ? List.of()
                : WarLedger.get(server).campaign().sightings.view(
                        a.sect(),
                        server.overworld().getGameTime(),
                        expiryTicks(server),
                        a.rank() >= needRank(server, a.sect()));
        if (captureMock.isEmpty()) return out;
        List<Seen> all = new ArrayList<>(out);
        all.addAll(captureMock);
        // Mock rows come after real ones, so the cap at MAX trims the mocks first.
        return List.copyOf(all.subList(0, Math.min(MAX, all.size())));
    }

    /** A war body as a scan sees it. */
    public record Body(String sect, int x, int z) {}
}
