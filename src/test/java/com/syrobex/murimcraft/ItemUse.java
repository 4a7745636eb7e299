package com.syrobex.murimcraft;

import static com.syrobex.murimcraft.StartHarness.seen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Uses an item in a player's main hand as the host's game mode does, for the item job tests. */
public final class ItemUse {
    /** The result of the last use. */
    public static final InteractionResult[] LAST = new InteractionResult[1];

    private ItemUse() {
    }

    /** Puts the stack in the main hand and uses it through the game mode; returns what was printed. */
    public static String use(ServerPlayer p, ItemStack stack) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // LAST is an array so the lambda can set it; every use overwrites it. Output here is teed
        // to the console.
        return seen(() -> LAST[0] = p.gameMode.useItem(p, p.level(), stack, InteractionHand.MAIN_HAND));
    }

    /** Uses the stack and, as the game mode does once the use time is over, finishes using it. */
    public static String eat(ServerPlayer p, ItemStack stack) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return seen(() -> {
            LAST[0] = p.gameMode.useItem(p, p.level(), stack, InteractionHand.MAIN_HAND);
            // Finishes at once, skipping the use time; LAST keeps useItem's result, not the
            // finish's.
            stack.finishUsingItem(p.level(), p);
        });
    }

    /** Uses the stack on the top face of the block at {@code pos}, through the game mode. */
    public static String useOn(ServerPlayer p, ItemStack stack, BlockPos pos) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        return seen(() -> LAST[0] = p.gameMode.useItemOn(p, p.level(), stack, InteractionHand.MAIN_HAND, hit));
    }

    /** The entities of {@code type} in the player's level. */
    public static long count(ServerPlayer p, Class<? extends Entity> type) {
        long n = 0;
        // Subclasses of type count too.
        for (Entity e : p.level().getAllEntities()) if (type.isInstance(e)) n++;
        return n;
    }
}
