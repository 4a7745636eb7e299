package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.forge.ouyezi.OuYezi;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The seizing of stolen goods off a player's person, and their return.
 *
 * <p>Seized goods are not destroyed: they are stored in {@link CrimeEvidence} under the
 * jurisdiction and the player, and handed back when the player pays the fee.
 */
public final class Confiscation {

    /**
     * The share of the stored goods' value it costs to buy them back.
     */
    public static final float FEE = 0.1F;

    private Confiscation() {
    }

    /**
     * Moves every stolen stack in the player's inventory that belongs to this jurisdiction
     * (or to none) into the evidence store.
     *
     * @return the number of stacks taken
     */
    public static int take(ServerPlayer player, String jurisdiction) {
        CrimeEvidence chest = CrimeEvidence.get(player.level().getServer());
        // One day is 24000 game ticks, so tick 50000 is day 2; the day is stored with each seized
        // stack.
        long day = player.level().getGameTime() / 24000L;
        Inventory inventory = player.getInventory();
        int taken = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack held = inventory.getItem(slot);
            Stolen mark = held.get(Crime.STOLEN.get());
            if (mark == null) {
                continue;
            }
            // A theft with no jurisdiction is taken by any jurisdiction.
            if (!mark.jurisdiction().isEmpty() && !mark.jurisdiction().equals(jurisdiction)) {
                continue;
            }
            // The stack goes under the confronting jurisdiction, even when its mark names none, so
            // only that jurisdiction gives it back.
            chest.add(jurisdiction, player.getUUID(), held, day);
            // The slot is cleared only after the store has the stack, so each stack is either held
            // or stored.
            inventory.setItem(slot, ItemStack.EMPTY);
            taken++;
        }
        if (taken > 0) {
            // No message when nothing was taken, so a clean search stays silent.
            player.sendSystemMessage(Component.translatable("murimcraft.crime.confiscated", taken).withStyle(ChatFormatting.GRAY));
        }
        return taken;
    }

    /** What the return of the player's goods costs in a given jurisdiction. 0 when there is none. */
    public static int fee(ServerPlayer player, String jurisdiction) {
        List<CrimeEvidence.Entry> held = CrimeEvidence.get(player.level().getServer()).of(jurisdiction, player.getUUID());
        if (held.isEmpty()) {
            return 0;
        }
        // The sum is an int; it is summed over every stored stack in this jurisdiction for this
        // player.
        int worth = 0;
        for (CrimeEvidence.Entry entry : held) {
            worth += Stolen.value(player.level().registryAccess(), entry.stack());
        }
        // Never less than 1 while anything is held, so 0 keeps meaning "nothing held": worth 4
        // gives round(0.4) = 0, raised to 1; worth 250 gives 25.
        return Math.max(1, Math.round(worth * FEE));
    }

    /**
     * Pays the fee and takes back what was taken, with the stolen mark removed. What does
     * not fit in the inventory is dropped.
     *
     * @return whether anything was held and the fee could be paid; if not, nothing has moved.
     */
    public static boolean reclaim(ServerPlayer player, String jurisdiction) {
        int fee = fee(player, jurisdiction);
        if (fee == 0) {
            player.sendSystemMessage(Component.translatable("murimcraft.crime.reclaim.none"));
            return false;
        }
        // The fee is paid before the store is emptied, so a failed payment leaves the goods where
        // they are.
        if (!OuYezi.pay(player, fee)) {
            player.sendSystemMessage(Component.translatable("murimcraft.crime.reclaim.poor", fee));
            return false;
        }
        for (ItemStack stack : CrimeEvidence.get(player.level().getServer()).takeAll(jurisdiction, player.getUUID())) {
            // The mark is removed before the stack re-enters the inventory, so a later search does
            // not take it again.
            stack.remove(Crime.STOLEN.get());
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false, Prediction.PREDICTED);
            }
        }
        player.sendSystemMessage(Component.translatable("murimcraft.crime.reclaim.done", fee));
        return true;
    }
}
