/*
 * Surveys the war-map area, sends the player a WarMapSync built from the survey's samples, and
 * returns a camera position high above the surveyed ground.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.war.WarMapSync;
import com.syrobex.murimcraft.war.WarSurface;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The strategy-map capture: sends the player a map of the surveyed terrain
 * and picks a high camera spot over it. */
public final class StrategyMapCapture {
    public record Shot(double x, double z, double eyeY) { }

    private StrategyMapCapture() { }

    public static Shot prepare(ServerLevel level, ServerPlayer player) {
        WarMapCapture.Frame frame = WarMapCapture.survey(level);
        Broadcast.send(player, new WarMapSync(
                true, 1L,
                WarSurface.cellOfChunk(frame.originX()) + 4,
                WarSurface.cellOfChunk(frame.originZ()) + 4,
                List.of(), frame.samples()));
        // The origin is in chunks: 16 chunks from it, shifted left by 4 into blocks, plus 8
        // reaches the chunk's middle. For example, originX -10 gives cx 6, x 104 and shot x 104.5.
        int cx = frame.originX() + 8 + 8;
        int cz = frame.originZ() + 8 + 8;
        int x = (cx << 4) + 8;
        int z = (cz << 4) + 8;
        return new Shot(x + 0.5, z + 0.5, eye(level, x, z));
    }

    private static double eye(ServerLevel level, int x, int z) {
        // The height is the higher of sea level plus 8 and build top minus 4. If that block is
        // solid or holds fluid, it moves to build top minus 2, and the eye sits 0.2 above.
        int y = Math.max(level.getSeaLevel() + 8, level.getMaxY() - 4);
        BlockPos pos = new BlockPos(x, y, z);
        if (!level.getBlockState(pos).isAir() || !level.getFluidState(pos).isEmpty()) {
            y = level.getMaxY() - 2;
        }
        return y + 0.2;
    }
}
