// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** A bucket of a fluid: used, it pours the fluid at the block the player looks at and leaves an empty bucket. */
public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /**
     * Picks the block the player looks at within reach and sets the fluid's block on its face (or in its place when it
     * may be replaced); the hand then holds an empty bucket, unless the player has infinite materials.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player.pick(player.blockInteractionRange(), 1.0F, false) instanceof BlockHitResult hit)
                || hit.getType() == HitResult.Type.MISS) {
            return InteractionResult.PASS;
        }
        BlockPlaceContext place = new BlockPlaceContext(player, hand, stack, hit);
        if (!place.canPlace()) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide()) {
            // Unlike Minecraft, water is poured even in ultrawarm dimensions and never waterlogs a
            // block.
            level.setBlock(place.getClickedPos(), content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE);
            if (!player.hasInfiniteMaterials()) {
                player.setItemInHand(hand, new ItemStack(Items.BUCKET));
            }
        }
        return InteractionResult.SUCCESS;
    }
}
