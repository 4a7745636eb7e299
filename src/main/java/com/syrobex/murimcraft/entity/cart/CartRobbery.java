package com.syrobex.murimcraft.entity.cart;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Tells a player who opens a caravan's wagon whose cargo it is. */
public final class CartRobbery {
    private CartRobbery() {}

    public static void onOpen(ServerPlayer player, CartEntity cart) {
        if (cart.entityTags().contains("murimcraft.caravan_member")) {
            player.sendSystemMessage(Component.translatable("murimcraft.cart.caravan_wagon"), true);
        }
    }
}
