/*
 * Registers the contract dialogue options, a captive greeting, a no-small-talk rule and a
 * right-click hook. Each option's visibility test and its action call the same lookup: yielded,
 * captive, settling or charmFor. Those lookups read the NPC's tags or scan the player's active
 * quests, and run again at click time before anything in Contracts is called. The interaction
 * listener lets a main-hand right-click on the player's own captive open dialogue directly.
 * Calling register a second time would add a second listener to the event bus.
 */
package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.talk.TalkGate;
import com.syrobex.murimcraft.talk.TalkLines;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;

/// 契约相关的对话选项：对屈服者捆缚（`contract_bind`）、对俘虏放人
/// （`contract_spare`）、交契约时讨价（`contract_pay`/`contract_push`），
/// 以及向医师买护符（`contract_charm`）。
final class ContractTalk {
    private ContractTalk() {}

    static void register() {
        TalkOptions.register(TalkOption.of("contract_bind", 5,
                (npc, p) -> yielded(npc, p) != null, (npc, p) -> {
                    // Looked up again at click time; if the target is no longer yielded, nothing
                    // is bound but the dialogue carries on.
                    Quest q = yielded(npc, p);
                    if (q != null) Contracts.bind(p, q.id());
                    return TalkOption.Reply.told();
                }));
        TalkOptions.register(TalkOption.of("contract_spare", 6,
                (npc, p) -> captive(npc, p) != null, (npc, p) -> {
                    Quest q = captive(npc, p);
                    // The talk closes only when the quest still exists and spare reports success;
                    // otherwise the dialogue stays open.
                    return q != null && Contracts.spare(p, q.id()) ? TalkOption.Reply.leave() : TalkOption.Reply.told();
                }));
        TalkOptions.register(TalkOption.noted("contract_pay", 35,
                (npc, p) -> settling(npc, p) != null,
                (npc, p) -> Component.translatable("murimcraft.talk.opt.contract_pay"),
                (npc, p) -> {
                    Quest q = settling(npc, p);
                    // The note shows the current price: Haggle.pay applied to the contract base
                    // and the "pushes" count kept in the quest state.
                    return q == null ? null : Component.translatable("murimcraft.talk.note.silver",
                            Haggle.pay(Contracts.base(q), q.state().note("pushes")));
                },
                (npc, p) -> haggle(npc, p, false)));
        // Visible under the same condition as contract_pay; it differs only in passing push=true
        // to Contracts.haggle.
        TalkOptions.register(TalkOption.of("contract_push", 36,
                (npc, p) -> settling(npc, p) != null,
                (npc, p) -> haggle(npc, p, true)));
        TalkOptions.register(TalkOption.noted("contract_charm", 64,
                (npc, p) -> charmFor(npc, p) != null,
                (npc, p) -> Component.translatable("murimcraft.talk.opt.contract_charm"),
                (npc, p) -> {
                    // A null target, including when no quest qualifies, hides the price note.
                    Contracts.Target tg = target(p, charmFor(npc, p));
                    return tg == null ? null : Component.translatable("murimcraft.talk.note.taels", Contracts.charmPrice(tg));
                },
                (npc, p) -> {
                    Quest q = charmFor(npc, p);
                    if (q != null) Contracts.buyCharm(p, q.id());
                    return TalkOption.Reply.told();
                }));
        // Greets only this player's captives; the yielded tag selects the yielded line, and any
        // other captive gets the bound line.
        TalkLines.greeter((npc, p) -> captive(npc, p) == null ? null
                : Component.translatable(npc.entityTags().contains("murimcraft.contract_yielded")
                        ? "murimcraft.contract.talk.yielded" : "murimcraft.contract.talk.bound"));
        // 俘虏不闲聊
        TalkLines.noSmallTalk((npc, p) -> Contracts.captive(npc));
        NeoForge.EVENT_BUS.addListener(ContractTalk::onInteract);
    }

    /// 主手右键自己的俘虏时直接开对话。
    private static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Only the main hand is handled, so a click does not open talk once per hand; a refusal
        // from TalkGate leaves the event untouched.
        if (e.getHand() != InteractionHand.MAIN_HAND
                || !(e.getEntity() instanceof ServerPlayer p) || !(e.getTarget() instanceof Mob m)
                || captive(m, p) == null || TalkGate.refuses(p, m)) return;
        // Cancelling with SUCCESS stops the normal interaction handling and reports the click as
        // handled.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        Talk.open(p, m);
    }

    private static TalkOption.Reply haggle(Mob npc, ServerPlayer p, boolean push) {
        Quest q = settling(npc, p);
        if (q != null) Contracts.haggle(p, q.id(), push);
        return TalkOption.Reply.told();
    }

    /// 已屈服的目标对应的契约任务。
    static @Nullable Quest yielded(Mob npc, ServerPlayer player) {
        // This tag string must match the one the greeter checks.
        if (!npc.entityTags().contains("murimcraft.contract_yielded")) return null;
        String identity = Contracts.identity(npc);
        return identity == null ? null : Contracts.contract(player, identity);
    }

    /// 屈服的、或被该玩家捆着的目标对应的契约任务。
    static @Nullable Quest captive(Mob npc, ServerPlayer player) {
        Quest q = yielded(npc, player);
        if (q != null) return q;
        // equals is called on the player's UUID, so an NPC bound to nobody gives false instead of
        // failing.
        if (!player.getUUID().equals(Contracts.bound(npc))) return null;
        String identity = Contracts.identity(npc);
        return identity == null ? null : Contracts.contract(player, identity);
    }

    /// 门派村民面前：处于收货阶段、已开过价且可交付的契约任务。
    static @Nullable Quest settling(Mob npc, ServerPlayer player) {
        if (!(npc instanceof SectVillager)) return null;
        // The first qualifying active quest in log order wins.
        for (Quest q : QuestLog.get(player).active()) {
            QuestTemplate t = RealmQuests.template(player.level(), q);
            // Skips templates without a contract slot and any quest whose current stage goal is
            // not COLLECT.
            if (t.contractSlot() == null || t.stage(q.stage()).goal() != QuestGoal.COLLECT) continue;
            // A non-zero "haggle" note means a price has already been opened; readiness is checked
            // against the faction's quest rules.
            if (q.state().note("haggle") != 0 && Contracts.ready(player, q, QuestRules.of(q.faction()))) return q;
        }
        return null;
    }

    /// 非武者的医师面前：处于寻找/准备/击杀阶段、目标尚未买过护符的契约任务。
    static @Nullable Quest charmFor(Mob npc, ServerPlayer player) {
        // Warrior villagers and non-physicians never sell charms.
        if (!(npc instanceof SectVillager v)
                || v.isWarrior() || v.profession() != VillageProfession.PHYSICIAN)
            return null;
        for (Quest q : QuestLog.get(player).active()) {
            QuestTemplate t = RealmQuests.template(player.level(), q);
            if (t.contractSlot() == null) continue;
            QuestGoal g = t.stage(q.stage()).goal();
            if (g != QuestGoal.FIND && g != QuestGoal.PREPARE && g != QuestGoal.KILL_NAMED) continue;
            Contracts.Target tg = Contracts.target(player.level(), q, t);
            // Targets this player has already charmed are skipped, so the option disappears after
            // a purchase.
            if (tg == null || Contracts.charmed(player, tg.identity())) continue;
            return q;
        }
        return null;
    }

    private static Contracts.@Nullable Target target(ServerPlayer player, @Nullable Quest q) {
        return q == null ? null : Contracts.target(player.level(), q, RealmQuests.template(player.level(), q));
    }
}
