/*
 * Builds the talk rows a quest giver shows a player. If the player holds a quest from this giver,
 * the rows offer restarting or dropping it, each behind a confirmation menu. Otherwise at most one
 * row offers to retry the last quest missed from that giver. Each row keeps the quest id and title
 * from when it was built, but its visibility and confirm checks look the quest up again by id, so
 * the row stops applying once that quest leaves the log.
 */
package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.talk.TalkOption;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * The talk rows a quest-giving NPC offers about the player's quests from that giver, identified through
 * {@link QuestGivers#identityOf}.
 */
public final class QuestTalk {
    private QuestTalk() {
    }

    /**
     * The rows {@code giver} offers {@code p}: restart or abandon the quest held from this giver, or, when none is
     * held, retry the last missed one.
     */
    public static List<TalkOption> again(Mob giver, ServerPlayer p) {
        String identity = QuestGivers.identityOf(giver);
        // A mob without a giver identity offers no quest rows at all.
        if (identity == null) return List.of();
        List<TalkOption> rows = new ArrayList<>();
        Quest held = QuestLog.get(p).fromGiver(identity).orElse(null);
        if (held != null) {
            // Only the id and title are captured; the lambdas below re-read the log by id rather
            // than keeping the Quest itself.
            int id = held.id();
            Component title = QuestText.title(held);
            rows.add(TalkOption.noted("quest_again", 0,
                    (m, q) -> QuestLog.get(q).quest(id).isPresent(),
                    (m, q) -> Component.translatable("murimcraft.talk.opt.quest_again"),
                    (m, q) -> title,
                    (m, q) -> TalkOption.Reply.menu(Component.translatable("murimcraft.talk.quest_again.ask", title),
                            List.of(TalkOption.of("quest_again_yes",
                                    1,
                                    (m2, q2) -> QuestLog.get(q2).quest(id).isPresent(),
                                    (m2, q2) -> {
                                        // The confirm row checks again that the quest is still in
                                        // the log before resetting it, because the log can change
                                        // between opening the menu and choosing.
                                        QuestReset.reset(q2, id);
                                        return TalkOption.Reply.told();
                                    })))));
            rows.add(TalkOption.noted("quest_drop", 0,
                    (m, q) -> QuestLog.get(q).quest(id).isPresent(),
                    (m, q) -> Component.translatable("murimcraft.talk.opt.quest_drop"),
                    (m, q) -> title,
                    (m, q) -> TalkOption.Reply.menu(Component.translatable("murimcraft.talk.quest_drop.ask", title),
                            List.of(TalkOption.of("quest_drop_yes", 1,
                                    (m2, q2) -> QuestLog.get(q2).quest(id).isPresent(),
                                    (m2, q2) -> {
                                        RealmQuests.abandon(q2, id);
                                        return TalkOption.Reply.say(Component.translatable("murimcraft.talk.quest_drop.done"));
                                    })))));
            // Returning here keeps the retry row from ever appearing beside the restart and drop
            // rows.
            return rows;
        }
        // No quest held from this giver: offer to retry the last one missed from them, if any.
        QuestReset.lastMiss(p, identity).ifPresent(missed -> rows.add(TalkOption.noted("quest_retry", 0,
                (m, q) -> QuestReset.lastMiss(q, identity).isPresent(),
                (m, q) -> Component.translatable("murimcraft.talk.opt.quest_retry"),
                (m, q) -> missed.title(),
                (m, q) -> QuestReset.tryAgain(q, m, missed)
                        ? TalkOption.Reply.told()
                        : TalkOption.Reply.say(Component.translatable("murimcraft.quest.again.tomorrow")))));
        // The list is empty when the player holds no quest from this giver and has no recorded
        // miss. A retry that tryAgain refuses answers with the quest.again.tomorrow message
        // instead of a plain told reply.
        return rows;
    }
}
