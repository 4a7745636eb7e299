/*
 * Answers where the Longquan forge sits, taking its position from LongquanTown.seat, and whether a
 * position lies within a cylinder around it.
 */
package com.syrobex.murimcraft.forge.convergence;

import com.syrobex.murimcraft.forge.artifact.LongquanTown;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/** 龙泉本地的地理判定。 */
public final class LongquanPlaces {

    private LongquanPlaces() {}

    /** 龙泉炉的位置。 */
    public static BlockPos forge(MinecraftServer server) {
        return LongquanTown.seat(server);
    }

    /** {@code pos} 在炉的水平 {@code radius} 之内，且上下相差不超过 24 格。 */
    public static boolean atForge(MinecraftServer server, BlockPos pos, int radius) {
        BlockPos f = forge(server);
        // Distances are squared in long so that far coordinates cannot overflow int. For example,
        // radius 64 gives 4096, so a point 40 east and 50 south (1600 + 2500 = 4100) is outside,
        // while 40 and 48 (3904) is inside.
        long dx = pos.getX() - f.getX(), dz = pos.getZ() - f.getZ();
        return dx * dx + dz * dz <= (long) radius * radius && Math.abs(pos.getY() - f.getY()) <= 24;
    }
}
