/*
 * Calls FoundationProcessor.finalizeProcessing directly against the live overworld. The input is
 * one stone-brick block at the top of a column on a chunk's last x, and the placement box is set
 * to the next chunk. The checks count what comes back on the lip position and on the column
 * itself.
 */
package com.syrobex.murimcraft.site;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import org.junit.jupiter.api.Test;

class FoundationProcessorTest {

    @Test
    void theNeighbourChunksPassStepsTheLipsOfAnEdgeColumnThatFallInItsBox() {
        ServerLevel level = StartHarness.server().overworld();
        BlockState brick = Blocks.STONE_BRICKS.defaultBlockState();
        // One ground block over air on the last x of its chunk; its +x lip falls in the next chunk.
        BlockPos top = new BlockPos(9615, 200, 9608);
        // Covers x 9616..9631 and z 9600..9615 over the full world height; this is the chunk just
        // east of top's chunk, which ends at x 9615.
        BoundingBox next = new BoundingBox(9616, level.getMinY(), 9600, 9631, level.getMaxY(), 9615);
        List<StructureBlockInfo> out = new FoundationProcessor(brick, Blocks.DIRT.defaultBlockState(), 8)
                .finalizeProcessing(level, top, top, List.of(new StructureBlockInfo(BlockPos.ZERO, brick, null)),
                        List.of(new StructureBlockInfo(top, brick, null)), new StructurePlaceSettings().setBoundingBox(next));
        // The lip is one block along +x and STEP blocks down, so it lies inside the box.
        BlockPos lip = top.offset(1, -FoundationProcessor.STEP, 0);
        assertEquals(1, out.stream().filter(i -> i.pos().equals(lip)).count(), out.toString());
        // Top itself is the only entry on x 9615, so the pass adds nothing on the column that lies
        // outside its box.
        assertEquals(1, out.stream().filter(i -> i.pos().getX() == top.getX()).count(), out.toString());
    }
}
