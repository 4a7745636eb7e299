package com.syrobex.murimcraft;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared collision rule: a solid block stops motion, except cobwebs and
 * bamboo saplings.
 */
public final class BlockMotion {
    /**
     * Holds only a static rule, so it is never instantiated.
     */
    private BlockMotion() {}

    public static boolean blocksMotion(BlockState state) {
        return state.isSolid() && !state.is(Blocks.COBWEB) && !state.is(Blocks.BAMBOO_SAPLING);
    }
}
