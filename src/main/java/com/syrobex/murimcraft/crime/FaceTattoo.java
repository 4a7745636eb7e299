package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * A face tattoo left by a jurisdiction on release from a notorious jail sentence. Merchants in
 * that land charge the bearer more and its guards follow them; a physician removes it for a fee.
 */
public final class FaceTattoo {
    /** Smallest jailed bounty that can earn the mark. */
    public static final int MIN_TAELS = 1000;

    /** Share of an offer's first cost added for a marked buyer. */
    public static final float SURCHARGE = 0.20f;

    /** The physician's fee for removing the mark. */
    public static final int REMOVAL = 500;

    /** How close a following guard keeps to the bearer. */
    static final double FOLLOW = 5.0;

    private FaceTattoo() {
    }

    /** The jurisdiction that marked the player, or an empty string. */
    public static String of(Player player) {
        // An empty string is the stored value meaning no mark.
        return player.getData(Crime.TATTOO);
    }

    /**
     * True if any jurisdiction has marked the player.
     */
    public static boolean marked(Player player) {
        return !of(player).isEmpty();
    }

    /** Marks the player on release from a jail sentence at the notorious tier. */
    static void onRelease(ServerPlayer player, Sentence s) {
        // Fines never earn the mark, and neither do jail sentences under MIN_TAELS, whatever their
        // tier.
        if (!s.jail() || s.taels() < MIN_TAELS)
            return;
        if (CrimeRules.get(player.level().registryAccess()).tier(s.taels()) != CrimeRules.Tier.NOTORIOUS)
            return;
        player.setData(Crime.TATTOO, s.jurisdiction());
        player.sendSystemMessage(Component.translatable("murimcraft.crime.tattoo.on",
                Jurisdictions.name(s.jurisdiction())).withStyle(ChatFormatting.RED));
    }

    /**
     * A physician removes the mark for {@link #REMOVAL} taels.
     *
     * @return false if the player carries no mark
     */
    public static boolean remove(SectVillager physician, ServerPlayer player) {
        if (!marked(player))
            return false;
        if (!OuYezi.pay(player, REMOVAL)) {
            player.sendSystemMessage(Component.translatable("murimcraft.master.say",
                    physician.getDisplayName(),
                    Component.translatable("murimcraft.crime.tattoo.fee", REMOVAL)));
            // True means the player was handled: they got the fee message, but the mark stays.
            return true;
        }
        player.setData(Crime.TATTOO, "");
        player.sendSystemMessage(Component.translatable("murimcraft.master.say",
                physician.getDisplayName(), Component.translatable("murimcraft.crime.tattoo.off")));
        return true;
    }

    /** The surcharge on one offer: a share of its first cost, at least one. */
    static int surcharge(MerchantOffer offer) {
        // Example: a first cost of 12 gives round(2.4) = 2; a first cost of 1 gives round(0.2) =
        // 0, raised to 1.
        return Math.max(1, Math.round(offer.getBaseCostA().getCount() * SURCHARGE));
    }

    /**
     * Raises every offer's price for a buyer marked by the merchant's own jurisdiction.
     *
     * @return what was added to each offer, for {@link #restore}
     */
    public static int[] charge(SectVillager merchant, ServerPlayer player) {
        String mark = of(player);
        if (mark.isEmpty() || !(merchant.level() instanceof ServerLevel level))
            return new int[0];
        // A mark raises prices only in the land that gave it; merchants elsewhere add nothing.
        if (!mark.equals(Jurisdictions.at(level, merchant.getBlockX(), merchant.getBlockZ())))
            return new int[0];

        List<MerchantOffer> offers = new ArrayList<>(merchant.getOffers());
        // delta lines up index by index with the merchant's offers at this moment; restore relies
        // on that order.
        int[] delta = new int[offers.size()];
        for (int i = 0; i < delta.length; i++) {
            delta[i] = surcharge(offers.get(i));
            offers.get(i).addToSpecialPriceDiff(delta[i]);
        }
        return delta;
    }

    /** Undoes {@link #charge} by what it added, never by re-deriving it. */
    public static void restore(SectVillager merchant, int[] delta) {
        MerchantOffers offers = merchant.getOffers();
        // Bounding by both lengths keeps this within range if the offer list shrank after charge.
        for (int i = 0; i < delta.length && i < offers.size(); i++)
            offers.get(i).addToSpecialPriceDiff(-delta[i]);
    }

    /**
     * In the land that marked them, the nearest idle guard shadows the bearer and watches them.
     */
    static void follow(ServerPlayer p, ServerLevel level, String here) {
        if (!here.equals(of(p)) || Guards.exempt(p))
            return;
        double sight = CrimeRules.get(level.registryAccess()).law().confront().sight();
        SectVillager guard = Guards.nearestGuard(level, p, here, sight, false);
        // A guard already fighting, or one without AI, is left alone.
        if (guard == null || guard.isNoAi() || guard.getTarget() != null)
            return;

        // Beyond FOLLOW blocks the guard walks closer; inside it the guard stops, so it keeps
        // about five blocks away.
        if (guard.distanceToSqr(p) > FOLLOW * FOLLOW)
            guard.getNavigation().moveTo(p, 0.6);
        else
            guard.getNavigation().stop();
        guard.getLookControl().setLookAt(p);
    }
}
