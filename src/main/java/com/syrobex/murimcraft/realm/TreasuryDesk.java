package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.alchemy.PillGrade;
import com.syrobex.murimcraft.alchemy.PillPrices;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.realm.guild.MerchantGuild;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The war treasury (财库) rules, shared by the block and other callers: deposit
 * emeralds at the faction's exchange rate, withdraw up to a daily limit if the rank
 * allows it, sell pills as medicine, and report the coffers' status.
 */
public final class TreasuryDesk {
    /** The merchant guild material that bought pills count towards. */
    public static final String MEDICINE = "medicine";

    private TreasuryDesk() {}

    public enum Result { OK, NOT_MEMBER, NOT_EMERALD, RANK, LIMIT, EMPTY }

    /** The verdict and the emerald count. */
    public record Outcome(Result result, int emeralds) {}

    /** The rules of the player's realm, or the cult's if he has none. */
    static RealmRules rulesOf(ServerPlayer player) {
        // Players with no realm fall back to the cult's rules, so status and messages still have a
        // treasury to show.
        return RealmFactions.rules(RealmGovernance.realmOf(player).orElse(RealmFactions.CULT_ID));
    }

    /** The player's hierarchy, if he belongs to the rules' faction: the cult's merit
     *  chain for the cult, the alliance ranks otherwise. */
    static Optional<Hierarchy> member(ServerPlayer player, RealmRules rules) {
        // Membership needs the player's realm to be this rules' faction; the cult fallback from
        // rulesOf alone does not count.
        if (RealmGovernance.realmOf(player).filter(f -> f.equals(rules.faction())).isEmpty()) return Optional.empty();
        return rules.faction().equals(RealmFactions.CULT_ID)
                ? CultMerit.hierarchy(player) : AllianceRanks.hierarchy(player);
    }

    private static int rank(ServerPlayer player, RealmRules rules) {
        return rules.faction().equals(RealmFactions.CULT_ID)
                ? CultMerit.rank(player) : AllianceRanks.rank(player);
    }

    public static Outcome deposit(ServerPlayer player, ItemStack stack) {
        RealmRules rules = rulesOf(player);
        if (member(player, rules).isEmpty()) return new Outcome(Result.NOT_MEMBER, 0);
        // Checked after membership, so a non-member always gets NOT_MEMBER whatever he holds.
        if (!stack.is(Items.EMERALD) || stack.isEmpty()) return new Outcome(Result.NOT_EMERALD, 0);
        MinecraftServer server = player.level().getServer();
        Treasury t = Realm.found(server).treasury(rules.faction(), rules);
        // Widened to long before scaling, so a large rate times 1000 cannot overflow int.
        long each = (long) rules.exchange().emeraldTaels() * Treasury.MILLI;
        int n = stack.getCount();
        // The whole stack is taken: 5 emeralds at rate 20 add 5 * 20000 = 100000 milli, 100 taels.
        t.addTaels(n * each);
        stack.shrink(n);
        // Mark the ledger dirty so the new balance gets saved.
        RealmLedger.get(server).setDirty();
        return new Outcome(Result.OK, n);
    }

    /**
     * Sells pills to the treasury at their war price (PillPrices.warTaels): the seller
     * is paid in taels and the faction's medicine stock grows.
     *
     * @return the report line, or null if the stack is not a pill with a price here
     *         (the caller passes the interaction through)
     */
    public static @Nullable Component medicine(ServerPlayer player, ItemStack stack) {
        PillPrices prices = PillPrices.get(player.level().registryAccess());
        Identifier pill = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Price per pill, which also depends on the stack's grade.
        int each = prices.warTaels(pill, PillGrade.of(stack)); // 0 = not a pill bought here
        // Returning null here, before the membership check, lets the click pass through for all
        // non-pills.
        if (each <= 0 || stack.isEmpty()) return null;
        RealmRules rules = rulesOf(player);
        if (member(player, rules).isEmpty())
            return Component.translatable("murimcraft.realm.treasury.medicine.not_member");
        MinecraftServer server = player.level().getServer();
        Treasury t = Realm.found(server).treasury(rules.faction(), rules);
        // Buy only what the treasury can pay for in full: 250 taels at 40 each buys at most 6 of a
        // stack of 10.
        int n = (int) Math.min(stack.getCount(), t.taelsMilli() / ((long) each * Treasury.MILLI));
        // spendTaels is checked again so nothing changes if the balance does not cover the total.
        if (n <= 0 || !t.spendTaels((long) n * each * Treasury.MILLI))
            return Component.translatable("murimcraft.realm.treasury.medicine.empty", t.taels());
        RealmLedger.get(server).setDirty();
        MerchantGuild guild = MerchantGuild.get(server);
        guild.add(rules.faction(), MEDICINE, n);
        // Read before shrink, which may leave the stack empty.
        Component name = stack.getHoverName(); // before the count goes
        stack.shrink(n);
        // The seller is paid in tael items, in stacks of at most 64.
        for (int left = n * each; left > 0; left -= 64) {
            ItemStack paid = new ItemStack(MurimItems.TAEL.get(), Math.min(64, left));
            // Whatever does not fit in the inventory is dropped at the player.
            if (!player.getInventory().add(paid) && !paid.isEmpty())
                player.drop(paid, false, Prediction.PREDICTED);
        }
        return Component.translatable("murimcraft.realm.treasury.medicine.ok", n, name, n * each,
                guild.material(rules.faction(), MEDICINE));
    }

    public static Outcome withdraw(ServerPlayer player) {
        RealmRules rules = rulesOf(player);
        Optional<Hierarchy> h = member(player, rules);
        if (h.isEmpty()) return new Outcome(Result.NOT_MEMBER, 0);
        // Lower index means higher rank, so anyone at index need or above it in the chain may
        // withdraw.
        int need = h.get().indexOf(rules.exchange().withdrawRank());
        int rank = rank(player, rules);
        // A negative rank means the player holds no rank and is refused.
        if (rank < 0 || rank > need) return new Outcome(Result.RANK, 0);
        MinecraftServer server = player.level().getServer();
        RealmLedger ledger = Realm.found(server);
        long day = Realm.today(server);
        // Today's remaining allowance, counted per player per day.
        int left = rules.exchange().withdrawPerDay() - ledger.withdrawnOn(player.getUUID(), day);
        // One click withdraws at most withdrawEmeralds, and never more than the day's remainder.
        int n = Math.min(rules.exchange().withdrawEmeralds(), left);
        if (n <= 0) return new Outcome(Result.LIMIT, 0);
        Treasury t = ledger.treasury(rules.faction(), rules);
        long each = (long) rules.exchange().emeraldTaels() * Treasury.MILLI;
        // Also capped by what the treasury holds in whole emeralds.
        n = (int) Math.min(n, t.taelsMilli() / each);
        if (n <= 0 || !t.spendTaels(n * each)) return new Outcome(Result.EMPTY, 0);
        // Recorded only after the spend has gone through, so failed attempts do not use up the
        // allowance.
        ledger.withdraw(player.getUUID(), day, n);
        ItemStack paid = new ItemStack(Items.EMERALD, n);
        if (!player.getInventory().add(paid) && !paid.isEmpty())
            player.drop(paid, false, Prediction.PREDICTED);
        return new Outcome(Result.OK, n);
    }

    /** Translatable report for one outcome, so the wording lives in the lang file once. */
    public static Component message(ServerPlayer player, String verb, Outcome o) {
        RealmRules rules = rulesOf(player);
        Treasury t = Realm.found(player.level().getServer()).treasury(rules.faction(), rules);
        // The key comes from verb and result, e.g. "murimcraft.realm.treasury.withdraw.limit".
        String key = "murimcraft.realm.treasury." + verb + "." + o.result().name().toLowerCase(Locale.ROOT);
        return Component.translatable(key, o.emeralds(),
                o.emeralds() * rules.exchange().emeraldTaels(), t.taels(),
                Component.translatable("hierarchy.murimcraft." + rules.exchange().withdrawRank()));
    }

    public static Component status(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        RealmRules rules = rulesOf(player);
        Treasury t = Realm.found(server).treasury(rules.faction(), rules);
        return Component.translatable("murimcraft.realm.treasury.status",
                Realm.factionName(rules.faction()), t.taels(), t.food(),
                Realm.today(server), rules.exchange().emeraldTaels());
    }
}
