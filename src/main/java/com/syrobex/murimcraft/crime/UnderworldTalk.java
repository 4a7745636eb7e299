/*
 * Registers the Black Path's talk options with TalkOptions: lifting a purse from a sect villager,
 * den work, selling or washing stolen goods at a fence, buying the black mask, and settling a
 * bounty through an enforcer. Each option pairs a gate on the talking mob and player with an
 * action that returns the reply. Noted options also carry a title and a note, here a tael figure
 * shown before the player picks. Work and settle build a fresh menu on each call, and its rows
 * capture values fixed when the menu is built.
 */
package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.identity.IdentityItems;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.realm.quest.DenWork;
import com.syrobex.murimcraft.realm.quest.Employer;
import com.syrobex.murimcraft.realm.quest.RealmQuests;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/// The Black Path's talk options:
/// lifting a purse, day work, a fence for stolen goods, settling a bounty, and the black mask.
final class UnderworldTalk {

    private UnderworldTalk() {}

    static void register() {
        TalkOptions.register(TalkOption.of("lift_purse", 5, (n, p) -> n instanceof SectVillager v && Pickpocketing.offered(v, p),
                (n, p) -> {
                    // The roll is a float in [0, 1) from the player's own random; only the EMPTY
                    // outcome gets a message here, and any other outcome is left to Pickpocketing.
                    var outcome = Pickpocketing.attempt(p, (SectVillager) n, p.getRandom().nextFloat());
                    if (outcome == Pickpocketing.Outcome.EMPTY)
                        p.sendSystemMessage(Component.translatable("murimcraft.underworld.pocket.empty"), true);
                    // Whatever the outcome, this option always ends the talk.
                    return TalkOption.Reply.leave();
                }));
        TalkOptions.register(TalkOption.of("path_work", 31, (n, p) -> BlackPath.ofThePath(n), UnderworldTalk::work));
        // Both fence options show only while the player carries stolen goods worth more than zero,
        // so a player with nothing stolen never sees them.
        TalkOptions.register(TalkOption.noted("fence_sell", 52,
                (n, p) -> BlackPath.fence(n) && Fences.stolenWorth(p) > 0,
                (n, p) -> Component.translatable("murimcraft.talk.opt.fence_sell"),
                (n, p) -> Component.translatable("murimcraft.underworld.taels", Fences.offer(p)),
                (n, p) -> { Fences.sell(p); return TalkOption.Reply.say(Component.translatable("murimcraft.underworld.fence.say.sold")); }));
        // When wash returns false the reply is told() rather than the washed line.
        TalkOptions.register(TalkOption.noted("fence_wash", 53,
                (n, p) -> BlackPath.fence(n) && Fences.stolenWorth(p) > 0,
                (n, p) -> Component.translatable("murimcraft.talk.opt.fence_wash"),
                (n, p) -> Component.translatable("murimcraft.underworld.taels", Fences.washQuote(p)),
                (n, p) -> Fences.wash(p)
                        ? TalkOption.Reply.say(Component.translatable("murimcraft.underworld.fence.say.washed"))
                        : TalkOption.Reply.told()));
        TalkOptions.register(TalkOption.noted("buy_mask", 54,
                (n, p) -> BlackPath.fence(n),
                (n, p) -> Component.translatable("murimcraft.talk.opt.buy_mask"),
                (n, p) -> Component.translatable("murimcraft.underworld.taels", maskPrice(p)),
                (n, p) -> {
                    // The price is read again at purchase through maskPrice, the same source the
                    // note uses; if payment fails, no mask is given.
                    if (!OuYezi.pay(p, maskPrice(p)))
                        return TalkOption.Reply.say(Component.translatable("murimcraft.underworld.mask.purse"));
                    SectMissions.giveBesideHand(p, new ItemStack(IdentityItems.BLACK_PATH_MASK.get()));
                    return TalkOption.Reply.say(Component.translatable("murimcraft.underworld.mask.sold"));
                }));
        // Offered by an enforcer to a player with the bounty_half perk and an open bounty.
        TalkOptions.register(TalkOption.of("path_settle", 55,
                (n, p) -> BlackPath.enforcer(n) && BlackPath.perk(p, "bounty_half") && !Crime.bounty(p).lines().isEmpty(),
                UnderworldTalk::settle));
    }

    /**
     * Shared by the note and the purchase so both quote the same figure from the crime rules of
     * the player's level.
     */
    static int maskPrice(ServerPlayer p) {
        return CrimeRules.get(p.level().registryAccess()).underworld().mask().price();
    }

    /// A job from the Black Path: offers the den's quest, or says why there is none.
    private static TalkOption.Reply work(Mob n, ServerPlayer p) {
        // The busy check comes first, so a player already on this den's work gets no second offer.
        if (DenWork.busy(p, n))
            return TalkOption.Reply.say(Component.translatable("murimcraft.underworld.work.busy"));
        var offer = DenWork.offer(p.level(), p, n);
        // With no spec, a positive locked value is passed to rankName to name the rank still
        // needed; zero means there is simply no work.
        if (offer.spec() == null)
            return TalkOption.Reply.say(offer.locked() > 0
                    ? Component.translatable("murimcraft.underworld.work.locked",
                            Employer.rankName(BlackPath.ID, offer.locked()))
                    : Component.translatable("murimcraft.underworld.work.none"));
        var spec = offer.spec();
        var pitch = Component.translatable("murimcraft.quest.t."
                + spec.template().getPath() + ".pitch");
        // A single-row menu; the spec is captured now, so taking it later accepts exactly this
        // offer.
        return TalkOption.Reply.menu(pitch, List.of(TalkOption.noted("path_take", 1,
                (m, q) -> true,
                (m, q) -> spec.offer().title(),
                (m, q) -> spec.offer().detail(),
                (m, q) -> {
                    var r = DenWork.take(q.level(), q, m, spec);
                    // Any result other than ACCEPTED answers with told().
                    return r == RealmQuests.Accept.ACCEPTED
                            ? TalkOption.Reply.say(Component.translatable("murimcraft.underworld.work.taken"))
                            : TalkOption.Reply.told();
                })));
    }

    /// Settling a bounty through an enforcer: one row per unmasked land with something owed,
    /// at most six, each priced at the Black Path's share of what is owed.
    private static TalkOption.Reply settle(Mob n, ServerPlayer p) {
        // The payoff is the fraction of what is owed that the enforcer charges.
        float share = CrimeRules.get(p.level().registryAccess()).underworld().payoff();
        var rows = new ArrayList<TalkOption>();
        int i = 0;
        // Masked lands are dropped and the rest sorted by name, so rows keep a stable order.
        for (var land : Crime.bounty(p).lines().keySet().stream()
                .filter(l -> !Masks.masked(l)).sorted().toList()) {
            // i advances only when a row is added, so lands owing nothing do not use up one of the
            // six slots.
            if (i >= 6) break;
            int owed = Crime.owed(p, land);
            if (owed <= 0) continue;
            // Example: owed 25 at share 0.5 gives 12.5, rounded up to 13; owed 1 at share 0.1
            // gives 0.1, rounded up to 1, and the max keeps even a zero share at 1 tael.
            int cost = Math.max(1, (int) Math.ceil((double) owed * share));
            rows.add(TalkOption.noted("settle_" + land, i++, (m, q) -> true,
                    (m, q) -> Component.translatable("murimcraft.talk.opt.path_settle.land", Jurisdictions.name(land)),
                    (m, q) -> Component.translatable("murimcraft.underworld.taels", cost),
                    (m, q) -> {
                        // The cost was fixed when the menu was built; only a successful payment
                        // settles that land.
                        if (!OuYezi.pay(q, cost))
                            return TalkOption.Reply.say(Component.translatable("murimcraft.underworld.settle.purse"));
                        Crime.settle(q, land);
                        return TalkOption.Reply.say(Component.translatable("murimcraft.underworld.settle.done", Jurisdictions.name(land)));
                    }));
        }
        // Empty when every land was masked or owed nothing.
        if (rows.isEmpty())
            return TalkOption.Reply.say(Component.translatable("murimcraft.underworld.settle.nothing"));
        return TalkOption.Reply.menu(Component.translatable("murimcraft.underworld.settle.ask"), rows);
    }
}
