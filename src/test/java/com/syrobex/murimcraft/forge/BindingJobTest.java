/*
 * Checks blade binding through the NeoForge event bus and item use. On a player's death the drops
 * handler removes the soul-bound blade, marks the player's other own blade fallen and leaves a
 * stranger's blade unchanged. The clone event then gives the held-back blade to the new body. A
 * second test shows a sneaking creative use binding only a blade whose forge grade allows it.
 */
package com.syrobex.murimcraft.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

class BindingJobTest {
    /**
     * Builds a dropped iron sword bound to owner; only the owner and the soul flag vary between
     * calls, and the other BoundTo fields stay fixed.
     */
    private static ItemEntity blade(ServerPlayer p, UUID owner, boolean soul) {
        ItemStack stack = new ItemStack(Items.IRON_SWORD);
        stack.set(MurimItems.BOUND_TO.get(), new BoundTo(owner, "x", 0L, 0L, 0, false, soul));
        return new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), stack);
    }

    @Test
    void onDeathASoulBoundBladeIsKeptForTheNewBodyAndTheMastersOwnBladeDropsFallen() {
        ServerPlayer p = StartHarness.player("hd_bd1");
        ItemEntity soul = blade(p, p.getUUID(), true);
        ItemEntity own = blade(p, p.getUUID(), false);
        ItemEntity other = blade(p, UUID.randomUUID(), false);
        List<ItemEntity> drops = new ArrayList<>(List.of(soul, own, other));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(p, p.damageSources().generic(), drops, false));
        // The list is mutable because the handler edits it in place; afterwards the soul blade is
        // gone and the rest keep their order.
        assertEquals(List.of(own, other), drops);
        assertTrue(Binding.of(own.getItem()).fallen());
        assertFalse(Binding.of(other.getItem()).fallen(), "another's blade drops unchanged");

        // A new ServerPlayer with the same profile plays the respawned body, and passing true to
        // Clone marks the clone as following a death.
        ServerPlayer reborn = new ServerPlayer(StartHarness.server(), p.level(), p.getGameProfile(),
                ClientInformation.createDefault());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, p, true));
        assertEquals(1, reborn.getInventory().countItem(Items.IRON_SWORD));
        // The returned blade sits in slot 0 and still carries its soul flag.
        assertTrue(Binding.of(reborn.getInventory().getItem(0)).soul());
    }

    @Test
    void aSneakingUseBindsABladeWhoseGradeAllowsItAndRefusesAPlainOne() {
        ServerPlayer p = StartHarness.player("hd_bd2");
        // Creative mode and a held shift are both set before the use, since binding goes through a
        // sneaking use.
        p.setGameMode(GameType.CREATIVE);
        p.setShiftKeyDown(true);
        ItemStack plain = new ItemStack(MurimItems.JIAN.get());
        String out = ItemUse.use(p, plain);
        assertTrue(out.contains("murimcraft.forge.bind.plain"), out);
        assertNull(Binding.of(plain));
        // ForgeGrades.apply stamps a FAMOUS MID grade onto a new jian, which the bind accepts
        // where the plain jian was refused.
        ItemStack famous = ForgeGrades.apply(p.level().registryAccess(), new ItemStack(MurimItems.JIAN.get()),
                ForgeGrade.of(ForgeGrade.Grade.FAMOUS, ForgeGrade.Quality.MID));
        out = ItemUse.use(p, famous);
        assertTrue(out.contains("murimcraft.forge.bind.bound"), out);
        assertEquals(p.getUUID(), Binding.of(famous).uuid());
        // ItemUse.LAST holds the result of the most recent use.
        assertEquals(InteractionResult.SUCCESS, ItemUse.LAST[0]);
    }
}
