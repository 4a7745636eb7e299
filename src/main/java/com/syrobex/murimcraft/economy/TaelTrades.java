/*
 * Builds merchant offers for a SectVillager from the PersonalTaels rules: buy entries become
 * offers where the villager pays taels for items, and sell entries become offers where it takes
 * taels for items. A rule applies when its who list names the villager's lowercased profession or
 * its city role written as city:<role>, and rules naming an item absent from the item registry are
 * skipped.
 */
package com.syrobex.murimcraft.economy;

import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Adds the personal-taels trades to a villager's offers.
 */
public final class TaelTrades {
    private TaelTrades() {
    }

    /** Appends to {@code offers} whatever the registry has to say for this particular villager. */
    public static void addOffers(SectVillager villager, MerchantOffers offers) {
        String profession = villager.profession().name().toLowerCase(Locale.ROOT);
        // An empty role gets no prefix and is never matched, so only the profession can qualify
        // the villager.
        String role = villager.cityRole().isEmpty() ? "" : "city:" + villager.cityRole();
        // What they will pay taels for.
        for (PersonalTaels.Buy buy : PersonalTaels.get(villager.level().registryAccess()).buys()) {
            if (!buy.who().contains(profession) && (role.isEmpty() || !buy.who().contains(role))) {
                continue;
            }
            Item item = BuiltInRegistries.ITEM.getOptional(buy.item()).orElse(null);
            if (item == null) {
                continue;
            }
            // The villager takes count of the item and gives taels taels; each offer allows uses
            // trades, grants 2 experience and has a 0.05 price multiplier.
            offers.add(new MerchantOffer(new ItemCost(item, buy.count()),
                    new ItemStack(MurimItems.TAEL.get(), buy.taels()), buy.uses(), 2, 0.05f));
        }
        // What they sell for taels, if their sect's faction is listed.
        Optional<Identifier> faction = Factions.ofSect(villager.level().registryAccess(), villager.sect());
        for (PersonalTaels.Sell sell : PersonalTaels.get(villager.level().registryAccess()).sells()) {
            if (!sell.who().contains(profession) && (role.isEmpty() || !sell.who().contains(role))) {
                continue;
            }
            // A villager whose sect maps to no faction cannot take any faction-restricted sell.
            if (!sell.factions().isEmpty() && faction.filter(sell.factions()::contains).isEmpty()) {
                continue;
            }
            Item item = BuiltInRegistries.ITEM.getOptional(sell.item()).orElse(null);
            if (item == null) {
                continue;
            }
            // Sells grant 10 experience per trade, against 2 for buys.
            offers.add(new MerchantOffer(new ItemCost(MurimItems.TAEL.get(), sell.taels()),
                    new ItemStack(item, sell.count()), sell.uses(), 10, 0.05f));
        }
    }
}
