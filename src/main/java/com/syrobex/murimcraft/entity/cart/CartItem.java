package com.syrobex.murimcraft.entity.cart;

import com.syrobex.murimcraft.entity.MurimEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * A cart as an item, tied to one {@link CartType} id. Used on a block it sets that cart down on
 * the clicked face, turned the way the player faces.
 */
public final class CartItem extends Item {
    private final Identifier type;

    public CartItem(Item.Properties properties, Identifier type) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client only swings the hand; the server sets the cart down.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            // SUCCESS on the client swings the hand; the server makes the real decision.
            return InteractionResult.SUCCESS;
        }
        CartEntity cart = MurimEntities.CART.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (cart == null) {
            return InteractionResult.FAIL;
        }
        // The cart goes in the block next to the clicked face, not into the clicked block.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        Player player = context.getPlayer();
        // With no player using the item, the cart faces yaw 0.
        float yaw = player == null ? 0F : player.getYRot();
        // Centred on the block's X and Z, resting on its floor.
        cart.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0F);
        cart.setCartType(this.type);
        // A refused spawn returns before the stack shrinks, so the item is not used up.
        if (!level.addFreshEntity(cart)) {
            return InteractionResult.FAIL;
        }
        // A creative player keeps the item.
        if (player == null || !player.getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
