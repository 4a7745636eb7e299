package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.realm.quest.EmployerStanding;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The fence: buys stolen goods for a share of their worth, or launders them for a fee.
 */
public final class Fences {
    private Fences() {
    }

    /**
     * What the fence hands over for goods of {@code worth}: the share rounded down, at least one
     * tael for anything of worth.
     */
    public static int pays(int worth, float share) {
        // The 1e-4 absorbs float error: 100 * 0.7f is just under 70 and would otherwise floor to
        // 69.
        return worth <= 0 ? 0 : Math.max(1, (int) Math.floor((double) worth * share + 1e-4));
    }

    /** What laundering goods of {@code worth} costs: the share rounded up, at least one tael. */
    public static int washCost(int worth, float share) {
        // The 1e-4 keeps float error from rounding up: 100 * 0.3f is just over 30 and would
        // otherwise ceil to 31.
        return worth <= 0 ? 0 : Math.max(1, (int) Math.ceil((double) worth * share - 1e-4));
    }

    /**
     * Worth of the stolen goods in the player's main inventory.
     */
    public static int stolenWorth(ServerPlayer p) {
        Inventory inv = p.getInventory();
        int worth = 0;
        // Slots 0 to 35 are the hotbar and main inventory; armour and offhand are not counted.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (Stolen.is(s))
                worth += Stolen.value(p.level().registryAccess(), s);
        }
        return worth;
    }

    /**
     * The share of worth the fence pays; the {@code fence_prices} perk raises it.
     */
    public static float share(ServerPlayer p) {
        CrimeRules.Underworld.Fence f = CrimeRules.get(p.level().registryAccess()).underworld().fence();
        return BlackPath.perk(p, "fence_prices") ? f.perkShare() : f.share();
    }

    public static int offer(ServerPlayer p) {
        return pays(stolenWorth(p), share(p));
    }

    /** What laundering everything stolen on the player costs. */
    public static int washQuote(ServerPlayer p) {
        return washCost(stolenWorth(p), CrimeRules.get(p.level().registryAccess()).underworld().fence().launder());
    }

    /** Sells every stolen stack for taels and earns standing on the black path. */
    public static int sell(ServerPlayer p) {
        int worth = stolenWorth(p);
        if (worth <= 0)
            return 0;

        // The payout is worked out before the goods are removed, from the worth read before.
        int taels = pays(worth, share(p));

        Inventory inv = p.getInventory();
        for (int i = 0; i < 36; i++)
            if (Stolen.is(inv.getItem(i)))
                inv.setItem(i, ItemStack.EMPTY);

        give(p, taels);

        // Fencing earns standing, limited by the ledger's per-day allowance.
        long day = p.level().getGameTime() / 24_000L;
        BlackPath.Ledger ledger = BlackPath.ledger(p);
        // The ledger turns taels into standing points and caps them by the per-day allowance for
        // this day.
        int points = ledger.pointsFor(taels, day,
                CrimeRules.get(p.level().registryAccess()).underworld().fence().pointsPerTaels(),
                CrimeRules.get(p.level().registryAccess()).underworld().fence().pointsPerDay());
        if (points > 0) {
            BlackPath.ledger(p, ledger.fenced(day, points));
            EmployerStanding.change(p, BlackPath.ID, points);
        }

        p.sendSystemMessage(Component.translatable("murimcraft.underworld.fence.sold", taels));
        return taels;
    }

    /**
     * Removes the stolen mark from every stack in the main inventory, for a fee.
     */
    public static boolean wash(ServerPlayer p) {
        int cost = washQuote(p);
        if (cost <= 0)
            return false;
        if (!OuYezi.pay(p, cost)) {
            p.sendSystemMessage(Component.translatable("murimcraft.underworld.fence.purse", cost));
            return false;
        }
        Inventory inv = p.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (!Stolen.is(s))
                continue;
            // Stolen.is was checked first, so only stacks that carry the mark lose it.
            s.remove(Crime.STOLEN.get());
        }
        p.sendSystemMessage(Component.translatable("murimcraft.underworld.fence.washed", cost));
        return true;
    }

    /** Hands over taels in full stacks, dropping what does not fit. */
    static void give(ServerPlayer p, int taels) {
        int max = MurimItems.TAEL.get().getDefaultMaxStackSize();
        for (int left = taels; left > 0; left -= max) {
            ItemStack stack = new ItemStack(MurimItems.TAEL.get(), Math.min(max, left));
            // A stack that add() accepts only in part keeps the rest, and that rest is dropped at
            // the player's feet.
            if (!p.getInventory().add(stack) && !stack.isEmpty())
                p.drop(stack, false, Prediction.PREDICTED);
        }
    }
}
