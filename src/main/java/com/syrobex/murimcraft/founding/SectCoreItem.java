package com.syrobex.murimcraft.founding;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The Sect Core item: used on a block, it tries to place the core beside the clicked face (or in the clicked
 * block if that is replaceable) through {@link Founding#place}, and succeeds only when the founding was placed,
 * moved or claimed.
 */
public final class SectCoreItem extends Item {

    public SectCoreItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client, success is returned without acting, so the hand swings while the server
        // does the real placement.
        if (!(context.getPlayer() instanceof ServerPlayer player))
            return InteractionResult.SUCCESS;
        Level level = context.getLevel();
        // The clicked face's neighbour is tried first, and the clicked block itself only if the
        // neighbour cannot be replaced.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        if (!level.getBlockState(at).canBeReplaced())
            at = context.getClickedPos();
        if (!level.getBlockState(at).canBeReplaced())
            return InteractionResult.FAIL;

        // The item stack is handed on so the founding step can use up or change the core item.
        Founding.Result result = Founding.place(player, at, context.getItemInHand());
        return result == Founding.Result.PLACED || result == Founding.Result.MOVED || result == Founding.Result.CLAIMED
                ? InteractionResult.SUCCESS
                : InteractionResult.FAIL;
    }
}
