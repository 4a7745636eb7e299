package com.syrobex.murimcraft.map;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.world.geo.Geography;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/// Server side of the terrain base exchange. On join the server sends the
/// world info; the client answers with a bitset of the tiles it already holds;
/// the server then streams only the tiles that client lacks, bounded per tick
/// and ordered from the player's position, and sends the road lines.
public final class TerrainBaseNet {

    /// Streaming budget per peer per server tick, across all levels.
    /// 8 KiB/tick = 160 KiB/s at 20 ticks per second.
    public static final int BYTES_PER_TICK = 8192;

    /// Upper bound on one packed tile's length on the wire; rejects absurd
    /// length prefixes before any of it is read.
    static final int MAX_TILE = 16384;
    /// Along-road sample spacing for the broadcast lines, in blocks.
    static final int ROAD_STEP = 96;

    /// Peers mid-exchange, keyed by player uuid; dropped when the base
    /// fingerprint changes.
    private static final Map<UUID, Peer> PEERS = new HashMap<>();

    /// The road-line wire for one seed, derived once and cached.
    private static List<Line> roads;
    /**
     * Long.MIN_VALUE marks the cache empty; the roads != null check keeps a real seed equal to it
     * from reading as cached.
     */
    private static long roadsSeed = Long.MIN_VALUE;

    private TerrainBaseNet() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class, e -> {
            // The registrar version "1" must match on both sides; a change to any wire shape below
            // needs a new version.
            var r = e.registrar("1");
            r.playToClient(Info.TYPE, Info.STREAM_CODEC);
            r.playToClient(Tiles.TYPE, Tiles.STREAM_CODEC);
            r.playToClient(Roads.TYPE, Roads.STREAM_CODEC);
            r.playToServer(Have.TYPE, Have.STREAM_CODEC, (have, ctx) -> {
                if (ctx.player() instanceof ServerPlayer player) {
                    // The payload handler runs off the server thread; enqueueWork moves have()
                    // onto it so PEERS and the base are touched only there.
                    ctx.enqueueWork(() -> have(player, have));
                }
            });
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) hello(player);
        });
        // A peer dropped here is never resumed; a rejoin goes through hello and a fresh Have.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
                event -> PEERS.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class,
                event -> drain(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> {
            // Peers are cleared before the base stops so no tick drains against a stopping base.
            PEERS.clear();
            TerrainBase.stop(event.getServer());
        });
    }

    /// Sends the world info to one joiner and starts the base warming around
    /// its position. Without a base the info carries fingerprint 0 and no spacings.
    public static void hello(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        TerrainBase base = TerrainBase.of(server);
        List<Integer> spacing = new ArrayList<>();
        if (base != null) {
            for (int s : TerrainBase.SPACING) spacing.add(s);
            // Focus before start so the base warms around the joiner first.
            base.focus(player.getX(), player.getZ());
            base.start();
        }
        Broadcast.send(player, new Info(
                TerrainBase.worldId(server),
                base == null ? 0L : base.fingerprint,
                TerrainBase.HALF,
                64,
                spacing));
    }

    /// The client answered: register a peer for the tiles it lacks and send the roads.
    public static void have(ServerPlayer player, Have have) {
        MinecraftServer server = player.level().getServer();
        TerrainBase base = TerrainBase.of(server);
        // A Have for an older fingerprint is ignored; the client gets the current one only from a
        // later Info.
        if (base == null || have.base() != base.fingerprint) return;
        Peer peer = new Peer(base.fingerprint);
        for (int l = 0; l < TerrainBase.LEVELS; l++) {
            // Levels the client omitted count as holding nothing, so every tile of them is sent.
            BitSet held = l < have.levels().size()
                    ? BitSet.valueOf(have.levels().get(l)) : new BitSet();
            // The order is fixed at the position the player had when it answered; later movement
            // does not reorder the stream.
            peer.order[l] = TerrainBase.order(l, player.getX(), player.getZ());
            BitSet want = new BitSet();
            // Only indices in the order are wanted, so held bits outside it, or past its range,
            // have no effect.
            for (int i : peer.order[l]) if (!held.get(i)) want.set(i);
            peer.pending[l] = want;
        }
        PEERS.put(player.getUUID(), peer);
        Broadcast.send(player, new Roads(roads(server.overworld().getSeed())));
    }

    /// The roads as sampled polylines, cached for the last seed.
    static synchronized List<Line> roads(long seed) {
        if (roads != null && roadsSeed == seed) return roads;
        List<Line> out = new ArrayList<>();
        for (Geography.Road road : Geography.Road.values()) {
            double len = Geography.roadLength(seed, road);
            // Samples at 0, 96, 192... up to len, plus the end point. For example a 1000-block
            // road gives ceil(1000/96)+1 = 12 points. The 4000 cap keeps 8000 ints, inside Line's
            // 8192-int wire limit.
            int n = Math.min(4000, (int) Math.ceil(len / ROAD_STEP) + 1);
            int[] pts = new int[n * 2];
            for (int i = 0; i < n; i++) {
                // The last sample is clamped to len so the line ends exactly at the road's end.
                double[] p = Geography.roadAt(seed, road, Math.min(len, i * (double) ROAD_STEP));
                pts[i * 2] = (int) Math.round(p[0]);
                pts[i * 2 + 1] = (int) Math.round(p[1]);
            }
            out.add(new Line(road.ordinal(), pts));
        }
        // Stored as an immutable list because the same instance goes to every joiner.
        roads = List.copyOf(out);
        roadsSeed = seed;
        return roads;
    }

    /// One tick of streaming: each peer gets up to BYTES_PER_TICK of its
    /// pending tiles. Finished peers and peers of a stale base are dropped.
    private static void drain(MinecraftServer server) {
        if (PEERS.isEmpty()) return;
        TerrainBase base = TerrainBase.of(server);
        if (base == null) return;
        Iterator<Map.Entry<UUID, Peer>> it = PEERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Peer> e = it.next();
            Peer peer = e.getValue();
            // A base rebuilt since the peer joined makes its pending indices meaningless, so the
            // peer is dropped rather than streamed.
            if (peer.base != base.fingerprint) {
                it.remove();
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // A player missing from the list keeps its peer and is retried next tick; logout
            // removes it.
            if (player == null) continue;
            send(player, base, peer, BYTES_PER_TICK);
            if (peer.done()) {
                Murimcraft.LOGGER.debug("MURIM_TERRAIN_BASE sent player={} bytes={}",
                        player.getScoreboardName(), peer.sentBytes);
                it.remove();
            }
        }
    }

    /// Spend up to `budget` bytes of one peer's pending work, levels in index
    /// order. Returns the bytes sent.
    static int send(ServerPlayer player, TerrainBase base, Peer peer, int budget) {
        int spent = 0;
        for (int l = 0; l < TerrainBase.LEVELS && spent < budget; l++) {
            BitSet want = peer.pending[l];
            if (want.isEmpty()) continue;
            List<Tile> part = new ArrayList<>();
            for (int i : peer.order[l]) {
                // 256 matches the list cap in the Tiles codec; more tiles in one packet would fail
                // to encode. The budget check comes first, so one tile may push spent past budget.
                if (spent >= budget || part.size() >= 256) break;
                if (!want.get(i)) continue;
                byte[] data = base.packed(l, i);
                // A tile not yet packed stays wanted and is retried on a later tick.
                if (data == null) continue;
                part.add(new Tile(i, data));
                want.clear(i);
                // The 3 bytes roughly cover the index and length varints per tile.
                spent += data.length + 3;
            }
            if (!part.isEmpty()) Broadcast.send(player, new Tiles(peer.base, l, part));
            // Levels go strictly in order: a level with tiles left blocks later levels even when
            // budget remains.
            if (!want.isEmpty()) break; // level not finished - stop here this tick
        }
        peer.sentBytes += spent;
        return spent;
    }

    /// Live pending-tile count for a peer. 0 when not streaming.
    public static int pending(ServerPlayer player) {
        Peer p = PEERS.get(player.getUUID());
        if (p == null) return 0;
        int n = 0;
        for (BitSet b : p.pending) n += b.cardinality();
        return n;
    }

    // ---- wire shapes -----------------------------------------------------------

    /// Server -> joiner on hello. `spacing` lists the level spacings by index;
    /// it is empty when no base is loaded.
    public record Info(long world, long base, int half, int tile, List<Integer> spacing)
            implements CustomPacketPayload {
        public static final Type<Info> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "terrain_base_info"));
        public static final StreamCodec<ByteBuf, Info> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Info::world,
                ByteBufCodecs.VAR_LONG, Info::base,
                ByteBufCodecs.VAR_INT, Info::half,
                ByteBufCodecs.VAR_INT, Info::tile,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)), Info::spacing,
                Info::new);
        @Override public Type<Info> type() { return TYPE; }
    }

    /// Joiner -> server: a bitset of held tiles per level. The 4096-long cap
    /// bounds a hostile packet; an oversized set reads as empty.
    public record Have(long base, List<long[]> levels) implements CustomPacketPayload {
        public static final Type<Have> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "terrain_base_have"));
        private static final StreamCodec<ByteBuf, long[]> BITS =
                ByteBufCodecs.LONG_ARRAY.map(a -> a.length > 4096 ? new long[0] : a, a -> a);
        public static final StreamCodec<ByteBuf, Have> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Have::base,
                BITS.apply(ByteBufCodecs.list(8)), Have::levels,
                Have::new);
        @Override public Type<Have> type() { return TYPE; }
    }

    /// One packed tile by index within its level.
    public record Tile(int index, byte[] data) {
        static final StreamCodec<ByteBuf, Tile> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Tile::index,
                ByteBufCodecs.byteArray(MAX_TILE), Tile::data,
                Tile::new);
    }

    /// Server -> joiner: packed tiles of one level. `data` arrays are shared
    /// server-side references.
    public record Tiles(long base, int level, List<Tile> tiles) implements CustomPacketPayload {
        public static final Type<Tiles> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "terrain_base_tiles"));
        public static final StreamCodec<ByteBuf, Tiles> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Tiles::base,
                ByteBufCodecs.VAR_INT, Tiles::level,
                Tile.CODEC.apply(ByteBufCodecs.list(256)), Tiles::tiles,
                Tiles::new);
        @Override public Type<Tiles> type() { return TYPE; }
    }

    /// One sampled road as a flat x,z polyline (~ROAD_STEP-spaced), at most
    /// 8192 ints (4096 points) on the wire.
    public record Line(int kind, int[] points) {
        static final StreamCodec<ByteBuf, Line> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Line::kind,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8192))
                        .map(l -> l.stream().mapToInt(Integer::intValue).toArray(),
                                a -> Arrays.stream(a).boxed().toList()),
                Line::points,
                Line::new);
    }

    /// Server -> joiner: the road lines for the chart.
    public record Roads(List<Line> lines) implements CustomPacketPayload {
        public static final Type<Roads> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "terrain_base_roads"));
        public static final StreamCodec<ByteBuf, Roads> STREAM_CODEC =
                Line.CODEC.apply(ByteBufCodecs.list(16)).map(Roads::new, Roads::lines);
        @Override public Type<Roads> type() { return TYPE; }
    }

    /// One joiner's streaming state.
    static final class Peer {
        final long base;
        final int[][] order = new int[TerrainBase.LEVELS][];
        final BitSet[] pending = new BitSet[TerrainBase.LEVELS];
        long sentBytes;
        Peer(long base) { this.base = base; }
        boolean done() {
            // Every slot must be filled by have() before done() is called, or a null slot throws.
            for (BitSet b : pending) if (!b.isEmpty()) return false;
            return true;
        }
    }
}
