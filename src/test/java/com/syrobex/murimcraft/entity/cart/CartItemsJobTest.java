/*
 * Uses cart items on a live server and checks the carts they leave in the level. Each placement
 * finds its new cart by listing every CartEntity before and after the use and keeping the
 * difference. The tests then cover pulling a hand cart on foot, a wagon's hitching rules, and
 * sleeping in a wagon at night.
 */
package com.syrobex.murimcraft.entity.cart;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.item.MurimItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CartItemsJobTest {
    @Test
    void cartItemPlacesItsCartOnTheClickedFaceAndIsUsedUp() {
        ServerPlayer p = player("it_cart");
        ItemStack item = new ItemStack(MurimItems.HAND_CART.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, item);
        // The target is five blocks out and one below the player's block, and the click hits its
        // top face, so the cart should stand at ground.above().
        BlockPos ground = p.blockPosition().offset(5, -1, 5);
        List<Entity> before = carts(p);
        // A one-element array lets the lambda hand back the use's result.
        InteractionResult[] r = new InteractionResult[1];
        seen(() -> r[0] = item.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))));
        assertEquals(InteractionResult.SUCCESS, r[0]);
        assertTrue(item.isEmpty());
        List<Entity> after = carts(p);
        // Removing the earlier carts leaves only those this use created, and exactly one is
        // expected.
        after.removeAll(before);
        assertEquals(1, after.size());
        CartEntity cart = (CartEntity) after.get(0);
        assertEquals(ground.above(), cart.blockPosition());
        assertEquals(CartType.HAND_CART_ID, cart.cartTypeId());
        // A hand cart is pulled on foot: a sneaking right-click takes its handles.
        p.setShiftKeyDown(true);
        String told = seen(() -> cart.interact(p, InteractionHand.MAIN_HAND, cart.position()));
        p.setShiftKeyDown(false);
        // told holds what the player was sent on the click and is shown if the check fails.
        assertTrue(cart.isPulling(p), told);
    }

    @Test
    void aWagonIsHitchedToAHorseButNotToAPlayerOnFoot() {
        ServerPlayer p = player("it_wagon");
        CartEntity wagon = placeWagon(p, p.blockPosition().offset(-6, -1, 5));
        Horse horse = EntityType.HORSE.create(p.level(), EntitySpawnReason.COMMAND);
        horse.setPos(wagon.getX() + 2, wagon.getY(), wagon.getZ());
        p.level().addFreshEntity(horse);
        // A horse two blocks beside the wagon can be hitched, but a player on foot cannot, and
        // hitch reports that with false.
        assertTrue(wagon.hitch(horse));
        assertTrue(wagon.isPulling(horse));
        assertFalse(wagon.hitch(p));
    }

    @Test
    void aSneakingClickSleepsInAWagonAtNightAndWakingStandsBesideIt() {
        ServerPlayer p = player("it_sleep");
        p.teleportTo(p.level(), 9201.5, 64, 9201.5, 0f, 0f);
        CartEntity wagon = placeWagon(p, p.blockPosition().offset(2, -1, 0));
        // The level's time is saved and restored in finally, since 18000, Minecraft's midnight,
        // would otherwise stay set for later tests.
        long time = p.level().getDayTime();
        p.level().setDayTime(18000L);
        try {
            p.setShiftKeyDown(true);
            String told = seen(() -> wagon.interact(p, InteractionHand.MAIN_HAND, wagon.position()));
            p.setShiftKeyDown(false);
            // On failure, the message adds CartSleep.lastRefusal to what the player was told.
            assertTrue(CartSleep.inWagon(p) && p.isSleeping(), told + CartSleep.lastRefusal);
            // Waking must take the player out of the wagon and set them 0.8 blocks along +x from
            // its position.
            p.stopSleepInBed(false, true);
            assertFalse(CartSleep.inWagon(p));
            assertEquals(wagon.getX() + 0.8, p.getX(), 1e-6);
        } finally {
            p.level().setDayTime(time);
        }
    }

    /** The merchant wagon a use of its item on {@code ground} places. */
    private static CartEntity placeWagon(ServerPlayer p, BlockPos ground) {
        ItemStack item = new ItemStack(MurimItems.MERCHANT_WAGON.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, item);
        List<Entity> before = carts(p);
        seen(() -> item.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))));
        List<Entity> after = carts(p);
        after.removeAll(before);
        // Expects the use to have placed a cart; if it placed none, get(0) throws.
        return (CartEntity) after.get(0);
    }

    /**
     * Returns a new list, so callers can remove from it without touching the level.
     */
    private static List<Entity> carts(ServerPlayer p) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : p.level().getAllEntities()) if (e instanceof CartEntity) out.add(e);
        return out;
    }
}
