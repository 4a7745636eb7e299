// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a game test's instance block; the test area starts at its corner. */
public class TestInstanceBlockEntity extends BlockEntity {
    /**
     * Valid on no block, unlike Minecraft's type.
     */
    public static final BlockEntityType<TestInstanceBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "test_instance_block", new BlockEntityType<>(TestInstanceBlockEntity::new, java.util.Set.of()));

    public TestInstanceBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public BlockPos getStartCorner() {
        return getBlockPos().above();
    }
}
