/*
 * Generates the chunks around a set of sample sites, or inside a block box, spreading the work
 * over server ticks, and stores each chunk's survey columns in the WorldSurvey. The queue methods
 * build a map from chunk key to ring distance, and enqueue turns it into a nearest-first queue
 * held in static fields. The tick listener drains that queue within a time budget and, once it is
 * empty, dumps the tiles to a file, logs statistics, then runs the callback or reports to the
 * player. All state is static, so a new queue replaces any capture still running.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.map.MapSurveyNet;
import com.syrobex.murimcraft.map.SurfaceClass;
import com.syrobex.murimcraft.map.SurveyCapture;
import com.syrobex.murimcraft.map.SurveyGrid;
import com.syrobex.murimcraft.map.WorldSurvey;
import com.syrobex.murimcraft.strategy.StrategyView;
import com.syrobex.murimcraft.village.PlacementCache;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.village.network.WorldRoads;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Captures the world as per-chunk survey columns. Chunks around the
 * strategy view's sample sites (or an explicit box) are generated a few at a
 * time, nearest first, within a per-tick time budget; each one is recorded in
 * the {@link WorldSurvey}. When the queue finishes, the surveyed tiles are
 * dumped to {@code survey_dump.bin} and road/settlement statistics are logged.
 *
 * <ul>
 *   <li><b>ui_strategist_world*</b> ids log a summary line and message it to
 *       the player; with <code>+reel</code> a showcase is also sent to the
 *       player.</li>
 *   <li><code>+tight</code> uses a 64-block pad around each site instead of
 *       200.</li>
 * </ul> */
public final class WorldMapCapture {
    /**
     * Ids starting with this get a summary line logged and sent to the player when the capture
     * ends without a callback.
     */
    public static final String PREFIX = "ui_strategist_world";

    /** Per-tick time budget for chunk generation. */
    private static final long TICK_BUDGET_NANOS = 35_000_000L;

    /**
     * Parallel chunk-coordinate arrays, nearest chunk first; null means no capture is active, and
     * tick returns at once.
     */
    private static int[] queueX;
    private static int[] queueZ;
    /**
     * Index of the next chunk to generate in queueX and queueZ.
     */
    private static int at;
    /**
     * System.nanoTime at enqueue, used for the elapsed milliseconds in progress and completion
     * logs.
     */
    private static long began;
    private static ServerLevel queueLevel;
    private static net.minecraft.server.level.ServerPlayer queuePlayer;
    private static String queueId;

    private WorldMapCapture() {
    }

    /**
     * Reads site block coordinates from the strategy sample "map" and queues everything within the
     * pad of them. Each site line must split into at least six cells, with x in cell 4 and z in
     * cell 5; shorter lines are skipped, and a non-integer cell throws NumberFormatException.
     * Returns 0 without queuing when the source is not a player.
     */
    public static int run(CommandSourceStack source, String id) {
        ServerPlayer source_player = source.getPlayer();
        if (source_player == null) {
            return 0;
        }
        ServerLevel level = source.getServer().overworld();
        int pad = id.contains("+tight") ? 64 : 200; // +tight: narrower band around each site
        List<int[]> pad_sites = new ArrayList<>();
        for (String line : StrategyView.sample("map").sites()) {
            String[] cells = StrategyView.cells(line);
            if (cells.length >= 6) {
                pad_sites.add(new int[]{Integer.parseInt(cells[4]), Integer.parseInt(cells[5])});
            }
        }
        // Must run before the teleport below, because it sets minX, minZ, maxX and maxZ, which the
        // teleport reads.
        queueAround(level, source_player, id, pad_sites, pad, null);
        // The teleport runs at once; chunks are generated on later ticks, so the player watches
        // the area fill in from the box centre at height 200.
        source_player.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
        source_player.teleportTo(level, (minX + maxX) / 2.0, 200.0, (minZ + maxZ) / 2.0,
                java.util.Set.of(), 0.0F, 90.0F, true);
        return 1;
    }

    /** Bakes an arbitrary box. */
    public static void queue(ServerLevel level, ServerPlayer source_player,
                             String id, int min_x, int min_z, int max_x, int max_z) {
        queue(level, source_player, id, min_x, min_z, max_x, max_z, null);
    }

    /** {@link #queue}, with a callback run on the server tick once the
     * capture has finished. */
    public static void queue(ServerLevel level, ServerPlayer source_player,
                             String id, int min_x, int min_z, int max_x, int max_z,
                             Runnable done) {
        // Arithmetic shift floors, so negative block coordinates map to the right chunk: -1 >> 4
        // is -1 and -17 >> 4 is -2.
        int chunk_min_x = min_x >> 4;
        int chunk_min_z = min_z >> 4;
        int chunk_max_x = max_x >> 4;
        int chunk_max_z = max_z >> 4;
        // Priority: ring distance from the box's centre chunk.
        int centre_chunk_x = (chunk_min_x + chunk_max_x) / 2;
        int centre_chunk_z = (chunk_min_z + chunk_max_z) / 2;
        // Chebyshev ring distance per chunk; for chunks 0..4 the centre is 2, so chunk (0,4) gets
        // max(2,2) = 2.
        java.util.Map<Long, Integer> near = new java.util.HashMap<>();
        for (int x = chunk_min_x; x <= chunk_max_x; x++) {
            for (int z = chunk_min_z; z <= chunk_max_z; z++) {
                near.put(SurveyGrid.key(x, z), Math.max(
                        Math.abs(x - centre_chunk_x), Math.abs(z - centre_chunk_z)));
            }
        }
        enqueue(level, source_player, id, near, done, min_x, min_z, max_x, max_z,
                "box");
    }

    /**
     * Bakes everything within {@code pad} blocks of {@code sites}, nearest
     * chunks first. The reported box spans all sites plus the pad.
     */
    public static void queueAround(ServerLevel level, ServerPlayer source_player,
                                   String id, List<int[]> sites, int pad, Runnable done) {
        // The box starts inverted so the first site sets every bound.
        int box_min_x = Integer.MAX_VALUE;
        int box_min_z = Integer.MAX_VALUE;
        int box_max_x = Integer.MIN_VALUE;
        int box_max_z = Integer.MIN_VALUE;
        for (var site : sites) {
            box_min_x = Math.min(box_min_x, site[0] - pad);
            box_min_z = Math.min(box_min_z, site[1] - pad);
            box_max_x = Math.max(box_max_x, site[0] + pad);
            box_max_z = Math.max(box_max_z, site[1] + pad);
        }
        if (sites.isEmpty()) {
            // No sites: fall back to an empty box at the origin.
            box_min_x = 0;
            box_min_z = 0;
            box_max_x = 0;
            box_max_z = 0;
        }
        // Priority per chunk: ring distance to the nearest site's chunk.
        java.util.Map<Long, Integer> near = new java.util.HashMap<>();
        // For each site the square of chunks covering site ± pad gets its ring distance to the
        // site's own chunk. With x = 100 and pad 64 the chunks run from 36 >> 4 = 2 to 164 >> 4 =
        // 10 around site chunk 6, so chunk 2 gets 4.
        for (var site : sites) {
            int site_x = site[0] >> 4;
            int site_z = site[1] >> 4;
            int c0x = (site[0] - pad) >> 4;
            int c0z = (site[1] - pad) >> 4;
            int c1x = (site[0] + pad) >> 4;
            int c1z = (site[1] + pad) >> 4;
            for (int x = c0x; x <= c1x; x++) {
                for (int z = c0z; z <= c1z; z++) {
                    int d = Math.max(Math.abs(x - site_x), Math.abs(z - site_z));
                    // Where sites' squares overlap, merge keeps the smaller distance, so each
                    // chunk is ranked by its nearest site and appears once.
                    near.merge(SurveyGrid.key(x, z), d, Math::min);
                }
            }
        }
        enqueue(level, source_player, id, near, done, box_min_x, box_min_z,
                box_max_x, box_max_z, "sites=" + sites.size() + " pad=" + pad);
    }

    /** Cap on queued chunks; the farthest ones past it are dropped. */
    public static final int MAX_CHUNKS = 12_000;

    private static boolean listening;
    private static Runnable queueDone;
    /**
     * Reported block box, read by run, tick, stats and dump; it sets the summary, the dump area
     * and the statistics area, not which chunks are queued.
     */
    private static int minX, minZ, maxX, maxZ;

    private static void enqueue(
            ServerLevel level, ServerPlayer source_player, String id,
            java.util.Map<Long, Integer> near, Runnable done,
            int min_x, int min_z, int max_x, int max_z, String what) {
        // Overwrites any earlier capture's callback, box and queue; a capture still in progress is
        // abandoned without its callback running.
        queueDone = done;
        minX = min_x;
        minZ = min_z;
        maxX = max_x;
        maxZ = max_z;
        List<long[]> all = new ArrayList<>(near.size());
        near.forEach((k, d) -> all.add(new long[]{k, d}));
        // Sorts by distance, then by key, so chunks at equal distance come in a fixed order and
        // the cap drops the same farthest chunks on every run.
        all.sort(java.util.Comparator.<long[]>comparingLong(a -> a[1])
                .thenComparingLong(a -> a[0]));
        int n = Math.min(all.size(), MAX_CHUNKS);
        queueX = new int[n];
        queueZ = new int[n];
        for (int i = 0; i < n; i++) {
            // Unpacks each key with x in the high 32 bits and z in the low 32 bits, which must
            // match how SurveyGrid.key packs them.
            queueX[i] = (int) (all.get(i)[0] >> 32);
            queueZ[i] = (int) (all.get(i)[0]);
        }
        // The long cast on the first factor makes the product long, so a very wide box cannot
        // overflow int. Blocks 0..31 by 0..15 give 2 × 1 = 2 chunks.
        long box_chunks = (long) ((max_x >> 4) - (min_x >> 4) + 1)
                * ((max_z >> 4) - (min_z >> 4) + 1);
        Murimcraft.LOGGER.info(
                "MURIM_CAPTURE world_map around {} chunks={} capped={} box_chunks={}",
                what, all.size(), all.size() - n, box_chunks);
        at = 0;
        began = System.nanoTime();
        queueLevel = level;
        queuePlayer = source_player;
        queueId = id;
        // Register the tick listener once; tick() idles while no queue is active.
        if (!listening) {
            listening = true;
            // The lambda calls tick before every server tick for the rest of the server's life;
            // there is no unregister, so the flag stops a second listener from being added.
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre tick_event) -> tick());
        }
        Murimcraft.LOGGER.info("MURIM_CAPTURE world_map queue={} box={},{}..{},{}",
                queueX.length, minX, minZ, maxX, maxZ);
    }

    private static void tick() {
        if (queueX == null) {
            return;
        }
        long started = System.nanoTime();
        WorldSurvey survey = WorldSurvey.get(queueLevel.getServer());
        // The budget is checked before each chunk, so a tick may run over by one chunk's
        // generation time; each tick generates at least one chunk while any remain.
        while (at < queueX.length && System.nanoTime() - started < TICK_BUDGET_NANOS) {
            // Status FULL with the load flag true generates a missing chunk synchronously; a null
            // result is skipped but still counted.
            var chunk = queueLevel.getChunkSource().getChunk(
                    queueX[at], queueZ[at], net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
            if (chunk != null) {
                survey.put(queueX[at], queueZ[at], SurveyCapture.columns(queueLevel, chunk));
            }
            at++;
            // Logs progress every 500 chunks, with the total milliseconds since enqueue.
            if (at % 500 == 0) {
                Murimcraft.LOGGER.info("MURIM_CAPTURE world_map {}/{} ms={}",
                        at, queueX.length, (System.nanoTime() - began) / 1_000_000L);
            }
        }
        if (at < queueX.length) {
            return;
        }
        int generated = queueX.length;
        // Clearing the queue first makes later ticks idle even if dumping, stats or the callback
        // throw.
        queueX = null;
        long ms = (System.nanoTime() - began) / 1_000_000L;
        Runtime rt = Runtime.getRuntime();
        Murimcraft.LOGGER.info(
                "MURIM_CAPTURE world_map generated={} ms={} survey_regions={}/{} "
                + "evictions={} heap_used_mb={}",
                generated, ms, survey.grid().regionCount(), survey.grid().maxRegions(),
                survey.grid().evictions(), (rt.totalMemory() - rt.freeMemory()) >> 20);
        // The dump is written before stats; a failed write is only logged, so stats and the
        // completion steps still run.
        dump(survey.grid());
        stats(survey.grid());
        // A callback replaces the player summary: it is cleared before it runs, so it runs once,
        // and the PREFIX branch is skipped.
        if (queueDone != null) {
            Runnable done = queueDone;
            queueDone = null;
            Murimcraft.LOGGER.info("MURIM_CAPTURE world_map done id={} ms={}", queueId, ms);
            done.run();
            return;
        }
        if (queueId.startsWith(PREFIX)) {
            String line = String.format(java.util.Locale.ROOT,
                    "%s id=%s world_map box=%d,%d..%d,%d chunks=%d ms=%d",
                    "MURIM_FXTEST", queueId, minX, minZ, maxX, maxZ,
                    survey.grid().regionCount(), ms);
            Murimcraft.LOGGER.info(line);
            if (queueId.contains("+reel")) {
                // Send a showcase centred on the captured box.
                int origin_x = (minX + maxX) / 2 >> 4;
                int origin_z = (minZ + maxZ) / 2 >> 4;
                com.syrobex.murimcraft.net.Broadcast.send(queuePlayer,
                        com.syrobex.murimcraft.war.WarMapSync.showcase(
                                com.syrobex.murimcraft.war.WarTableView.theatre(),
                                origin_x - 18, origin_z - 18, java.util.List.of()));
            }
            queuePlayer.sendSystemMessage(net.minecraft.network.chat.Component.literal(line));
        } else {
            Murimcraft.LOGGER.info("MURIM_CAPTURE world_map done id={} ms={}", queueId, ms);
        }
    }

    /** Logs sanity numbers for the captured box: road and built sample
     * counts, how many planned road cells survey as road, road samples off the
     * network, and the places found in the survey. */
    private static void stats(SurveyGrid grid) {
        // Each tile's column array holds two bytes per sample, with the surface class in the odd
        // byte, so every odd byte counts as one sample.
        int samples = 0;
        int road = 0;
        int built = 0;
        for (SurveyGrid.Tile tile : grid.tiles(minX >> 4, minZ >> 4,
                (maxX >> 4) + 1, (maxZ >> 4) + 1, 1)) {
            byte[] columns = tile.columns();
            for (int cell = 1; cell < columns.length; cell += 2) {
                int cls = columns[cell] & 0xFF;
                samples++;
                if (SurfaceClass.road(cls)) {
                    road++;
                }
                if (SurfaceClass.kind(cls) == 18) { // built-up surface kind
                    built++;
                }
            }
        }
        StringBuilder cities = new StringBuilder();
        for (CitySites.Site city : PlacementCache.knownCities()) {
            if (city.centreX() >= minX && city.centreX() <= maxX
                    && city.centreZ() >= minZ && city.centreZ() <= maxZ) {
                cities.append(' ').append(city.centreX()).append(',').append(city.centreZ());
            }
        }
        Murimcraft.LOGGER.info(
                "MURIM_CAPTURE world_map survey samples={} road={} built={} cities_in_box=[{}]",
                samples, road, built, cities.toString().trim());
        // Every cell the road planner lays inside the box should survey as road.
        int cells = 0;
        int hit = 0;
        int roads = 0;
        List<String> misses = new ArrayList<>();
        WorldRoads.Graph graph =
                WorldRoads.enabled(queueLevel) ? NativeRoads.view(queueLevel) : null;
        // A disabled road system leaves graph null, so the loops skip and every road count stays
        // zero.
        if (graph != null) for (WorldRoads.Road r : graph.roads) {
            WorldRoads.Planned planned = r.plannedOrNull();
            if (planned == null) continue;
            boolean in_box = false;
            for (var entry : planned.byChunk().entrySet()) {
                for (WorldRoads.Cell cell : entry.getValue()) {
                    if (cell.x() < minX || cell.x() > maxX
                            || cell.z() < minZ || cell.z() > maxZ) {
                        continue;
                    }
                    byte[] col = grid.chunk(cell.x() >> 4, cell.z() >> 4);
                    if (col == null) {
                        continue;
                    }
                    in_box = true;
                    cells++;
                    // Picks the 4-block sample holding the cell: block x 37 gives 37 & 15 = 5,
                    // then 5 / 4 = 1. With sz = 2 the class byte is at (1·4+2)·2+1 = 13.
                    int sx = (cell.x() & 15) / 4;
                    int sz = (cell.z() & 15) / 4;
                    int cls = col[(sx * 4 + sz) * 2 + 1] & 0xFF;
                    if (SurfaceClass.road(cls)) {
                        hit++;
                    } else if (misses.size() < 8) {
                        var ch = queueLevel.getChunk(cell.x() >> 4, cell.z() >> 4);
                        String block_name = ch == null ? "?"
                                : ch.getBlockState(new net.minecraft.core.BlockPos(
                                        cell.x(), cell.y(), cell.z()))
                                        .getBlock().toString()
                                + "/top=" + (ch.getHeight(
                                        net.minecraft.world.level.levelgen.Heightmap.Types
                                                .MOTION_BLOCKING_NO_LEAVES,
                                        cell.x() & 15, cell.z() & 15) - 1);
                        // Re-survey the chunk now to compare with the stored class.
                        int now = SurveyCapture.columns(queueLevel, ch)
                                [(sx * 4 + sz) * 2 + 1] & 0xFF;
                        misses.add(cell.x() + "," + cell.y() + "," + cell.z()
                                + " cls=" + cls + " now=" + now + " " + block_name);
                    }
                }
            }
            if (in_box) {
                roads++;
            }
        }
        Murimcraft.LOGGER.info("MURIM_CAPTURE world_map roads_in_box={} deck_cells={} flagged={} misses={}",
                roads, cells, hit, misses);
        // The converse check: survey road samples that no planned road cell
        // covers.
        Set<Long> deck_samples = new HashSet<>();
        if (graph != null) for (WorldRoads.Road r : graph.roads) {
            WorldRoads.Planned planned = r.plannedOrNull();
            if (planned == null) continue;
            for (var entry : planned.byChunk().entrySet()) {
                for (WorldRoads.Cell cell : entry.getValue()) {
                    deck_samples.add(SurveyGrid.key(cell.x() >> 2, cell.z() >> 2));
                }
            }
        }
        int extra = 0;
        List<String> extras = new ArrayList<>();
        for (SurveyGrid.Tile tile : grid.tiles(minX >> 4, minZ >> 4,
                (maxX >> 4) + 1, (maxZ >> 4) + 1, 1)) {
            byte[] columns = tile.columns();
            for (int sx = 0; sx < 4; sx++) {
                for (int sz = 0; sz < 4; sz++) {
                    int cls = columns[(sx * 4 + sz) * 2 + 1] & 0xFF;
                    if (!SurfaceClass.road(cls)) {
                        continue;
                    }
                    // Block coordinate of the sample's corner: tile chunk 3 with sx 2 gives 48 + 8
                    // = 56, and 56 >> 2 = 14 is its deck key.
                    int x = tile.cx() * 16 + sx * 4;
                    int z = tile.cz() * 16 + sz * 4;
                    if (deck_samples.contains(SurveyGrid.key(x >> 2, z >> 2))) {
                        continue;
                    }
                    extra++;
                    // Details only the 1st, 8th, 15th and so on of the off-network samples, at
                    // most ten, so the log shows a spread and not a cluster.
                    if (extras.size() < 10 && extra % 7 == 1) {
                        var ch = queueLevel.getChunk(x >> 4, z >> 4);
                        StringBuilder b = new StringBuilder(x + "," + z + ":");
                        // Probes four blocks along the sample's diagonal; since x and z are
                        // multiples of 4 and d stays below 4, (x + d) & 15 stays inside the same
                        // chunk. Each probe logs the top block and the block above it.
                        for (int d = 0; d < 4; d++) {
                            int y = ch.getHeight(
                                    net.minecraft.world.level.levelgen.Heightmap.Types
                                            .MOTION_BLOCKING_NO_LEAVES,
                                    (x + d) & 15, (z + d) & 15) - 1;
                            b.append(' ').append(ch.getBlockState(
                                            new net.minecraft.core.BlockPos(x + d, y, z + d))
                                    .getBlock().getDescriptionId().replace(
                                            "block.minecraft.", ""))
                                    .append('/').append(ch.getBlockState(
                                            new net.minecraft.core.BlockPos(x + d, y + 1, z + d))
                                    .getBlock().getDescriptionId().replace("block.minecraft.", ""));
                        }
                        extras.add(b.toString());
                    }
                }
            }
        }
        Murimcraft.LOGGER.info(
                "MURIM_CAPTURE world_map road_samples_off_network={} e.g. {}",
                extra, extras);
        // Logs the places MapSurveyNet finds in the box alongside the total counts PlacementCache
        // holds.
        List<MapSurveyNet.Place> places =
                MapSurveyNet.places(grid, queueLevel.getSeed(), minX, minZ, maxX, maxZ);
        Murimcraft.LOGGER.info("MURIM_CAPTURE world_map places={} known towns={} cities={} palaces={}",
                places, PlacementCache.townCount(), PlacementCache.cityCount(), PlacementCache.palaceCount());
    }

    /** Writes every tile in the box to {@code survey_dump.bin}: chunk x, chunk
     * z, then the raw columns. */
    private static void dump(SurveyGrid grid) {
        // The relative name resolves against the process working directory, and
        // Files.newOutputStream with no options creates or truncates it.
        Path out = Path.of("survey_dump.bin").toAbsolutePath();
        try (DataOutputStream data = new DataOutputStream(Files.newOutputStream(out))) {
            for (SurveyGrid.Tile tile : grid.tiles(minX >> 4, minZ >> 4,
                    (maxX >> 4) + 1, (maxZ >> 4) + 1, 1)) {
                // Each record is two big-endian ints and the raw columns, with no length or
                // header, so a reader must know the per-tile column size.
                data.writeInt(tile.cx());
                data.writeInt(tile.cz());
                data.write(tile.columns());
            }
            Murimcraft.LOGGER.info("MURIM_CAPTURE world_map dump={}", out);
        } catch (IOException e) {
            Murimcraft.LOGGER.warn("survey dump failed", e);
        }
    }
}
