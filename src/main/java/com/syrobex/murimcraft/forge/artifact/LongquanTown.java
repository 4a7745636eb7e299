package com.syrobex.murimcraft.forge.artifact;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Longquan town, home of Ou Yezi's forge: where its seat is on the overworld. */
public final class LongquanTown {

    /** The seat per world seed, worked out once per server. */
    private static final Map<Long, BlockPos> SEATS = new HashMap<>();

    private LongquanTown() {}

    static void register() {
        // The seats belong to the world that is shut down.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            synchronized (SEATS) {
                // Seats are keyed only by seed, so a later world with the same seed but other
                // terrain would otherwise reuse a stale floor.
                SEATS.clear();
            }
        });
    }

    /** The centre of Longquan on the overworld, on its floor: the same floor its structure is built on. */
    public static BlockPos seat(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        long seed = overworld.getSeed();
        // Every access to SEATS holds its lock, because HashMap is not thread-safe.
        synchronized (SEATS) {
            BlockPos seat = SEATS.get(seed);
            if (seat != null) return seat;
        }
        // The floor is computed outside the lock, so two callers may both compute it. Both reach
        // the same floor from the same seed, and the later put replaces an equal value.
        BlockPos c = ArtifactSites.site(seed, ArtifactSites.Kind.LONGQUAN);
        var source = overworld.getChunkSource();
        // Uses the same heightmap type as ArtifactSiteStructure, so this floor matches the one the
        // structure is built on.
        int floor = source.getGenerator().getFirstOccupiedHeight(c.getX(), c.getZ(), Heightmap.Types.WORLD_SURFACE_WG,
                overworld, source.randomState());
        BlockPos seat = new BlockPos(c.getX(), floor, c.getZ());
        synchronized (SEATS) {
            SEATS.put(seed, seat);
        }
        return seat;
    }
}
