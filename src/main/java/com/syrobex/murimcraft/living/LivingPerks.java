package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.realm.quest.Employer;
import com.syrobex.murimcraft.realm.quest.EmployerStanding;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Applies employer perks to prices: merchant discounts, cart hire and
 * insurance payouts.
 */
public final class LivingPerks {
    public static final Identifier GUILD = Identifier.fromNamespaceAndPath(
        "murimcraft",
        "merchant_guild"
    );
    public static final Identifier ESCORT = Identifier.fromNamespaceAndPath("murimcraft", "escort_agency");
    public static final Identifier YAMEN = Identifier.fromNamespaceAndPath("murimcraft", "yamen");
    public static final Identifier BEGGARS = Identifier.fromNamespaceAndPath("murimcraft", "beggars_union");

    private LivingPerks() {}

    /**
     * The price multiplier the player's merchant guild perks grant:
     * 0.90, 0.95 or 1.0.
     */
    public static float priceFactor(ServerPlayer player) {
        return factor(perk(player, GUILD, "discount_10"), perk(player, GUILD, "discount_5"));
    }

    /**
     * The factor for perks already looked up.
     */
    public static float factor(boolean discountTen, boolean discountFive) {
        // The ten-percent discount wins when both perks are held.
        if (discountTen) {
            return 0.90F;
        }
        if (discountFive) {
            return 0.95F;
        }
        return 1.0F;
    }

    /**
     * The cost left after applying {@code factor}, never below one; a cost of
     * one or less, or a factor of one, changes nothing.
     */
    public static int kept(int cost, float factor) {
        // Factors within 0.001 of one are treated as no discount, so float noise does not shave a
        // tael.
        if (cost <= 1 || factor >= 0.999F) {
            return cost;
        }
        // E.g. cost 7 at 0.95 rounds 6.65 to 7; cost 10 at 0.90 gives 9.
        return Math.max(1, Math.round(cost * factor));
    }

    /**
     * Discounts {@code merchant}'s tael-priced offers via the special price,
     * returning the amount taken off each offer — pass it to {@link #restore}
     * once the trade screen closes.
     */
    public static int[] discount(SectVillager merchant, ServerPlayer player) {
        float factor = priceFactor(player);
        // No discount leaves an empty array, so restore then does nothing.
        if (factor >= 0.999F) {
            return new int[0];
        }
        // Indexes in taken follow the offer order at this moment; restore relies on that order
        // staying the same.
        List<MerchantOffer> offers = new ArrayList<>(merchant.getOffers());
        int[] taken = new int[offers.size()];
        for (int i = 0; i < offers.size(); i++) {
            MerchantOffer offer = offers.get(i);
            if (offer.getCostA().is(MurimItems.TAEL.get())) {
                // Computed from the base cost, not the current one, so existing price adjustments
                // do not compound the cut.
                int off = offer.getBaseCostA().getCount() - kept(offer.getBaseCostA().getCount(), factor);
                taken[i] = Math.max(0, off);
                if (taken[i] > 0) {
                    // The special price difference moves by exactly the amount recorded, so
                    // restore can add it back.
                    offer.addToSpecialPriceDiff(-taken[i]);
                }
            }
        }
        return taken;
    }

    /**
     * Undoes {@link #discount}.
     */
    public static void restore(SectVillager merchant, int[] taken) {
        MerchantOffers offers = merchant.getOffers();
        // Stops at the shorter of the two, so a shrunken offer list cannot be indexed past its
        // end.
        for (int i = 0; i < taken.length && i < offers.size(); i++) {
            if (taken[i] > 0) {
                offers.get(i).addToSpecialPriceDiff(taken[i]);
            }
        }
    }

    /**
     * The cart fee for this player, reduced if they hold the escort agency's
     * cart hire perk; 0 without living rules.
     */
    public static int cartPrice(ServerPlayer player) {
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        if (rules == null) {
            return 0;
        }
        return cartPrice(rules.jobs().cartFee(), rules.jobs().cartHire(), perk(player, ESCORT, "cart_hire"));
    }

    /**
     * The pure core of {@link #cartPrice}: the fee, scaled by {@code hire} if
     * the player holds the perk, never to less than one.
     */
    public static int cartPrice(int fee, float hire, boolean perk) {
        if (fee <= 0) {
            return 0;
        }
        if (!perk) {
            return fee;
        }
        // E.g. a fee of 10 with hire 0.5 costs 5; rounding never lets it reach zero.
        return Math.max(1, Math.round(fee * hire));
    }

    /**
     * The insured part of {@code share} at {@code rate}, paid only with the perk.
     */
    public static int insured(int share, boolean perk, float rate) {
        if (!perk || share <= 0 || rate <= 0.0F) {
            return 0;
        }
        // E.g. a share of 100 at rate 0.25 pays 25.
        return Math.max(0, Math.round(share * rate));
    }

    /**
     * Whether the player's current standing with {@code employer} carries
     * {@code perk}.
     */
    public static boolean perk(ServerPlayer player, Identifier employer, String perk) {
        Employer e = Employer.of(player.level().registryAccess(), employer).orElse(null);
        // An unknown employer grants no perks rather than failing.
        return e != null && e.has(EmployerStanding.get(player).of(employer), perk);
    }
}
