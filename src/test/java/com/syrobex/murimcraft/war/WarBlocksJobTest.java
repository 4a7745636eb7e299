/*
 * Places the war map table's anchor block facing east in a harness world and checks that placing
 * it fills out the whole multi-block table. The far corner carries the last part indices, anchorOf
 * leads back from that part to the anchor, and the anchor holds the block entity while the far
 * corner does not.
 */
package com.syrobex.murimcraft.war;

import static com.syrobex.murimcraft.BlockUse.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class WarBlocksJobTest {

    @Test
    void warMapTableAnchorLaysOutTheWholeFourByEightTableOnPlace() {
        ServerPlayer p = StartHarness.player("bl_wartable");
        BlockPos anchor = new BlockPos(9001, 64, 9101);
        ServerLevel level = place(p, anchor, WarBlocks.TABLE.get().defaultBlockState()
                .setValue(WarMapTableBlock.FACING, Direction.EAST));
        BlockState anchorState = level.getBlockState(anchor);
        // whole reports the table complete for this anchor.
        assertTrue(WarMapTableBlock.whole(level, anchor, anchorState));
        // facing east: z runs east, x runs south (clockwise)
        BlockPos far = anchor.offset(WarMapTableBlock.LENGTH - 1, 0, WarMapTableBlock.WIDTH - 1);
        BlockState corner = level.getBlockState(far);
        assertEquals(WarMapTableBlock.WIDTH - 1, corner.getValue(WarMapTableBlock.PART_X));
        assertEquals(WarMapTableBlock.LENGTH - 1, corner.getValue(WarMapTableBlock.PART_Z));
        assertEquals(anchor, WarMapTableBlock.anchorOf(far, corner));
        // The anchor carries the table's block entity, and the far corner has none.
        assertTrue(level.getBlockEntity(anchor) instanceof WarMapTableBlockEntity);
        assertFalse(level.getBlockEntity(far) instanceof WarMapTableBlockEntity);
    }
}
