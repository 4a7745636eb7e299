package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.create.CreatedArts;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** A blank scroll: a created art is sealed onto one, which the sealing spends. */
public class EmptyScrollItem extends Item {

    public EmptyScrollItem(Item.Properties properties) {
        super(properties);
    }

    /** Using it opens the art creation screen, which asks that the user meditates. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The scroll is not spent here; only sealing an art onto it spends one.
        if (player instanceof ServerPlayer server) {
            CreatedArts.open(server);
        }
        return InteractionResult.SUCCESS;
    }
}
