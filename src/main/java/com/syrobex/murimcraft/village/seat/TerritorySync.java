package com.syrobex.murimcraft.village.seat;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.village.network.CultTerritory;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/// The sect territory the overworld map draws: the claimed land of every
/// faction's seat on the score grid {@link SectTerritory} awards, plus the
/// cult's land. Sent to players when they log in; the grid is deterministic
/// from the seed
public record TerritorySync(int originX, int originZ, int width, int height, byte[] cells)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TerritorySync> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "territory_sync"));

    /// Grid cell size in blocks between territory samples
    public static final int STEP = 256;

    /// Cell bit marking a border cell
    public static final int BORDER_BIT = 0x10;

    /// Per-axis grid cap, bounding the payload
    public static final int MAX_SIDE = 384;

    public static final StreamCodec<ByteBuf, TerritorySync> STREAM_CODEC = StreamCodec.of(
            (buf, sync) -> {
                ByteBufCodecs.VAR_INT.encode(buf, sync.originX);
                ByteBufCodecs.VAR_INT.encode(buf, sync.originZ);
                ByteBufCodecs.VAR_INT.encode(buf, sync.width);
                ByteBufCodecs.VAR_INT.encode(buf, sync.height);
                // The cap on the array length matches the constructor's largest grid, MAX_SIDE
                // squared (147456 bytes), so any grid the constructor accepts can be encoded and
                // decoded.
                ByteBufCodecs.byteArray(MAX_SIDE * MAX_SIDE).encode(buf, sync.cells);
            },
            buf -> new TerritorySync(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.byteArray(MAX_SIDE * MAX_SIDE).decode(buf)));

    /// The computed grid per seed — the walk is deterministic and costly, so
    /// it is computed once per seed on a background thread; the future itself
    /// is the cache
    private static final Map<Long, CompletableFuture<TerritorySync>> GRIDS = new ConcurrentHashMap<>();

    public TerritorySync {
        // The cell count must equal width times height, because owner and border index cells as j
        // * width + i with no bounds check of their own.
        if (width < 0 || height < 0 || width > MAX_SIDE || height > MAX_SIDE || cells.length != width * height) {
            throw new IllegalArgumentException("territory grid " + width + "x" + height + " with " + cells.length + " cells");
        }
    }

    /// The owning seat index for the grid cell, or -1 where no one reaches
    public int owner(int i, int j) {
        // The low four bits hold the owner plus one, so a zero cell reads as -1 (no owner) and
        // seat index 0 is stored as 1; the border bit is masked off first.
        return (cells[j * width + i] & 0x0F) - 1;
    }

    /// True where the cell is marked as a border cell
    public boolean border(int i, int j) {
        return (cells[j * width + i] & BORDER_BIT) != 0;
    }

    public static TerritorySync compute(long seed, SectTerritory.Biomes biomes) {
        int[][] seats = SectSeatSites.positions(seed);
        // Bounding box: every seat's claim reach (core plus jitter) and the
        // cult's land with its fringe
        int reach = (int) Math.ceil((SectTerritory.REACH + SectTerritory.JITTER) / 0.8);
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int[] s : seats) {
            minX = Math.min(minX, s[0] - reach);
            minZ = Math.min(minZ, s[1] - reach);
            maxX = Math.max(maxX, s[0] + reach);
            maxZ = Math.max(maxZ, s[1] + reach);
        }
        double cultR = CultTerritory.RADIUS + SectTerritory.CULT_FRINGE;
        int cultX = CultTerritory.centerX(seed);
        int cultZ = CultTerritory.centerZ(seed);
        minX = Math.min(minX, (int) Math.floor(cultX - cultR));
        maxX = Math.max(maxX, (int) Math.ceil(cultX + cultR));
        minZ = Math.min(minZ, (int) Math.floor(cultZ - cultR));
        maxZ = Math.max(maxZ, (int) Math.ceil(cultZ + cultR));
        // Grid anchored at multiples of the step, so cell edges always align
        int originX = Math.floorDiv(minX, STEP) * STEP;
        int originZ = Math.floorDiv(minZ, STEP) * STEP;
        // The +1 counts the cell that holds maxX itself; the cap to MAX_SIDE keeps the payload
        // bounded but cuts off land past the far edge on very wide worlds.
        int width = Math.min(MAX_SIDE, Math.floorDiv(maxX - originX, STEP) + 1);
        int height = Math.min(MAX_SIDE, Math.floorDiv(maxZ - originZ, STEP) + 1);
        byte[] cells = new byte[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Each cell is sampled at its centre, half a step in from the anchored corner.
                SectTerritory.Claim claim = SectTerritory.claim(
                        seed,
                        originX + i * STEP + STEP / 2,
                        originZ + j * STEP + STEP / 2,
                        biomes);
                if (claim.owned()) {
                    // Owners are stored plus one so that zero stays free to mean unclaimed; the
                    // owner must stay below 15 to fit the low nibble next to BORDER_BIT.
                    cells[j * width + i] = (byte) ((claim.owner() + 1) | (claim.border() ? BORDER_BIT : 0));
                }
            }
        }
        // Cult land fills the cells no seat claims; cells at its outline are
        // marked as border
        byte cult = 8;
        // Marks go into a copy so the outline pass below reads a full picture of the cult land,
        // not one that the pass is changing as it goes.
        byte[] marked = cells.clone();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                if (cells[j * width + i] == 0
                        && SectTerritory.cultLand(seed, originX + i * STEP + STEP / 2, originZ + j * STEP + STEP / 2)) {
                    marked[j * width + i] = cult;
                }
            }
        }
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                if (marked[j * width + i] == cult) {
                    // Cells on the grid's outer edge have no neighbour on one side, so they always
                    // count as border.
                    boolean edge = i == 0 || j == 0 || i == width - 1 || j == height - 1;
                    // A cult cell is interior only when all four side neighbours are cult; any
                    // gap, seat land or empty cell beside it makes it border.
                    boolean interior = !edge
                            && marked[j * width + i - 1] == cult && marked[j * width + i + 1] == cult
                            && marked[(j - 1) * width + i] == cult && marked[(j + 1) * width + i] == cult;
                    if (interior) {
                        cells[j * width + i] = cult;
                    } else {
                        cells[j * width + i] = (byte) (cult | BORDER_BIT);
                    }
                }
            }
        }
        return new TerritorySync(originX, originZ, width, height, cells);
    }

    @Override
    public CustomPacketPayload.Type<TerritorySync> type() {
        return TYPE;
    }

    @Override
    public boolean equals(Object other) {
        // Records compare arrays by reference, so equals and hashCode are overridden to compare
        // the cell contents.
        return other instanceof TerritorySync t
                && t.originX == originX && t.originZ == originZ
                && t.width == width && t.height == height && Arrays.equals(t.cells, cells);
    }

    @Override
    public int hashCode() {
        return ((originX * 31 + originZ) * 31 + width * 7 + height) * 31 + Arrays.hashCode(cells);
    }

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar("1").playToClient(TYPE, STREAM_CODEC));
        // Push the grid to each player as they log in
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                send(player);
            }
        });
    }

    /// Sends the grid once it is ready, if the overworld has seats; the
    /// player is looked up again on the server thread in case they left
    static void send(ServerPlayer player) {
        // This return covers a player with no server attached, where nothing can be sent.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        ServerLevel level = server.overworld();
        // Worlds with no seats send nothing, so clients draw no territory there.
        if (level.dimension() != Level.OVERWORLD || !SeatGrounds.seatsIn(level)) {
            return;
        }
        UUID id = player.getUUID();
        // The future may finish on a background thread; sending is moved back to the server thread
        // and the player is found again by UUID, because the player may have logged out meanwhile.
        grid(level).thenAccept(grid -> server.execute(() -> {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            if (online != null) {
                Broadcast.send(online, grid);
            }
        }));
    }

    /// The grid for the world — computed once per seed, on a background
    /// thread; requests while it runs share the same future
    public static CompletableFuture<TerritorySync> grid(ServerLevel overworld) {
        // Clearing once more than four seeds are held bounds the cache; a clear may drop a future
        // that is still running, and a later call then computes it again.
        if (GRIDS.size() > 4) {
            GRIDS.clear();
        }
        long seed = overworld.getSeed();
        ServerChunkCache chunks = overworld.getChunkSource();
        BiomeSource biomes = chunks.getGenerator().getBiomeSource();
        RandomState random = chunks.randomState();
        // computeIfAbsent puts one future in per seed, so concurrent logins share one computation
        // rather than each starting their own.
        return GRIDS.computeIfAbsent(seed, s -> CompletableFuture.supplyAsync(() -> {
            long taken = System.nanoTime();
            // The biome sampler is built inside the task from the level's biome source and noise
            // state, which were read on the calling thread.
            TerritorySync result = compute(s, SectTerritory.biomes(biomes, random));
            Murimcraft.LOGGER.info(
                    "Territory grid {}x{} computed in {} ms",
                    result.width,
                    result.height,
                    (System.nanoTime() - taken) / 1_000_000L);
            return result;
        }, Util.backgroundExecutor()));
    }
}
