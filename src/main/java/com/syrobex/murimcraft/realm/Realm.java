package com.syrobex.murimcraft.realm;

import com.mojang.logging.LogUtils;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.realm.ai.RealmAi;
import com.syrobex.murimcraft.realm.council.CouncilCommand;
import com.syrobex.murimcraft.realm.council.RealmCouncil;
import com.syrobex.murimcraft.realm.decree.DecreeCommand;
import com.syrobex.murimcraft.realm.guild.MerchantGuild;
import com.syrobex.murimcraft.realm.vassal.Vassal;
import com.syrobex.murimcraft.realm.vassal.VassalBook;
import com.syrobex.murimcraft.realm.vassal.VassalRules;
import com.syrobex.murimcraft.realm.vassal.Vassals;
import com.syrobex.murimcraft.strategy.SiteVerdicts;
import com.syrobex.murimcraft.strategy.StrategySites;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.network.RoadNetwork;
import com.syrobex.murimcraft.village.seat.SeatHoldings;
import com.syrobex.murimcraft.village.seat.SectTerritory;
import com.syrobex.murimcraft.war.SettlementCentres;
import com.syrobex.murimcraft.war.TableRts;
import com.syrobex.murimcraft.world.geo.Geography;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The realms: founds each faction's books from worldgen, brings settlements
 * into them as they are discovered or their chunks load, and runs the daily
 * economy of every faction.
 */
public final class Realm {
    private Realm() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Marker in a faction's scanned tiles: its founding scan has been surveyed. */
    static final long FOUNDING_SURVEYED = Long.MIN_VALUE;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Realm::onChunkLoad);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> drainLoaded(e.getServer()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> DecreeCommand.register(e.getDispatcher()));
        RealmCouncil.install();
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> CouncilCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> RealmCouncil.tick(e.getServer()));
        RealmSpies.install();
        RealmAbsence.install();
        RealmGarrison.register();
        // touch the governance for a ruler who logs in or out
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) ->
                seen(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                seen(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            MinecraftServer server = e.getServer();
            // Runs once a second, at tick 3 of every 20, so the daily work does not fall on the
            // same tick as other once-a-second jobs that use offset 0. Game test servers drive the
            // realm through advance and tick(server, today) instead.
            if (server.getTickCount() % 20 != 3 || server instanceof GameTestServer) return;
            Realm.tick(server);
            RealmMarch.tick(server);
            TableRts.tick(server);
        });
    }

    private static void seen(Player entity) {
        if (entity instanceof ServerPlayer p && p.level().getServer() != null) {
            MinecraftServer server = p.level().getServer();
            RealmGovernance.touch(p, found(server), today(server));
        }
    }

    /** The economy of the shipped faction. */
    public static RealmRules rules() {
        return RealmRules.SHIPPED;
    }

    /** The economy of any faction by id. */
    public static RealmRules rules(String faction) {
        return RealmFactions.rules(faction);
    }

    /** The realm day the overworld clock stands on. */
    public static long today(MinecraftServer server) {
        return RealmClock.day(
                server.overworld().getOverworldClockTime(), rules().clock().ticksPerDay());
    }

    /** Catch up every faction to the day it is now, running each owed day once. */
    public static void tick(MinecraftServer server) {
        tick(server, today(server));
    }

    /** As {@link #tick(MinecraftServer)} with the current day given, for tests. */
    public static void tick(MinecraftServer server, long today) {
        RealmLedger ledger = found(server);
        noteUnbuilt(ledger);
        RealmClock.Due due = RealmClock.due(
                ledger.lastDay, today, rules().clock().maxCatchUpDays());
        if (due.skipped() > 0) {
            ledger.note(due.skipped()
                    + " days passed while no one kept the books; they were not counted.");
        }
        if (due.run() > 0) {
            LOGGER.info("Realm: {} days over {} holdings", due.run(), ledger.holdings.size());
        }
        // Days run oldest first. For example, with due.last() = 12 and run() = 3 the loop visits
        // 10, 11 and 12, so each owed day is run once and in order.
        for (int i = due.run(); i > 0; i--) {
            long day = due.last() - i + 1;
            RealmEconomy.Report report = RealmEconomy.day(
                    ledger, Realm::rules, day, MerchantGuild.get(server));
            Vassals.daily(server, ledger, report, day);
            RealmGarrison.day(server, ledger, day);
            RealmSpies.get(server).day(server, ledger, day);
            RealmGovernance.touchOnline(server, ledger, day);
            RealmAi.daily(server, day);
        }
        // lastDay is written only after the loop, and the ledger is marked dirty only if it
        // changed. Ticks that owe no day then do not dirty the save.
        if (ledger.lastDay != due.last()) {
            ledger.lastDay = due.last();
            ledger.setDirty();
        }
        // Once any day ran: stamp the loaded chunks, place camps in them and
        // survey each faction's reach.
        if (due.run() > 0) RealmStamps.stampLoaded(server.overworld(), ledger);
        if (due.run() > 0 && !(server instanceof GameTestServer)) {
            RealmCamps.placeLoaded(server.overworld(), ledger);
        }
        if (due.run() > 0) RealmReach.survey(server, ledger, due.last());
    }

    /**
     * Tick a set number of days at once, for the command and the tests.
     */
    public static RealmEconomy.Report advance(MinecraftServer server, int days) {
        RealmLedger ledger = found(server);
        RealmEconomy.Report last = null;
        for (int i = 0; i < days; i++) {
            // Unlike tick, this pre-increments lastDay for every day, ignores the catch-up cap,
            // and does not touch governance or run stamps, camps or reach. It returns null when
            // days is 0 or less.
            last = RealmEconomy.day(ledger, Realm::rules, ++ledger.lastDay,
                    MerchantGuild.get(server));
            Vassals.daily(server, ledger, last, ledger.lastDay);
            RealmGarrison.day(server, ledger, ledger.lastDay);
            RealmSpies.get(server).day(server, ledger, ledger.lastDay);
            RealmAi.daily(server, ledger.lastDay);
        }
        ledger.setDirty();
        return last;
    }

    /**
     * Found every faction not yet on the books. On the first call for a server,
     * also survey again every founding scan not yet marked surveyed and recheck
     * the unconfirmed holdings.
     */
    public static RealmLedger found(MinecraftServer server) {
        RealmLedger ledger = RealmLedger.get(server);
        // The realm remembers the last server it rechecked, not a flag, so a new server in the
        // same JVM (a fresh integrated world) gets its own resurvey and recheck. Game test servers
        // never resurvey.
        boolean start = rechecked != server && !(server instanceof GameTestServer);
        if (start) rechecked = server; // once per launch
        for (RealmFaction faction : RealmFactions.ALL) {
            if (!ledger.isFounded(faction.id())) {
                found(server, ledger, faction);
                continue;
            }
            // a founding scan not yet marked surveyed is surveyed again
            if (start && !ledger.scanned.getOrDefault(faction.id(), Set.of())
                    .contains(Long.MIN_VALUE)) {
                refound(server, ledger, faction);
            }
        }
        if (start) recheck(server, ledger); // once a launch
        return ledger;
    }

    /**
     * Whether {@code faction}'s founding scan has been marked surveyed.
     */
    public static boolean foundingSurveyed(RealmLedger ledger, String faction) {
        return ledger.scanned.getOrDefault(faction, Set.of()).contains(Long.MIN_VALUE);
    }

    // Tiles per faction whose scan left verdicts unanswered, so they were not
    // marked scanned. Kept in memory only.
    private static final Map<String, Set<Long>> ASKED =
            new ConcurrentHashMap<>();

    private static MinecraftServer rechecked;

    /**
     * Mark a faction's founding scan surveyed: at once when no verdict went
     * unanswered since {@code unknownBefore}, otherwise once the verdict queue is
     * idle, back on the server thread.
     */
    private static void markFoundingSurveyed(MinecraftServer server, RealmLedger ledger,
                                             String faction, long unknownBefore) {
        Runnable mark = () -> {
            ledger.scanned.computeIfAbsent(faction, f -> new HashSet<>()).add(Long.MIN_VALUE);
            ledger.setDirty();
        };
        // The count of unanswered verdicts is compared with its value before the scan. If no new
        // question went unanswered, every start the scan looked at was decided, so it can be
        // marked at once. Otherwise it waits for the queue to go idle, so a later launch does not
        // skip starts whose answer never came.
        if (SiteVerdicts.unknownAnswers() == unknownBefore) mark.run();
        else SiteVerdicts.idle().thenRun(() -> {
            // The idle future may complete off the server thread, so the mark is handed back to
            // the server. It is dropped if the server has stopped, which leaves the scan unmarked
            // and makes the next launch survey it again.
            if (server.isRunning()) server.execute(mark);
        });
    }

    /**
     * Run a faction's founding scan again, adding the starts that are neither on
     * the books nor struck, then mark the scan surveyed.
     */
    private static void refound(MinecraftServer server, RealmLedger ledger, RealmFaction faction) {
        long before = SiteVerdicts.unknownAnswers();
        long seed = server.overworld().getSeed();
        long began = System.nanoTime();
        int added = 0;
        for (Settled s : faction.sites().initial(seed, faction.rules().initialScanRadius(),
                StrategySites.worldgen(server))) {
            // Holdings are keyed by the chunk of the start: x >> 4 is floor division by 16. For
            // example, block x -1 falls in chunk -1, not 0, so a negative coordinate lands in the
            // chunk a player sees.
            String key = new HoldingId(Level.OVERWORLD.identifier(),
                s.at().x() >> 4, s.at().z() >> 4).key();
            // already on the books, or struck: left as it is
            if (ledger.holdings.containsKey(key)) continue;
            if (ledger.struck.contains(key)) continue;
            Holding h = holding(ledger, faction, server.overworld(), s);
            // A holding with no structure set has nothing to wait on and counts as confirmed. Any
            // other holding waits for a verdict or for its chunk to load.
            h.confirmed = faction.sites().structureSet(h).isEmpty(); // same rule as at founding
            added++;
        }
        if (added > 0) ledger.setDirty();
        boolean news = added > 0 || SiteVerdicts.unknownAnswers() != before;
        if (news) {
            LOGGER.info("Realm: the founding scan of {} is surveyed again ({} added now, {} starts queued)",
                faction.id(), added, SiteVerdicts.pending());
        } else {
            LOGGER.debug("Realm: the founding scan of {} is already surveyed ({} ms)",
                faction.id(), (System.nanoTime() - began) / 1_000_000);
        }
        markFoundingSurveyed(server, ledger, faction.id(), before);
    }

    /**
     * Queue a survey of every unconfirmed overworld holding's own start; a start
     * found never built is struck through {@link #unbuilt}.
     *
     * @return the number of holdings queued
     */
    public static int recheck(MinecraftServer server, RealmLedger ledger) {
        int queued = 0, unknown = 0;
        for (Holding h : ledger.holdings()) {
            // Only overworld holdings are rechecked, because the verdicts are asked about the
            // overworld seed.
            if (h.confirmed || !h.id.dimension().equals(Level.OVERWORLD.identifier())) continue;
            String set = RealmFactions.get(h.faction).flatMap(f -> f.sites().structureSet(h)).orElse(null);
            if (set == null) continue; // structureless starts do not wait on a check
            // This only counts the starts with no cached answer, for the log. Every unconfirmed
            // holding is still requested, and known answers call back without new work.
            if (SiteVerdicts.known(server.overworld().getSeed(), set, h.id.chunkX(), h.id.chunkZ()) == null) unknown++;
            // The built callback does nothing, so a confirmed start stays unconfirmed until its
            // chunk loads and verify confirms it. Only an unbuilt answer acts now.
            SiteVerdicts.request(server, set, h.id.chunkX(), h.id.chunkZ(),
                (s, c) -> {}, Realm::unbuilt);
            queued++;
        }
        if (unknown > 0) LOGGER.info("Realm: {} unconfirmed holdings queued for a survey of their start", unknown);
        else if (queued > 0) LOGGER.debug("Realm: {} unconfirmed holdings rechecked, every start already surveyed", queued);
        return queued;
    }

    /** Overwrite a holding's site. */
    public static void forceSite(Holding h, String set) {
        h.site = set;
    }

    /** Strike the unconfirmed holding at {@code chunk}, whose start was found never built. */
    public static void unbuilt(MinecraftServer server, ChunkPos chunk) {
        RealmLedger ledger = RealmLedger.get(server);
        HoldingId id = new HoldingId(Level.OVERWORLD.identifier(),
            chunk.x(), chunk.z());
        Holding h = ledger.holdings.get(id.key());
        // The verdict arrives later, so the holding may have been removed or confirmed in the
        // meantime. Striking it then would undo a newer decision.
        if (h == null || h.confirmed) return; // removed or verified since the question was asked
        ledger.remove(id);
        ledger.struck.add(id.key());
        ledger.setDirty();
        // Strikes are counted, not noted one by one. noteUnbuilt reports them in a single book
        // note once the queue has drained.
        struckUnbuilt++;
    }

    private static int struckUnbuilt;

    /** Report the strikes once the verdict queue is empty. */
    public static int noteUnbuilt(RealmLedger ledger) {
        int n = struckUnbuilt;
        // Nothing is reported while verdicts are still pending, so one batch of recheck strikes
        // comes out as one line. The count is kept until then.
        if (n == 0 || SiteVerdicts.pending() > 0) return 0;
        ledger.note(n + (n == 1 ? " place that was never built was" : " places that were never built were")
            + " struck from the books.");
        LOGGER.info("Realm: {} unconfirmed holdings were never built and were removed", n);
        struckUnbuilt = 0;
        return n;
    }

    private static void found(MinecraftServer server, RealmLedger ledger, RealmFaction faction) {
        RealmRules rules = faction.rules();
        String id = faction.id();
        long unknownBefore = SiteVerdicts.unknownAnswers();
        // The treasury is created before any holding is added, so the starting taels shown in the
        // note below come from the faction's rules.
        ledger.treasury(id, rules);
        long seed = server.overworld().getSeed();
        Holding capital = holding(ledger, faction, server.overworld(),
                new Settled(faction.sites().capital(seed), HoldingTier.PALACE, ""));
        // One counter per tier, indexed by ordinal. The hamlet count is logged and noted under the
        // OUTPOST slot.
        int[] counts = new int[HoldingTier.values().length];
        for (Settled site : faction.sites().initial(
                seed, rules.initialScanRadius(), StrategySites.worldgen(server))) {
            Holding h = holding(ledger, faction, server.overworld(), site);
            h.confirmed = faction.sites().structureSet(h).isEmpty();
            counts[site.tier().ordinal()]++;
        }
        ledger.foundedFactions.add(id);
        markFoundingSurveyed(server, ledger, id, unknownBefore);
        // Chunk-load work is switched on by the cult's founding alone. Until the cult is founded,
        // onChunkLoad only records settlement centres.
        if (id.equals(RealmFactions.CULT_ID)) ledger.founded = true;
        // lastDay starts at Long.MIN_VALUE on a new ledger. Setting it to today on the first
        // founding keeps the first tick from owing every day since day zero.
        if (ledger.lastDay == Long.MIN_VALUE) ledger.lastDay = today(server);
        LOGGER.info("Realm founded for {}: capital, {} cities, {} towns, {} villages, {} hamlets and outposts within the first {} blocks ({} settlement starts await their survey)",
                id, counts[HoldingTier.CITY.ordinal()], counts[HoldingTier.TOWN.ordinal()],
                counts[HoldingTier.VILLAGE.ordinal()], counts[HoldingTier.OUTPOST.ordinal()],
                rules.initialScanRadius(), SiteVerdicts.pending());
        ledger.note("The " + factionName(id) + " opened its books: " + capital.name + ", "
                + counts[HoldingTier.CITY.ordinal()] + " cities, "
                + counts[HoldingTier.TOWN.ordinal()] + " towns, "
                + counts[HoldingTier.VILLAGE.ordinal()] + " villages and "
                + counts[HoldingTier.OUTPOST.ordinal()] + " outposts, "
                + ledger.treasury(id, rules).taels() + " taels in the treasury.");
        // discover vassals within the founding scan widened by the vassal reach
        StrategySites.Point c = faction.sites().capital(seed);
        // The vassal search box is a square, widened by the vassal reach. For example, a radius of
        // 2000 and a reach of 500 cover 2500 blocks on each side of the capital.
        int r = rules.initialScanRadius() + VassalRules.of(id).reach();
        Vassals.discover(server, ledger, id, new StrategySites.Area(
                c.x() - r, c.z() - r, c.x() + r, c.z() + r), StrategySites.worldgen(server));
        ledger.setDirty();
        // verify the unconfirmed holdings whose chunks are loaded now; the rest
        // are verified when their chunk loads
        for (Holding h : ledger.holdings()) {
            if (h.confirmed || !h.faction.equals(id)) continue;
            if (server.overworld().getChunkSource().getChunkNow(h.id.chunkX(), h.id.chunkZ()) instanceof LevelChunk chunk) {
                verify(server.overworld(), ledger, chunk);
            }
        }
    }

    /** Packs a tile's coordinates into one key. */
    private static long tileKey(int tx, int tz) {
        // The high 32 bits hold tx. tz is masked to 32 bits so a negative tz does not sign-extend
        // over tx. For example, (1, -1) gives 0x1_FFFFFFFF and (0, -1) gives 0x0_FFFFFFFF.
        return ((long) tx << 32) ^ (tz & 0xFFFFFFFFL);
    }

    /** Bring the settlements within a view into every faction's books. */
    public static int discover(MinecraftServer server, StrategySites.Area view) {
        RealmLedger ledger = found(server);
        int added = 0;
        for (RealmFaction faction : RealmFactions.ALL) added += discover(server, ledger, faction, view);
        return added;
    }

    /**
     * Bring one view's worth of a faction's worldgen settlements into the book,
     * tile by tile, skipping tiles already scanned. A tile is marked scanned only
     * when none of its verdicts went unanswered; otherwise it is remembered as
     * asked.
     */
    private static int discover(MinecraftServer server, RealmLedger ledger, RealmFaction faction,
                                StrategySites.Area view) {
        // floorDiv, not plain division, so negative coordinates map to the tile to their west or
        // north. For example, block -1 falls in tile -1, not 0.
        int minTx = Math.floorDiv(view.minX(), TILE), maxTx = Math.floorDiv(view.maxX(), TILE);
        int minTz = Math.floorDiv(view.minZ(), TILE), maxTz = Math.floorDiv(view.maxZ(), TILE);
        long seed = server.overworld().getSeed();
        StrategySites.Builds builds = null; // read once, only when a tile is scanned
        int tiles = 0, added = 0;
        Set<Long> scanned = ledger.scanned.computeIfAbsent(faction.id(), f -> new HashSet<>());
        tiles: for (int tx = minTx; tx <= maxTx; tx++) for (int tz = minTz; tz <= maxTz; tz++) {
            if (scanned.contains(tileKey(tx, tz))) continue; // already the books' knowledge
            // At most 100 new tiles are scanned per call. Tiles already scanned do not count, so a
            // large view fills in over several calls.
            if (tiles >= MAX_TILES_PER_CALL) break tiles;
            // The soft limit halts discovery for every faction once the book reaches 5000
            // holdings. Nothing is evicted, and holdings can still come in through other paths.
            if (ledger.holdings.size() >= SOFT_HOLDING_LIMIT) {
                LOGGER.warn("Realm: {} holdings, discovery stopped at the soft limit {}",
                        ledger.holdings.size(), SOFT_HOLDING_LIMIT);
                break tiles;
            }
            tiles++;
            long unknownBefore = SiteVerdicts.unknownAnswers();
            if (builds == null) builds = StrategySites.worldgen(server);
            StrategySites.Area tile = new StrategySites.Area(tx * TILE, tz * TILE,
                    tx * TILE + TILE - 1, tz * TILE + TILE - 1);
            for (Settled s : faction.sites().in(seed, tile, builds)) {
                String key = new HoldingId(Level.OVERWORLD.identifier(),
                    s.at().x() >> 4, s.at().z() >> 4).key();
                // known or struck: already on the book
                if (ledger.holdings.containsKey(key) || ledger.struck.contains(key)) continue;
                Holding h = holding(ledger, faction, server.overworld(), s);
                h.confirmed = faction.sites().structureSet(h).isEmpty();
                added++;
                // the chunk may already be loaded: verify it now
                if (!h.confirmed
                        && server.overworld().getChunkSource().getChunkNow(h.id.chunkX(), h.id.chunkZ())
                                instanceof LevelChunk chunk) {
                    verify(server.overworld(), ledger, chunk);
                }
            }
            Vassals.discover(server, ledger, faction.id(), tile, builds);
            // mark the tile scanned only if every verdict was answered
            if (SiteVerdicts.unknownAnswers() == unknownBefore) scanned.add(tileKey(tx, tz));
            else ASKED.computeIfAbsent(faction.id(), f -> ConcurrentHashMap.newKeySet())
                    .add(tileKey(tx, tz));
        }
        if (added > 0) {
            ledger.note(added + " more places came into the books of the "
                    + factionName(faction.id()) + ".");
            ledger.setDirty();
            LOGGER.info("Realm: view {} added {} {} holdings ({} tiles scanned); {} known",
                    view, added, faction.id(), tiles, ledger.holdings.size());
        }
        return added;
    }

    /** Side of a discovery tile in blocks. */
    static final int TILE = 1024;
    static final int MAX_TILES_PER_CALL = 100;
    public static final int SOFT_HOLDING_LIMIT = 5000;

    /**
     * A settlement start in {@code chunk} proved valid: bring it into the books of
     * the first founded faction whose founding scan covers it or whose tile was
     * already scanned or asked. Nothing happens if the chunk is already on the
     * books or struck.
     */
    public static void siteStands(MinecraftServer server, ChunkPos chunk) {
        RealmLedger ledger = RealmLedger.get(server);
        String key = new HoldingId(Level.OVERWORLD.identifier(),
            chunk.x(), chunk.z()).key();
        if (ledger.holdings.containsKey(key) || ledger.struck.contains(key)) return;
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
        long seed = server.overworld().getSeed();
        StrategySites.Area here =
            new StrategySites.Area(chunk.getMinBlockX(), chunk.getMinBlockZ(),
                chunk.getMaxBlockX(), chunk.getMaxBlockZ());
        for (RealmFaction faction : RealmFactions.ALL) {
            if (!ledger.isFounded(faction.id())) continue;
            // within the founding scan's radius of the capital
            StrategySites.Point seat = faction.sites().capital(seed);
            int r = faction.rules().initialScanRadius();
            // The distance is squared in long, so a spread of over about 46340 blocks does not
            // overflow int. The radius test is a circle, not the square used for vassals.
            boolean founded = (long) (x - seat.x()) * (x - seat.x())
                + (long) (z - seat.z()) * (z - seat.z()) <= (long) r * r;
            if (!founded && faction.id().equals(RealmFactions.ALLIANCE_ID) &&
                    RoadNetwork.region(seed, x, z) == 1) founded = true; // the Alliance also counts road region 1
            long tile = tileKey(Math.floorDiv(x, TILE), Math.floorDiv(z, TILE));
            boolean viewed = ledger.scanned.getOrDefault(faction.id(), Set.of()).contains(tile)
                || ASKED.getOrDefault(faction.id(), Set.of()).contains(tile);
            if (!founded && !viewed) continue;
            for (Settled s : faction.sites().in(seed, here, StrategySites.worldgen(server))) {
                // only a start whose own chunk is this one
                if (s.at().x() >> 4 != chunk.x() || s.at().z() >> 4 != chunk.z()) continue;
                Holding h = holding(ledger, faction, server.overworld(), s);
                h.confirmed = faction.sites().structureSet(h).isEmpty();
                if (!h.confirmed && server.overworld().getChunkSource()
                        .getChunkNow(chunk.x(), chunk.z()) instanceof LevelChunk loaded) {
                    verify(server.overworld(), ledger, loaded);
                }
                ledger.setDirty();
                LOGGER.debug("Realm: {} ({} at {},{}) came into the books of {} once its start proved valid",
                    h.name, h.tier.getSerializedName(), x, z, faction.id());
                // The first founded faction in RealmFactions.ALL order takes the start, and no
                // later faction is tried.
                return;
            }
        }
    }

    /**
     * Register a holding of the cult at the given position and tier.
     */
    public static Holding predict(MinecraftServer server, int x, int z, HoldingTier tier) {
        return predict(server, RealmFactions.CULT_ID, x, z, tier);
    }

    /** As {@link #predict(MinecraftServer, int, int, HoldingTier)} for any faction. */
    public static Holding predict(MinecraftServer server, String faction, int x, int z,
                                  HoldingTier tier) {
        RealmLedger ledger = found(server);
        RealmFaction f = RealmFactions.get(faction).orElseThrow();
        // Cult holdings take their tier's set, or "" when the tier has none. Other factions take
        // mount_hua for towns and villages otherwise.
        String site = f == RealmFactions.CULT
                ? Optional.ofNullable(RealmFactions.CultSites.setOf(tier)).orElse("")
                : (tier == HoldingTier.TOWN ? "murimcraft:mount_hua" : "minecraft:villages");
        Holding h = holding(ledger, f, server.overworld(), new Settled(new StrategySites.Point(x, z), tier, site));
        h.confirmed = f.sites().structureSet(h).isEmpty();
        return h;
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) return;
        // game tests skip all of this
        if (level.getServer() instanceof GameTestServer
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        // settlement centres are recorded whether or not the realm is founded
        SettlementCentres
                .get(level.getServer()).record(level, chunk);
        RealmLedger ledger = RealmLedger.get(level.getServer());
        // The realm is founded only by found(), so chunks that load before the first realm tick
        // are not verified or queued here.
        if (!ledger.founded) return;
        // verify and register now; stamps and camps wait for drainLoaded
        onLoaded(level, ledger, chunk);
        HoldingTotems.onLoaded(level, chunk);
        // Stamps and camps are deferred to drainLoaded, which does at most 64 chunks a tick. This
        // keeps a burst of chunk loads from stalling one tick. The linked set keeps load order and
        // drops a chunk that reloads while still queued.
        LOADED.add(chunk.getPos().pack());
    }

    /** Loaded chunks waiting for their stamps and camps, in load order. */
    private static final LinkedHashSet<Long> LOADED = new LinkedHashSet<>();

    /** Chunks stamped per server tick. */
    private static final int LOADED_PER_TICK = 64;

    private static void drainLoaded(MinecraftServer server) {
        if (LOADED.isEmpty()) return;
        ServerLevel level = server.overworld();
        RealmLedger ledger = RealmLedger.get(server);
        long[] batch = new long[Math.min(LOADED_PER_TICK, LOADED.size())];
        Iterator<Long> it = LOADED.iterator();
        for (int i = 0; i < batch.length; i++) {
            // The batch is taken out of the set before any work runs, so chunk loads that work
            // triggers add to LOADED without upsetting the iterator.
            batch[i] = it.next();
            it.remove();
        }
        for (long packed : batch) {
            int x = ChunkPos.getX(packed);
            int z = ChunkPos.getZ(packed);
            // skip chunks unloaded again before their turn
            if (!ledger.founded || level.getChunkSource().getChunkNow(x, z) == null) continue;
            RealmStamps.onChunk(level, ledger, x, z);
            RealmCamps.onChunk(level, ledger, x, z);
        }
    }

    /** What a chunk's start proved about a guessed holding. */
    public enum Verdict { NONE, CONFIRMED, REMOVED, REGISTERED }

    /**
     * Settle the unconfirmed holding at a loaded chunk: confirmed when its
     * faction's structure set starts here or it has none, removed otherwise.
     *
     * @return what became of the holding standing at that chunk
     */
    public static Verdict verify(ServerLevel level, RealmLedger ledger, LevelChunk chunk) {
        Holding h = ledger.holdings.get(new HoldingId(level.dimension().identifier(),
            chunk.getPos().x(), chunk.getPos().z()).key());
        if (h == null || h.confirmed) return Verdict.NONE;
        String set = RealmFactions.get(h.faction).flatMap(f -> f.sites().structureSet(h)).orElse(null);
        // A holding whose faction or structure set is unknown has nothing to check against, so it
        // is confirmed.
        return verify(ledger, h.id, set == null || RealmFactions.startsHere(level, chunk, set));
    }

    /**
     * Verify the chunk's holding; failing one, register a start standing in the
     * chunk for the first founded faction that claims it, taking over a vassal
     * sworn to that faction.
     */
    public static Verdict onLoaded(ServerLevel level, RealmLedger ledger, LevelChunk chunk) {
        Verdict v = verify(level, ledger, chunk);
        // A verdict on an existing guess wins. Registering a new holding is tried only when
        // nothing stood at this chunk.
        if (v != Verdict.NONE || chunk.getAllStarts().isEmpty()) return v; // guess settled, or no start here
        HoldingId id = new HoldingId(level.dimension().identifier(),
            chunk.getPos().x(), chunk.getPos().z());
        if (ledger.holdings.containsKey(id.key())) return Verdict.NONE; // already on the books
        for (RealmFaction faction : RealmFactions.ALL) {
            if (!ledger.isFounded(faction.id())) continue;
            Optional<Settled> stands = faction.sites().standsIn(level, chunk);
            if (stands.isEmpty()) continue;
            // A vassal sworn to another overlord blocks the chunk for every faction, because this
            // returns rather than trying the next faction.
            if (!fromVassal(level.getServer(), ledger, faction.id(), id.key())) return Verdict.NONE; // a vassal's other overlord
            // A start that really stands here overrides an earlier strike.
            ledger.struck.remove(id.key());
            Holding h = holding(ledger, faction, level, stands.get());
            h.confirmed = true;
            ledger.note(h.name + " came into the books of the "
                + factionName(h.faction) + ".");
            PerfLog.log("Realm: {} ({} at {},{}) registered on chunk load", h.name,
                h.tier.getSerializedName(), h.x, h.z);
            return Verdict.REGISTERED;
        }
        return Verdict.NONE;
    }

    /**
     * Remove any vassal standing at this address so a holding can take its place.
     * {@code false} when the vassal belongs to another overlord.
     */
    private static boolean fromVassal(MinecraftServer server, RealmLedger ledger,
                                      String faction, String key) {
        VassalBook book = VassalBook.get(server);
        Vassal sworn = book.get(key).orElse(null);
        if (sworn == null) return true; // no vassal here
        if (!sworn.overlord.equals(faction)) return false;
        book.remove(key);
        LOGGER.info("Realm: vassal {} of {} becomes a holding", sworn.name, faction);
        return true;
    }

    /**
     * Bring the orthodox settlements from worldgen into the Alliance's books as
     * unconfirmed holdings, verifying those whose chunks are loaded.
     */
    public static int learnOrthodox(MinecraftServer server) {
        RealmLedger ledger = RealmLedger.get(server);
        RealmFaction alliance = RealmFactions.ALLIANCE;
        if (!ledger.isFounded(alliance.id())) return 0;
        long seed = server.overworld().getSeed();
        int added = 0;
        for (StrategySites.AllianceSite s : StrategySites.orthodoxSettlements(
                seed, StrategySites.worldgen(server))) {
            String key = new HoldingId(Level.OVERWORLD.identifier(),
                s.at().x() >> 4, s.at().z() >> 4).key();
            // fromVassal runs last in the condition, so a vassal is only removed when the holding
            // will in fact be added.
            if (ledger.holdings.containsKey(key) || ledger.struck.contains(key)
                || !fromVassal(server, ledger, alliance.id(), key)) continue;
            Holding h = holding(ledger, alliance, server.overworld(),
                new Settled(s.at(), RealmFactions.tier(s.kind()), s.set()));
            h.confirmed = false; // unconfirmed until its chunk is verified
            added++;
            if (server.overworld().getChunkSource().getChunkNow(h.id.chunkX(), h.id.chunkZ())
                    instanceof LevelChunk chunk
                    && verify(server.overworld(), ledger, chunk) == Verdict.CONFIRMED) {
                HoldingTotems.onLoaded(server.overworld(), chunk);
            }
        }
        if (added > 0) {
            ledger.note(added + " orthodox towns and villages came into the books of the "
                + factionName(alliance.id()) + ".");
            ledger.setDirty();
            LOGGER.info("Realm: {} orthodox holdings of {} added; {} known",
                added, alliance.id(), ledger.holdings.size());
        }
        return added;
    }

    /**
     * Settle a {@code built} answer about an address against the book, without a
     * loaded chunk in hand.
     */
    public static Verdict verify(RealmLedger ledger, HoldingId id, boolean built) {
        Holding h = ledger.holdings.get(id.key());
        if (h == null || h.confirmed) return Verdict.NONE;
        if (built) {
            h.confirmed = true;
            ledger.setDirty();
            return Verdict.CONFIRMED;
        }
        ledger.remove(id);
        ledger.struck.add(id.key());
        ledger.note(h.name + " was never built; the " + factionName(h.faction) + " struck it from the books.");
        LOGGER.info("Realm: {} ({} at {},{}) was never built and was removed",
            h.name, h.tier.getSerializedName(), h.x, h.z);
        return Verdict.REMOVED;
    }

    /** Register a settlement's holding, its population and loyalty by tier. */
    private static Holding holding(RealmLedger ledger, RealmFaction faction,
                                   ServerLevel overworld, Settled at) {
        long seed = overworld.getSeed();
        HoldingId id = new HoldingId(
                Level.OVERWORLD.identifier(),
                at.at().x() >> 4, at.at().z() >> 4);
        Holding existing = ledger.holdings.get(id.key());
        // holding() is idempotent per chunk. An existing holding is returned untouched, so callers
        // that then set confirmed change that holding instead of making a new one.
        if (existing != null) return existing;
        // demonic hamlets take the hamlet vocabulary of the faction's names
        HoldingNames.Vocabulary words =
                "murimcraft:demonic_hamlet".equals(at.site()) ? HoldingNames.hamlet(faction.names()) : faction.names();
        String seatName = SeatHoldings.name(at.site());
        // a seat's own name first, else a supreme sect's anchor; either only
        // when not already taken, otherwise a generated name
        int supreme = CitySites.supremeAt(
                seed, at.at().x(), at.at().z());
        if (seatName == null && supreme >= 0) {
            seatName = Geography
                    .supremeAnchor(supreme).name;
        }
        Holding h = new Holding(id,
            seatName != null && !ledger.names().contains(seatName) ? seatName
                : HoldingNames.name(words, seed, id, at.tier(),
                    ledger.names()),
            at.tier(), at.at().x(), at.at().z(), faction.id());
            h.site = at.site();
            if (faction.id().equals(RealmFactions.ALLIANCE_ID)) {
                // village sites pass the sect territory they stand in
                String territory = "minecraft:villages".equals(at.site())
                    ? SectTerritory.sectId(overworld, at.at().x(), at.at().z()) : null;
                h.stake = AllianceShare.assign(seed, id, at.tier(), at.site(), faction.rules().shares(), territory);
            }
            RealmRules.Tier t = faction.rules().tier(at.tier());
            h.population = t.population();
            h.loyalty = t.loyalty();
        ledger.add(h);
        return h;
    }

    /** Test-only: add an orthodox holding at the first orthodox site not yet on the books. */
    public static Holding orthodoxForTest(MinecraftServer server, HoldingTier tier) {
        RealmLedger ledger = RealmLedger.get(server);
        long seed = server.overworld().getSeed();
        String set = tier == HoldingTier.TOWN ? "murimcraft:orthodox_town" : "murimcraft:orthodox_village";
        for (StrategySites.AllianceSite s : StrategySites.orthodoxSettlements(seed, StrategySites.ANY)) {
            String key = new HoldingId(Level.OVERWORLD.identifier(),
                s.at().x() >> 4, s.at().z() >> 4).key();
            if (ledger.holdings.containsKey(key)) continue;
            Holding h = holding(ledger, RealmFactions.ALLIANCE, server.overworld(), new Settled(s.at(), tier, set));
            ledger.setDirty();
            return h;
        }
        throw new IllegalStateException("no free orthodox site round the Alliance city");
    }

    /** Drop all realm state, for test setup. */
    public static void reset(MinecraftServer server) {
        RealmLedger.get(server).clear();
        VassalBook.get(server).clear();
        RealmCouncil.get(server).clear();
        RealmSpies.get(server).clear(server);
        RealmAbsence.get(server).clear();
    }

    /** The outcome of a build order. */
    public enum Build { OK, NO_HOLDING, UNKNOWN_BUILDING, NO_SLOT, NO_TAELS, LOW_TIER }

    /**
     * Build {@code building} in a holding: it needs a free slot, a tier high
     * enough, and its cost paid from the faction's treasury.
     */
    public static Build build(RealmLedger ledger, RealmRules rules, HoldingId id, String building) {
        Holding h = ledger.holdings.get(id.key());
        if (h == null) return Build.NO_HOLDING;
        RealmRules.Building b = rules.buildings().get(building);
        if (b == null) return Build.UNKNOWN_BUILDING;
        if (!RealmBuilds.freeSlot(h, rules)) return Build.NO_SLOT;
        if (h.tier.ordinal() < b.minTier(1).ordinal()) return Build.LOW_TIER;
        // The cost in the rules is in thousands of taels. For example, a cost of 3 spends 3000
        // taels. The spend happens only after every other check, so a failed order spends nothing.
        if (!ledger.treasury(h.faction, rules).spendTaels(b.cost(1) * 1000L)) return Build.NO_TAELS;
        h.slots.add(new Holding.Slot(building, 1));
        RealmStamps.mark(ledger, h);
        ledger.note(h.name + " built a " + building + ".");
        ledger.setDirty();
        return Build.OK;
    }

    /** The display name of a faction, from its id. */
    public static String factionName(String faction) {
        // This one id is shown under its own display name. Other ids are title-cased from their
        // path, so "x:iron_blade" becomes "Iron Blade". Empty parts from doubled underscores are
        // skipped.
        if (faction.endsWith(":heavenly_demon")) return "Divine Cult";
        String path = faction.substring(faction.indexOf(':') + 1);
        StringBuilder out = new StringBuilder();
        for (String part : path.split("_")) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(part.substring(0, 1).toUpperCase(
                Locale.ROOT)).append(part.substring(1));
        }
        return out.toString();
    }
}
