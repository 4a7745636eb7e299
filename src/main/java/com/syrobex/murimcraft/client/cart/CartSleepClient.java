package com.syrobex.murimcraft.client.cart;

import com.syrobex.murimcraft.entity.cart.CartEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Client side of sleeping in a cart's bed: finds the cart a sleeping player lies in, pins the
 * player's body to that bed every tick, and supplies the camera position for it.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CartSleepClient {

    /** Camera height above the bed. */
    private static final double EYE_ABOVE_BODY = 0.5;

    private CartSleepClient() {}

    /**
     * The cart whose bed this player is sleeping in, or {@code null} when the entity is not a
     * sleeping player, sleeps in a real bed block, or no cart with beds stands on the sleeping spot.
     */
    public static @Nullable CartEntity cartOf(Entity entity) {
        if (!(entity instanceof Player player) || !player.isSleeping()) return null;
        BlockPos at = player.getSleepingPos().orElse(null);
        // With no sleeping position, or when a real bed block stands there, the player sleeps in
        // an ordinary bed.
        if (at == null || player.level().getBlockState(at).getBlock() instanceof AbstractBedBlock) {
            // A real bed: never ours.
            return null;
        }
        // Only a cart standing on exactly this block, and only one that has beds.
        for (CartEntity cart : player.level().getEntitiesOfClass(CartEntity.class,
                new AABB(at).inflate(0.5))) {
            if (cart.blockPosition().equals(at) && cart.type().beds() > 0) return cart;
        }
        return null;
    }

    /** {@code x, y, z, yaw} of the camera for a player sleeping in a cart, or {@code null} otherwise. */
    public static double @Nullable [] camera(Entity entity) {
        CartEntity cart = cartOf(entity);
        if (cart == null) return null;
        // The yaw comes from the cart's current rotation and is not interpolated.
        return new double[] {cart.headX(), cart.bedY() + EYE_ABOVE_BODY, cart.headZ(), cart.getYRot()};
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (Player player : mc.level.players()) {
            CartEntity cart = cartOf(player);
            if (cart == null) continue;
            // Pin the current and previous positions to the bed so interpolation does not drift the body.
            Vec3 at = new Vec3(cart.bedX(), cart.bedY(), cart.bedZ());
            // This runs every client tick for every player, which also holds other players'
            // sleeping bodies in carts in place.
            player.setPos(at);
            player.xo = player.xOld = at.x;
            player.yo = player.yOld = at.y;
            player.zo = player.zOld = at.z;
            float body = cart.sleeperBodyYaw();
            player.yBodyRotO = player.yBodyRot = body;
            // The head faces along the cart.
            player.setYHeadRot(cart.getYRot());
        }
    }
}
