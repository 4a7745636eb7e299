/*
 * Works out where region music applies in a server level and sends that list to players. It scans
 * the level's structure sets for Kaifeng and cult-seat placements and builds at most one box
 * region and one circle region. Results are cached per level and sent as a `Regions` payload on
 * login, respawn and dimension change. `forget` drops a level's entry so the next lookup rebuilds
 * it.
 */
package com.syrobex.murimcraft.sound;

import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.village.CultSeat;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.KaifengPlacement;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Where ground-bound music plays — the server's half of it.
 *
 * <p>Two sources, both already decided by the world itself and merely
 * wrapped: Kaifeng by its {@link KaifengLayout} tile, Divine Mountain by
 * its {@link CultSeat} anchor. The regions of a level are computed once,
 * cached, and sent to players on login, on dimension change, and on
 * respawn.
 */
public final class RegionMusicSites {

    /**
     * These go into `MusicRegion.music`, the name sent to the client for each region.
     */
    public static final String KAIFENG = "kaifeng";
    public static final String DIVINE_MOUNTAIN = "divine_mountain";

    /** Upper bound on regions in one payload. */
    private static final int MAX_REGIONS = 16;

    /**
     * Weak keys let an unloaded level's entry be collected; every access synchronizes on the map
     * because `WeakHashMap` is not thread-safe.
     */
    private static final Map<ServerLevel, List<MusicRegion>> CACHE = new WeakHashMap<>();

    private RegionMusicSites() {}

    public record Regions(List<MusicRegion> regions) implements CustomPacketPayload {
        public static final Type<Regions> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "music_regions"));

        /**
         * The list codec allows at most `MAX_REGIONS` entries per payload; `of` never yields more
         * than two.
         */
        public static final StreamCodec<ByteBuf, Regions> STREAM_CODEC =
                MusicRegion.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_REGIONS))
                        .map(Regions::new, Regions::regions);

        @Override
        public Type<Regions> type() {
            return TYPE;
        }
    }

    public static void register(IEventBus modBus) {
        // Protocol version "1"; only the client-bound direction is declared here.
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToClient(Regions.TYPE, Regions.STREAM_CODEC));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> send(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> send(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> send(e.getEntity()));
    }

    /**
     * Non-server players, such as client-side instances, are ignored.
     */
    private static void send(Player player) {
        if (player instanceof ServerPlayer sp) {
            Broadcast.send(sp, new Regions(of(sp.level())));
        }
    }

    /**
     * The cache check and the store each take the lock, but the computation between them does not.
     * Concurrent callers for one uncached level may therefore each compute a list, and the last
     * put stays.
     */
    public static List<MusicRegion> of(ServerLevel level) {
        synchronized (CACHE) {
            List<MusicRegion> cached = CACHE.get(level);
            if (cached != null) return cached;
        }
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        boolean kaifeng = false;
        boolean seat = false;
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            // `|=` makes any matching set raise the flag, so several Kaifeng sets still yield one
            // region.
            kaifeng |= set.value().placement() instanceof KaifengPlacement;
            seat |= set.value().placement() instanceof CultSeat;
        }
        List<MusicRegion> out = new ArrayList<>(2);
        if (kaifeng) out.add(kaifeng(state.getLevelSeed()));
        if (seat) out.add(divineMountain(CultSeat.find(state)));
        // The cached list is immutable, so one instance can be handed to every caller and payload.
        List<MusicRegion> list = List.copyOf(out);
        synchronized (CACHE) {
            CACHE.put(level, list);
        }
        return list;
    }

    /**
     * With origin (1000, -2000) the box centre is (1618, -950), with half-extents 1844 and 1974.
     * That spans x from -226 to 3462 and z from -2924 to 1024.
     */
    public static MusicRegion kaifeng(long seed) {
        int ox = KaifengLayout.originX(seed);
        int oz = KaifengLayout.originZ(seed);
        // Box region, offset from the layout origin.
        return new MusicRegion(KAIFENG, false,
                ox + 618, oz + 1050, 1844, 1974);
    }

    /**
     * For chunk (3, -2) the centre is block (56, -24). The second 252 is not read by `outside`
     * when the region is round.
     */
    public static MusicRegion divineMountain(ChunkPos seat) {
        // Circle of radius 252 around the middle of the seat chunk.
        return new MusicRegion(DIVINE_MOUNTAIN, true,
                seat.getMiddleBlockX(), seat.getMiddleBlockZ(), 252, 252);
    }

    /**
     * Needed whenever a level's structure layout should be re-read, since `of` otherwise returns
     * the cached list forever.
     */
    public static void forget(ServerLevel level) {
        synchronized (CACHE) {
            CACHE.remove(level);
        }
    }
}
