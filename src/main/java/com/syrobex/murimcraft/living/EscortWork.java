/*
 * Connects the pure Escort arithmetic to players, courier NPCs and the LivingBook ledger. Two
 * courier talk options either open a contract, whose route and road kind come from the player's
 * position, or found an escort house for a fee. settle later closes the open contract against a
 * payment: it rolls loss from the road's risk, claws back what was not kept, and raises the
 * house's reputation on success. spared and sparedLine read that reputation to let bandits pass a
 * famous house.
 */
package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * The world wiring for {@link Escort}: couriers offer contracts and let players found an escort
 * house, and a contract is settled against the payment it delivers.
 */
public final class EscortWork {
    /**
     * Static holder only; not meant to be instantiated.
     */
    private EscortWork() {
    }

    public static void register() {
        // Offered only by couriers, and only while the player has no open contract.
        TalkOptions.register(TalkOption.of("escort_contract", 38,
            EscortWork::courierFree, EscortWork::take));
        // Offered only by couriers, and only while the player has founded no house.
        TalkOptions.register(TalkOption.of("escort_found", 39,
            EscortWork::courierNoHouse, EscortWork::found));
    }

    /** Whether bandits spare this player because their house is famous enough. */
    public static boolean spared(ServerPlayer player) {
        // Without rules, or without a house, the player is not spared; a famousAt of 0 or less
        // never spares anyone.
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        if (rules == null) {
            return false;
        }
        var agency = LivingBook.get(player.level().getServer()).ledger().agency(player.getUUID());
        // With famousAt 50, a house whose reputation is exactly 50 is spared.
        return agency != null && Escort.banditsLeave(agency.reputation(), rules.escort().famousAt());
    }

    /**
     * Settles the player's open contract against a payment: rolls for loss, takes back what was
     * lost, and closes the contract. Returns what was kept.
     */
    public static int settle(ServerPlayer player, int paid) {
        LivingBook book = LivingBook.get(player.level().getServer());
        LivingLedger.Contract contract = book.ledger().contract(player.getUUID());
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        // Without rules the payment is returned untouched and the contract stays open.
        if (contract == null || rules == null) {
            return paid;
        }
        float risk = Escort.risk(contract.road(), rules.escort().roadRisk(),
            rules.escort().wildRisk(), rules.escort().warRisk());
        // The player's random float lies in [0, 1), so on a wild road with risk 0.2 a roll of 0.13
        // loses the cargo.
        boolean lost = Escort.lost(player.getRandom().nextFloat(), risk);
        boolean insured = LivingPerks.perk(player, LivingPerks.ESCORT, "cargo_insurance");
        int kept = Escort.kept(paid, lost, insured, rules.escort().insurance());
        // The difference is taken back from the player, so settle expects the payment to have been
        // given already.
        if (kept < paid) {
            JobService.take(player, paid - kept);
        }
        if (!lost) {
            // Reputation only grows on a delivered cargo, and the contract is cleared whether or
            // not the cargo was lost.
            book.praiseAgency(player.getUUID());
        }
        book.clearContract(player.getUUID());
        player.sendSystemMessage(Component.translatable(
            lost ? (kept > 0 ? "murimcraft.living.escort.insured" : "murimcraft.living.escort.lost")
                : "murimcraft.living.escort.done",
            contract.from(), contract.to(), kept));
        return kept;
    }

    private static boolean courier(Mob n) {
        // Only SectVillagers with the COURIER profession count.
        return n instanceof SectVillager v && v.profession() == VillageProfession.COURIER;
    }

    private static boolean courierFree(Mob n, ServerPlayer p) {
        return courier(n)
            && LivingBook.get(p.level().getServer()).ledger().contract(p.getUUID()) == null;
    }

    private static boolean courierNoHouse(Mob n, ServerPlayer p) {
        return courier(n)
            && LivingBook.get(p.level().getServer()).ledger().agency(p.getUUID()) == null;
    }

    private static TalkOption.Reply take(Mob n, ServerPlayer p) {
        // The route depends only on where the player stands: at x 4500 and z -100 the contract
        // runs from the river quay to the north road on a plain road.
        int x = p.getBlockX();
        int z = p.getBlockZ();
        String from = Escort.from(x, z);
        String to = Escort.to(x, z);
        String road = Escort.road(x, z);
        // When the book refuses a new contract, the player is told one is already held.
        if (!LivingBook.get(p.level().getServer()).takeContract(p.getUUID(), from, to, road)) {
            return TalkOption.Reply.say(Component.translatable("murimcraft.living.escort.held"));
        }
        return TalkOption.Reply.say(Component.translatable("murimcraft.living.escort.taken", from, to,
            Component.translatable("murimcraft.living.escort.road." + road)));
    }

    private static TalkOption.Reply found(Mob n, ServerPlayer p) {
        LivingRules rules = LivingRules.get(p.level().registryAccess());
        if (rules == null) {
            return TalkOption.Reply.say(Component.translatable("murimcraft.living.escort.held"));
        }
        // The agency_banner perk waives the founding fee.
        int fee = LivingPerks.perk(p, LivingPerks.ESCORT, "agency_banner")
            ? 0 : rules.escort().foundFee();
        if (fee > 0 && JobService.taels(p) < fee) {
            return TalkOption.Reply.say(Component.translatable("murimcraft.living.escort.short", fee));
        }
        // The flag comes from the player's UUID hash, so a player always gets the same banner.
        int flag = Escort.flag(p.getUUID());
        String name = Escort.flagName(flag);
        // The fee is taken before founding and given back if the book refuses the new house.
        if (fee > 0) {
            JobService.take(p, fee);
        }
        if (!LivingBook.get(p.level().getServer()).foundAgency(p.getUUID(), name, flag)) {
            if (fee > 0) {
                JobService.give(p, fee);
            }
            return TalkOption.Reply.say(Component.translatable("murimcraft.living.escort.held"));
        }
        return TalkOption.Reply.say(Component.translatable("murimcraft.living.escort.founded",
            Component.translatable("murimcraft.living.escort.flag." + name)));
    }

    /** Tells the player that bandits let them pass under their house's flag. */
    public static void sparedLine(ServerPlayer player) {
        var agency = LivingBook.get(player.level().getServer()).ledger().agency(player.getUUID());
        // With no house on record, the first flag name is used.
        String name = agency == null ? Escort.FLAGS[0] : agency.name();
        player.sendSystemMessage(Component.translatable("murimcraft.living.escort.spared",
            Component.translatable("murimcraft.living.escort.flag." + name)));
    }
}
