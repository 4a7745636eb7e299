package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Holds a murimcraft game test back until the 3x3 chunks around its origin are entity-ticking,
 * for at most 180 ticks or {@link #READY_NANOS} of wall-clock time; after that it starts anyway.
 */
public final class GameTestReadiness {
    /** Wall-clock cap on how long a test is held back. */
    private static final long READY_NANOS = 20_000_000_000L;
    /** Per test: game time and {@link System#nanoTime()} of the first poll. */
    private static final Map<GameTestInfo, long[]> HELD = new WeakHashMap<>();
    public static long yieldSleeps;

    private GameTestReadiness() {
    }

    public static boolean mayStart(GameTestInfo info, BlockPos origin) {
        // Tests outside the murimcraft namespace are never held back.
        if (!"murimcraft".equals(info.id().getNamespace())) {
            return true;
        }
        ServerLevel level = info.getLevel();
        // A shift by 4 converts block coordinates to chunk coordinates, with negatives rounded
        // down.
        int cx = origin.getX() >> 4;
        int cz = origin.getZ() >> 4;
        long[] first = HELD.get(info);
        if (first == null) {
            // First poll: remember the start and force-load the area around the origin.
            first = new long[] {level.getGameTime(), System.nanoTime()};
            HELD.put(info, first);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Forcing happens only on the first poll; the chunks are not unforced
                    // afterward.
                    level.setChunkForced(cx + dx, cz + dz, true);
                }
            }
        }
        int waiting = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.areEntitiesActuallyLoadedAndTicking(new ChunkPos(cx + dx, cz + dz))) {
                    waiting++;
                }
            }
        }
        long ticks = level.getGameTime() - first[0];
        long ms = (System.nanoTime() - first[1]) / 1_000_000L;
        // The test is held only while chunks are still pending and both caps remain: under 180
        // game ticks and under 20 s of wall time.
        if (waiting != 0 && ticks < 180L && ms * 1_000_000L < READY_NANOS) {
            CoreGameTests.yieldTick(level);
            return false;
        }
        // The entry is removed so a later run of the same info starts a fresh wait.
        HELD.remove(info);
        if (waiting > 0) {
            Murimcraft.LOGGER.warn("gametest {}: {} of 9 area chunks still not entity-ticking after {} ticks, {} ms; starting anyway",
                    info.id(), waiting, ticks, ms);
        } else if (ticks > 0L) {
            Murimcraft.LOGGER.info("gametest {}: area entity-ticking after {} ticks, {} ms",
                    info.id(), ticks, ms);
        }
        return true;
    }
}
