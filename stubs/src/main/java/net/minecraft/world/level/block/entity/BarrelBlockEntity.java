// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends ContainerBlockEntity {
    /** The block entity type of vanilla barrels; they stand on any block. */
    public static final BlockEntityType<BarrelBlockEntity> TYPE = new BlockEntityType<>(BarrelBlockEntity::new, java.util.Set.of());

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state, 27);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.barrel");
    }
}
