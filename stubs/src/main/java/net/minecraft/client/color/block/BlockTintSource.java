// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.color.block;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Gives a block's tint colour from its state. */
public interface BlockTintSource {
    int color(BlockState state);

    default Set<Property<?>> relevantProperties() {
        return Set.of();
    }
}
