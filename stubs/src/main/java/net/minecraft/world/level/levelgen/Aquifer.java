// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** Decides what fills a cell from its density: null means the generator's default block. */
public interface Aquifer {
    BlockState computeSubstance(int x, int y, int z, float density);

    /** Which fluid stands at a height when no block does. */
    interface FluidPicker {
        BlockState computeFluid(int x, int y, int z);
    }
}
