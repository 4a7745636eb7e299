/*
 * Kills harness players inside seen(...), runs an empty command so the start processes the death,
 * then fetches the player again by name. The first test checks that the replacement is a living
 * player, alone on the server's list, that ignores zone damage. The second binds a player's
 * respawn to a placed hand cart and moves the cart. It then checks that the new player appears at
 * the cart's new position and is still bound to it.
 */
package com.syrobex.murimcraft.safety;

import static com.syrobex.murimcraft.ItemUse.useOn;
import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.entity.cart.CartEntity;
import com.syrobex.murimcraft.entity.cart.CartSpawn;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A player who dies is respawned by the start as a new player object, and the mod's respawn jobs run. */
class RespawnJobTest {
    @Test
    void aDeadPlayerRespawnsShieldedFromAreaDamage() {
        ServerPlayer p = player("Rs1");
        seen(() -> p.kill(p.level()));
        // An empty command only lets the start run, which is when the respawn happens and its log
        // line is printed.
        String out = run("Rs1", "");
        ServerPlayer now = player("Rs1");
        // The old reference p is kept only to check that it has left the player list.
        assertNotSame(p, now);
        assertTrue(out.contains("[start] Rs1 respawned") && now.isAlive(), out);
        assertTrue(now.level().getServer().getPlayerList().getPlayers().contains(now));
        assertFalse(now.level().getServer().getPlayerList().getPlayers().contains(p));
        DamageSource zone = now.damageSources().source(RespawnGrace.ZONE);
        float health = now.getHealth();
        // hurtServer returns false when the grace blocks zone damage, and health stays as it was.
        assertFalse(now.hurtServer(now.level(), zone, 4.0F));
        assertEquals(health, now.getHealth());
    }

    @Test
    void aPlayerBoundToACartRespawnsWhereTheCartNowStands() {
        ServerPlayer p = player("Rs2");
        // The cart item is used on a block 40 away along x and z and one below the player's block.
        BlockPos ground = p.blockPosition().offset(-40, -1, 40);
        useOn(p, new ItemStack(MurimItems.HAND_CART.get()), ground);
        CartEntity cart = p.level().getEntitiesOfClass(CartEntity.class, new AABB(ground.above()), e -> true).get(0);
        // Binds the respawn to this cart, passing along the player's current respawn settings.
        CartSpawn.remember(p, cart, p.getRespawnConfig());
        // Moving the cart 20 blocks after binding checks that the respawn follows where the cart
        // stands now, not where it stood when bound.
        cart.setPos(cart.getX() + 20, cart.getY(), cart.getZ());
        seen(() -> p.kill(p.level()));
        run("Rs2", "");
        ServerPlayer now = player("Rs2");
        assertEquals(cart.getUUID(), CartSpawn.bed(now).cart().orElseThrow());
        assertTrue(now.position().distanceTo(cart.position()) < 0.5, now.position() + " vs " + cart.position());
    }
}
