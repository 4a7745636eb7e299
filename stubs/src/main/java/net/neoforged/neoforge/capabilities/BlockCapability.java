// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Something a block may offer, by block or block entity type; providers come from RegisterCapabilitiesEvent. */
public final class BlockCapability<T, C> {
    private final Identifier name;
    private final Map<Block, IBlockCapabilityProvider<T, C>> byBlock = new ConcurrentHashMap<>();
    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> byBlockEntity = new ConcurrentHashMap<>();

    private BlockCapability(Identifier name) {
        this.name = name;
    }

    public static <T, C> BlockCapability<T, C> create(Identifier name) {
        return new BlockCapability<>(name);
    }

    public Identifier name() {
        return name;
    }

    void register(Block block, IBlockCapabilityProvider<T, C> provider) {
        // A later provider for the same block replaces the earlier one, unlike NeoForge, which
        // keeps all and uses the first non-null answer.
        byBlock.put(block, provider);
    }

    @SuppressWarnings("unchecked")
    <B extends BlockEntity> void register(BlockEntityType<B> type, ICapabilityProvider<? super B, C, T> provider) {
        byBlockEntity.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    /** What the block at the position offers, or null. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        IBlockCapabilityProvider<T, C> p = byBlock.get(state.getBlock());
        if (p != null) {
            return p.getCapability(level, pos, state, blockEntity, context);
        }
        if (blockEntity != null) {
            ICapabilityProvider<BlockEntity, C, T> q = byBlockEntity.get(blockEntity.getType());
            if (q != null) {
                return q.getCapability(blockEntity, context);
            }
        }
        return null;
    }
}
