package com.syrobex.murimcraft.formation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/**
 * Defines a formation pattern. During scanning, the arrangement of blocks around
 * a core is compared against this definition. Coordinates are relative to the core
 * position, and the facing rotates the pattern.
 *
 * @param id                  this diagram's ID
 * @param displayName         human-readable name
 * @param minLevel            minimum formation mastery level to draw this pattern
 * @param radius              effect radius in blocks
 * @param effect              the effect type this formation produces
 * @param activationQiCost    one-time Qi cost to activate
 * @param qiDrainPerTick      Qi drained per tick while active
 * @param positions           list of block position entries relative to core
 */
public record FormationDiagram(
        String id,
        String displayName,
        int minLevel,
        int radius,
        FormationEffect effect,
        int activationQiCost,
        float qiDrainPerTick,
        List<DiagramEntry> positions
) {
    /**
     * A single position entry in the diagram.
     *
     * @param x offset from core in x direction
     * @param y offset from core in y direction (1 = directly above core)
     * @param z offset from core in z direction
     * @param block the required block at this position
     */
    public record DiagramEntry(int x, int y, int z, Block block) {
        /**
         * The offset is unrotated; callers rotate it with FormationPatternMatcher.rotate before
         * adding it to the core position.
         */
        public BlockPos asOffset() {
            return new BlockPos(x, y, z);
        }
    }
}
