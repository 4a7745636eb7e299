package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.hierarchy.TitleBook;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The title roll: opening it shows the titles and seats of every hierarchy ({@link TitleBook}). */
public class TitleBookItem extends Item {

    public TitleBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server builds the roll; a client without the channel gets nothing.
        if (player instanceof ServerPlayer sp) TitleBook.open(sp);
        // SUCCESS is returned on both sides, so the client treats the use as done too.
        return InteractionResult.SUCCESS;
    }
}
