/*
 * Registers the mod's built-in conversation rows with TalkOptions, and supplies the small helper
 * checks those rows share. Each row has an id, a number, a condition on the talking mob and the
 * player that decides whether the row is offered, and an action that returns a TalkOption.Reply.
 * Labelled and noted rows also compute a label or a price note. Most conditions are checked again
 * inside the actions, because carried items and standing can change between showing a row and
 * choosing it. Some actions (join, leave_sect, work) return a nested menu whose rows repeat their
 * own checks. The only state is the constant SERVICES set; the rows exist only once register() has
 * run.
 */
package com.syrobex.murimcraft.talk;

import com.syrobex.murimcraft.alchemy.HerbalistAttachments;
import com.syrobex.murimcraft.alchemy.HerbalistTeaching;
import com.syrobex.murimcraft.alchemy.PillCommissions;
import com.syrobex.murimcraft.alchemy.SectRecipes;
import com.syrobex.murimcraft.crime.FaceTattoo;
import com.syrobex.murimcraft.crime.WantedPosters;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.encounter.EncounterDirector;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.forge.ForgeCommissions;
import com.syrobex.murimcraft.forge.ForgeTeaching;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.convergence.LongquanTrial;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.healer.HealerAttachments;
import com.syrobex.murimcraft.healer.HealerSessions;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.healer.Patients;
import com.syrobex.murimcraft.healer.PillCures;
import com.syrobex.murimcraft.hierarchy.CultExchange;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.DemonicSupremes;
import com.syrobex.murimcraft.hierarchy.MeritShop;
import com.syrobex.murimcraft.hierarchy.SectLeaving;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.realm.QuestBoard;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.quest.RealmQuests;
import com.syrobex.murimcraft.realm.quest.Rumours;
import com.syrobex.murimcraft.settlement.event.PlagueBehavior;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.spy.SpyBodies;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.CityServices;
import com.syrobex.murimcraft.village.city.names.CityDirections;
import com.syrobex.murimcraft.village.logistics.LocalPorterGoal;
import com.syrobex.murimcraft.village.market.BlackMarket;
import com.syrobex.murimcraft.war.WarEnlist;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** The built-in conversation rows. */
public final class TalkBuiltins {
    /**
     * Everything here is static, so the class is never created.
     */
    private TalkBuiltins() {}

    /**
     * Adds every row in a fixed sequence. Many actions cast n to SectVillager or SectMaster
     * without checking, so they assume their own row's condition, which tests that type, held for
     * the same mob. The numbers passed after the ids are not unique: 67, 71, 89, 96 and 98 each
     * appear twice, and several rows are added out of numeric order.
     */
    static void register() {
        // Offered whenever TalkLines.chats allows it; the reply is one small-talk line and changes
        // no state.
        TalkOptions.register(TalkOption.of("chat", 10,
                (n, p) -> TalkLines.chats(n, p),
                (n, p) -> TalkOption.Reply.say(TalkLines.smallTalk(n, p))));

        // Who rules: villagers under a demonic supreme answer by their persona.
        TalkOptions.register(TalkOption.of("supreme_who", 12,
                (n, p) -> n instanceof SectVillager v && DemonicSupremes.of(v).isPresent(),
                (n, p) -> TalkOption.Reply.say(Component.translatable(
                        "murimcraft.talk.supreme_who." + ((SectVillager) n).persona()))));

        // The action is rumours() below, which tries an infiltrator clue, then an innkeeper's
        // service, then an innkeeper rumour, in that order.
        TalkOptions.register(TalkOption.of("rumours", 20,
                (n, p) -> TalkLines.chats(n, p) && TalkLines.atLeast(n, p, Standing.Attitude.NEUTRAL)
                        && !(n instanceof SectMaster) && !OuYezi.isHim(n),
                TalkBuiltins::rumours));

        // The condition is wider than what work() can serve: a friendly non-warrior who gives no
        // quests still shows the row, and choosing it yields the "work.elsewhere" line.
        TalkOptions.register(TalkOption.of("work", 30,
                TalkBuiltins::asksForWork, TalkBuiltins::work));

        // The action repeats the canDirect test instead of trusting the condition, so a villager
        // who can no longer direct at the moment of choosing answers with a "directions.none" line
        // rather than opening the menu.
        TalkOptions.register(TalkOption.of("directions", 40,
                (n, p) -> TalkLines.atLeast(n, p, Standing.Attitude.WARY)
                        && n.level() instanceof ServerLevel l && CityDirections.canDirect(l, n),
                (n, p) -> n.level() instanceof ServerLevel l && CityDirections.canDirect(l, n)
                        ? CityDirections.menu(n, p) : TalkOption.Reply.say(line("directions.none", n, p))));

        // Any warrior villager offers this, whatever the player's standing, because the condition
        // checks nothing else.
        TalkOptions.register(TalkOption.of("posters", 41,
                (n, p) -> n instanceof SectVillager v && v.isWarrior(),
                (n, p) -> {
                    WantedPosters.handOut((SectVillager) n, p, true);
                    return TalkOption.Reply.told();
                }));

        // Accuse a suspected spy.
        TalkOptions.register(TalkOption.of("accuse", 45,
                (n, p) -> n instanceof SectVillager && SpyBodies.suspected(p, n),
                (n, p) -> SpyBodies.accuse(p, n) ? TalkOption.Reply.told()
                        : TalkOption.Reply.say(line("accuse.none", n, p))));

        // Returns leave() instead of told(): elsewhere in this file, leave() is what a row returns
        // when another screen has opened, as the trade screen does here.
        TalkOptions.register(TalkOption.of("trade", 50,
                (n, p) -> n instanceof SectVillager v && v.trades(p),
                (n, p) -> {
                    ((SectVillager) n).openTrade(p);
                    return TalkOption.Reply.leave();
                }));

        // City service roles get a row labelled after their role.
        TalkOptions.register(TalkOption.labelled("service", 60,
                (n, p) -> n instanceof SectVillager v && SERVICES.contains(v.cityRole()),
                (n, p) -> Component.translatable("murimcraft.talk.opt.service." + ((SectVillager) n).cityRole()),
                (n, p) -> {
                    // The boolean that sneak returns is ignored here, unlike in rumours(), where
                    // it decides whether to fall through to the next source.
                    CityServices.sneak((SectVillager) n, p);
                    return TalkOption.Reply.told();
                }));

        // Only a plain merchant (not a warrior, no city role) offers this, and only to a player
        // with no sect.
        TalkOptions.register(TalkOption.of("enlist", 61,
                (n, p) -> n instanceof SectVillager v
                        && !v.isWarrior() && v.profession() == VillageProfession.MERCHANT
                        && v.cityRole().isEmpty() && MurimAttachments.get(p).sect().isEmpty(),
                (n, p) -> {
                    SectVillager v = (SectVillager) n;
                    // Alliance merchants still show the row, but choosing it gives the "sectless"
                    // line and makes no offer.
                    if (MurimAlliance.ID.equals(v.sect()))
                        return TalkOption.Reply.say(Component.translatable("murimcraft.alliance.sectless"));
                    WarEnlist.offer(p, v);
                    return TalkOption.Reply.told();
                }));

        // A cult commoner outside the black market hints at it.
        TalkOptions.register(TalkOption.of("black_market", 62,
                (n, p) -> n instanceof SectVillager v
                        && DivineCult.SECT.equals(v.sect()) && !v.isWarrior()
                        && !BlackMarket.member(v) && TalkLines.atLeast(n, p, Standing.Attitude.NEUTRAL),
                (n, p) -> {
                    BlackMarket.rumour(p, (SectVillager) n);
                    return TalkOption.Reply.told();
                }));

        // A physician removes a face tattoo for a fee.
        TalkOptions.register(TalkOption.noted("tattoo", 63,
                (n, p) -> n instanceof SectVillager v && v.profession() == VillageProfession.PHYSICIAN
                        && FaceTattoo.marked(p),
                (n, p) -> Component.translatable("murimcraft.talk.opt.tattoo"),
                (n, p) -> Component.translatable("murimcraft.talk.note.taels", 500),
                (n, p) -> {
                    // The 500 taels in the note is display only. Any payment happens inside
                    // FaceTattoo.remove; nothing here takes money.
                    FaceTattoo.remove((SectVillager) n, p);
                    return TalkOption.Reply.told();
                }));

        // A physician draws out poison for the sect's detox fee, unless a poison rite is active.
        TalkOptions.register(TalkOption.noted("detox", 67,
                (n, p) -> n instanceof SectVillager v && !v.isWarrior()
                        && v.profession() == VillageProfession.PHYSICIAN
                        && detox(v) > 0
                        && com.syrobex.murimcraft.alchemy.PoisonKit.poisoned(p)
                        && !com.syrobex.murimcraft.alchemy.PoisonRites.active(p),
                (n, p) -> Component.translatable("murimcraft.talk.opt.detox"),
                (n, p) -> Component.translatable("murimcraft.talk.note.taels", detox((SectVillager) n)),
                (n, p) -> {
                    // The fee is looked up again at choosing time, so the charge is the sect's
                    // current fee. The poison is drawn only after pay succeeds; a failed payment
                    // leaves the player poisoned. A sect fee of 0 hides the row entirely, because
                    // the condition requires detox(v) > 0.
                    if (!OuYezi.pay(p, detox((SectVillager) n)))
                        return TalkOption.Reply.say(Component.translatable("murimcraft.talk.detox.poor"));
                    com.syrobex.murimcraft.alchemy.PoisonKit.draw(p);
                    return TalkOption.Reply.say(Component.translatable("murimcraft.talk.detox.done"));
                }));

        // A physician reads the player's physique.
        TalkOptions.register(TalkOption.of("read_physique", 69,
                (n, p) -> n instanceof SectVillager v && !v.isWarrior()
                        && HealerSessions.physician(v) && Physiques.current(p).isPresent(),
                (n, p) -> TalkOption.Reply.say(Physiques.diagnosis(p))));

        // A healthy physician diagnoses the player's own internal injury.
        TalkOptions.register(TalkOption.of("treat_me", 64,
                (n, p) -> n instanceof SectVillager v
                        && !v.isWarrior() && HealerSessions.physician(v)
                        && InternalInjury.active(p, System.currentTimeMillis())
                        && !HealerAttachments.sickness(v).sick(),
                (n, p) -> (HealerSessions.openDiagnosis(p, p, false, n)
                        ? TalkOption.Reply.leave()
                        : TalkOption.Reply.say(line("nothing", n, p)))));

        // Unlike treat_me, which passes the player twice and the physician last with false, this
        // passes the sick mob as the second argument and true.
        TalkOptions.register(TalkOption.of("examine", 65,
                (n, p) -> Patients.eligible(n) && HealerAttachments.sickness(n).sick(),
                (n, p) -> HealerSessions.openDiagnosis(p, n, true)
                        ? TalkOption.Reply.leave() // the menu opened: let go of the talk
                        : TalkOption.Reply.say(line("nothing", n, p))));

        // The row shows if any carried stack cures this particular mob, as judged by
        // PillCures.cures for this player and mob.
        TalkOptions.register(TalkOption.of("medicine", 66,
                (n, p) -> Talk.has(p, s -> PillCures.cures(p, n, s)),
                (n, p) -> {
                    // The inventory is searched again. If the cure was used or dropped since the
                    // row appeared, find gives -1 and nothing is handed over, yet the reply is
                    // still told().
                    int slot = Talk.find(p, s -> PillCures.cures(p, n, s));
                    if (slot >= 0) PillCures.give(p, n, p.getInventory().getItem(slot));
                    return TalkOption.Reply.told();
                }));

        // A plague-sick villager is cured with a dose carried by the player.
        TalkOptions.register(TalkOption.of("plague_cure", 67,
                (n, p) -> PlagueBehavior.sickHere(p, n)
                        && Talk.has(p, s -> PlagueBehavior.doses(s) > 0),
                (n, p) -> {
                    // Same search-again pattern as medicine, but the outcome is reported:
                    // "plague.cured" only when a dose was found and cure returned true, otherwise
                    // the "nothing" line.
                    int slot = Talk.find(p, s -> PlagueBehavior.doses(s) > 0);
                    boolean cured = slot >= 0
                            && PlagueBehavior.cure(p, n, p.getInventory().getItem(slot));
                    return TalkOption.Reply.say(line(cured ? "plague.cured" : "nothing", n, p));
                }));
        // Shown only while EncounterDirector reports this mob as a wounded figure waiting;
        // tendWounded does the work, and the reply is always told().
        TalkOptions.register(TalkOption.of("tend", 68,
                (n, p) -> EncounterDirector.woundedWaiting(n),
                (n, p) -> {
                    EncounterDirector.tendWounded(p, n);
                    return TalkOption.Reply.told();
                }));

        // A waiting hermit teaches.
        TalkOptions.register(TalkOption.of("hermit", 70,
                (n, p) -> EncounterDirector.hermitWaiting(n),
                (n, p) -> {
                    EncounterDirector.hermitTeach(p, n);
                    return TalkOption.Reply.told();
                }));

        // Hall masters teach the sect's formulae.
        TalkOptions.register(TalkOption.of("formula", 71,
                (n, p) -> n instanceof SectVillager v && hallMaster(v)
                        && TalkLines.atLeast(n, p, Standing.Attitude.NEUTRAL),
                (n, p) -> {
                    // Teaches the formulae of the villager's own sect, so two hall masters of
                    // different sects give different lessons.
                    SectRecipes.teachAndTell(p, ((SectVillager) n).sect());
                    return TalkOption.Reply.told();
                }));

        // Smiths who teach hand out forge patterns.
        TalkOptions.register(TalkOption.of("patterns", 71,
                (n, p) -> n instanceof SectVillager v && ForgeTeaching.teaches(v)
                        && TalkLines.atLeast(n, p, Standing.Attitude.NEUTRAL),
                (n, p) -> {
                    ForgeTeaching.teachAndTell(p, (SectVillager) n);
                    return TalkOption.Reply.told();
                }));

        // Hall masters and herbalists teach harvesting mastery, priced by the next tier.
        TalkOptions.register(TalkOption.noted("harvester", 72,
                (n, p) -> n instanceof SectVillager v && !v.isWarrior()
                        && (hallMaster(v) || v.profession() == VillageProfession.HERBALIST)
                        && TalkLines.atLeast(n, p, Standing.Attitude.NEUTRAL),
                (n, p) -> Component.translatable("murimcraft.talk.opt.harvester"),
                (n, p) -> {
                    // Past the third tier there is nothing left to buy, so no price.
                    int next = HerbalistAttachments.mastery(p).tier() + 1;
                    // Worked example: at tier 2, next is 3 and the note shows
                    // HerbalistTeaching.price(3) emeralds; at tier 3, next is 4 and the note is
                    // null. The row itself still shows either way.
                    return next > 3 ? null
                            : Component.translatable("murimcraft.talk.note.emeralds",
                                    HerbalistTeaching.price(next));
                },
                (n, p) -> {
                    SectVillager v = (SectVillager) n;
                    // Hall masters always use the three-argument form with true, true. Herbalists
                    // use the two-argument form, passing whether they hold a rank.
                    if (hallMaster(v)) HerbalistTeaching.teachAndTell(p, true, true);
                    else HerbalistTeaching.teachAndTell(p, !v.rank().isEmpty());
                    return TalkOption.Reply.told();
                }));

        // Shown only while this villager has a rank-test invitation for the player.
        TalkOptions.register(TalkOption.of("rank_test", 73,
                (n, p) -> n instanceof SectVillager v
                        && com.syrobex.murimcraft.alchemy.PillCommissions.invitation(v, p) != null,
                (n, p) -> TalkOption.Reply.say(
                        com.syrobex.murimcraft.alchemy.PillCommissions.invitation((SectVillager) n, p))));

        // Hand in a carried order this villager can settle (see `orderFor`).
        TalkOptions.register(TalkOption.of("collect", 80,
                (n, p) -> n instanceof SectVillager v && Talk.has(p, s -> orderFor(v, s)),
                (n, p) -> {
                    SectVillager v = (SectVillager) n;
                    // withItem runs the callback with the hand holding a stack that matches
                    // orderFor. The boolean result of withItem is not used here, so told() is
                    // returned even if no stack was found.
                    Talk.withItem(p, s -> orderFor(v, s),
                            hand -> {
                                // A forge order first; else a pill order.
                                if (!ForgeCommissions.redeem(v, p, hand))
                                    PillCommissions.redeem(v, p, hand);
                            });
                    return TalkOption.Reply.told();
                }));

        // Blacksmiths judge the player's own forged work, or hold the Longquan trial.
        TalkOptions.register(TalkOption.of("judge_work", 81,
                (n, p) -> n instanceof SectVillager v && v.profession() == VillageProfession.BLACKSMITH
                        && !v.isWarrior() && (Talk.has(p, s -> ownWork(p, s)) || longquanTrial(v, p)),
                (n, p) -> {
                    SectVillager v = (SectVillager) n;
                    // shown is false when no own-work stack was found. Because of the condition,
                    // that can only happen when the row appeared through longquanTrial alone.
                    boolean shown = Talk.withItem(p, s -> ownWork(p, s),
                            hand -> {
                                // The trial first; else the ordinary appraisal.
                                if (!com.syrobex.murimcraft.forge.ForgeRefining.trial(v, p, hand))
                                    Smithing.appraise(p, hand, v.getName().getString());
                            });
                    // In that trial-only case, the trial is held with the main hand, whatever it
                    // holds.
                    if (!shown) com.syrobex.murimcraft.forge.ForgeRefining.trial(v, p, net.minecraft.world.InteractionHand.MAIN_HAND);
                    return TalkOption.Reply.told();
                }));
        // Unlike judge_work, warrior blacksmiths offer this too, since the condition has no
        // isWarrior test.
        TalkOptions.register(TalkOption.of("name_blade", 82,
                (n, p) -> n instanceof SectVillager v && v.profession() == VillageProfession.BLACKSMITH
                        && Talk.has(p, s -> com.syrobex.murimcraft.forge.artifact.ArtifactProperties
                                .hiddenName(p.registryAccess(), s)),
                (n, p) -> {
                    // The hidden-name search is repeated at choosing time; if the stack is gone,
                    // slot is -1 and no appraisal runs.
                    int slot = Talk.find(p, s -> com.syrobex.murimcraft.forge.artifact.ArtifactProperties
                            .hiddenName(p.registryAccess(), s));
                    if (slot >= 0) com.syrobex.murimcraft.forge.artifact.ArtifactProperties
                            .appraise(p, (SectVillager) n, p.getInventory().getItem(slot));
                    return TalkOption.Reply.told();
                }));

        // Porters hand back recovered cargo.
        TalkOptions.register(TalkOption.of("porter_cargo", 85,
                (n, p) -> n instanceof SectVillager v && v.profession() == VillageProfession.PORTER,
                (n, p) -> {
                    ((SectVillager) n).porterRecover(p);
                    // Any porter offers this, whatever its sect or job; porterRecover decides
                    // what, if anything, comes back.
                    return TalkOption.Reply.told();
                }));

        // Cult merchants take a porter job for the depot named by a carried item.
        TalkOptions.register(TalkOption.labelled("porter_hire", 86,
                (n, p) -> n instanceof SectVillager v
                        && DivineCult.SECT.equals(v.sect()) && !v.isWarrior()
                        && v.profession() == VillageProfession.MERCHANT && v.porterCargo().isEmpty()
                        && !depot(p).isEmpty(),
                (n, p) -> Component.translatable("murimcraft.talk.opt.porter_hire", depot(p)),
                (n, p) -> {
                    ((SectVillager) n).porterAssign(p, depot(p));
                    // depot(p) is worked out separately for the condition, the label and the
                    // action, so all three read the same first matching stack only if the
                    // inventory does not change between them.
                    return TalkOption.Reply.told();
                }));
        // Only Divine Cult porters with a current job can be dismissed; porters of other sects
        // never show this row.
        TalkOptions.register(TalkOption.of("porter_dismiss", 87,
                (n, p) -> n instanceof SectVillager v && v.profession() == VillageProfession.PORTER
                        && v.porterJob() != null && DivineCult.SECT.equals(v.sect()),
                (n, p) -> {
                    ((SectVillager) n).porterDismiss(p);
                    return TalkOption.Reply.told();
                }));

        // Ou Yezi accepts a pour of wine.
        TalkOptions.register(TalkOption.of("pour_wine", 88,
                (n, p) -> OuYezi.isHim(n) && Talk.has(p, OuYezi::wine),
                (n, p) -> {
                    // The cast is sound only if OuYezi.isHim accepts no mob other than a
                    // SectVillager.
                    OuYezi.pour(p, (SectVillager) n);
                    return TalkOption.Reply.told();
                }));
        // Ou Yezi shapes for the player when he is willing.
        TalkOptions.register(TalkOption.of("ou_shape", 89,
                (n, p) -> OuYezi.isHim(n) && com.syrobex.murimcraft.forge.ForgeTeaching.ouWould(p),
                (n, p) -> {
                    // Whether Ou Yezi is willing depends only on the player
                    // (ForgeTeaching.ouWould(p)), not on this mob's state.
                    com.syrobex.murimcraft.forge.ForgeTeaching.ouShape(p, (SectVillager) n);
                    return TalkOption.Reply.told();
                }));
        // A carried heart metal lets the player ask Ou Yezi for a commission.
        TalkOptions.register(TalkOption.of("ou_commission", 89,
                (n, p) -> OuYezi.isHim(n) && Talk.has(p, com.syrobex.murimcraft.forge.convergence.Convergence::heartMetal),
                (n, p) -> {
                    // Shares the number 89 with ou_shape, so both can show at once.
                    OuYezi.askCommission(p, (SectVillager) n);
                    return TalkOption.Reply.told();
                }));
        // Tavern keepers sell a rumour about Ou Yezi.
        TalkOptions.register(TalkOption.noted("ou_rumour", 90,
                (n, p) -> n instanceof SectVillager v && v.profession() == VillageProfession.TAVERN_KEEPER && !OuYezi.isHim(n),
                (n, p) -> Component.translatable("murimcraft.talk.opt.ou_rumour"),
                (n, p) -> Component.translatable("murimcraft.talk.note.taels", OuYezi.rumourPrice(p.level())),
                (n, p) -> {
                    // The price note is computed from the player's level each time the row is
                    // drawn; tavernRumour handles the sale itself.
                    OuYezi.tavernRumour(p, (SectVillager) n);
                    return TalkOption.Reply.told();
                }));
        // The master speaks on a carried wine.
        TalkOptions.register(TalkOption.of("vintage", 91,
                (n, p) -> n instanceof SectVillager v && OuYezi.master(p.level(), v) && Talk.has(p, OuYezi::wine),
                (n, p) -> {
                    // OuYezi.master(level, v) picks the villager who gives this reading; carrying
                    // wine is also required.
                    OuYezi.vintageWord(p, (SectVillager) n);
                    return TalkOption.Reply.told();
                }));

        // Once a refusal is ruled out, the action returns a warning menu with a single confirm
        // row. That row checks mayJoin again because the player chooses it later. A successful
        // join returns leave(); a failed one returns told().
        TalkOptions.register(TalkOption.of("join", 95,
                (n, p) -> n instanceof SectMaster m && m.mayJoin(p),
                (n, p) -> {
                    // A refusal states itself; otherwise the master warns before the oath is confirmed.
                    Component barred = SectLeaving.refusal(p, ((SectMaster) n).sect());
                    // A non-null refusal from SectLeaving ends the exchange before any warning or
                    // oath is shown.
                    if (barred != null) return TalkOption.Reply.say(barred);
                    return TalkOption.Reply.menu(((SectMaster) n).joinWarning(p), List.of(
                            TalkOption.of("join_confirm", 1,
                                    (m, q) -> m instanceof SectMaster sm && sm.mayJoin(q),
                                    (m, q) -> (((SectMaster) m).join(q)
                                            ? TalkOption.Reply.leave() : TalkOption.Reply.told()))));
                }));

        // Sect missions: turn one in, else talk about them.
        TalkOptions.register(TalkOption.of("hunt", 96,
                (n, p) -> n instanceof SectMaster m && m.ownMaster(p)
                        && !com.syrobex.murimcraft.tang.TangGate.shuts(n.level(), m.sect()),
                (n, p) -> {
                    // The same row serves both purposes: turnIn is tried first, and only when it
                    // returns false does the master talk about missions.
                    SectMaster m = (SectMaster) n;
                    if (!SectMissions.turnIn(p, m)) SectMissions.talk(p, m);
                    return TalkOption.Reply.told();
                }));
        // Drop the current sect mission.
        TalkOptions.register(TalkOption.of("hunt_drop", 96,
                (n, p) -> n instanceof SectMaster m && SectMissions.dropping(p, m),
                (n, p) -> {
                    // Any master for whom SectMissions.dropping is true offers this; unlike hunt,
                    // ownMaster is not required and TangGate is not consulted.
                    SectMissions.drop(p);
                    return TalkOption.Reply.told();
                }));

        // Shares the TangGate check with hunt, so a shut Tang gate hides both rows. The 8 emeralds
        // in the note is display only; sellManual handles the sale.
        TalkOptions.register(TalkOption.noted("manual", 97,
                (n, p) -> n instanceof SectMaster m && m.ownMaster(p) && m.sellsManual()
                        && !com.syrobex.murimcraft.tang.TangGate.shuts(n.level(), m.sect()),
                (n, p) -> Component.translatable("murimcraft.talk.opt.manual"),
                (n, p) -> Component.translatable("murimcraft.talk.note.emeralds", 8),
                (n, p) -> {
                    ((SectMaster) n).sellManual(p);
                    return TalkOption.Reply.told();
                }));

        // Cult merit: the merit shop, else the exchange list.
        TalkOptions.register(TalkOption.of("merit_shop", 98,
                (n, p) -> n instanceof SectMaster m && m.ownMaster(p)
                        && CultMerit.hierarchy(p).isPresent(),
                (n, p) -> {
                    // True = the menu opened: release the talk.
                    if (MeritShop.open(p)) return TalkOption.Reply.leave();
                    // Reached only when MeritShop.open returned false; the exchange list is sent
                    // and the talk stays open.
                    CultExchange.list(p);
                    return TalkOption.Reply.told();
                }));
        // Divine Cult members pay tribute.
        TalkOptions.register(TalkOption.of("tribute", 98,
                (n, p) -> n instanceof SectMaster m && m.ownMaster(p)
                        && DivineCult.SECT.equals(m.sect()),
                (n, p) -> {
                    // The same number, 98, as merit_shop, so a cult member in a hierarchy sees
                    // both.
                    CultExchange.tribute(p, true);
                    return TalkOption.Reply.told();
                }));

        // Leaving asks for confirmation first.
        TalkOptions.register(TalkOption.of("leave_sect", 99,
                (n, p) -> n instanceof SectMaster m && m.ownSect(p),
                (n, p) -> TalkOption.Reply.menu(Component.translatable(
                        n instanceof SectMaster m && TangClan.SECT.equals(m.sect())
                                ? "murimcraft.talk.tang.leave.ask" : "murimcraft.talk.leave.ask"),
                        List.of(TalkOption.of("leave_confirm", 1,
                                (m, q) -> m instanceof SectMaster sm && sm.ownSect(q),
                                (m, q) -> {
                                    // The Tang clan has its own way of leaving.
                                    if (m instanceof SectMaster sm && TangClan.SECT.equals(sm.sect()))
                                        TangClan.properLeave(q);
                                    else SectLeaving.leave(q);
                                    // The confirm row checks ownSect again, because membership may
                                    // have changed while the question was open. Tang members go
                                    // through TangClan.properLeave; everyone else goes through
                                    // SectLeaving.leave.
                                    return TalkOption.Reply.told();
                                })))));
    }

    /** City roles that sell a service; the row's label comes from the role. */
    static final java.util.Set<String> SERVICES = java.util.Set.of(
            "beggar", "auctioneer", "gambler", "magistrate", "recruiter", "priest", "caravan",
            "jailer");

    /** An infiltrator's clue, an innkeeper's service, else the innkeeper rumours. */
    private static TalkOption.Reply rumours(Mob n, ServerPlayer p) {
        // The first two sources need a SectVillager. Any other mob skips straight to
        // Rumours.fromInnkeeper.
        if (n instanceof SectVillager v) {
            if (com.syrobex.murimcraft.settlement.event.InfiltratorBehavior.clue(p, v))
                return TalkOption.Reply.told();
            // "innkeeper" is not in SERVICES, so innkeepers get no service row; their service is
            // reached only through this rumours row.
            if ("innkeeper".equals(v.cityRole())
                    && com.syrobex.murimcraft.village.city.CityServices.sneak(v, p))
                return TalkOption.Reply.told();
        }
        // Each source that succeeds ends the search with told(); only when all three fail does the
        // mob say a "rumour.none" line.
        if (Rumours.fromInnkeeper(p, n)) return TalkOption.Reply.told();
        return TalkOption.Reply.say(line("rumour.none", n, p));
    }

    /** Work is asked of quest givers, or of friendly non-warrior villagers; never of sect masters. */
    private static boolean asksForWork(Mob n, ServerPlayer p) {
        // This runs before the quest-giver lookup, so a sect master who gives quests is still
        // never asked for work.
        if (n instanceof SectMaster) return false;
        // offers() returns null for a mob that gives no quests, and a list, possibly empty, for
        // one that does; only null counts as "not a giver" here.
        return QuestGivers.offers(p, n) != null
                || (n instanceof SectVillager v && !v.isWarrior()
                && TalkLines.atLeast(n, p, Standing.Attitude.NEUTRAL));
    }

    /**
     * Builds a menu of repeat rows plus new offers for a quest giver, or explains why there is
     * none.
     */
    private static TalkOption.Reply work(Mob n, ServerPlayer p) {
        List<QuestBoard.Offer> offers = QuestGivers.offers(p, n);
        // The non-giver case that asksForWork lets through for friendly villagers ends here.
        if (offers == null) return TalkOption.Reply.say(line("work.elsewhere", n, p));
        // When greet returns false, no menu is built and the reply is a plain told().
        if (!QuestGivers.greet(p, n)) return TalkOption.Reply.told();
        // Rows this giver already has for the player come before the new offers.
        List<TalkOption> rows = new ArrayList<>(
                com.syrobex.murimcraft.realm.quest.QuestTalk.again(n, p));
        // A giver with no offers and no earlier rows gives the "none" line instead of an empty
        // menu.
        if (offers.isEmpty() && rows.isEmpty())
            return TalkOption.Reply.say(Component.translatable("murimcraft.quest.giver.none"));
        // Repeat rows count toward the cap of 7. Example: with 5 repeat rows and 4 offers, only
        // offers 0 and 1 are added, and the rest are dropped without notice.
        for (int i = 0; i < offers.size() && rows.size() < 7; i++) {
            // The lambda cannot capture the changing loop variable, so the offer's position is
            // copied into an effectively final local.
            int index = i;
            QuestBoard.Offer o = offers.get(i);
            // Each offer row uses its position as both id suffix and number, and its condition is
            // always true, since this menu already passed the giver checks.
            rows.add(TalkOption.noted("offer_" + i, i,
                    (m, q) -> true, (m, q) -> o.title(), (m, q) -> o.detail(),
                    (m, q) -> {
                        RealmQuests.accept(q, m, index);
                        return TalkOption.Reply.told();
                    }));
        }
        // A null heading; the menu is just the rows.
        return TalkOption.Reply.menu(null, rows);
    }

    /** A non-warrior alchemist who holds a rank. */
    static boolean hallMaster(SectVillager v) {
        // All three tests are needed: an alchemist with an empty rank, or any warrior, is not a
        // hall master.
        return !v.isWarrior() && v.profession() == VillageProfession.ALCHEMIST && !v.rank().isEmpty();
    }

    /** Whether this villager settles the carried order: forge orders at smiths, pill orders at alchemists. */
    static boolean orderFor(SectVillager v, ItemStack s) {
        // A blacksmith accepts only forge orders and never pill orders. Any other profession
        // accepts only pill orders, and only when PillCommissions.alchemist(v) holds.
        return v.profession() == VillageProfession.BLACKSMITH
                ? s.get(MurimItems.FORGE_ORDER.get()) != null
                : PillCommissions.alchemist(v) && s.get(MurimItems.PILL_ORDER.get()) != null;
    }

    /** An item whose forge grade names this player as the smith. */
    static boolean ownWork(ServerPlayer p, ItemStack s) {
        // A stack without a forge grade is never counted as own work.
        com.syrobex.murimcraft.forge.ForgeGrade g = s.get(MurimItems.FORGE_GRADE.get());
        // The match is by player name string, so it depends on the name the player had when the
        // grade was stamped.
        return g != null && g.smith().equals(p.getName().getString());
    }

    /** A Longquan master facing a player of smithing rank 4 or more. */
    static boolean longquanTrial(SectVillager smith, ServerPlayer p) {
        // Both conditions are needed: a Longquan master facing a player below smithing rank 4
        // holds no trial, so judge_work falls back to needing own work.
        return LongquanTrial.isMaster(smith) && Smithing.rank(p) >= 4;
    }

    /** The porter group of the first carried item that names one, or empty. */
    static String depot(ServerPlayer p) {
        // Stacks whose group is empty are skipped. The empty string means "no depot", and every
        // caller checks isEmpty() on the result.
        int slot = Talk.find(p, s -> !LocalPorterGoal.group(s).isEmpty());
        return slot < 0 ? "" : LocalPorterGoal.group(p.getInventory().getItem(slot));
    }

    /** The detox fee of this villager's sect. */
    static int detox(SectVillager v) {
        // The sect's healer rules are looked up from the registry on every call, so this reflects
        // the current rules; a fee of 0 turns detox off for that sect.
        return com.syrobex.murimcraft.healer.HealerRules.of(v.level().registryAccess(), v.sect()).detox();
    }

    /** A line for a conversation key (falls back to its `.0`). */
    static Component line(String key, Mob n, ServerPlayer p) {
        // TalkLines.turn chooses which variant of the key to use. When pick finds none, the ".0"
        // variant is used instead; for example "nothing" becomes "murimcraft.talk.nothing.0", so a
        // line is always returned.
        Component l = TalkLines.pick("murimcraft.talk." + key, TalkLines.turn(n, p));
        return l != null ? l : Component.translatable("murimcraft.talk." + key + ".0");
    }
}
