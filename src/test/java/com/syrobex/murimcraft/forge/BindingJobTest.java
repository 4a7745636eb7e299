package com.syrobex.murimcraft.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

class BindingJobTest {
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
        assertEquals(List.of(own, other), drops);
        assertTrue(Binding.of(own.getItem()).fallen());
        assertFalse(Binding.of(other.getItem()).fallen(), "another's blade drops unchanged");

        ServerPlayer reborn = new ServerPlayer(StartHarness.server(), p.level(), p.getGameProfile(),
                ClientInformation.createDefault());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, p, true));
        assertEquals(1, reborn.getInventory().countItem(Items.IRON_SWORD));
        assertTrue(Binding.of(reborn.getInventory().getItem(0)).soul());
    }
}
