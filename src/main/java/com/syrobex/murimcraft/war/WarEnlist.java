/*
 * Enlists a sectless player to fight in a sect's wars for emeralds. enlist refuses, in this order:
 * existing sect members, unknown sects, players already enlisted, and destroyed sects. It then
 * refuses players short of the price, unless they are in creative mode. Only after WarHooks.enlist
 * accepts are emeralds taken and the player's name stored in the ledger. Each refusal sends a
 * message and returns false.
 */
package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * Enlistment: a player without a sect pays emeralds to fight for a sect in its wars.
 */
public final class WarEnlist {
    private WarEnlist() {}

    /** Emeralds paid to enlist (waived in creative mode). */
    public static final int PRICE = 4;

    /** Enlists the player with the villager's sect. */
    public static boolean offer(ServerPlayer player, SectVillager cashier) {
        // A cashier with a null sect is refused by enlist as an unknown sect.
        return enlist(player, cashier.sect());
    }

    /** Enlist under {@code sect}; true only if the transaction completes. */
    public static boolean enlist(ServerPlayer player, Identifier sect) {
        if (MurimAttachments.get(player).sect().isPresent()) {
            tell(player, "murimcraft.war.enlist.refuse.member");
            return false;
        }
        ElementTable table = player.level().registryAccess()
                .lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
        // A null id, a missing WU_XING table and an id not in its sects all give the same
        // unknown-sect refusal.
        if (sect == null || table == null || !table.sects().containsKey(sect)) {
            tell(player, "murimcraft.war.enlist.refuse.unknown");
            return false;
        }
        if (WarLedger.get(player.level().getServer()).state().enlistment(player.getStringUUID()).isPresent()) {
            tell(player, "murimcraft.war.enlist.refuse.enlisted");
            return false;
        }
        // A destroyed sect takes no recruits.
        if (WarLedger.get(player.level().getServer()).state().isDestroyed(sect)) {
            tell(player, "murimcraft.war.enlist.refuse.destroyed");
            return false;
        }

        boolean creative = player.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
        // countItem sums emeralds over the whole inventory; for example 3 emeralds against a price
        // of 4 is refused before the ledger is consulted.
        if (!creative && player.getInventory().countItem(Items.EMERALD) < PRICE) {
            tell(player, "murimcraft.war.enlist.refuse.emeralds", PRICE);
            return false;
        }
        // The ledger decides first, so a refused enlistment costs nothing.
        WarMath.Outcome status = WarHooks.enlist(player.level().getServer(), player.getStringUUID(), sect);
        if (!status.ok()) {
            player.sendSystemMessage(Component.literal(status.message()));
            return false;
        }
        // Payment comes after the ledger accepts, so a failed hook never costs emeralds.
        if (!creative) take(player, PRICE);
        WarLedger.get(player.level().getServer()).rememberName(player.getStringUUID(), player.getName().getString());
        tell(player, "murimcraft.war.enlist.ok",
                Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath()), PRICE);
        return true;
    }

    private static void take(ServerPlayer player, int count) {
        // Walks the slots from 0, shrinking emerald stacks until count is removed; with stacks of
        // 1 and 5 and a count of 4, it takes 1 and then 3. The earlier countItem check ensures
        // enough emeralds are there.
        int left = count;
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize() && left > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(Items.EMERALD)) {
                int used = Math.min(left, stack.getCount());
                stack.shrink(used);
                left -= used;
            }
        }
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args));
    }
}
