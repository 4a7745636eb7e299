// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A cauldron: an item used on it does what its interactions say for that item. */
public class AbstractCauldronBlock extends Block {
    private final CauldronInteraction.Dispatcher interactions;

    public AbstractCauldronBlock(BlockBehaviour.Properties properties, CauldronInteraction.Dispatcher interactions) {
        super(properties);
        this.interactions = interactions;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return interactions.get(stack.getItem()).interact(state, level, pos, player, hand, stack);
    }

    /**
     * Always false here, whereas in the game each kind of cauldron reports for itself whether it
     * is full.
     */
    public boolean isFull(BlockState state) {
        return false;
    }

    /**
     * Zero for every state here, whereas the game's cauldrons each give the height of their
     * contents.
     */
    protected double getContentHeight(BlockState state) {
        return 0.0;
    }

    protected boolean canReceiveStalactiteDrip(Fluid fluid) {
        return false;
    }

    protected void receiveStalactiteDrip(BlockState state, Level level, BlockPos pos, Fluid fluid) {
    }

    @Override
    public MapCodec<? extends AbstractCauldronBlock> codec() {
        return null;
    }
}
