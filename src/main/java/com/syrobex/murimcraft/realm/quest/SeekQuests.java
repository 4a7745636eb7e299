package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.world.WaypointText;

import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/// The tale-path quests: a single GO step to a gate, recognised by the `path:`
/// giver prefix and carrying three places -- the faction, the `gate` to walk
/// to and the `leader` to find there. Reaching the gate advances the stage and
/// fires the arrival hook; the quest itself only completes through
/// [`complete`].
public final class SeekQuests {

    /// The giver-id prefix marking a tale-path quest; the path follows it.
    public static final String GIVER = "path:";

    /// The quest template path-quests use.
    public static final Identifier TEMPLATE = Identifier.fromNamespaceAndPath("murimcraft", "seek_path");

    /// Place slots: the faction, the gate to walk to, the leader to find.
    public static final String NAME = "faction";
    /**
     * The faction place is stored but never unmarked in end; only the gate and leader slots get
     * map marks cleared.
     */
    public static final String GATE = "gate";
    public static final String LEADER = "leader";

    /// How near the gate (in blocks) counts as arriving.
    public static final int ARRIVE = 16;

    /// Time limit in ticks when the template sets none.
    static final int TIME = 2400000;

    /// Notified when a path-quest ends; `done` is true when it completed.
    public interface Ended {
        void ended(ServerPlayer player, Quest quest, boolean done);
    }

    /**
     * Both hooks start as no-ops so firing them never needs a null check; a later onEnd or
     * onArrive call replaces the handler rather than adding one.
     */
    private static volatile Ended ended = (player, quest, done) -> {};

    public static void onEnd(Ended handler) {
        ended = handler;
    }

    /// True when the quest is carrying the tale path.
    public static boolean owns(Quest quest) {
        return quest.giver().startsWith(GIVER);
    }

    /// The tale path a quest carries; empty when it is not a tale-path quest.
    public static String path(Quest quest) {
        // A quest without the prefix yields an empty string rather than null, so callers can pass
        // the result straight on.
        return owns(quest) ? quest.giver().substring(GIVER.length()) : "";
    }

    /// Notified when the player reaches the gate.
    public interface Arrived {
        void arrived(ServerPlayer player, Quest arrived);
    }

    private static volatile Arrived arrived = (player, quest) -> {};

    public static void onArrive(Arrived handler) {
        arrived = handler;
    }

    /// Puts the path-quest on the player, tracks it and announces it.
    /// Returns the quest id.
    public static int give(ServerPlayer player, String path, String holding,
            BlockPos reference, QuestPlace name, QuestPlace gate, QuestPlace leader) {
        QuestLog log = QuestLog.get(player);
        // The quest is a single GO step with target count 1 aimed at the gate; the giver id
        // encodes the path after the prefix so owns and path can recover it.
        QuestSpec spec = new QuestSpec(QuestType.GO, GIVER + path, holding,
                reference, "", gate.pos(), "", 1, Optional.empty(), QuestReward.NONE, "", false, TEMPLATE,
                Map.of(NAME, name, GATE, gate, LEADER, leader), false);
        QuestTemplate template = RealmQuests.template(player.level(), TEMPLATE, QuestType.GO);
        // The template's own time limit wins; TIME is used only when the template sets none.
        Quest quest = Quest.of(log.nextId(), spec, RealmQuests.now(player),
                template.time().orElse(TIME));
        // Adding and tracking happen in one update so the log never holds the quest untracked.
        QuestLog.update(player, state -> state.with(quest).tracking(quest.id()));
        BlockPos gateAt = gate.pos();
        Component title = QuestText.title(quest);
        player.sendSystemMessage(Component.translatable("murimcraft.quest.accepted", title, quest.id())
                .append(" ").append(RealmQuests.trackLink(quest))
                .append(WaypointText.suffix(WaypointText.of(title.getString(),
                        gateAt.getX(), gateAt.getZ()))));
        return quest.id();
    }

    /// The walking: on first reaching the gate the stage moves on and the
    /// arrival hook fires.
    static void go(ServerPlayer player, Quest quest, QuestTemplate template, QuestPlace gate) {
        // Stage above zero means arrival already happened, so the hook fires at most once per
        // quest even while the player lingers at the gate.
        if (quest.stage() > 0 || !RealmQuests.anyNear(player, quest, gate.pos(), ARRIVE)) return;
        // The quest stays active; only its stage moves.
        RealmQuests.progress(player, quest.withDone(1), template);
        // The copy is re-read after progress because the hook should see the advanced stage; if
        // progress removed the quest there is nothing to report.
        Quest moved = QuestLog.get(player).quest(quest.id()).orElse(null);
        if (moved == null) return;
        arrived.arrived(player, moved);
    }

    /// Completes the player's current copy of the quest, if it is still a
    /// path-quest in their log.
    public static void complete(ServerPlayer player, Quest outcome) {
        // The caller's quest may be stale; the log's current copy is the one ended, and a quest no
        // longer held or no longer a path-quest is ignored.
        Quest quest = QuestLog.get(player).quest(outcome.id()).orElse(null);
        if (quest == null || !owns(quest)) return;
        RealmQuests.end(player, quest, RealmQuests.Outcome.DONE);
    }

    /**
     * Only the first active path-quest is returned; if a player somehow held several, the rest are
     * not reached here.
     */
    public static Optional<Quest> held(ServerPlayer player) {
        return QuestLog.get(player).active().stream().filter(SeekQuests::owns).findFirst();
    }

    /// Routed from `RealmQuests.end`: records the history, clears the map
    /// marks, reports an expiry and notifies the end hook.
    static void end(ServerPlayer player, Quest quest, RealmQuests.Outcome outcome, long now) {
        // Removal and history recording go in one update so the log never shows the quest both
        // active and recorded, or neither.
        QuestLog.update(player, state -> state.without(quest.id())
                .recorded(QuestHistory.of(quest, outcome, now)));
        for (String slot : new String[] {GATE, LEADER}) {
            QuestNet.unmark(player, quest.place(slot).pos().getX(), quest.place(slot).pos().getZ());
        }
        boolean done = outcome == RealmQuests.Outcome.DONE;
        // Only outcomes other than DONE and ABANDONED, such as expiry, get the grey notice;
        // abandoning is silent.
        if (!done && outcome != RealmQuests.Outcome.ABANDONED) {
            player.sendSystemMessage(Component.translatable("murimcraft.quest.expired",
                    QuestText.title(quest), quest.id()).withStyle(ChatFormatting.GRAY));
        }
        // The end hook fires for every outcome, with done true only for DONE.
        ended.ended(player, quest, done);
    }
}
