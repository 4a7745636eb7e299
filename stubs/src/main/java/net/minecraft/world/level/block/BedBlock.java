// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BedBlock extends AbstractBedBlock {
    /**
     * Colour ignored, unlike Minecraft's getColor.
     */
    public BedBlock(DyeColor color, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
