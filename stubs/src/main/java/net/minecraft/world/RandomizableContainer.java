// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.ContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;

/** A container filled from a loot table when first opened. */
public interface RandomizableContainer extends Container {
    ResourceKey<LootTable> getLootTable();

    void setLootTable(ResourceKey<LootTable> table, long seed);

    void unpackLootTable(net.minecraft.world.entity.player.Player player);

    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> table) {
        if (level.getBlockEntity(pos) instanceof ContainerBlockEntity container) container.setLootTable(table, random.nextLong());
    }
}
