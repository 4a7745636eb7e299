// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Minecraft holds this type as BlockEntityType.CHEST, so this TYPE field has no counterpart there.
 */
public class ChestBlockEntity extends ContainerBlockEntity {
    /** The block entity type of vanilla chests. */
    public static final BlockEntityType<ChestBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "chest",
            new BlockEntityType<>(ChestBlockEntity::new, net.minecraft.world.level.block.Blocks.CHEST));

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state, 27);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.chest");
    }

    /** Its three rows of slots over the player's inventory, filled from its loot table first if it has one. */
    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        unpackLootTable(inventory.player);
        return ChestMenu.threeRows(containerId, inventory, this);
    }
}
