// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends ContainerBlockEntity {
    /** The block entity type of vanilla barrels. */
    public static final BlockEntityType<BarrelBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "barrel",
            new BlockEntityType<>(BarrelBlockEntity::new, net.minecraft.world.level.block.Blocks.BARREL));

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state, 27);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.barrel");
    }
}
