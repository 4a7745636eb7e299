/*
 * Turns supply-run outcomes into deltas on a granary's ledger row. delivered and robbed compute a
 * Change from their inputs alone. applyDelivered and applyRobbed build the granary's outpost site,
 * fetch the level's ledger and apply that Change. Robbery amounts come from the level's famine
 * profile, and a witness, when given, is told the losses.
 */
package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.settlement.event.EventProfile;
import com.syrobex.murimcraft.settlement.event.LifeTuning;
import com.syrobex.murimcraft.settlement.event.SettlementKind;
import com.syrobex.murimcraft.settlement.event.SettlementLedger;
import com.syrobex.murimcraft.settlement.event.SettlementSite;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * What a supply run does to a granary's {@link SettlementLedger} row, and what a robbery costs it.
 */
public final class SupplyToll {

    /**
     * Passed with the key robbedMorale to the famine profile lookup in applyRobbed.
     */
    public static final int ROBBED_MORALE = 10;
    public static final int ROBBED_LEAVE = 1;

    /** Deltas applied to the site's ledger row. */
    public record Change(int population, int morale, int food) {}

    private SupplyToll() {}

    /**
     * A delivery; every delivered good counts as food.
     */
    public static Change delivered(Map<String, Integer> goods) {
        int food = 0;
        // Negative counts are clamped to zero, so {rice: 3, salt: -2} gives food 3.
        for (int n : goods.values()) food += Math.max(0, n);
        return new Change(0, 0, food);
    }

    /** Morale always drops; people leave only when the site had no food left. */
    public static Change robbed(SettlementLedger.Stats before, int moraleLoss, int leave) {
        // People leave only when stored food is zero or less. For example, food 0 with leave 1
        // gives -1, while food 5 gives 0. A negative leave or moraleLoss counts as zero.
        int pop = before.food() <= 0 ? -Math.max(0, leave) : 0;
        return new Change(pop, -Math.max(0, moraleLoss), 0);
    }

    public static SettlementSite site(ServerLevel level, BlockPos granary) {
        return new SettlementSite(level.dimension().identifier(), granary, SettlementKind.OUTPOST,
                SettlementKind.OUTPOST.radius, "granary");
    }

    static void applyDelivered(ServerLevel level, BlockPos granary, Map<String, Integer> goods) {
        Change ch = delivered(goods);
        // A run with no goods, or only negative counts, leaves the ledger untouched.
        if (ch.food() <= 0) return;
        SettlementLedger.of(level).apply(site(level, granary), ch.population(), ch.morale(), ch.food());
    }

    /** Returns the change that was applied. */
    static Change applyRobbed(ServerLevel level, BlockPos granary, ServerPlayer witness) {
        EventProfile prof = LifeTuning.profile(level, "famine");
        SettlementSite site = site(level, granary);
        SettlementLedger ledger = SettlementLedger.of(level);
        // The row is read before the change is applied, so the leave rule sees the food held at
        // the time of the robbery.
        Change ch = robbed(ledger.peek(site), prof.number("robbedMorale", ROBBED_MORALE),
                prof.number("robbedLeave", ROBBED_LEAVE));
        ledger.apply(site, ch.population(), ch.morale(), ch.food());
        if (witness != null) {
            String where = granary.getX() + ", " + granary.getZ();
            // Deltas are negated to show the losses as positive numbers. The leave message is
            // chosen only when people actually left.
            witness.sendSystemMessage(ch.population() < 0
                    ? Component.translatable("message.murimcraft.caravan.starved_leave",
                            where, -ch.morale(), -ch.population())
                    : Component.translatable("message.murimcraft.caravan.starved", where, -ch.morale()));
        }
        return ch;
    }
}
