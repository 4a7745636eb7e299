package com.syrobex.murimcraft.settlement.event;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Finds settlements among the structure starts of loaded chunks and decides what kind each one
 * is, by structure id.
 */
public final class SettlementLocator {

    private SettlementLocator() {
    }

    /** Nearest settlement within {@code blocks}, or {@code null}. */
    public static SettlementSite nearest(ServerLevel level, BlockPos pos, int blocks) {
        SettlementSite best = null;
        // Compared as squared distances to skip square roots; 96 blocks gives a limit of 9216.
        double bestDist = (double) blocks * blocks;
        // Chunk radius from the block radius, at least one ring. 96 blocks gives 6 chunks, 10
        // blocks gives 1.
        int chunkR = Math.max(1, blocks >> 4);
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        Registry<Structure> registry =
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (int dx = -chunkR; dx <= chunkR; dx++) {
            for (int dz = -chunkR; dz <= chunkR; dz++) {
                // getChunkNow returns only chunks already loaded, so the scan never loads or
                // generates any.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (var entry : chunk.getAllStarts().entrySet()) {
                    if (!entry.getValue().isValid()) continue;
                    Identifier id = registry.getKey(entry.getKey());
                    SettlementKind kind = kindOf(id);
                    if (kind == null) continue;
                    BlockPos center = entry.getValue().getBoundingBox().getCenter();
                    double dist = center.distSqr(pos);
                    // Strict less-than keeps the first site found on a tie, and also rejects
                    // anything exactly on the limit.
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = new SettlementSite(level.dimension().identifier(), center, kind,
                                kind.radius, id.getPath());
                    }
                }
            }
        }
        return best;
    }

    /**
     * The nearest settlement within 96 blocks, or a village-sized site at {@code pos} when there
     * is none.
     */
    public static SettlementSite at(ServerLevel level, BlockPos pos) {
        // Falls back to a site centred on pos itself, so this never returns null.
        SettlementSite found = nearest(level, pos, 96);
        return found != null ? found : SettlementSite.here(level, pos, SettlementKind.VILLAGE);
    }

    /**
     * Plans every settlement structure within reach of this player in {@code data}.
     *
     * <p>Only chunks the server already holds are walked, so this never generates terrain.
     */
    public static void discoverAround(ServerLevel level, ServerPlayer player, SettlementEventData data, long nextAt) {
        // Fixed 4-chunk ring (a 9x9 chunk square); the 96-block check below trims its corners.
        int chunkR = 4;
        int cx = player.chunkPosition().x();
        int cz = player.chunkPosition().z();
        Registry<Structure> registry =
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (int dx = -chunkR; dx <= chunkR; dx++) {
            for (int dz = -chunkR; dz <= chunkR; dz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (var entry : chunk.getAllStarts().entrySet()) {
                    if (!entry.getValue().isValid()) continue;
                    Identifier id = registry.getKey(entry.getKey());
                    SettlementKind kind = kindOf(id);
                    if (kind == null) continue;
                    BlockPos center = entry.getValue().getBoundingBox().getCenter();
                    // Only settlements within 96 blocks of the player.
                    if (center.distSqr(player.blockPosition()) > 96.0 * 96.0) continue;
                    SettlementSite site = new SettlementSite(level.dimension().identifier(), center,
                            kind, kind.radius, id.getPath());
                    // Every site in reach is planned, not only the nearest, all with the same
                    // nextAt.
                    data.plan(site, nextAt);
                }
            }
        }
    }

    /** Which kind a structure id is. Null means it is not a settlement and has no ledger. */
    static SettlementKind kindOf(Identifier id) {
        // Structures from any other namespace are never settlements.
        if (id == null || (!id.getNamespace().equals("murimcraft")
                && !id.getNamespace().equals("minecraft"))) return null;
        String path = id.getPath().toLowerCase(Locale.ROOT);

        // Exact names are matched before the contains checks, so a city or town name that also
        // holds "village" or "outpost" still gets its larger kind.
        if (path.equals("demonic_city") || path.equals("alliance_city")) return SettlementKind.CITY;
        if (path.equals("demonic_town") || path.equals("orthodox_town")) return SettlementKind.TOWN;
        // The named sect seats count as towns.
        if (path.equals("mount_hua") || path.equals("shaolin") || path.equals("wudang")
                || path.equals("namgung") || path.equals("demonic_cult_seat")) return SettlementKind.TOWN;

        // Any path holding "village" counts as a village, before the outpost test.
        if (path.contains("village")) return SettlementKind.VILLAGE;
        if (path.contains("outpost") || path.equals("demonic_mine") || path.equals("demonic_tavern")
                || path.equals("demonic_great_farm") || path.equals("demonic_greenhouse")
                || path.equals("demonic_windmill") || path.equals("demonic_sea_harbor")
                || path.equals("demonic_river_dock")) return SettlementKind.OUTPOST;
        return null;
    }

}
