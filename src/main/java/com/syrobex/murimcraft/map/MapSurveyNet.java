package com.syrobex.murimcraft.map;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server side map sender: answers view requests with missing survey tiles. */
public final class MapSurveyNet {
    /** Tile budget per view; larger views use a coarser span. */
    public static final int MAX_TILES = 16384;

    /** Tiles per packet. */
    public static final int PER_PACKET = 1024;

    /** The widest view side served, in blocks; wider requests are cut around their middle. */
    public static final int MAX_SIDE = 128 * 64;

    /** Minimum game ticks between served requests per player and channel. */
    private static final int MIN_TICKS_BETWEEN = 8;

    /** Independent channels per player: slot 0 is the screen map, slot 1 the table map.
     *  Each has its own request throttle and send queue. */
    public static final int CHANNELS = 2;

    /** Screen-map channel. */
    public static final int CHANNEL_SCREEN = 0;

    /** Table-map channel. */
    public static final int CHANNEL_TABLE = 1;

    /** Per-player, per-channel game time of the last served request. */
    private static final java.util.Map<java.util.UUID, long[]> LAST = new java.util.HashMap<>();

    /** How many sent tile versions are remembered per span; the oldest sent is dropped first. */
    static final int SENT_CAP = 16384;

    /** Drain budget per player per tick, in bytes, shared by both channels. */
    public static final int BYTES_PER_TICK = 4096;
    /** Bytes charged against the budget per tile. */
    static final int TILE_BYTES = 38;

    /** Per-player send state: tile versions the client was sent, and per-channel queues. */
    private static final class Peer {
        /** Per-span map of tile key to the revision last sent. */
        final java.util.Map<Integer, LinkedHashMap<Long, Long>> sent = new java.util.HashMap<>();

        final java.util.ArrayDeque<SurveyGrid.Tile>[] queue = new java.util.ArrayDeque[CHANNELS];
        final long[] queueRevision = new long[CHANNELS];
        final int[] queueSpan = new int[CHANNELS];
        final int[] placesHash = new int[CHANNELS];

        long drainedAt = Long.MIN_VALUE;

        int budget;

        @SuppressWarnings("unchecked")
        Peer() {
            for (int i = 0; i < CHANNELS; i++)
                queue[i] = new java.util.ArrayDeque<>();
        }

        LinkedHashMap<Long, Long> sent(int span) {
            return sent.computeIfAbsent(span, s -> new LinkedHashMap<Long, Long>(256, 0.75F, false) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<Long, Long> eldest) {
                    return size() > SENT_CAP;
                }
            });
        }

        boolean has(int span, int cx, int cz, long stamp) {
            Long v = sent(span).get(SurveyGrid.key(cx, cz));
            return v != null && v >= stamp;
        }
    }

    private static final java.util.Map<java.util.UUID, Peer> PEERS = new java.util.HashMap<>();

    private static Peer peer(java.util.UUID id) {
        return PEERS.computeIfAbsent(id, k -> new Peer());
    }

    /** Tiles queued for a player across both channels. */
    public static int queued(net.minecraft.server.level.ServerPlayer player) {
        Peer p = PEERS.get(player.getUUID());
        if (p == null)
            return 0;
        int n = 0;
        for (java.util.ArrayDeque<SurveyGrid.Tile> q : p.queue)
            n += q.size();
        return n;
    }

    private MapSurveyNet() {
    }

    /** A map marker: one of the kind constants and a block position. */
    public record Place(int kind, int x, int z) {
        public static final int CITY = 0;
        public static final int PALACE = 1;
        public static final int TOWN = 2;
        public static final int ALLIANCE_CITY = 3;
        /** A town inside the Orthodox ring. */
        public static final int ORTHODOX_TOWN = 4;
        /** An Orthodox village. */
        public static final int ORTHODOX_VILLAGE = 5;

        static final StreamCodec<ByteBuf, Place> CODEC = StreamCodec.of(
                (buf, p) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, p.kind);
                    ByteBufCodecs.VAR_INT.encode(buf, p.x);
                    ByteBufCodecs.VAR_INT.encode(buf, p.z);
                },
                buf -> new Place(ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf)));
    }

    public record Places(List<Place> places) implements CustomPacketPayload {
        /** Most markers sent per packet. */
        public static final int MAX = 256;

        public static final CustomPacketPayload.Type<Places> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "map_places"));
        public static final StreamCodec<ByteBuf, Places> STREAM_CODEC = Place.CODEC
                .apply(ByteBufCodecs.list(MAX))
                .map(Places::new, Places::places);

        @Override
        public CustomPacketPayload.Type<Places> type() {
            return TYPE;
        }
    }

    /** The known places inside the viewport whose chunk is surveyed, capped. */
    public static List<Place> places(SurveyGrid grid, long seed, int minX, int minZ, int maxX, int maxZ) {
        List<Place> out = new ArrayList<>();
        for (com.syrobex.murimcraft.village.city.CitySites.Site city : com.syrobex.murimcraft.village.PlacementCache
                .knownCities())
            addPlace(out, grid, Place.CITY, city.centreX(), city.centreZ(), minX, minZ, maxX, maxZ);
        int[] alliance = com.syrobex.murimcraft.village.PlacementCache.allianceCity();
        if (alliance != null)
            addPlace(out, grid, Place.ALLIANCE_CITY, alliance[0], alliance[1], minX, minZ, maxX, maxZ);
        for (com.syrobex.murimcraft.village.palace.PalaceLayout.Plan palace : com.syrobex.murimcraft.village.PlacementCache
                .knownPalaces())
            addPlace(out, grid, Place.PALACE, palace.centreX(), palace.centreZ(), minX, minZ, maxX, maxZ);
        for (long packed : com.syrobex.murimcraft.village.PlacementCache.knownTownChunks()) {
            net.minecraft.world.level.ChunkPos chunk = net.minecraft.world.level.ChunkPos.unpack(packed);
            int x = (chunk.x() << 4) + 8;
            int z = (chunk.z() << 4) + 8;
            int kind = com.syrobex.murimcraft.village.town.OrthodoxTowns.inRing(seed, x, z)
                    ? Place.ORTHODOX_TOWN
                    : Place.TOWN;
            addPlace(out, grid, kind, x, z, minX, minZ, maxX, maxZ);
        }
        for (net.minecraft.world.level.ChunkPos chunk : com.syrobex.murimcraft.village.town.OrthodoxSettlements
                .knownOf(com.syrobex.murimcraft.village.town.OrthodoxSettlements.Tier.VILLAGE))
            addPlace(out, grid, Place.ORTHODOX_VILLAGE, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ(),
                    minX, minZ, maxX, maxZ);
        // Keep the reply within the packet's list limit.
        int cap = Places.MAX;
        return out.size() > cap ? List.copyOf(out.subList(0, cap)) : out;
    }

    private static void addPlace(List<Place> out, SurveyGrid grid, int kind, int x, int z,
            int minX, int minZ, int maxX, int maxZ) {
        if (x < minX || x >= maxX || z < minZ || z >= maxZ || !grid.has(x >> 4, z >> 4))
            return;
        out.add(new Place(kind, x, z));
    }

    public static void register(net.neoforged.bus.api.IEventBus modBus) {
        modBus.addListener((net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent event) -> event
                .registrar("2")
                .playToClient(Sync.TYPE, Sync.STREAM_CODEC)
                .playToClient(Places.TYPE, Places.STREAM_CODEC)
                .playToServer(Request.TYPE, Request.STREAM_CODEC, (request, ctx) -> {
                    if (ctx.player() instanceof net.minecraft.server.level.ServerPlayer player)
                        ctx.enqueueWork(() -> answer(player, request));
                }));
        // Paced, budgeted drain of every player's pending queue.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.tick.ServerTickEvent.Pre event) -> drain(event.getServer()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) -> {
                    PEERS.remove(event.getEntity().getUUID());
                    LAST.remove(event.getEntity().getUUID());
                });
        // Forget all per-player state when the server stops.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.server.ServerStoppedEvent event) -> {
                    PEERS.clear();
                    LAST.clear();
                    ESTIMATING.clear();
                });
    }

    public static void answer(net.minecraft.server.level.ServerPlayer player, Request request) {
        net.minecraft.server.level.ServerLevel level = player.level().getServer().overworld();
        long now = level.getGameTime();
        int channel = slot(request.channel());
        long[] lastByChannel = LAST.computeIfAbsent(player.getUUID(), k -> {
            long[] fresh = new long[CHANNELS];
            java.util.Arrays.fill(fresh, Long.MIN_VALUE);
            return fresh;
        });
        long last = lastByChannel[channel];
        // A request arriving fewer than MIN_TICKS_BETWEEN ticks after the last served one on this
        // channel is dropped without reply; the now >= last test lets a clock that moved backwards
        // (a new world's game time) through instead of blocking until it catches up.
        if (last != Long.MIN_VALUE && now - last < MIN_TICKS_BETWEEN && now >= last) {
            return;
        }
        // The stamp is taken before any work, so a request that later finds nothing to send still
        // counts against the throttle.
        lastByChannel[channel] = now;

        int minX = Math.min(request.minX(), request.maxX());
        int maxX = Math.max(request.minX(), request.maxX());
        int minZ = Math.min(request.minZ(), request.maxZ());
        int maxZ = Math.max(request.minZ(), request.maxZ());
        // A side wider than MAX_SIDE (8192 blocks) is recentred: a 10000-wide view from 0 becomes
        // 904..9096, keeping its middle at 5000.
        if (maxX - minX > MAX_SIDE) {
            int mid = (minX + maxX) / 2;
            minX = mid - MAX_SIDE / 2;
            maxX = mid + MAX_SIDE / 2;
        }
        if (maxZ - minZ > MAX_SIDE) {
            int mid = (minZ + maxZ) / 2;
            minZ = mid - MAX_SIDE / 2;
            maxZ = mid + MAX_SIDE / 2;
        }
        WorldSurvey survey = WorldSurvey.get(level.getServer());
        SurveyGrid grid = survey.grid();
        Peer peer = peer(player.getUUID());
        // known == 0 means the client holds nothing, so every remembered sent revision for every
        // span is forgotten and all tiles go out again.
        if (request.known() == 0L)
            peer.sent.clear();

        int minCx = minX >> 4;
        int minCz = minZ >> 4;
        // The +1 makes the chunk range inclusive of the chunk holding maxX, since the loops below
        // use an exclusive upper bound.
        int maxCx = (maxX >> 4) + 1;
        int maxCz = (maxZ >> 4) + 1;
        // The span grows with view size so the tile count stays near MAX_TILES; a larger span
        // means each tile covers span by span chunks.
        int span = SurveyGrid.spanFor(maxCx - minCx, maxCz - minCz, MAX_TILES);
        // Above span 2 with a terrain base present, no estimate is made. Otherwise
        // cached estimates are merged now and uncached ones queued for the async
        // backfill below.
        TerrainEstimate estimate = span > 2
                && TerrainBase.of(level.getServer()) != null
                        ? null
                        : TerrainEstimate.of(level);

        List<SurveyGrid.Tile> out = new ArrayList<>();
        List<long[]> missing = new ArrayList<>();
        // Tile origins snap down to a multiple of span with floorDiv, so negative chunks align
        // too: chunk -3 at span 2 starts tile -4, not -2.
        int x0 = Math.floorDiv(minCx, span) * span;
        int z0 = Math.floorDiv(minCz, span) * span;
        for (int tx = x0; tx < maxCx; tx += span) {
            for (int tz = z0; tz < maxCz; tz += span) {
                byte[] cached = estimate == null ? null : estimate.cached(span, tx, tz);
                // A tile is skipped when the client was already sent a revision at least as new as
                // the grid's stamp for it.
                if (peer.has(span, tx, tz, grid.stamp(tx, tz, span))) {
                    // The client already holds this version; still queue an estimate
                    // for a tile that has none cached and is not fully surveyed.
                    if (estimate != null && cached == null
                            && (span > 1 || !grid.has(tx, tz)))
                        missing.add(new long[] { tx, tz });
                    continue;
                }
                SurveyGrid.Tile real = grid.tile(tx, tz, span);
                if (estimate == null) {
                    if (real != null)
                        out.add(real);
                    continue;
                }
                if (cached == null && TerrainEstimate.needsEstimate(
                        real == null ? null : real.columns()))
                    missing.add(new long[] { tx, tz });
                // Surveyed columns and the cached estimate are combined; a null result means
                // neither had anything, and the tile is left out.
                byte[] merged = TerrainEstimate.merge(real == null ? null : real.columns(), cached);
                if (merged != null)
                    out.add(new SurveyGrid.Tile(tx, tz, span, merged));
            }
        }

        // View centre in chunk units; the nearest tiles are sent first.
        int centreCx = (minCx + maxCx) / 2;
        int centreCz = (minCz + maxCz) / 2;
        // Sorting by Chebyshev distance sends the tiles in square rings out from the view centre.
        out.sort(java.util.Comparator.comparingInt(
                t -> Math.max(Math.abs(t.cx() - centreCx), Math.abs(t.cz() - centreCz))));
        // This call is an answer, so it replaces whatever this channel still had queued from an
        // older view.
        enqueue(player, peer, grid.revision(), span, channel, out, true);

        List<Place> places = places(grid, level.getSeed(), minX, minZ, maxX, maxZ);
        // Markers are resent only on a fresh client or when their list hash changed for this
        // channel.
        if (request.known() == 0L || places.hashCode() != peer.placesHash[channel]) {
            peer.placesHash[channel] = places.hashCode();
            com.syrobex.murimcraft.net.Broadcast.send(player, new Places(places));
        }
        if (!missing.isEmpty())
            estimateLater(player, channel, estimate, span, missing, centreCx, centreCz);
    }

    /** Tiles estimated per batch before the batch is handed back to the server thread. */
    static final int ESTIMATE_BATCH = 1024;
    /** Single low-priority daemon thread that runs terrain estimates off the server thread. */
    private static java.util.concurrent.ExecutorService estimator;
    /** At most one running estimate job per (player, channel). */
    private static final java.util.Set<String> ESTIMATING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static synchronized java.util.concurrent.ExecutorService estimator() {
        if (estimator == null)
            estimator = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Murim-TerrainEstimate");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
        return estimator;
    }

    /** Estimates the missing tiles off-thread in batches, nearest first, and hands each
     *  finished batch back to the server thread for sending. */
    private static void estimateLater(net.minecraft.server.level.ServerPlayer player, int channel,
            TerrainEstimate estimate, int span, List<long[]> missing, int centreCx, int centreCz) {
        java.util.UUID id = player.getUUID();
        String job = id + "/" + channel;
        // Only one estimate job runs per player and channel; a request that finds one running adds
        // no second job, and its missing tiles are left until a later request after the job ends.
        if (!ESTIMATING.add(job))
            return;
        missing.sort(java.util.Comparator.comparingLong(
                p -> Math.max(Math.abs(p[0] - centreCx), Math.abs(p[1] - centreCz))));
        // The worker thread gets an immutable copy, so the list the server thread built is not
        // shared with it.
        List<long[]> targets = List.copyOf(missing);
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        com.syrobex.murimcraft.Murimcraft.LOGGER.debug(
                "MURIM_TERRAIN_ESTIMATE job player={} span={} tiles={}",
                player.getScoreboardName(), span, targets.size());
        estimator().execute(() -> {
            long t0 = System.nanoTime();
            try {
                for (int from = 0; from < targets.size(); from += ESTIMATE_BATCH) {
                    // A stopping server ends the job between batches; the finally block still
                    // clears the job marker.
                    if (!server.isRunning())
                        return;
                    List<long[]> batch = targets.subList(from,
                            Math.min(targets.size(), from + ESTIMATE_BATCH));
                    List<byte[]> done = new ArrayList<>(batch.size());
                    for (long[] p : batch)
                        done.add(estimate.tile(span, (int) p[0], (int) p[1]));
                    // Each batch is sent from the server thread, since peer state and packets are
                    // touched only there.
                    server.execute(() -> sendEstimated(server, id, channel, span, batch, done));
                }
            } catch (RuntimeException exception) {
                com.syrobex.murimcraft.Murimcraft.LOGGER.warn("Terrain estimate failed", exception);
            } finally {
                com.syrobex.murimcraft.Murimcraft.LOGGER.debug(
                        "MURIM_TERRAIN_ESTIMATE done span={} tiles={} ms={}",
                        span, targets.size(), (System.nanoTime() - t0) / 1_000_000L);
                // The job marker is cleared on the server thread, after any batch handed over
                // before it, so a new job cannot start while an older batch is still waiting to be
                // sent.
                server.execute(() -> ESTIMATING.remove(job));
            }
        });
    }

    private static void sendEstimated(net.minecraft.server.MinecraftServer server, java.util.UUID id,
            int channel, int span, List<long[]> batch, List<byte[]> done) {
        net.minecraft.server.level.ServerPlayer target = server.getPlayerList().getPlayer(id);
        if (target == null)
            return; // a late answer must never resurrect a departed player's peer
        SurveyGrid grid = WorldSurvey.get(server).grid();
        List<SurveyGrid.Tile> tiles = new ArrayList<>(done.size());
        for (int i = 0; i < done.size(); i++) {
            int tx = (int) batch.get(i)[0];
            int tz = (int) batch.get(i)[1];
            SurveyGrid.Tile real = grid.tile(tx, tz, span);
            tiles.add(new SurveyGrid.Tile(tx, tz, span,
                    TerrainEstimate.merge(real == null ? null : real.columns(), done.get(i))));
        }
        // Not an answer: the tiles join the lane's queue instead of replacing it.
        enqueue(target, peer(id), grid.revision(), span, channel, tiles, false);
    }

    /** Maps any channel number onto a valid slot. */
    static int slot(int channel) {
        // floorMod maps negative or large numbers into 0..CHANNELS-1, so -1 lands on slot 1, not
        // an index error.
        return Math.floorMod(channel, CHANNELS);
    }

    /**
     * Queue computed tiles for paced sending on the given channel. {@code answer} (an
     * explicit request, not the internal estimate backfill) replaces the lane's queue
     * and sends a packet even when there are no tiles; otherwise tiles are appended
     * unless the span changed.
     */
    static void enqueue(net.minecraft.server.level.ServerPlayer player, Peer peer, long revision,
            int span, int channel, List<SurveyGrid.Tile> tiles, boolean answer) {
        java.util.ArrayDeque<SurveyGrid.Tile> q = peer.queue[channel];
        // A backfill batch of another span than the lane's is dropped, since one Sync packet
        // carries a single span.
        if (!answer && peer.queueSpan[channel] != span)
            return;
        if (answer)
            q.clear();
        q.addAll(tiles);
        peer.queueRevision[channel] = revision;
        peer.queueSpan[channel] = span;
        if (q.isEmpty()) {
            if (answer) {
                // An empty answer still tells the client the lane is complete.
                com.syrobex.murimcraft.net.Broadcast.send(player,
                        new Sync(revision + 1L, span, true, true, channel, List.of()));
            }
            return;
        }
        drain(player, peer);
    }

    private static void drain(net.minecraft.server.MinecraftServer server) {
        // Only online players with queued tiles are drained.
        if (PEERS.isEmpty())
            return;
        for (java.util.Map.Entry<java.util.UUID, Peer> e : PEERS.entrySet()) {
            boolean any = false;
            for (java.util.ArrayDeque<SurveyGrid.Tile> q : e.getValue().queue)
                any |= !q.isEmpty();
            if (!any)
                continue;
            net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            if (player != null)
                drain(player, e.getValue());
        }
    }

    /** Sends up to {@link #BYTES_PER_TICK} worth of one player's queued tiles this tick,
     *  at most one packet per channel, screen channel first. */
    private static void drain(net.minecraft.server.level.ServerPlayer player, Peer peer) {
        long tick = player.level().getServer().getTickCount();
        // A new tick resets the byte budget.
        if (peer.drainedAt == tick && peer.budget <= 0)
            return;
        if (peer.drainedAt != tick) {
            peer.drainedAt = tick;
            peer.budget = BYTES_PER_TICK;
        }
        for (int channel = 0; channel < CHANNELS && peer.budget > 0; channel++) {
            java.util.ArrayDeque<SurveyGrid.Tile> q = peer.queue[channel];
            if (q.isEmpty())
                continue;
            // At least one tile is sent even when the remaining budget is under TILE_BYTES; with a
            // full 4096-byte budget that is 107 tiles (4096 / 38).
            int n = Math.min(q.size(), Math.min(PER_PACKET, Math.max(1, peer.budget / TILE_BYTES)));
            // The screen channel (0) drains first, so under a tight budget the table map waits.
            List<SurveyGrid.Tile> part = new ArrayList<>(n);
            int span = peer.queueSpan[channel];
            LinkedHashMap<Long, Long> sent = peer.sent(span);
            long revision = peer.queueRevision[channel];
            for (int i = 0; i < n; i++) {
                SurveyGrid.Tile t = q.poll();
                part.add(t);
                long key = SurveyGrid.key(t.cx(), t.cz());
                // Remove before put moves the key to the newest end, so the size cap evicts the
                // oldest sent tile rather than the oldest first seen.
                sent.remove(key);
                sent.put(key, revision);
            }
            // The budget may go negative after the forced single tile; the check at the top then
            // skips the rest of this tick.
            peer.budget -= n * TILE_BYTES;
            com.syrobex.murimcraft.net.Broadcast.send(player,
                    new Sync(revision + 1L, span, false, q.isEmpty(), channel, part));
        }
    }

    public record Request(int minX, int minZ, int maxX, int maxZ, long known, int channel)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "map_survey_request"));

        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC = StreamCodec.of(
                (buf, request) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, request.minX);
                    ByteBufCodecs.VAR_INT.encode(buf, request.minZ);
                    ByteBufCodecs.VAR_INT.encode(buf, request.maxX);
                    ByteBufCodecs.VAR_INT.encode(buf, request.maxZ);
                    ByteBufCodecs.VAR_LONG.encode(buf, request.known);
                    ByteBufCodecs.VAR_INT.encode(buf, request.channel);
                },
                buf -> new Request(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));

        @Override
        public CustomPacketPayload.Type<Request> type() {
            return TYPE;
        }
    }

    public record Sync(long revision, int span, boolean first, boolean last, int channel,
            List<SurveyGrid.Tile> tiles) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sync> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "map_survey"));

        // Tile column data is limited to 32 bytes.
        private static final StreamCodec<ByteBuf, byte[]> BYTES = ByteBufCodecs.byteArray(32);
        private static final StreamCodec<ByteBuf, SurveyGrid.Tile> TILE = StreamCodec.of(
                (buf, tile) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, tile.cx());
                    ByteBufCodecs.VAR_INT.encode(buf, tile.cz());
                    ByteBufCodecs.VAR_INT.encode(buf, tile.span());
                    BYTES.encode(buf, tile.columns());
                },
                buf -> new SurveyGrid.Tile(ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        BYTES.decode(buf)));
        public static final StreamCodec<ByteBuf, Sync> STREAM_CODEC = StreamCodec.of(
                (buf, sync) -> {
                    ByteBufCodecs.VAR_LONG.encode(buf, sync.revision);
                    ByteBufCodecs.VAR_INT.encode(buf, sync.span);
                    buf.writeBoolean(sync.first);
                    buf.writeBoolean(sync.last);
                    ByteBufCodecs.VAR_INT.encode(buf, sync.channel);
                    // One Sync holds at most PER_PACKET tiles, which drain already keeps to by its
                    // cap on n.
                    TILE.apply(ByteBufCodecs.list(PER_PACKET)).encode(buf, sync.tiles);
                },
                buf -> new Sync(ByteBufCodecs.VAR_LONG.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        buf.readBoolean(), buf.readBoolean(), ByteBufCodecs.VAR_INT.decode(buf),
                        TILE.apply(ByteBufCodecs.list(PER_PACKET)).decode(buf)));

        @Override
        public CustomPacketPayload.Type<Sync> type() {
            return TYPE;
        }
    }
}
