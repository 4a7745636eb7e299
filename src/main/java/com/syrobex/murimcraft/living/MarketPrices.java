/*
 * Shifts a merchant's emerald- or tael-priced offers to the Market.quote price by adding the
 * difference to each offer's special price difference. apply returns those differences by offer
 * index, and clear subtracts them again. The two calls must see the same offer list in the same
 * order.
 */
package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.network.CaravanLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Applies {@link Market} quotes to a merchant's offers as special price differences, and takes them
 * back off again.
 */
public final class MarketPrices {
    private MarketPrices() {
    }

    /** Returns the difference added to each offer, so {@link #clear} can undo it. */
    public static int[] apply(SectVillager merchant) {
        // An empty array makes a later clear do nothing.
        if (!(merchant.level() instanceof ServerLevel level)) {
            return new int[0];
        }
        LivingRules rules = LivingRules.get(level.registryAccess());
        if (rules == null) {
            return new int[0];
        }

        int robbed = CaravanLedger.get(level).openRobberies();
        // The list is copied, but the offer objects are the merchant's, so the changes land on its
        // real offers.
        List<MerchantOffer> offers = new ArrayList<>(merchant.getOffers());
        int[] added = new int[offers.size()];

        LivingRules.Market knobs = rules.market();
        for (int i = 0; i < offers.size(); i++) {
            MerchantOffer offer = offers.get(i);
            ItemStack bought = offer.getBaseCostA();
            if (!bought.is(Items.EMERALD) && !bought.is(MurimItems.TAEL.get())) {
                // Only offers priced in emeralds or taels follow the market.
                continue;
            }
            // The base count is the first cost's stack size. With a cost of 10, no robberies, band
            // 2 and bandSpan 0.2, the shift is 1.2, the price is 12 and extra is 2.
            int price = Market.quote(bought.getCount(), robbed, knobs.robberyShock(), knobs.shockCap(),
                    Market.band(level.getSeed(), merchant.getBlockX(), merchant.getBlockZ()), knobs.bandSpan());
            int extra = price - bought.getCount();
            if (extra != 0) {
                offer.addToSpecialPriceDiff(extra);
            }
            // Skipped offers keep 0, so indexes stay aligned with the offer list.
            added[i] = extra;
        }
        return added;
    }

    public static void clear(SectVillager merchant, int[] added) {
        MerchantOffers offers = merchant.getOffers();
        // Bounded by both lengths in case the offer list changed size since apply.
        for (int i = 0; i < added.length && i < offers.size(); i++) {
            if (added[i] != 0) {
                offers.get(i).addToSpecialPriceDiff(-added[i]);
            }
        }
    }
}
