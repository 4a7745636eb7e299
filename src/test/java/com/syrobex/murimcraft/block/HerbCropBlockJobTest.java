/*
 * Checks that a ginseng crop feeds qi to meditating players on each random tick. A player 3 blocks
 * away gains qi, while one 9 blocks away gets nothing.
 */
package com.syrobex.murimcraft.block;

import static com.syrobex.murimcraft.BlockUse.place;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class HerbCropBlockJobTest {

    @Test
    void herbCropFeedsQiToMeditatorsWithinFiveBlocksOnEachRandomTick() {
        ServerPlayer near = StartHarness.player("bl_hpcrop_near");
        ServerPlayer far = StartHarness.player("bl_hpcrop_far");
        BlockPos pos = new BlockPos(9001, 64, 9161);
        ServerLevel level = place(near, pos, HPBlocks.GINSENG_CROP.get());
        near.teleportTo(level, pos.getX() + 3.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        far.teleportTo(level, pos.getX() + 9.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        QiData a = near.getData(HPAttachments.QI_DATA.get());
        QiData b = far.getData(HPAttachments.QI_DATA.get());
        a.setMeditating(true);
        b.setMeditating(true);
        a.setQi(0);
        b.setQi(0);
        try {
            // Calls the random tick directly, so the outcome does not depend on the level's random
            // scheduling. Three ticks give 6 qi, two per tick.
            for (int i = 0; i < 3; i++) level.getBlockState(pos).randomTick(level, pos, level.getRandom());
            assertEquals(6, a.getQi());
            assertEquals(0, b.getQi());
        } finally {
            // Reset in finally so the named players are not left meditating, even when an
            // assertion fails.
            a.setMeditating(false);
            b.setMeditating(false);
        }
    }
}
