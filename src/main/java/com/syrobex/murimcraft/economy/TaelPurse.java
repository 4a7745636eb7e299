/*
 * Moves taels between a player's realm treasury and their inventory, reporting each attempt as an
 * Outcome whose Result selects a translated chat message. Both withdraw and deposit first resolve
 * the player's realm and its treasury, then require a realm rank; withdraw also consults the
 * PersonalTaels rules and the per-day TreasuryDraws record, and may lower the loyalty of the
 * realm's holdings. The treasury is charged or credited 1000 units per tael moved, and the ledger
 * is marked dirty after each change.
 */
package com.syrobex.murimcraft.economy;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.TaelBagItem;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.Treasury;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Moves taels between a realm's treasury and a ranked member's inventory: withdrawals in fixed steps
 * under a daily limit, and deposits of everything carried.
 */
public final class TaelPurse {
    private TaelPurse() {
    }

    /**
     * withdraw can return OK, RESENTED, NO_REALM, RANK, LIMIT or EMPTY; deposit can return OK,
     * NO_REALM, RANK or NOTHING.
     */
    public enum Result {OK, RESENTED, NO_REALM, RANK, LIMIT, EMPTY, NOTHING}

    /** {@code treasury} is the realm treasury's balance after the move. */
    public record Outcome(Result result, int taels, long treasury) {
        public boolean ok() {
            // RESENTED still moved the taels, so it counts as success alongside OK.
            return result == Result.OK || result == Result.RESENTED;
        }
    }

    public static Outcome withdraw(ServerPlayer player) {
        Optional<String> realm = RealmGovernance.realmOf(player);
        if (realm.isEmpty()) {
            return new Outcome(Result.NO_REALM, 0, 0);
        }
        MinecraftServer server = player.level().getServer();
        RealmLedger ledger = Realm.found(server);
        Treasury treasury = ledger.treasury(realm.get(), RealmFactions.rules(realm.get()));
        if (!RealmGovernance.holdsRealmRank(player)) {
            return new Outcome(Result.RANK, 0, treasury.taels());
        }
        PersonalTaels rules = PersonalTaels.get(server.registryAccess());
        TreasuryDraws draws = TreasuryDraws.get(server);
        long day = Realm.today(server);
        int before = draws.drawnOn(player.getUUID(), day);
        int step = rules.withdrawStep();
        // The whole step must fit under the daily cap: with step 100 and max 500, a player who
        // drew 400 may draw once more, but one who drew 500 gets LIMIT.
        if (before + step > rules.maxPerDay()) {
            return new Outcome(Result.LIMIT, 0, treasury.taels());
        }
        // The draw is recorded only after the treasury pays, so an EMPTY result does not use up
        // the daily allowance.
        if (!treasury.spendTaels(step * 1000L)) {
            return new Outcome(Result.EMPTY, 0, treasury.taels());
        }
        draws.draw(player.getUUID(), day, step);
        // Past the free allotment, each withdrawal shakes the loyalty of the realm's holdings.
        boolean resented = before + step > rules.freePerDay() && rules.loyaltyCost() > 0;
        if (resented) {
            for (Holding h : ledger.holdings()) {
                if (h.faction().equals(realm.get())) {
                    h.shaken(rules.loyaltyCost());
                }
            }
        }
        ledger.setDirty(); // mutated in place; the holdings and the treasury both ride this
        // The taels are handed out only after the treasury and ledger have changed; give drops
        // whatever does not fit.
        give(player, step);
        return new Outcome(resented ? Result.RESENTED : Result.OK, step, treasury.taels());
    }

    /** Everything carried in the main inventory, and the bag in hand, is added to the treasury and removed. */
    public static Outcome deposit(ServerPlayer player) {
        Optional<String> realm = RealmGovernance.realmOf(player);
        if (realm.isEmpty()) {
            return new Outcome(Result.NO_REALM, 0, 0);
        }
        MinecraftServer server = player.level().getServer();
        RealmLedger ledger = Realm.found(server);
        Treasury treasury = ledger.treasury(realm.get(), RealmFactions.rules(realm.get()));
        if (!RealmGovernance.holdsRealmRank(player)) {
            return new Outcome(Result.RANK, 0, treasury.taels());
        }
        Inventory inv = player.getInventory();
        long paid = 0;
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(MurimItems.TAEL.get())) {
                paid += s.getCount();
                // Emptying the stack in place clears the slot; only the main-inventory slots up to
                // INVENTORY_SIZE are scanned.
                s.setCount(0);
            }
        }
        ItemStack hand = player.getMainHandItem();
        if (hand.is(MurimItems.TAEL_BAG.get())) {
            paid += TaelBagItem.count(hand);
            // Removing the taels component empties the bag while the bag itself stays in hand.
            hand.remove(MurimItems.TAELS.get());
        }
        // Nothing was found, so the treasury and ledger are left unchanged.
        if (paid <= 0) {
            return new Outcome(Result.NOTHING, 0, treasury.taels());
        }
        inv.setChanged();
        treasury.addTaels(paid * 1000L);
        ledger.setDirty();
        // Reports the amount deposited, not the new total.
        return new Outcome(Result.OK, (int) Math.min(Integer.MAX_VALUE, paid), treasury.taels());
    }

    /** The chat message for an outcome of the given verb. */
    public static Component message(ServerPlayer player, String verb, Outcome o) {
        int cap = PersonalTaels.get(player.level().getServer().registryAccess()).maxPerDay();
        // For example a LIMIT from verb withdraw looks up murimcraft.purse.withdraw.limit, with
        // the taels moved, the treasury balance and the daily cap as arguments.
        return Component.translatable("murimcraft.purse." + verb + "." + o.result().name().toLowerCase(Locale.ROOT),
                o.taels(), o.treasury(), cap);
    }

    private static void give(ServerPlayer player, int taels) {
        int max = MurimItems.TAEL.get().getDefaultMaxStackSize();
        // Splits the amount into full stacks: 150 taels with a stack size of 64 gives 64, 64 and
        // 22.
        for (int left = taels; left > 0; left -= max) {
            ItemStack stack = new ItemStack(MurimItems.TAEL.get(), Math.min(max, left));
            // add may take only part of a stack, so just the remainder is dropped.
            if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                player.drop(stack, false, Prediction.PREDICTED);
            }
        }
    }
}
