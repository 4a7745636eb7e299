package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingTotems;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.village.network.CaravanLedger;
import com.syrobex.murimcraft.world.WaypointText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Quest-management verbs: clean up, reset, unstick, locate, and operator controls. */
public final class QuestReset {

    private QuestReset() {}

    /** Lift what the quest left behind: its dropped goods, on abandoning its board claim, and the map mark. */
    static void cleanUp(ServerPlayer player, Quest q, QuestTemplate t, RealmQuests.Outcome outcome) {
        ServerLevel overworld = player.level().getServer().overworld();
        groundGoods(overworld, player.getUUID(), q, t);
        if (outcome == RealmQuests.Outcome.ABANDONED) {
            String id = "board/";
            if (q.giver().startsWith(id)) { //a claimed board notice goes back to the board
                QuestBoardClaims.get(overworld.getServer()).release(q.giver().substring(id.length()), player.getUUID());
            }
            Contracts.hide(player, q, t);
        }
        BlockPos goal = q.goal(t).pos();
        QuestNet.unmark(player, goal.getX(), goal.getZ());
    }

    /** Removes this quest's dropped parcels around each loaded fetch stage's place. */
    private static void groundGoods(ServerLevel level, UUID player, Quest q, QuestTemplate t) {
        // Only item stacks carrying this player's mark for this quest are removed, so other
        // players' parcels at the same place stay.
        String mark = QuestParcels.mark(player, q);
        for (QuestTemplate.Stage s : t.stages()) {
            if (s.goal() != QuestGoal.FETCH) continue;
            BlockPos at = q.place(s.at()).pos();
            // Parcels in unloaded chunks cannot be found here and stay on the ground.
            if (!level.isLoaded(at)) continue;
            // The box reaches 16 blocks each way from the place and spans the full build height;
            // the +17 and +1 make the far edges inclusive of the last block.
            AABB box = new AABB(at.getX() - 16, level.getMinY(), at.getZ() - 16,
                    at.getX() + 17, level.getMaxY() + 1, at.getZ() + 17);
            for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, box,
                    entity -> QuestParcels.is(entity.getItem(), mark))) {
                e.discard();
            }
        }
    }

    /** The spec a quest began from, as far as the quest itself remembers it. */
    static QuestSpec specOf(Quest q) {
        int count = q.state().note("count");
        // A zero or missing count note falls back to need() only for a counted quest still on its
        // first stage; after that, need() may describe a later stage, so 1 is used.
        if (count <= 0) { //an un-begun counted quest still holds its whole quota as need()
            count = (q.stage() == 0
                    && (q.type() == QuestType.KILL || q.type() == QuestType.DEFEND || q.supply()))
                    ? q.need() : 1;
        }
        return new QuestSpec(q.type(), q.giver(), q.faction(), q.home(), q.holdingName(),
                q.target(), q.targetName(), count,
                q.item(), q.reward(), q.cause(), false, q.state().template(),
                q.state().places(), false);
    }

    /**
     * The holding a quest answers to: the one whose giver identity matches the quest's giver,
     * else the nearest holding of the same faction within 512 blocks of the quest's home, else none.
     */
    static @Nullable Holding holdingOf(ServerLevel level, Quest q) {
        RealmLedger ledger = RealmLedger.get(level.getServer());
        Holding best = null;
        // Only holdings strictly closer than 512 blocks qualify; one at exactly 512 is not chosen.
        double bestD = 512.0;
        for (Holding h : ledger.holdings()) {
            // An exact giver match returns at once, even if a same-faction holding nearer the home
            // was already seen.
            if (q.giver().equals(QuestGivers.identity(h))) return h;
            // Distance is horizontal only, between the holding's x/z and the quest home's x/z.
            double d = Math.hypot(h.x - q.home().getX(), h.z - q.home().getZ());
            if (h.faction().equals(q.faction()) && d < bestD) {
                bestD = d;
                best = h;
            }
        }
        return best;
    }

    /**
     * Restart a quest from scratch: the old quest is ended quietly and a fresh one is accepted from the
     * same holding with the same spec, keeping its tracking, commission flag and board claim.
     */
    public static boolean reset(ServerPlayer player, int id) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null) return no(player, "murimcraft.quest.no_such");
        ServerLevel level = player.level();
        QuestTemplate t = RealmQuests.template(level, q);
        if (SeekQuests.owns(q)) {
            return no(player, "murimcraft.quest.reset.seek");
        }
        if (Tales.owns(q)) {
            return Tales.restart(player, q) || no(player, "murimcraft.quest.reset.gone", QuestText.title(q));
        }
        Holding h = holdingOf(level, q);
        if (h == null) return no(player, "murimcraft.quest.reset.gone", QuestText.title(q));
        //a contract already past its named kill cannot start over
        int kill = Contracts.stageIndex(t, QuestGoal.KILL_NAMED);
        // Reset is refused only once the stage index is beyond the named-kill stage; on that stage
        // or before it, the contract may restart.
        if (t.contractSlot() != null && kill >= 0 && q.stage() > kill) {
            return no(player, "murimcraft.quest.reset.hunt_over", QuestText.title(q));
        }
        QuestRules rules = QuestRules.of(q.faction());
        //an escort only restarts within its holding's radius
        if (q.type() == QuestType.ESCORT
                && RealmQuests.horizontal(player.blockPosition(), q.home()) > rules.holdingRadius()) {
            return no(player, "murimcraft.quest.reset.go_back", q.holdingName());
        }
        Identifier owner = Identifier.tryParse(h.faction());
        // The side is looked up relative to the holding's faction; a war between them refuses the
        // restart.
        if (HoldingTotems.atWar(level, HoldingTotems.sideOf(level, player, owner), owner)) {
            return no(player, "murimcraft.quest.refused.at_war");
        }

        // Tracking, commission flag and spec are read before the old quest is ended, because
        // ending it removes what they are read from.
        boolean tracked = QuestLog.get(player).tracked() == id;
        boolean commission = q.state().commission();
        QuestSpec spec = specOf(q);
        RealmQuests.endQuietly(player, q);
        player.sendSystemMessage(Component.translatable("murimcraft.quest.reset.done", QuestText.title(q))
                .withStyle(ChatFormatting.GOLD));
        // If acceptance is refused here, the old quest is already ended and stays ended; the
        // player is left with neither.
        RealmQuests.Accept a = RealmQuests.accept(player, h, player.position(), player.getYRot(), spec);
        if (a != RealmQuests.Accept.ACCEPTED) return false;

        // The new quest is found by giver, so this relies on the log holding at most one quest per
        // giver.
        Quest again = QuestLog.get(player).fromGiver(spec.giver()).orElse(null);
        if (again == null) return false;
        if (commission) { //the new quest keeps the old one's commission flag
            QuestLog.update(player, l -> l.with(again.withState(again.state().asCommission())));
        }
        if (tracked) RealmQuests.track(player, again.id());
        String id2 = "board/";
        // The board claim released when the old quest ended is taken back under the current day.
        if (q.giver().startsWith(id2)) { //claim the board notice again for today
            QuestBoardClaims.get(level.getServer()).claim(q.giver().substring(id2.length()),
                    player.getUUID(), NoticeBoards.day(level));
        }
        return true;
    }

    /**
     * The giver's latest history entry, if it was failed, expired or abandoned no earlier than yesterday.
     */
    public static Optional<QuestHistory> lastMiss(ServerPlayer player, String giver) {
        // A day is 24000 ticks; floorDiv keeps a negative time from rounding toward zero.
        long day = Math.floorDiv(RealmQuests.now(player), 24000L);
        List<QuestHistory> h = QuestLog.get(player).history();
        for (int i = h.size() - 1; i >= 0; i--) { // newest first
            QuestHistory e = h.get(i);
            if (!e.giver().equals(giver)) continue;
            boolean missed = e.outcome() == RealmQuests.Outcome.FAILED
                    || e.outcome() == RealmQuests.Outcome.EXPIRED
                    || e.outcome() == RealmQuests.Outcome.ABANDONED;
            // Only the newest entry for this giver decides: an older miss behind a later success
            // does not count. "No earlier than yesterday" means day - 1 or later, so a miss on day
            // 9 still counts on day 10 but not on day 11.
            return missed && e.day() >= day - 1 ? Optional.of(e) : Optional.empty();
        }
        return Optional.empty();
    }

    /** Accept the giver's current offer with the missed quest's template, if it offers one. */
    public static boolean tryAgain(ServerPlayer player, Mob giver, QuestHistory missed) {
        for (QuestSpec s : RealmQuests.specs(player, giver)) {
            // Templates are compared as strings, since the history keeps the template as text.
            if (!s.template().toString().equals(missed.template())) continue;
            return RealmQuests.accept(player, giver, s) == RealmQuests.Accept.ACCEPTED;
        }
        return no(player, "murimcraft.quest.again.tomorrow");
    }

    /**
     * Try to get a stuck quest moving again, depending on its current goal: new goods, a new courier,
     * missing attackers credited, a new resident, or directions. Returns true when something was done.
     */
    public static boolean unstick(ServerPlayer player, int id) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null) return no(player, "murimcraft.quest.no_such");
        ServerLevel level = player.level();
        QuestTemplate t = RealmQuests.template(level, q);
        QuestRules rules = QuestRules.of(q.faction());
        QuestGoal g = t.stage(q.stage()).goal();
        QuestPlace at = q.goal(t);

        if (q.state().paused()) return no(player, "murimcraft.quest.unstick.paused", q.holdingName());
        // A quest counts as carried when anyone in the player's crew holds its cargo; in that case
        // goods are never handed out again.
        boolean carried = Cargo.holder(Party.crew(player, q), player.getUUID(), q) != null;
        switch (g) {
            case FETCH -> {
                if (!q.started()) return where(player, q, t, "murimcraft.quest.unstick.fetch_waits");
                if (carried) return no(player, "murimcraft.quest.unstick.carried");
                // Old parcels are removed before the lot is bumped, so stale and fresh goods never
                // lie out together.
                groundGoods(level.getServer().overworld(), player.getUUID(), q, t);
                // Bumping the lot gives the goods a new lot, and restarted() puts the fetch back
                // to its start.
                Quest fresh = relot(player, q).restarted();
                QuestLog.update(player, l -> l.with(fresh));
                return yes(player, "murimcraft.quest.unstick.fetch", at.text());
            }
            case HAND_ITEM, HAND_CARGO, COLLECT -> {
                if (q.supply()) return no(player, "murimcraft.quest.unstick.supply", q.need(),
                        QuestParcels.itemId(q).toString());
                //a live capture is led back, not replaced with goods
                if (g == QuestGoal.COLLECT && q.state().note("alive") > 0) {
                    Mob b = Contracts.body(level, q.cause(), player.blockPosition());
                    return b != null
                            ? no(player, "murimcraft.quest.unstick.prisoner", b.getBlockX(), b.getBlockZ())
                            : no(player, "murimcraft.quest.unstick.escaped");
                }
                if (carried) return no(player, "murimcraft.quest.unstick.carried");
                Quest fresh = relot(player, q);
                //cargo comes in its noted count, other goods as a single parcel
                int n = g == QuestGoal.HAND_CARGO ? Math.max(1, fresh.state().note("count")) : 1;
                SectMissions.giveBesideHand(player, QuestParcels.make(player, fresh, n));
                return yes(player, "murimcraft.quest.unstick.goods", QuestText.title(q));
            }
            case ESCORT -> {
                Entity e = q.actors().isEmpty() ? null : level.getEntity(q.actors().getFirst());
                if (e != null && e.isAlive()) return no(player, "murimcraft.quest.unstick.courier_there",
                        e.getBlockX(), e.getBlockZ());
                if (RealmQuests.horizontal(player.blockPosition(), q.home()) > rules.holdingRadius()) {
                    return no(player, "murimcraft.quest.reset.go_back", q.holdingName());
                }
                Mob courier = RealmQuests.courier(level, player, player.position(), player.getYRot(), q);
                if (courier == null) return no(player, "murimcraft.quest.refused.no_room");
                Quest next = q.started(List.of(courier.getUUID()));
                // The quest holds the courier's id before the courier enters the world, so no
                // courier exists without a quest; a failed spawn restores the old quest.
                QuestLog.update(player, l -> l.with(next)); //saved before spawning, rolled back if the spawn fails
                if (!level.addFreshEntity(courier)) {
                    QuestLog.update(player, l -> l.with(q));
                    return no(player, "murimcraft.quest.refused.no_room");
                }
                return yes(player, "murimcraft.quest.unstick.courier");
            }
            case DEFEND -> {
                if (!q.started()) return where(player, q, t, "murimcraft.quest.unstick.defend_waits");
                if (!RealmQuests.near(player, q.target(), rules.defendRadius())) {
                    return where(player, q, t, "murimcraft.quest.unstick.go_there");
                }
                List<UUID> standing = new ArrayList<>();
                for (UUID a : q.actors()) {
                    Entity e = level.getEntity(a);
                    if (e != null && e.isAlive()) standing.add(a);
                }
                // Attackers whose entity is not loaded count as gone, the same as dead ones.
                int gone = q.actors().size() - standing.size();
                if (gone == 0) return no(player, "murimcraft.quest.unstick.nothing_missing");
                //missing attackers count as defeated
                Quest next = q.withActors(standing).withDone(q.done() + gone);
                QuestLog.update(player, l -> l.with(next));
                return yes(player, "murimcraft.quest.unstick.attackers", gone);
            }
            case TALK -> {
                if (!at.resident()) return where(player, q, t, "murimcraft.quest.unstick.go_there");
                return residentAgain(player, q, t, at);
            }
            case KILL_NAMED -> {
                Mob b = Contracts.body(level, q.cause(), at.pos());
                if (b != null) return no(player, "murimcraft.quest.unstick.target_there", b.getBlockX(), b.getBlockZ());
                return where(player, q, t, "murimcraft.quest.unstick.lair");
            }
            case CONVOY -> {
                CaravanLedger ledger = CaravanLedger.get(level);
                Map.Entry<String, CaravanLedger.Contract> entry =
                        ledger.contractOf(player.getUUID(), q.id()).orElse(null);
                Entity beast = entry == null ? null : ledger.mount(entry.getKey());
                return beast != null
                        ? no(player, "murimcraft.quest.unstick.wagon_there", beast.getBlockX(), beast.getBlockZ())
                        : no(player, "murimcraft.quest.unstick.wagon_road");
            }
            default -> {
                return where(player, q, t, "murimcraft.quest.unstick.go_there");
            }
        }
    }

    /** Drop missing or strayed quest residents so the meeting place can get a new one. */
    private static boolean residentAgain(ServerPlayer player, Quest q, QuestTemplate t, QuestPlace at) {
        ServerLevel level = player.level();
        List<UUID> keep = new ArrayList<>();
        int gone = 0;
        for (UUID a : q.actors()) {
            Entity e = level.getEntity(a);
            // Actors without the resident tag are kept untouched; unloaded ones are dropped as if
            // missing.
            if (e == null || e.entityTags().contains("murimcraft.quest_resident")) {
                if (e != null) {
                    if (!e.isAlive()) e.discard();
                    else if (RealmQuests.horizontal(e.blockPosition(), at.pos()) <= 6.0) {
                        return no(player, "murimcraft.quest.unstick.resident_there", at.text());
                    } else e.discard();
                }
                gone++;
            } else keep.add(a);
        }
        Quest next = q.withActors(keep);
        QuestLog.update(player, l -> l.with(next));
        // When nothing was dropped, the player only gets directions.
        return gone > 0
                ? yes(player, "murimcraft.quest.unstick.resident", at.text())
                : where(player, q, t, "murimcraft.quest.unstick.go_there");
    }

    /** Bump the quest's "lot" note by one and save it. */
    private static Quest relot(ServerPlayer player, Quest q) {
        // A missing lot note reads as 0, so the first bump makes it 1.
        Quest fresh = q.withState(q.state().noted("lot", q.state().note("lot") + 1));
        QuestLog.update(player, l -> l.with(fresh));
        return fresh;
    }

    /** Tell the player where the quest's current goal is. */
    public static boolean where(ServerPlayer player, int id) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null) return no(player, "murimcraft.quest.no_such");
        return where(player, q, RealmQuests.template(player.level(), q), "murimcraft.quest.where");
    }

    private static boolean where(ServerPlayer player, Quest q, QuestTemplate t, String key) {
        QuestPlace goal = q.goal(t);
        BlockPos p = goal.pos();
        int d = (int) Math.round(RealmQuests.horizontal(player.blockPosition(), p));
        //a named waypoint is appended to the message
        String name = QuestText.title(q).getString();
        player.sendSystemMessage(Component.translatable(
                        key, goal.text(), p.getX(), p.getZ(), d, QuestText.title(q))
                .append(WaypointText.suffix(WaypointText.of(name, p.getX(), p.getZ()))));
        QuestNet.mark(player, QuestText.title(q), p.getX(), p.getZ());
        // This always returns false, so callers count directions as "nothing was done".
        return false;
    }

    /** Every stage of the quest, marked as done, current or later. */
    public static List<MutableComponent> stages(ServerPlayer player, Quest q) {
        QuestTemplate t = RealmQuests.template(player.level(), q);
        List<MutableComponent> out = new ArrayList<>();
        out.add(Component.translatable("murimcraft.quest.stages.head", q.id(), QuestText.title(q),
                q.stage() + 1, t.stages().size(), q.state().template().toString()).withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < t.stages().size(); i++) {
            // Other stages are shown through a copy of the quest set to that stage, so each line
            // reads its own stage text.
            Quest at = i == q.stage() ? q : q.withState(q.state().atStage(i));
            String mark = i < q.stage() ? "murimcraft.quest.stages.done"
                    : i == q.stage() ? "murimcraft.quest.stages.now" : "murimcraft.quest.stages.later";
            MutableComponent line = Component.translatable(mark, i + 1, t.stage(i).id(), QuestText.stage(at, t));
            // The done/need tally shows only on the current stage and only when more than one is
            // needed.
            if (i == q.stage() && q.need() > 1) line.append(" (" + q.done() + "/" + q.need() + ")");
            out.add(line.withStyle(i < q.stage() ? ChatFormatting.GRAY
                    : i == q.stage() ? ChatFormatting.YELLOW : ChatFormatting.WHITE));
        }
        return out;
    }

    /** Move a quest to stage n (1-based) and tell its owner; returns an error message, or null. */
    public static @Nullable Component setStage(ServerPlayer player, int id, int n) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null) return Component.translatable("murimcraft.quest.op.no_such", player.getName(), id);
        QuestTemplate t = RealmQuests.template(player.level(), q);
        if (n < 1 || n > t.stages().size()) {
            return Component.translatable("murimcraft.quest.op.stage_range", t.stages().size());
        }
        int index = n - 1;
        // Stage n is 1-based; n = 3 moves to index 2.
        Quest moved = q.advanced(index);
        //back on the first stage, a counted quest gets its full noted count again
        int count = q.state().note("count");
        // The quota is restored only when the count note is above 1; otherwise need() stays as
        // advanced() left it.
        if (index == 0 && count > 1
                && (q.type() == QuestType.KILL || q.type() == QuestType.DEFEND || q.supply())) {
            moved = moved.withNeed(count);
        }
        Quest saved = moved;
        QuestLog.update(player, l -> l.with(saved));
        //a stage that asks for goods gets them handed out unless the crew already carries them;
        //supply quests use the player's own stock
        QuestGoal g = t.stage(index).goal();
        boolean goods = (g == QuestGoal.HAND_ITEM || g == QuestGoal.HAND_CARGO
                        || (g == QuestGoal.COLLECT && saved.state().note("alive") == 0))
                && !saved.supply();
        // The crew is checked against the saved quest, after the stage move.
        if (goods && Cargo.holder(Party.crew(player, saved), player.getUUID(), saved) == null) {
            SectMissions.giveBesideHand(player, QuestParcels.make(player, saved,
                    g == QuestGoal.HAND_CARGO ? Math.max(1, count) : 1));
        }
        player.sendSystemMessage(Component.translatable("murimcraft.quest.next",
                        QuestText.title(saved), QuestText.stage(saved, t))
                .withStyle(ChatFormatting.YELLOW));
        return null;
    }

    /**
     * Mark the objective of stage n (1-based) as done, which must be the current stage; returns an
     * error message, or null.
     */
    public static @Nullable Component objectiveDone(ServerPlayer player, int id, int n) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null) return Component.translatable("murimcraft.quest.op.no_such", player.getName(), id);
        QuestTemplate t = RealmQuests.template(player.level(), q);
        if (n < 1 || n > t.stages().size()) {
            return Component.translatable("murimcraft.quest.op.stage_range", t.stages().size());
        }
        // Only the current stage's objective can be marked; with stage index 2, n must be 3.
        if (n <= q.stage()) return Component.translatable("murimcraft.quest.op.objective_past", n);
        if (n > q.stage() + 1) {
            return Component.translatable("murimcraft.quest.op.objective_ahead", n, q.stage() + 1);
        }
        // Progress runs as though the whole need were done, so the usual stage advance and rewards
        // follow.
        RealmQuests.progress(player, q.withDone(q.need()), t);
        return null;
    }

    /** Finish a quest outright as done, whatever stage it was at. */
    public static @Nullable Component complete(ServerPlayer player, int id) {
        Quest q = QuestLog.get(player).quest(id).orElse(null);
        if (q == null) return Component.translatable("murimcraft.quest.op.no_such", player.getName(), id);
        //a convoy's caravan contract is dropped
        if (q.type() == QuestType.CONVOY) {
            CaravanLedger caravans = CaravanLedger.get(player.level());
            // The caravan contract is forgotten before the quest ends, so no contract outlives its
            // quest.
            caravans.contractOf(player.getUUID(), q.id()).ifPresent(e -> caravans.forget(e.getKey()));
        }
        RealmQuests.end(player, q, RealmQuests.Outcome.DONE);
        return null;
    }

    /**
     * Start a quest by template id at the nearest holding that has a quest giver. Tale chain steps are
     * refused. Returns an error message, or null when accepted.
     */
    public static @Nullable Component start(ServerPlayer player, Identifier id) {
        ServerLevel level = player.level();
        Optional<Registry<QuestTemplate>> reg =
                level.registryAccess().lookup(MurimRegistries.QUEST_TEMPLATE);
        QuestTemplate t = reg.flatMap(r -> r.getOptional(id)).orElse(null);
        if (t == null) return Component.translatable("murimcraft.quest.op.no_template", id.toString());
        // Template ids whose path starts with "tale_" are tale chain steps and cannot start alone.
        if (id.getPath().startsWith("tale_")) {
            return Component.translatable("murimcraft.quest.op.tale_step", id.toString());
        }
        //the nearest holding with a quest giver
        Holding h = null;
        double best = Double.MAX_VALUE;
        for (Holding o : RealmLedger.get(level.getServer()).holdings()) {
            double d = Math.hypot(o.x - player.getX(), o.z - player.getZ());
            // A holding without a giver identity is skipped, even when it is nearest.
            if (d < best && QuestGivers.identity(o) != null) { best = d; h = o; }
        }
        if (h == null) return Component.translatable("murimcraft.quest.op.no_holding");
        String identity = QuestGivers.identity(h);
        // A final copy is needed because the lambda-free accept call takes the holding after h was
        // reassigned in the loop.
        final Holding at = h;
        //town errands are built directly; other templates ride the holding's current offer of their type,
        //which its daily engine posts under the type's own template id
        Optional<QuestSpec> spec = t.town()
                ? TownErrands.spec(level, player, h, identity, id, t,
                        Math.floorDiv(RealmQuests.now(player), 24000L))
                : RealmQuests.specs(player, h, QuestGivers.giver(h)).stream()
                        .filter(s -> s.template().equals(QuestTemplate.portId(t.type()))).findFirst()
                        .map(s -> new QuestSpec(s.type(), s.giver(), s.faction(), s.home(), s.holdingName(), s.target(),
                                s.targetName(), s.count(), s.item(), s.reward(), s.cause(), s.posted(), id, s.places(),
                                s.lead()));
        if (spec.isEmpty()) {
            return Component.translatable("murimcraft.quest.op.no_offer", id.toString(), h.name);
        }
        RealmQuests.Accept a = RealmQuests.accept(player, at, player.position(), player.getYRot(), spec.get());
        return a == RealmQuests.Accept.ACCEPTED
                ? null : Component.translatable("murimcraft.quest.op.refused", a.name().toLowerCase(Locale.ROOT));
    }

    /** Teleport an op onto the surface at the quest's current goal in the overworld. */
    public static @Nullable Component goTo(ServerPlayer op, int id) {
        Quest q = QuestLog.get(op).quest(id).orElse(null);
        if (q == null) return Component.translatable("murimcraft.quest.no_such");
        BlockPos p = q.goal(RealmQuests.template(op.level(), q)).pos();
        ServerLevel level = op.level().getServer().overworld();
        // Chunk coordinates are block coordinates shifted by 4: x 100 is in chunk 6.
        level.getChunk(p.getX() >> 4, p.getZ() >> 4); //load the chunk so the height is known
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ());
        // The +0.5 centers the op on the block; y is the top motion-blocking surface, ignoring
        // leaves.
        op.teleportTo(level, p.getX() + 0.5, y, p.getZ() + 0.5, Set.of(), op.getYRot(), op.getXRot(), true);
        return null;
    }

    /**
     * Always false, so a refusal can be returned in one line.
     */
    private static boolean no(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args).withStyle(ChatFormatting.GRAY));
        return false;
    }

    /**
     * Always true, so a success can be returned in one line.
     */
    private static boolean yes(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args).withStyle(ChatFormatting.GOLD));
        return true;
    }
}
