package com.syrobex.murimcraft.alchemy;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Harvesting mastery taught by herbalists for emeralds, one tier per lesson: an unranked
 * herbalist teaches the first tier, a ranked one up to the second, a hall master all three.
 */
public final class HerbalistTeaching {
    public enum Result { LEARNED, ALL_KNOWN, BEYOND_TEACHER, NEED_EMERALDS }

    /** Emeralds each tier costs, by tier. */
    private static final int[] PRICES = {0, 8, 24, 64};

    private HerbalistTeaching() {}

    /** The price of learning {@code tier}. */
    public static int price(int tier) {
        // Out-of-range tiers are clamped: price(0) is 0 and price(5) is 64.
        return PRICES[Math.clamp(tier, 0, PRICES.length - 1)];
    }

    /** Takes {@code price} emeralds when the inventory holds them all; otherwise takes nothing. */
    public static boolean take(Inventory inv, int price) {
        // The total is checked first, so a short inventory loses nothing; then slots are emptied
        // in order until the price is met.
        if (inv.countItem(Items.EMERALD) < price) return false;
        int left = price;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(Items.EMERALD)) {
                int take = Math.min(left, st.getCount());
                st.shrink(take);
                left -= take;
            }
        }
        return true;
    }

    public static Result teachAndTell(ServerPlayer p, boolean ranked) {
        // A teacher who is not a hall master.
        return teachAndTell(p, ranked, false);
    }

    /** Teaches the next tier, if this teacher may and the player pays, and tells the player. */
    public static Result teachAndTell(ServerPlayer p, boolean ranked, boolean master) {
        // Always one tier above the current one; no lesson skips a tier.
        int next = HerbalistAttachments.mastery(p).tier() + 1;
        // Hall master 3, ranked 2, unranked 1.
        int most = master ? HerbalistMastery.MAX_TIER : ranked ? 2 : 1;
        Result r;
        // Payment is checked last, because take spends the emeralds; a lesson that cannot be given
        // never costs anything.
        if (next > HerbalistMastery.MAX_TIER) r = Result.ALL_KNOWN;
        else if (next > most) r = Result.BEYOND_TEACHER;
        else if (!take(p.getInventory(), price(next))) r = Result.NEED_EMERALDS;
        else {
            // Raises the points to the new tier's threshold, so harvesting goes on from there.
            HerbalistAttachments.update(p, m -> m.withTier(next));
            r = Result.LEARNED;
        }
        p.sendSystemMessage(switch (r) {
            case LEARNED -> Component.translatable("murimcraft.herbalist.teach.learned", next)
                    .withStyle(ChatFormatting.GOLD);
            case ALL_KNOWN -> Component.translatable("murimcraft.herbalist.teach.all_known");
            case BEYOND_TEACHER -> Component.translatable("murimcraft.herbalist.teach.beyond", next);
            case NEED_EMERALDS -> Component.translatable("murimcraft.herbalist.teach.need_emeralds", price(next));
        });
        return r;
    }
}
