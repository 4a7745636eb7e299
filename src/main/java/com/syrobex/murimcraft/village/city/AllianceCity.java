package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.strategy.StrategySites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The Murim Alliance's city: where its hall stands and where the Alliance leader's seat is.
 * The seat lies on the ground at the hall's centre; its height is read once the hall's chunk is
 * loaded and kept from then on.
 */
public final class AllianceCity {

    /** How far from the hall a supreme still counts as standing in the Alliance city. */
    private static final int REACH = 256;
    /** Ticks between looks at an unsurveyed seat. */
    private static final int EVERY = 200;

    /**
     * Held statically across every world run in this process and keyed by the Overworld seed.
     * Long.MIN_VALUE stands for no world seen yet; a new seed resets the survey.
     */
    private static long seedOf = Long.MIN_VALUE;
    private static BlockPos seat;
    private static boolean surveyed;

    private AllianceCity() {
    }

    /** Re-reads the seat's height while it is not yet known. */
    public static void tick(MinecraftServer server) {
        // Once the seat's height is read for this seed, no more looks until the seed changes.
        if (surveyed && seedOf == server.overworld().getSeed()) return;
        // Every 200 ticks, 10 seconds at 20 ticks per second.
        if (server.getTickCount() % EVERY != 0) return;
        survey(server);
    }

    /** Finds the hall and, if its chunk is loaded, the ground under it. */
    public static void survey(MinecraftServer server) {
        ServerLevel level = server.overworld();
        long seed = level.getSeed();
        StrategySites.Point hall = StrategySites.allianceHall(seed);
        if (seedOf != seed) {
            seedOf = seed;
            surveyed = false;
            // A provisional seat at sea level until the hall's chunk is loaded.
            seat = new BlockPos(hall.x(), level.getSeaLevel(), hall.z());
        }
        BlockPos column = new BlockPos(hall.x(), 0, hall.z());
        // hasChunkAt does not load the chunk; y 0 only names the column.
        if (level.hasChunkAt(column)) {
            // The block just above the top solid or liquid block, ignoring leaves, so a tree over
            // the hall does not lift the seat.
            seat = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            surveyed = true;
        }
    }

    /** Where the Alliance leader's seat stands. */
    public static BlockPos seat(MinecraftServer server) {
        // Surveys on demand so a caller before the first tick, or in a new world, still gets a
        // seat.
        if (seat == null || seedOf != server.overworld().getSeed()) survey(server);
        return seat;
    }

    /** The seat, if {@code at} lies within the Alliance city. */
    public static Optional<BlockPos> stand(ServerLevel level, BlockPos at) {
        BlockPos s = seat(level.getServer());
        long dx = at.getX() - s.getX();
        long dz = at.getZ() - s.getZ();
        // Horizontal only, in longs so the square cannot overflow. 256 squared is 65536, so an
        // offset of (200, 160) gives 65600 and lies outside.
        return dx * dx + dz * dz <= (long) REACH * REACH ? Optional.of(s) : Optional.empty();
    }
}
