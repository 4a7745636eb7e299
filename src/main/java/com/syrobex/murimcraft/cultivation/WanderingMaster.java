/*
 * Marks villagers as wandering masters with an entity tag and handles a player's offering to one.
 * offer reads the player's main-hand stack and their Baihui opening attachment, takes one item and
 * calls Baihui.grant for the first giving not yet received, or otherwise sends a message asking
 * for what is still missing.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 游方高手 Wandering Master: a villager marked with the entity tag {@value #TAG}. Offered bread or
 * chicken from the main hand, they take one and grant the matching Baihui opening, each only once.
 */
public final class WanderingMaster {

    public static final String TAG = "wandering_master";

    private WanderingMaster() {
    }

    public static boolean is(SectVillager villager) {
        return villager.entityTags().contains(TAG);
    }

    public static void appoint(SectVillager villager) {
        villager.addTag(TAG);
    }

    /** Both givings received. */
    public static boolean fed(ServerPlayer player) {
        Baihui.Opening given = player.getData(MurimAttachments.BAIHUI);
        return given.bread() && given.chicken();
    }

    public static void offer(ServerPlayer player) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        Baihui.Opening now = player.getData(MurimAttachments.BAIHUI);
        boolean chicken = stack.is(Items.CHICKEN) || stack.is(Items.COOKED_CHICKEN);
        boolean bread = stack.is(Items.BREAD);
        // Chicken, raw or cooked, is checked before bread. A food whose giving was already
        // received falls through to the message branches and is not taken.
        if (chicken && !now.chicken()) {
            take(player, stack);
            Baihui.grant(player, 5, false, true);
            player.sendSystemMessage(Component.translatable("murimcraft.baihui.chicken"), true);
        } else if (bread && !now.bread()) {
            take(player, stack);
            Baihui.grant(player, 2, true, false);
            player.sendSystemMessage(Component.translatable("murimcraft.baihui.bread"), true);
        } else if (now.bread() && now.chicken()) {
            player.sendSystemMessage(Component.translatable("murimcraft.baihui.nothing"), true);
        } else if (now.bread()) {
            player.sendSystemMessage(Component.translatable("murimcraft.baihui.ask_chicken"), true);
        } else {
            player.sendSystemMessage(Component.translatable("murimcraft.baihui.ask_bread"), true);
        }
    }

    private static void take(ServerPlayer player, ItemStack stack) {
        // Players with infinite materials keep the item. For others the hand's stack itself
        // shrinks by one, so the inventory changes.
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
    }
}
